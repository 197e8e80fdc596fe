package br.org.mivofen.smartcleanup;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.service.UploadFileService;
import br.org.mivofen.smartcleanup.controller.service.UploadObserverService;
import br.org.mivofen.smartcleanup.controller.service.factory.UploadCloudFactory;
import br.org.mivofen.smartcleanup.controller.service.listener.AbsUploadCloud;
import br.org.mivofen.smartcleanup.utils.DboxClientFactory;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.activity.CloudBackupSettingsActivity;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static br.org.mivofen.smartcleanup.UploadTest.app;
import static br.org.mivofen.smartcleanup.UploadTest.inCloud;
import static br.org.mivofen.smartcleanup.UploadTest.notificationTitle;
import static br.org.mivofen.smartcleanup.UploadTest.pending;
import static br.org.mivofen.smartcleanup.Device.runStartedServices;
import static br.org.mivofen.smartcleanup.UploadTest.selectFolders;
import static br.org.mivofen.smartcleanup.UploadTest.signIn;
import static br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum.DROPBOX;
import static br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum.GOOGLEDRIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Uploads pause with their reason on the home screen and in a notification; the receivers stop and restart them. */
@RunWith(RobolectricTestRunner.class)
public class UploadPauseTest {

    private MainScreenActivity home;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        Device.addMedia("DCIM/Camera/a.jpg", 0);
    }

    /** Dropbox signed in, folder DCIM/Camera on it, home screen open (it asks for both upload services). */
    private void dropboxFolderAndHome() throws Exception {
        signIn(DROPBOX);
        selectFolders("DCIM/Camera", DROPBOX);
        home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        // its layout task ends off the loading screen and would clear a pause shown before then
        Device.until(() -> home.findViewById(R.id.clean_loading_folder_container).getVisibility() == View.GONE);
    }

    private String pauseText() {
        return ((TextView) home.findViewById(R.id.txt_pause_info)).getText().toString();
    }

    private Set<String> stoppedServices() {
        Set<String> names = new HashSet<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private static final Set<String> BOTH = new HashSet<>(Arrays.asList(UploadFileService.class.getName(), UploadObserverService.class.getName()));

    /** Battery below the limit: LowBatteryReceiver stops the services, the task pauses; plugging in above it restarts them. */
    @Test
    public void lowBatteryPausesUntilThePhoneIsCharged() throws Exception {
        dropboxFolderAndHome();
        Device.battery(10, 0); // unplugged at 10 %: BATTERY_LOW
        Device.until(() -> "Backup paused".equals(notificationTitle()));
        assertTrue(stoppedServices().containsAll(BOTH));

        runStartedServices(); // as the home screen asked before the drop
        Device.until(() -> "Paused: low battery".equals(pauseText()));
        assertEquals(1, pending());

        Device.battery(40, BatteryManager.BATTERY_PLUGGED_AC);
        Device.until(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(BOTH, runStartedServices());
        Device.until(() -> pending() == 0 && "Backup finished".equals(notificationTitle()));
    }

    /** Wi-Fi only and no Wi-Fi: waits for Wi-Fi; NetworkReceiver starts the services on a connection, stops them with none. */
    @Test
    public void wifiOnlyWaitsForWifi() throws Exception {
        dropboxFolderAndHome();
        while (shadowOf(app).getNextStartedService() != null) {
            // the home screen's start
        }
        assertEquals("wifiOnly", Utils.getStringSharedPreferences("backupConnection"));
        Device.wifi(false); // mobile data stays
        Device.until(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(BOTH, runStartedServices());
        Device.until(() -> "Waiting for a Wi-Fi connection".equals(pauseText()));
        assertEquals(1, pending());
        assertFalse(inCloud("dropbox/PlusStorage/Camera/a.jpg").exists());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null); // no network at all
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.until(() -> stoppedServices().containsAll(BOTH));

        Device.wifi(true);
        Device.until(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(BOTH, runStartedServices());
        Device.until(() -> inCloud("dropbox/PlusStorage/Camera/a.jpg").exists() && pending() == 0
                && "Backup finished".equals(notificationTitle())); // its last broadcast is in
    }

    /** What a failed upload sends on Wi-Fi with mobile data off: with Wi-Fi and data allowed, it waits for data. */
    @Test
    public void wifiAndDataWaitsForDataAfterAFailedUpload() throws Exception {
        dropboxFolderAndHome();
        Utils.putStringSharedPreferences("backupConnection", "wifi"); // as the settings screen writes it
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AbsUploadCloud.UPLOAD_PAUSED)
                .putExtra("ENABLED_3G", false).putExtra("WIFI_CONNECTED", true).putExtra("BATTERY_LOW", true)
                .putExtra("CLOUD_ID", DROPBOX.getId()).putExtra("ACCOUNT_LOGOUT", false));
        Device.until(() -> "Waiting for a data connection".equals(pauseText()));
    }

    /** Quota full: the file stays pending, the home screen and a notification say so, the notification opens the cloud settings. */
    @Test
    public void fullQuotaShowsQuotaFull() throws Exception {
        signIn(GOOGLEDRIVE);
        selectFolders("DCIM/Camera", GOOGLEDRIVE);
        home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        System.setProperty("cloud.quota", "1000");
        try {
            runStartedServices();
            Device.until(() -> "No cloud space available".equals(pauseText()));
            assertEquals("Google Drive is full", notificationTitle());
            assertEquals(1, pending());
            assertFalse(inCloud("googledrive/PlusStorage/Camera/a.jpg").exists());
        } finally {
            SmartCleanUpBO.getInstance().stopAllObserversAndServices(); // the task is retried until then
            System.clearProperty("cloud.quota");
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals(new ComponentName(app, CloudBackupSettingsActivity.class),
                shadowOf(n.contentIntent).getSavedIntent().getComponent());
    }

    /** The cloud's own quota-full broadcast, on its own, reads as quota full, not as low battery. */
    @Test
    public void theQuotaFullBroadcastIsNotReadAsLowBattery() throws Exception {
        dropboxFolderAndHome();
        List<String> shown = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { // after the home screen's receiver
                shown.add(pauseText() + " / " + notificationTitle());
            }
        }, new IntentFilter(AbsUploadCloud.UPLOAD_PAUSED));
        ((AbsUploadCloud) UploadCloudFactory.getInstance().getUploadCloudService(DROPBOX)).setQuotaFull(true, DROPBOX);
        Device.until(() -> shown.size() == 2);
        assertEquals(Arrays.asList("No cloud space available / Dropbox is full", "No cloud space available / Dropbox is full"), shown);
    }

    /** A token the cloud no longer accepts logs the account out: notified by name, its folders dropped, home screen back to no cloud. */
    @Test
    public void aRevokedDropboxAccountPausesAsLoggedOut() throws Exception {
        DboxClientFactory.init("revoked-token"); // kept from an earlier sign-in
        UploadCloudFactory.getInstance().getUploadCloudService(DROPBOX).resumeMainScreenFragment();
        selectFolders("DCIM/Camera", DROPBOX);
        home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        runStartedServices();

        Device.until(() -> "Dropbox account logged out".equals(notificationTitle()));
        assertEquals(View.GONE, home.findViewById(R.id.clean_up_cloud_accounts_container).getVisibility());
        assertFalse(inCloud("dropbox/PlusStorage/Camera/a.jpg").exists());
        assertFalse(Utils.getBooleanSharedPreferences("DROPBOX_USER_LOGIN"));
        assertTrue(SmartCleanUpBO.getInstance().getAllPersistedLocalFoders().isEmpty()); // its folders dropped
    }
}
