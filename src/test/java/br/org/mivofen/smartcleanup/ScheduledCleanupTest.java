package br.org.mivofen.smartcleanup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.receiver.StorageCheckReceiver;
import br.org.mivofen.smartcleanup.controller.service.CleanUpService;
import br.org.mivofen.smartcleanup.controller.service.NotificationService;
import br.org.mivofen.smartcleanup.model.domain.enumeration.SettingsEnum;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Scheduled clean-up: the alarm, CleanUpService, the notify-before chain, boot and clock changes. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledCleanupTest {

    private static final long DAY = AlarmManager.INTERVAL_DAY;

    private Application app;
    private File photo;
    private File video;
    private File pending;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
        photo = Device.addMedia("DCIM/Camera/a.jpg", 300000);
        video = Device.addMedia("DCIM/Camera/b.mp4", 700000);
        pending = Device.addMedia("DCIM/Camera/c.jpg", 5000);
        CleanupTest.saved(true, photo, video);
        CleanupTest.saved(false, pending);
        Utils.putBooleanSharedPreferences(true, "DROPBOX_USER_LOGIN"); // signed in, as the Dropbox login leaves it
        Utils.putStringSharedPreferences(SettingsEnum.FREQUENCY_SETTINGS.getString(), "seven_days");
    }

    /** The alarms that start or reach the class. */
    private List<ScheduledAlarm> alarms(Class<?> target) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    private ScheduledAlarm cleanUpAlarm() {
        List<ScheduledAlarm> found = alarms(CleanUpService.class);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** Runs the service the next started intent names, as the system would. */
    private void runStartedService(Class<? extends Service> type) {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private String dayCounter() {
        MainScreenActivity home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        TextView counter = home.findViewById(R.id.clean_up_day_counting);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : null;
    }

    private boolean uploadedGone() {
        return !photo.exists() && !video.exists() && SmartCleanUpBO.getInstance().getAllPersistedLocalFile().size() == 1;
    }

    /**
     * Folder save arms a 7-day alarm; when it fires CleanUpService deletes the uploaded files
     * (not the pending one) with no notification (just do it), stores the next date (the home's
     * day counter shows it) and keeps the schedule.
     */
    @Test
    public void theAlarmDeletesTheUploadedFilesAndSetsTheNextDate() throws Exception {
        Utils.putStringSharedPreferences(SettingsEnum.NOTIFICATION_SETTINGS.getString(), "just_do");
        SmartCleanUpBO.getInstance().startAlarmManagerCleanUpService();
        assertEquals(7 * DAY, cleanUpAlarm().interval);

        cleanUpAlarm().operation.send();
        runStartedService(CleanUpService.class);
        CleanupTest.waitFor(this::uploadedGone);

        assertTrue(pending.exists());
        assertFalse(CleanupTest.inMediaStore(photo) || CleanupTest.inMediaStore(video));
        assertTrue(CleanupTest.inMediaStore(pending));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        long next = System.currentTimeMillis() + 7 * DAY;
        assertTrue(Math.abs(cleanUpAlarm().triggerAtTime - next) < 60000);
        int days = (int) Utils.getDaysToServiceRun();
        assertTrue(days >= 6);
        assertEquals(app.getResources().getQuantityString(R.plurals.clean_up_day_counting_text, days, days), dayCounter());
    }

    /**
     * Notify before clean-up: the run only posts "ready to clean up" with Clean up and Snooze.
     * Clean up deletes the files, posts the end notification and re-arms the 7-day schedule.
     * Snooze removes the notification and sets a one-shot alarm an hour later (kept as snooze
     * through a clock change), whose run asks again.
     */
    @Test
    public void notifyBeforeAsksThenCleansUpOrSnoozes() throws Exception {
        Utils.putStringSharedPreferences(SettingsEnum.NOTIFICATION_SETTINGS.getString(), "before_cleanup");
        SmartCleanUpBO.getInstance().startAlarmManagerCleanUpService();

        Notification ready = runUntilReady();
        assertEquals(app.getString(R.string.notification_title_ready), shadowOf(ready).getContentTitle());
        assertEquals("1 photos 1 videos", shadowOf(ready).getContentText());
        assertEquals(app.getString(R.string.notification_button_cleanup), ready.actions[0].title);
        assertEquals(app.getString(R.string.notification_button_snooze), ready.actions[1].title);
        assertTrue(photo.exists() && video.exists());

        ready.actions[0].actionIntent.send(); // Clean up
        runStartedService(NotificationService.class);
        CleanupTest.waitFor(() -> uploadedGone() && notification(0) != null && alarms(CleanUpService.class).size() == 1);
        assertNull(notification(R.drawable.notifications_icon));
        assertEquals(app.getString(R.string.notification_title_cleanup_end), notification(0).tickerText.toString());
        assertTrue(pending.exists());
        assertEquals(7 * DAY, cleanUpAlarm().interval);

        File later = Device.addMedia("DCIM/Camera/d.jpg", 5000);
        CleanupTest.saved(true, later);
        runUntilReady().actions[1].actionIntent.send(); // Snooze
        CleanupTest.waitFor(() -> notification(R.drawable.notifications_icon) == null);
        long inAnHour = System.currentTimeMillis() + 3600000;
        assertEquals(0, cleanUpAlarm().interval);
        assertTrue(Math.abs(cleanUpAlarm().triggerAtTime - inAnHour) < 60000);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        CleanupTest.waitFor(() -> true);
        assertEquals(0, cleanUpAlarm().interval);
        assertEquals(app.getString(R.string.notification_title_ready_singular), shadowOf(runUntilReady()).getContentTitle());
        assertTrue(later.exists());
    }

    /** Fires the clean-up alarm and waits for the "ready to clean up" notification. */
    private Notification runUntilReady() throws Exception {
        cleanUpAlarm().operation.send();
        runStartedService(CleanUpService.class);
        CleanupTest.waitFor(() -> notification(R.drawable.notifications_icon) != null);
        return notification(R.drawable.notifications_icon);
    }

    /**
     * Boot re-arms the clean-up at the stored next date when the battery is above the chosen
     * limit ("30", "15", "never") or plugged, and always re-arms the daily storage check; the
     * home's day counter keeps that date. The date turning at midnight keeps it too; a clock set
     * re-arms from the new time.
     */
    @Test
    public void bootAndClockChangesReArmTheSchedule() throws Exception {
        // as a run four days ago left it
        long next = System.currentTimeMillis() + 3 * DAY;
        Utils.putLongSharedPreferences("original_date_clean_up", next - 7 * DAY, SmartCleanUpApplication.getInstance().getSettings());
        Utils.putLongSharedPreferences(Utils.NEXT_DATE_CLEAN_UP, next, SmartCleanUpApplication.getInstance().getSettings());

        Device.battery(20, 0);
        Utils.putStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString(), "30");
        boot();
        assertTrue(alarms(CleanUpService.class).isEmpty());
        assertEquals(1, alarms(StorageCheckReceiver.class).size());

        Utils.putStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString(), "15");
        boot();
        assertTrue(Math.abs(cleanUpAlarm().triggerAtTime - next) < 60000);

        SmartCleanUpBO.getInstance().stopAlarmManagerCleanUpService();
        Device.battery(5, 0);
        Utils.putStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString(), "never");
        boot();
        assertTrue(Math.abs(cleanUpAlarm().triggerAtTime - next) < 60000);

        SmartCleanUpBO.getInstance().stopAlarmManagerCleanUpService();
        Utils.putStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString(), "30");
        Device.battery(5, BatteryManager.BATTERY_PLUGGED_AC);
        boot();
        assertTrue(Math.abs(cleanUpAlarm().triggerAtTime - next) < 60000);

        int days = (int) Utils.getDaysToServiceRun();
        assertEquals(app.getResources().getQuantityString(R.plurals.clean_up_day_counting_text, days, days), dayCounter());
        assertTrue(days >= 2 && days <= 3);

        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        CleanupTest.waitFor(() -> true);
        assertTrue(Math.abs(cleanUpAlarm().triggerAtTime - next) < 60000);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        CleanupTest.waitFor(() -> true);
        assertTrue(Math.abs(cleanUpAlarm().triggerAtTime - (System.currentTimeMillis() + 7 * DAY)) < 60000);
    }

    /**
     * After a reboot (REBOOT_DEVICE, which holds back the scheduled run with an SD card) the home
     * clears the flag only while the stored SD tree is still granted.
     */
    @Test
    public void theHomeConfirmsSdAccessAfterAReboot() throws Exception {
        Phone.Volumes.card = true;
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/ABCD-1234%3A");
        Utils.putStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI", tree.toString());
        Utils.putBooleanSharedPreferences(true, "REBOOT_DEVICE");
        dayCounter();
        assertTrue(Utils.getBooleanSharedPreferences("REBOOT_DEVICE"));

        app.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        dayCounter();
        assertFalse(Utils.getBooleanSharedPreferences("REBOOT_DEVICE"));
    }

    private void boot() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        CleanupTest.waitFor(() -> true);
    }
}
