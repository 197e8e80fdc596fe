/*
 * Checks InconsistencyActivity, the screen for files left in PlusStorage by a move to PC that did
 * not finish. setUp puts two such files in place, and each test opens the screen through open and
 * then takes one of its exits. Those exits are: finishing the transfer through
 * ComputerBackupActivity and DeleteTransferredFileActivity, returning the files to DCIM/Camera, or
 * deleting them. next reads started activities from the application, so a start from any screen in
 * the chain is seen, and each call consumes one.
 */
package br.org.mivofen.smartcleanup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import br.org.mivofen.smartcleanup.view.activity.ComputerBackupActivity;
import br.org.mivofen.smartcleanup.view.activity.DeleteTransferredFileActivity;
import br.org.mivofen.smartcleanup.view.activity.InconsistencyActivity;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;
import br.org.mivofen.smartcleanup.view.activity.SelectSourceActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Leftovers of an unfinished move to PC: files still in PlusStorage when Move to PC is tapped again. */
@RunWith(RobolectricTestRunner.class)
public class InconsistencyTest {

    /**
     * Kept so tests can check afterwards that both leftovers are gone.
     */
    private File a;
    private File b;
    /**
     * The screen under test, set only by open.
     */
    private InconsistencyActivity screen;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // Files of 5000 and 9000 bytes; the screen reports them as 2 files.
        a = Device.addMedia("PlusStorage/DCIM/Camera/a.jpg", 5000);
        b = Device.addMedia("PlusStorage/DCIM/Camera/b.mp4", 9000);
    }

    /** Home → Move to PC opens the leftovers screen with the count; finishing goes on at page 2, and Done removes them. */
    @Test
    public void homeShowsLeftoversAndFinishingTheTransferRemovesThem() throws Exception {
        Activity home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        home.findViewById(R.id.clean_up_button_move_to_pc).performClick();
        // open asserts that the intent the home screen started carries SOURCE 0 before building
        // the screen.
        open(next());
        assertEquals("A transfer from the phone memory was not finished: 2 files are still in the temporary folder.",
                ((TextView) screen.findViewById(R.id.inconsistency_text)).getText().toString());

        screen.findViewById(R.id.btn_finish_transfer).performClick();
        // The finish button starts the backup wizard, whose Next button becomes enabled only
        // later, so it is waited for before the two Next clicks and Done.
        ComputerBackupActivity wizard = Robolectric.buildActivity(ComputerBackupActivity.class, next()).setup().get();
        View nextButton = wizard.findViewById(R.id.button_next_wizard_backup);
        Device.until(nextButton::isEnabled);
        nextButton.performClick();
        nextButton.performClick();
        wizard.findViewById(R.id.button_done_wizard_backup).performClick();
        Device.until(wizard::isFinishing);
        // Finishing the wizard starts the delete screen; confirming there removes both leftovers.
        Intent delete = next();
        assertEquals(DeleteTransferredFileActivity.class.getName(), delete.getComponent().getClassName());
        Activity deleteScreen = Robolectric.buildActivity(DeleteTransferredFileActivity.class, delete).setup().get();
        deleteScreen.findViewById(R.id.button_confirm_delete_transferred).performClick();
        Device.until(deleteScreen::isFinishing);
        assertFalse(a.exists() || b.exists());
    }

    /** Return the files: they go back where they came from, then the source choice with a message. */
    @Test
    public void returnPutsTheFilesBack() throws Exception {
        // Built directly with SOURCE 0, as the home screen sends it.
        open(new Intent().putExtra("SOURCE", 0));
        screen.findViewById(R.id.btn_start_new_transfer).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.until(screen::isFinishing);
        // The files return to DCIM/Camera on primary storage, and the PlusStorage folder itself is
        // removed, not only emptied.
        assertTrue(new File(Device.storage(), "DCIM/Camera/a.jpg").isFile());
        assertTrue(new File(Device.storage(), "DCIM/Camera/b.mp4").isFile());
        assertFalse(new File(Device.storage(), "PlusStorage").exists());
        Intent select = next();
        assertEquals(SelectSourceActivity.class.getName(), select.getComponent().getClassName());
        // The message is compared with the app's string resource instead of literal text.
        assertEquals(screen.getString(R.string.files_returned_successfully), select.getStringExtra("SNAP_BAR_MESSAGE"));
    }

    /** Delete the temporary folder: the leftovers are deleted and home opens with a message. */
    @Test
    public void deleteRemovesTheLeftovers() throws Exception {
        open(new Intent().putExtra("SOURCE", 0));
        screen.findViewById(R.id.btn_delete_temporary_folder).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.until(screen::isFinishing);
        assertFalse(a.exists() || b.exists());
        Intent home = next();
        assertEquals(MainScreenActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(screen.getString(R.string.files_deleted_successfully), home.getStringExtra("SNAP_BAR_MESSAGE"));
    }

    private void open(Intent intent) throws Exception {
        // Every test here covers source 0, and this fails early if an intent carries anything
        // else.
        assertEquals(0, intent.getIntExtra("SOURCE", -1));
        screen = Robolectric.buildActivity(InconsistencyActivity.class, intent).setup().get();
        // The explanation text is filled after setup returns, so the wait is for its length to
        // become non-zero.
        Device.until(() -> ((TextView) screen.findViewById(R.id.inconsistency_text)).getText().length() > 0);
    }

    private static Intent next() {
        // Reads from the application's shadow rather than an activity's, so starts from the
        // inconsistency screen, the wizard or the delete screen are all seen; returns null when
        // none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
