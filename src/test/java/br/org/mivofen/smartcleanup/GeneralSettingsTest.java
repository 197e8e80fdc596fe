/*
 * Checks the general settings screen through Robolectric: the storage threshold dialog, the cloud
 * how-to link and the SD card access wizard. The threshold test counts the daily
 * StorageCheckReceiver alarms on the alarm manager. It cancels them first, so a count shows
 * whether the last choice armed a new alarm. Dialog buttons are pressed through press, which idles
 * the main looper so posted work runs before the assertions. The SD card test turns a card on
 * through Phone.Volumes and hands tree URIs back to the wizard as the document picker's result.
 */
package br.org.mivofen.smartcleanup;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import br.org.mivofen.smartcleanup.controller.receiver.StorageCheckReceiver;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.activity.GeneralSettingsActivity;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;
import br.org.mivofen.smartcleanup.view.activity.WizardCloudSetupActivity;
import br.org.mivofen.smartcleanup.view.activity.WizardGrantPermissionSDActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** General settings: storage warning threshold, cloud how-to, SD card access. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    /**
     * Pops and checks the next started intent, so each start can be read only once.
     */
    private static Intent started(Activity activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs anything the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Daily storage checks scheduled now. */
    private int storageChecks() {
        // Counts only alarms that target StorageCheckReceiver and repeat every INTERVAL_DAY, so
        // any other alarm is ignored.
        int n = 0;
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (StorageCheckReceiver.class.getName().equals(target.getComponent().getClassName())
                    && alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY) {
                n++;
            }
        }
        return n;
    }

    private void cancelAlarms() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Cancelling each scheduled operation brings the count to zero, so a later count shows
            // only what the next choice scheduled.
            am.cancel(alarm.operation);
        }
    }

    /** Opens the threshold dialog, picks the button and presses OK; returns the dialog. */
    private static AlertDialog pick(Activity settings, int radio) {
        settings.findViewById(R.id.layout_memory_free).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(radio).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        return dialog;
    }

    @Test
    public void thresholdIsStoredFromTheChosenButtonAndRearmsTheDailyCheck() {
        Activity home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.submenu_settings);
        Activity settings = Robolectric.buildActivity(GeneralSettingsActivity.class,
                started(home, GeneralSettingsActivity.class)).setup().get();
        assertEquals("Clean up when 75% of the storage is used", text(settings, R.id.folders_cleanup_subtitle));
        assertEquals(1, storageChecks()); // armed by the home screen's first run

        settings.findViewById(R.id.layout_memory_free).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog opens with the stored 75 already checked.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radio_storage_75)).isChecked());
        assertEquals("Phone 95% full", ((RadioButton) dialog.findViewById(R.id.radio_storage_95)).getText().toString());
        dialog.findViewById(R.id.radio_storage_95).performClick();
        // Alarms are cleared just before OK, so the count after it shows that a new choice arms
        // one daily check again.
        cancelAlarms();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The choice is stored as the string "95" under internal_storage, and the subtitle is
        // rebuilt from it.
        assertEquals("95", Utils.getStringSharedPreferences("internal_storage"));
        assertEquals("Clean up when 95% of the storage is used", text(settings, R.id.folders_cleanup_subtitle));
        assertEquals(1, storageChecks());

        cancelAlarms();
        pick(settings, R.id.radio_storage_95); // unchanged: the check is left as it is
        assertEquals(0, storageChecks());
        // A different value, 85, is stored and arms exactly one daily check again.
        pick(settings, R.id.radio_storage_85);
        assertEquals("85", Utils.getStringSharedPreferences("internal_storage"));
        assertEquals(1, storageChecks());

        settings.onBackPressed();
        Intent back = started(settings, MainScreenActivity.class);
        // Back leads to the home screen with FLAG_ACTIVITY_CLEAR_TOP set, so activities above an
        // existing home are cleared.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void howToUseCloudTransferOpensTheWizardFromSettings() {
        Activity settings = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        settings.findViewById(R.id.layout_how_to_use_cloud_transfer).performClick();
        // The general_settings extra is true, marking that the wizard was opened from settings.
        assertTrue(started(settings, WizardCloudSetupActivity.class).getBooleanExtra("general_settings", false));
    }

    @Test
    public void sdAccessIsOfferedForACardAndTakesOnlyItsRoot() {
        Activity noCard = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        // With no card, the SD access row is hidden.
        assertEquals(View.GONE, noCard.findViewById(R.id.grant_permission).getVisibility());

        // With card set to true, a settings screen built from now on offers SD access.
        Phone.Volumes.card = true;
        ActivityController<GeneralSettingsActivity> controller = Robolectric.buildActivity(GeneralSettingsActivity.class).setup();
        Activity settings = controller.get();
        assertEquals("Allow access to the SD card to clean it up", text(settings, R.id.grant_subtitle));
        settings.findViewById(R.id.grant_permission).performClick();
        // OK in the confirmation dialog starts the SD permission wizard.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Activity wizard = Robolectric.buildActivity(WizardGrantPermissionSDActivity.class,
                started(settings, WizardGrantPermissionSDActivity.class)).setup().get();

        // At setup the wizard asks for a document tree with ACTION_OPEN_DOCUMENT_TREE, and the
        // test answers that request directly.
        Intent picker = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        String tree = "content://com.android.externalstorage.documents/tree/";
        // Each wrong tree gets the same toast, stores no root URI and keeps the wizard open, so
        // the user can pick again.
        for (String wrong : new String[]{"primary%3A", "1234-5678%3ADCIM"}) {
            shadowOf(wizard).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree + wrong)));
            assertEquals("Choose the root folder of the SD card.", ShadowToast.getTextOfLatestToast());
            assertNull(Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI"));
            assertFalse(wizard.isFinishing());
        }
        // Picking the card root stores it as the string URI, persists its permission and finishes
        // the wizard.
        Uri root = Uri.parse(HomeScreenTest.CARD_ROOT);
        shadowOf(wizard).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(root));
        assertEquals(HomeScreenTest.CARD_ROOT, Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI"));
        assertEquals(root, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(wizard.isFinishing());

        // Pausing and resuming makes settings read its state again. With access granted, the SD
        // row hides and the threshold dialog's wording names the SD card as well.
        controller.pause().resume();
        assertEquals(View.GONE, settings.findViewById(R.id.grant_permission).getVisibility());
        settings.findViewById(R.id.layout_memory_free).performClick();
        RadioButton radio75 = (RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radio_storage_75);
        assertEquals("Phone or SD card 75% full", radio75.getText().toString());
    }
}
