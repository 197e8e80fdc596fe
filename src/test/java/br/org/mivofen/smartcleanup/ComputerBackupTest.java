package br.org.mivofen.smartcleanup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import br.org.mivofen.smartcleanup.model.FolderItems;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.activity.ComputerBackupActivity;
import br.org.mivofen.smartcleanup.view.activity.CustomGallery;
import br.org.mivofen.smartcleanup.view.activity.DeleteTransferredFileActivity;
import br.org.mivofen.smartcleanup.view.activity.SelectSourceActivity;
import br.org.mivofen.smartcleanup.view.activity.WizardComputerBackupTransferCompletedActivity;
import br.org.mivofen.smartcleanup.view.activity.WizardComputerBackupWarningActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Move to PC: source choice, the four-page wizard, Done (files leave the phone) and close (files come back). */
@RunWith(RobolectricTestRunner.class)
public class ComputerBackupTest {

    private File a;
    private File b;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        a = Device.addMedia("DCIM/Camera/a.jpg", 5000);
        b = Device.addMedia("DCIM/Camera/b.mp4", 9000);
    }

    /** Without an SD card there is nothing to choose: straight to the wizard. */
    @Test
    public void selectSourceWithoutSdCardOpensTheWizard() {
        Activity select = Robolectric.buildActivity(SelectSourceActivity.class).setup().get();
        assertTrue(select.isFinishing());
        assertEquals(ComputerBackupActivity.class.getName(), next().getComponent().getClassName());
    }

    /** With a card granted: internal used/total, the chosen source goes to the wizard; no free space blocks. */
    @Test
    public void selectSourceShowsUsageAndBlocksWithoutFreeSpace() {
        Phone.Volumes.card = true;
        Utils.putStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI", "content://com.android.externalstorage.documents/tree/1234-5678%3A");
        Activity select = Robolectric.buildActivity(SelectSourceActivity.class).setup().get();
        View internal = select.findViewById(R.id.backup_source_internal);
        assertEquals("47.24 GB used of 68.72 GB",
                ((TextView) internal.findViewById(R.id.memory_used_total)).getText().toString());
        internal.performClick();
        select.findViewById(R.id.btn_create_backup_folder).performClick();
        Intent wizard = next();
        assertEquals(ComputerBackupActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(0, wizard.getIntExtra("SOURCE", -1));

        ShadowStatFs.registerStats(Device.storage(), 1000, 0, 0);
        select = Robolectric.buildActivity(SelectSourceActivity.class).setup().get();
        select.findViewById(R.id.backup_source_internal).performClick();
        select.findViewById(R.id.btn_create_backup_folder).performClick();
        assertEquals(select.getString(R.string.no_internal_memory_title), dialogText(R.id.dialog_message_block_title));
        assertFalse(select.isFinishing());
    }

    /** Paused and resumed without a stop, the wizard still tells a transfer error once. */
    @Test
    public void transferErrorAfterAPauseIsToldOnce() throws Exception {
        ActivityController<ComputerBackupActivity> controller = Robolectric.buildActivity(ComputerBackupActivity.class).setup();
        controller.pause().resume();
        int toasts = ShadowToast.shownToastCount();
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("br.org.mivofen.smartcleanup.TRANSFER_ERROR"));
        Device.until(() -> true);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    /** Page 1 Next opens the gallery; coming back without a result closes the wizard. */
    @Test
    public void nextOnPageOneOpensTheGallery() {
        ComputerBackupActivity wizard = Robolectric.buildActivity(ComputerBackupActivity.class).setup().get();
        wizard.findViewById(R.id.button_next_wizard_backup).performClick();
        Intent gallery = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(CustomGallery.class.getName(), gallery.getComponent().getClassName());
        shadowOf(wizard).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        assertTrue(wizard.isFinishing());
    }

    /** Back from the gallery on page 2: Next waits for USB power with 30% battery; pages, labels and help follow. */
    @Test
    public void pagesWaitForUsbPowerWithEnoughBattery() throws Exception {
        Device.battery(20, BatteryManager.BATTERY_PLUGGED_USB);
        ComputerBackupActivity wizard = Robolectric.buildActivity(ComputerBackupActivity.class,
                new Intent().putExtra("RETURN_TO_GALLERY", 1).putExtra("SOURCE", 0)).setup().get();
        View next = wizard.findViewById(R.id.button_next_wizard_backup);
        Device.until(() -> true);
        assertFalse(next.isEnabled());
        assertTrue(wizard.findViewById(R.id.step_page_indicator_connect).isShown());

        Device.battery(80, 0);
        Device.battery(80, BatteryManager.BATTERY_PLUGGED_AC);
        Device.until(() -> true);
        assertFalse(next.isEnabled());
        Device.battery(80, 0);
        Device.battery(80, BatteryManager.BATTERY_PLUGGED_USB);
        Device.until(next::isEnabled);

        wizard.findViewById(R.id.icon_help).performClick();
        assertEquals(wizard.getString(R.string.stepbystep_dialog_title_frag_two), dialogText(R.id.stepbystep_title));
        next.performClick();
        assertTrue(wizard.findViewById(R.id.step_page_indicator_find).isShown());
        wizard.findViewById(R.id.icon_help).performClick();
        assertTrue(dialogText(R.id.stepbystep_description).contains(wizard.getString(R.string.stepbystep_dialog_source_phone)));
        next.performClick();
        assertTrue(wizard.findViewById(R.id.step_page_indicator_copy).isShown());
        assertFalse(next.isShown());
        assertTrue(wizard.findViewById(R.id.button_done_wizard_backup).isShown());
        ViewPager pager = wizard.findViewById(R.id.view_pager_container);
        assertEquals(3, pager.getCurrentItem());
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0))); // no swiping
    }

    /** The wizard for the SD card, recreated by the system on page 2, still names the card on page 4. */
    @Test
    public void recreatedWizardKeepsItsSource() {
        ActivityController<ComputerBackupActivity> controller = Robolectric.buildActivity(ComputerBackupActivity.class,
                new Intent().putExtra("RETURN_TO_GALLERY", 1).putExtra("SOURCE", 1)).setup();
        ComputerBackupActivity wizard = controller.recreate().get();
        ArrayList<View> titles = new ArrayList<>();
        wizard.getWindow().getDecorView().findViewsWithText(titles, wizard.getString(R.string.wizard_backup_pc_fourth_page_title_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, titles.size());
    }

    /** As a new user: chosen photos move into PlusStorage, and Done on page 4 removes them from the phone. */
    @Test
    public void chosenFilesMoveToTheBackupFolderAndLeaveOnDone() throws Exception {
        ComputerBackupActivity wizard = moveCameraFolder(null);
        File moved = new File(Device.storage(), "PlusStorage/DCIM/Camera");
        assertTrue(new File(moved, "a.jpg").isFile() && new File(moved, "b.mp4").isFile());
        assertFalse(a.exists() || b.exists());

        done(wizard);
        assertFalse(new File(Device.storage(), "PlusStorage").exists());
        assertFalse(a.exists() || b.exists());
        assertEquals(null, Utils.detectComputerBackupInconsistency());
    }

    /** Closing the wizard after a move, confirmed, puts the files back and shows the warning. */
    @Test
    public void closeRevertsTheMovedFiles() throws Exception {
        Activity warning = stop(moveCameraFolder(null));
        assertTrue(a.isFile() && b.isFile());
        assertEquals(null, Utils.detectComputerBackupInconsistency());
        warning.findViewById(R.id.button_done_backup_warning).performClick();
        assertTrue(warning.isFinishing());
    }

    /**
     * The SD card chosen (its root granted) with its usage: its Camera folder moves into the card's
     * PlusStorage through its documents provider, and Done removes it from the card.
     */
    @Test
    public void cardFilesMoveWithinTheCardAndLeaveOnDone() throws Exception {
        File c = Device.addMedia(Device.CARD, "DCIM/Camera/c.jpg", 1 << 20);
        File d = Device.addMedia(Device.CARD, "DCIM/Camera/d.mp4", 3 << 20);
        ComputerBackupActivity wizard = moveCameraFolder(cardSource("4.19 MB used of 16.78 MB"));
        File moved = new File(Device.CARD, "PlusStorage/DCIM/Camera");
        assertTrue(new File(moved, "c.jpg").length() == 1 << 20 && new File(moved, "d.mp4").isFile());
        assertFalse(c.exists() || d.exists());
        assertTrue(a.isFile() && b.isFile());

        done(wizard);
        assertFalse(new File(Device.CARD, "PlusStorage").exists() || c.exists() || d.exists());
    }

    /** Stop after a move from the card puts its files back in their folder and drops its PlusStorage. */
    @Test
    public void closeRevertsTheCardsMovedFiles() throws Exception {
        File c = Device.addMedia(Device.CARD, "DCIM/Camera/c.jpg", 1 << 20);
        stop(moveCameraFolder(cardSource("1.05 MB used of 16.78 MB")));
        assertTrue(c.isFile());
        assertFalse(new File(Device.CARD, "PlusStorage").exists());
    }

    /** On the card, a file larger than the free space stays: the partial-backup dialog moves the rest. */
    @Test
    public void partialSelectionOnTheCardMovesWhatFits() throws Exception {
        File c = Device.addMedia(Device.CARD, "DCIM/Camera/c.jpg", 1 << 20);
        File big = Device.addMedia(Device.CARD, "DCIM/Camera/big.mp4", 12 << 20);
        CustomGallery gallery = chooseCameraFolder(cardSource("13.63 MB used of 16.78 MB"));
        assertEquals("Only 1 of 2 files fit in the available space. Move them?", dialogText(R.id.dialog_message_block_title));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.until(gallery::isFinishing);
        follow(ComputerBackupActivity.class);
        assertTrue(new File(Device.CARD, "PlusStorage/DCIM/Camera/c.jpg").isFile() && big.isFile());
        assertFalse(c.exists());
    }

    /** A photo in the storage's own root moves straight into PlusStorage, and Stop puts it back there. */
    @Test
    public void rootFileMovesIntoTheBackupFolderAndBack() throws Exception {
        File r = Device.addMedia("r.jpg", 5000);
        ComputerBackupActivity wizard = moveCameraFolder(null, Device.storage());
        assertTrue(new File(Device.storage(), "PlusStorage/r.jpg").isFile());
        stop(wizard);
        assertTrue(r.isFile() && a.isFile());
    }

    /** Stop after two of the card's folders moved puts each file back in its own folder. */
    @Test
    public void closeRevertsTwoCardFoldersEachToItsOwn() throws Exception {
        File c = Device.addMedia(Device.CARD, "DCIM/Camera/c.jpg", 1 << 20);
        File p = Device.addMedia(Device.CARD, "Pictures/p.jpg", 1 << 20);
        stop(moveCameraFolder(cardSource("2.10 MB used of 16.78 MB"), c.getParentFile(), p.getParentFile()));
        assertTrue(c.isFile() && p.isFile());
    }

    /** Stop when the card has no room left to copy a file back: an error, and the file stays whole in PlusStorage. */
    @Test
    public void closeKeepsACardFileThatCannotGoBack() throws Exception {
        Device.addMedia(Device.CARD, "DCIM/Camera/c.jpg", 1 << 20);
        ComputerBackupActivity wizard = moveCameraFolder(cardSource("1.05 MB used of 16.78 MB"));
        Device.cardSize(3 << 19);
        wizard.findViewById(R.id.close_wizard_computer_backup).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.until(() -> ShadowToast.showedToast(wizard.getString(R.string.error_copying_files)));
        assertEquals(1 << 20, new File(Device.CARD, "PlusStorage/DCIM/Camera/c.jpg").length());
    }

    /** A file named like the backup folder at the card's root: nothing moves, and the wizard opens with the files kept. */
    @Test
    public void cardFilesStayWhenTheBackupFolderCannotBeMade() throws Exception {
        File c = Device.addMedia(Device.CARD, "DCIM/Camera/c.jpg", 1 << 20);
        assertTrue(new File(Device.CARD, "PlusStorage").createNewFile());
        moveCameraFolder(cardSource("1.05 MB used of 16.78 MB"));
        assertTrue(c.isFile());
    }

    /** A card in, its root granted: Select source shows its usage and opens the wizard for it. */
    private static Intent cardSource(String usage) {
        Phone.Volumes.card = true;
        Utils.putStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI", HomeScreenTest.CARD_ROOT);
        Activity select = Robolectric.buildActivity(SelectSourceActivity.class).setup().get();
        View external = select.findViewById(R.id.backup_source_external);
        assertEquals(usage, ((TextView) external.findViewById(R.id.memory_used_total)).getText().toString());
        external.performClick();
        select.findViewById(R.id.btn_create_backup_folder).performClick();
        Intent wizard = next();
        assertEquals(1, wizard.getIntExtra("SOURCE", -1));
        return wizard;
    }

    /** Wizard → gallery → long press on the Camera folder (or on the items of these paths) → confirm; returns the gallery. */
    private CustomGallery chooseCameraFolder(Intent wizard, File... items) throws Exception {
        ComputerBackupActivity first = Robolectric.buildActivity(ComputerBackupActivity.class, wizard).setup().get();
        first.findViewById(R.id.button_next_wizard_backup).performClick();
        next();
        CustomGallery gallery = Robolectric.buildActivity(CustomGallery.class,
                shadowOf(first).getNextStartedActivityForResult().intent).setup().get();
        GridView grid = gallery.findViewById(R.id.folders_gallery_gridview);
        Device.until(() -> grid.getAdapter() != null);
        String paths = "";
        for (int i = 0; i < grid.getCount(); i++) {
            String path = ((FolderItems) grid.getItemAtPosition(i)).getPath();
            paths += " " + path;
            if (items.length == 0 ? i == 0 : Arrays.asList(items).contains(new File(path))) {
                grid.setItemChecked(i, true);
            }
        }
        assertEquals(paths, Math.max(1, items.length), grid.getCheckedItemCount());
        gallery.findViewById(R.id.gallery_confirm_selection).performClick();
        return gallery;
    }

    /** The Camera folder (or the items of these paths) chosen and moved; returns the wizard the transfer opens. */
    private ComputerBackupActivity moveCameraFolder(Intent wizard, File... items) throws Exception {
        CustomGallery gallery = chooseCameraFolder(wizard, items);
        Device.until(gallery::isFinishing);
        return follow(ComputerBackupActivity.class);
    }

    /** Pages 2 to 4 once on USB power, Done, and the deletion of the transferred files confirmed. */
    private static void done(ComputerBackupActivity wizard) throws Exception {
        View next = wizard.findViewById(R.id.button_next_wizard_backup);
        Device.until(next::isEnabled);
        next.performClick();
        next.performClick();
        wizard.findViewById(R.id.button_done_wizard_backup).performClick();
        Device.until(() -> wizard.isFinishing());
        Activity delete = follow(DeleteTransferredFileActivity.class);
        delete.findViewById(R.id.button_confirm_delete_transferred).performClick();
        Device.until(delete::isFinishing);
        assertEquals(WizardComputerBackupTransferCompletedActivity.class.getName(), next().getComponent().getClassName());
    }

    /** Close, confirmed; returns the warning screen shown once the moved files are back. */
    private static Activity stop(ComputerBackupActivity wizard) throws Exception {
        wizard.findViewById(R.id.close_wizard_computer_backup).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.until(wizard::isFinishing);
        return follow(WizardComputerBackupWarningActivity.class);
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static <T extends Activity> T follow(Class<T> type) {
        Intent intent = next();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
