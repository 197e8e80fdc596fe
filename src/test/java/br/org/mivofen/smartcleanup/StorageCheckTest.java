/*
 * Robolectric tests of the daily storage warning: they build the home screen to arm the alarm, set
 * the reported disk usage through ShadowStatFs, then fire the alarm's PendingIntent and read the
 * posted notifications. setUp prepares the device and keeps the notification shadow. dailyCheck
 * finds the one alarm aimed at StorageCheckReceiver. used sets how full the data partition is.
 * fire clears old notifications, sends that alarm and waits. The home screen must be built before
 * any fire, because dailyCheck asserts that exactly one such alarm exists.
 */
package br.org.mivofen.smartcleanup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import br.org.mivofen.smartcleanup.controller.receiver.StorageCheckReceiver;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.activity.GeneralSettingsActivity;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

/** Daily storage check: CustomAlarmManager's daily alarm and StorageCheckReceiver. */
@RunWith(RobolectricTestRunner.class)
public class StorageCheckTest {

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
        // Kept so that each test can read what the receiver posted without looking up the service
        // again.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The one daily alarm that reaches StorageCheckReceiver. */
    private ScheduledAlarm dailyCheck() {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms are told apart by the component of the intent their PendingIntent wraps, so
            // other scheduled alarms are ignored.
            if (StorageCheckReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        // Exactly one is required: if re-arming from the settings screen added a second alarm
        // instead of replacing the first, the fire after the threshold change would fail here.
        assertEquals(1, found.size());
        assertEquals(AlarmManager.INTERVAL_DAY, found.get(0).interval);
        return found.get(0);
    }

    /** The phone's data partition (shared with the emulated storage) with this share in use. */
    private static void used(int percent) {
        // The total size is turned into a block count so that usage can be given as a share of
        // blocks.
        int blocks = (int) (Device.TOTAL_BYTES / ShadowStatFs.BLOCK_SIZE);
        // Dividing before multiplying keeps the product inside int range, but it rounds free space
        // down, so usage is at or just above percent; for example, 1050 blocks at 80 gives 10 × 20
        // = 200 free, about 81 % used.
        int free = blocks / 100 * (100 - percent);
        // The same count is registered as both free and available blocks, so either reading gives
        // the same usage.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, free, free);
    }

    private void fire() throws Exception {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Sending the operation runs the receiver directly, with no need to move the clock to the
        // trigger time.
        dailyCheck().operation.send();
        CleanupTest.waitFor(() -> true);
    }

    /**
     * The home's first run arms the daily check at 75 %: at 69 % used nothing is posted, at 80 %
     * the warning that opens the home. With 85 % chosen in the general settings (re-armed), 80 %
     * passes; without storage permission nothing is checked.
     */
    @Test
    public void warnsOnlyAboveTheChosenThreshold() throws Exception {
        Robolectric.buildActivity(MainScreenActivity.class).setup();
        // No used call has been made yet, so usage is whatever Device.setUp left, which stays
        // below the 75 % default.
        fire();
        assertTrue(notifications.getAllNotifications().isEmpty());

        used(80);
        fire();
        Notification warning = notifications.getNotification(0);
        assertEquals(app.getString(R.string.notification_title), warning.tickerText.toString());
        // The warning's tap target is read from the intent saved in its PendingIntent.
        Intent opens = shadowOf(warning.contentIntent).getSavedIntent();
        assertEquals(MainScreenActivity.class.getName(), opens.getComponent().getClassName());

        GeneralSettingsActivity settings = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        // Clicking the free-memory row opens the threshold dialog; the positive button saves the
        // 85 % choice and re-arms the check.
        settings.findViewById(R.id.layout_memory_free).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.radio_storage_85).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 80 % is below the new 85 % threshold, so nothing is posted.
        fire();
        assertTrue(notifications.getAllNotifications().isEmpty());

        used(90);
        // 90 % is above both thresholds, so only the missing permission can explain why no
        // notification is posted.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        fire();
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    /** A card 81 % used warns at 75 % once its root is granted; before, only the phone is checked. */
    @Test
    public void warnsForACardAboveTheThresholdOnceItsRootIsGranted() throws Exception {
        Phone.Volumes.card = true;
        Utils.putBooleanSharedPreferences(true, "ALREADY_ANSWERED");
        Robolectric.buildActivity(MainScreenActivity.class).setup();
        // 13 << 20 is 13,631,488 bytes, added on the card.
        Device.addMedia(Device.CARD, "DCIM/Camera/a.mp4", 13 << 20);
        // The card's root is not granted yet, so only the phone is measured, and it is below the
        // threshold.
        fire();
        assertTrue(notifications.getAllNotifications().isEmpty());

        Utils.putStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI", HomeScreenTest.CARD_ROOT);
        fire();
        assertEquals(app.getString(R.string.notification_title), notifications.getNotification(0).tickerText.toString());
    }
}
