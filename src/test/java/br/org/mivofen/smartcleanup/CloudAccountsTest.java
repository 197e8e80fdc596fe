/*
 * Robolectric tests that drive the cloud backup settings screen through signing in and out of
 * Dropbox, OneDrive and Google Drive, the quota text each cloud shows, and the backup, battery and
 * clean-up frequency dialogs. Every test begins from Device.setUp, then seeds cloud files with
 * inCloud and database rows with savedFolder before open builds the screen, so the activity sees
 * that state when it first loads. The login helpers click a button and wait until the size text
 * contains "used", and the dialog helpers click and then idle the main looper. Assertions read the
 * results back from views, shared preferences, toasts, started services, scheduled alarms and the
 * database dump made by rows.
 */
package br.org.mivofen.smartcleanup;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.dropbox.core.android.Auth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.service.CleanUpService;
import br.org.mivofen.smartcleanup.controller.service.UploadFileService;
import br.org.mivofen.smartcleanup.controller.service.UploadObserverService;
import br.org.mivofen.smartcleanup.controller.thread.UploadTaskRunnable;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.activity.CloudBackupSettingsActivity;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;
import br.org.mivofen.smartcleanup.view.activity.SelectFoldersActivity;

import static br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum.DROPBOX;
import static br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum.GOOGLEDRIVE;
import static br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum.ONEDRIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cloud accounts and backup settings on CloudBackupSettingsActivity, over the cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {

    /**
     * Application used to read started services and activities through its shadow, to get the
     * alarm service and to resolve string resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; the Dropbox helpers and tests pause and resume it to replay the activity's
     * return to the foreground.
     */
    private ActivityController<CloudBackupSettingsActivity> controller;
    private CloudBackupSettingsActivity a;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from the state Device prepares, not from
        // state left by an earlier test.
        Device.setUp();
    }

    private void open() {
        // setup() takes the activity through create, start and resume until it is visible, so its
        // views can be found and clicked right away.
        controller = Robolectric.buildActivity(CloudBackupSettingsActivity.class).setup();
        a = controller.get();
    }

    private String text(int id) {
        // Only valid for ids whose view is a TextView; any other view type fails the cast.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A file of the given size in the cloud's folder, as if uploaded earlier. */
    private static void inCloud(String cloud, int bytes) throws Exception {
        // Files go under the directory named by the cloud.dir system property, at
        // <cloud>/old/<bytes>.jpg, so 3 << 20 for dropbox gives dropbox/old/3145728.jpg and two
        // sizes never share a name.
        File file = new File(System.getProperty("cloud.dir"), cloud + "/old/" + bytes + ".jpg");
        file.getParentFile().mkdirs();
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // setLength gives the file exactly the requested number of bytes without writing any
        // content, which is all the used-space figures need.
        raf.setLength(bytes);
        raf.close();
    }

    /** A folder with one photo saved for backup to the cloud, as the folder selection saves it. */
    private static LocalFile savedFolder(String dir, TypeCloudServiceEnum cloud) throws Exception {
        // Device.addMedia creates the photo at 5000 bytes; the upload test later expects exactly
        // that length on the cloud side.
        File photo = Device.addMedia(dir + "/a.jpg", 5000);
        // The folder takes the name of the photo's parent directory, so "DCIM/Camera" yields
        // "Camera" and "Pictures/Trips" yields "Trips", the names rows reports.
        LocalFolder folder = new LocalFolder(photo.getParentFile().getName());
        folder.setPath(photo.getParent());
        folder.setCloudType(cloud);
        // The folder is saved first and then passed to localFileCreator, so the file row is
        // created against the saved folder.
        SmartCleanUpBO.getInstance().saveLocalFolder(folder);
        LocalFile file = SmartCleanUpBO.getInstance().localFileCreator(photo, folder);
        SmartCleanUpBO.getInstance().saveLocalFile(file);
        return file;
    }

    /** Folder names and file names in the database. */
    private static String rows() {
        List<String> names = new ArrayList<>();
        // Folder names come first and file entries after, in the order the BO returns them; the
        // expected strings such as "[Camera, Camera/a.jpg]" depend on this order.
        for (LocalFolder folder : SmartCleanUpBO.getInstance().getAllPersistedLocalFoders()) {
            names.add(folder.getName());
        }
        for (LocalFile file : SmartCleanUpBO.getInstance().getAllPersistedLocalFile()) {
            // Each file is written as its parent directory name, a slash and its stored name, for
            // example "Camera/a.jpg", so files of different folders stay apart.
            names.add(new File(file.getPath()).getParentFile().getName() + "/" + file.getName());
        }
        return names.toString();
    }

    /** The app's step-by-step dialog (not a loading dialog) is showing. */
    private static boolean dialogShown() {
        // The stepbystep_title check excludes the ProgressDialog used while loading, which can be
        // the latest dialog at the same moment.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.stepbystep_title) != null;
    }

    private static void dialogButton(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // The click may post work to the main looper; idling runs that work before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A choice in the latest settings dialog, then OK. */
    private static void choose(int radio) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(radio).performClick();
        // android.R.id.button1 is the positive button of the platform dialog, so the radio choice
        // is confirmed only after it has been selected.
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void loginDropbox() throws Exception {
        final String before = Auth.getOAuth2Token();
        a.findViewById(R.id.button_login_dropbox).performClick();
        // Clicking starts the sign-in, and the wait ends only once Auth returns a token other than
        // the one read before the click.
        Device.until(() -> Auth.getOAuth2Token() != before);
        controller.pause().resume(); // back from Dropbox's sign-in screen
        // The quota text holds "used" only once the account and its storage have loaded, so
        // waiting for it also waits for the name and sign-in flag.
        Device.until(() -> text(R.id.dropbox_size).contains("used"));
    }

    private void loginOneDrive() throws Exception {
        a.findViewById(R.id.button_login_onedrive).performClick();
        // OneDrive needs no lifecycle replay: the click alone leads to the quota text.
        Device.until(() -> text(R.id.onedrive_size).contains("used"));
    }

    private void loginGoogleDrive() throws Exception {
        a.findViewById(R.id.button_login_googledrive).performClick();
        // The Google sign-in is started as an activity for result, possibly after a delay, so the
        // test waits until one is queued on the shadow.
        Device.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        // The test requires the sign-in to be started with request code 9001; with a different
        // code this assertion fails before any result is delivered.
        assertEquals(9001, signIn.requestCode);
        // An OK result with an empty Intent is delivered back to the activity as if the user had
        // finished signing in.
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the quota check waits 3 s
        Device.until(() -> text(R.id.google_drive_size).contains("used"));
    }

    private static boolean flag(String key) {
        // The sign-in flags and KEY_CANCEL_SERVICE are read back from the app's shared preferences
        // through Utils.
        return Utils.getBooleanSharedPreferences(key);
    }

    /** Whether an app is installed and enabled is asked of that app, not of the Dropbox one. */
    @Test
    public void isInstalledAsksForTheGivenApp() {
        // A minimal PackageInfo with a matching ApplicationInfo package name is enough for the
        // shadow package manager to report the package as installed.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.gallery";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        assertTrue(Utils.isInstalled("com.example.gallery"));
        // No Dropbox package is installed in this test, so asking about Utils.URI_DROPBOX has to
        // come back false.
        assertFalse(Utils.isInstalled(Utils.URI_DROPBOX));
    }

    @Test
    public void dropboxLogsInShowsItsQuotaAndLogsOut() throws Exception {
        // 3 << 20 is 3,145,728 bytes, which the screen shows as "3.1 MB", so sizes are counted in
        // decimal megabytes.
        inCloud("dropbox", 3 << 20);
        savedFolder("DCIM/Camera", DROPBOX);
        // A folder saved for OneDrive sits next to the Dropbox one, to show that a Dropbox logout
        // leaves other clouds' rows alone.
        savedFolder("Pictures/Trips", ONEDRIVE);
        open();
        assertTrue(visible(R.id.button_login_dropbox));

        loginDropbox();
        assertEquals("Local User", text(R.id.account_name_dropbox));
        assertTrue(flag("DROPBOX_USER_LOGIN"));
        assertEquals("3.1 MB used of 2.1 GB", text(R.id.dropbox_size));
        // The expected value is "1% used" even though 3.1 MB of 2.1 GB is about 0.15%.
        assertEquals("1% used", text(R.id.txt_percent_dropbox));
        // With only Dropbox signed in, the total gauge shows the same figures as the Dropbox row.
        assertEquals("3.1 MB used of 2.1 GB", text(R.id.cloud_accounts_settings_total_storage_progress_clouds_size));

        a.findViewById(R.id.logout_dropbox).performClick();
        Device.until(() -> visible(R.id.layout_dropbox_out));
        assertFalse(visible(R.id.dropbox_drive_in));
        assertFalse(flag("DROPBOX_USER_LOGIN"));
        assertEquals("Dropbox account disconnected.", ShadowToast.getTextOfLatestToast());
        // Only the OneDrive folder "Trips" and its file remain, so logging out of Dropbox removed
        // the Camera folder and file that were saved for Dropbox.
        assertEquals("[Trips, Trips/a.jpg]", rows());
    }

    @Test
    public void oneDriveLogsInShowsItsQuotaAndAsksBeforeLoggingOutDuringAnUpload() throws Exception {
        inCloud("onedrive", 5 << 20);
        savedFolder("DCIM/Camera", ONEDRIVE);
        open();
        // Clearing here means the two services checked below were started by the login, not by
        // opening the screen.
        shadowOf(app).clearStartedServices();
        loginOneDrive();
        assertEquals("Local User", text(R.id.account_name_onedrive));
        assertTrue(flag("ONEDRIVE_USER_LOGIN"));
        assertEquals("5.2 MB used of 2.1 GB", text(R.id.onedrive_size));
        // The login starts UploadFileService first and UploadObserverService second; the two
        // assertions check that order.
        assertEquals(UploadFileService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(UploadObserverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With an upload marked as running, logging out asks before doing anything else.
        Utils.putBooleanSharedPreferences(true, "UPLOAD_RUNNING");
        a.findViewById(R.id.logout_onedrive).performClick();
        Device.until(CloudAccountsTest::dialogShown);
        assertEquals("Upload in progress", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.stepbystep_title)).getText().toString());
        dialogButton(android.R.id.button2); // Cancel
        // Cancel leaves the account signed in and the saved rows untouched.
        assertTrue(flag("ONEDRIVE_USER_LOGIN"));
        assertEquals("[Camera, Camera/a.jpg]", rows());

        a.findViewById(R.id.logout_onedrive).performClick();
        Device.until(CloudAccountsTest::dialogShown);
        // Stop both ends the uploads and goes on with the logout, which the two toasts confirm.
        dialogButton(android.R.id.button1); // Stop
        Device.until(() -> visible(R.id.layout_onedrive_out));
        assertFalse(flag("ONEDRIVE_USER_LOGIN"));
        assertFalse(flag("UPLOAD_RUNNING"));
        assertTrue(ShadowToast.showedToast("All uploads have stopped."));
        assertTrue(ShadowToast.showedToast("OneDrive account disconnected."));
        // The only saved folder belonged to OneDrive, so the database ends up empty.
        assertEquals("[]", rows());
    }

    @Test
    public void oneDriveLoggedInEarlierShowsItsCurrentName() throws Exception {
        // logged in in an earlier run, under a name since changed
        Utils.putBooleanSharedPreferences(true, "ONEDRIVE_USER_LOGIN");
        Utils.putStringSharedPreferences("ONEDRIVE_USER_NAME", "Old Name");
        Robolectric.buildActivity(MainScreenActivity.class).setup(); // the home screen rebuilds the client
        open();
        // The wait ends only once the name from the account, "Local User", has replaced the stored
        // "Old Name".
        Device.until(() -> text(R.id.account_name_onedrive).equals("Local User"));
    }

    @Test
    public void oneDriveLoggedInEarlierLogsOutWithoutAClient() throws Exception {
        Utils.putBooleanSharedPreferences(true, "ONEDRIVE_USER_LOGIN");
        Utils.putStringSharedPreferences("ONEDRIVE_USER_NAME", "Local User");
        savedFolder("DCIM/Camera", ONEDRIVE);
        // The login flag and name come only from preferences here, yet the logout still has to
        // finish.
        open(); // straight from a notification: no client rebuilt yet
        assertEquals("Local User", text(R.id.account_name_onedrive));
        a.findViewById(R.id.logout_onedrive).performClick();
        Device.until(() -> visible(R.id.layout_onedrive_out));
        assertFalse(flag("ONEDRIVE_USER_LOGIN"));
        // Logging out removes the stored user name as well as the login flag.
        assertNull(Utils.getStringSharedPreferences("ONEDRIVE_USER_NAME"));
        assertEquals("OneDrive account disconnected.", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", rows());
    }

    @Test
    public void googleDriveLogsInShowsItsQuotaAndLogsOut() throws Exception {
        inCloud("googledrive", 7 << 20);
        savedFolder("DCIM/Camera", GOOGLEDRIVE);
        open();
        loginGoogleDrive();
        assertEquals("Local User", text(R.id.account_name_google));
        assertTrue(flag("GOOGLEDRIVE_USER_LOGIN"));
        // Besides the display name, the Google login stores the account email in preferences.
        assertEquals("local.user@example.com", Utils.getStringSharedPreferences("GOOGLEDRIVE_USER_EMAIL"));
        // 7 << 20 is 7,340,032 bytes, shown as "7.3 MB".
        assertEquals("7.3 MB used of 2.1 GB", text(R.id.google_drive_size));

        a.findViewById(R.id.logout_googledrive).performClick();
        Device.until(() -> visible(R.id.layout_googledrive_out));
        assertFalse(flag("GOOGLEDRIVE_USER_LOGIN"));
        assertEquals("Google Drive account disconnected.", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", rows());
    }

    @Test
    public void googleDriveAccessRefusedOnItsRecoveryScreenLogsOut() throws Exception {
        savedFolder("DCIM/Camera", GOOGLEDRIVE);
        open();
        loginGoogleDrive();
        // Drive's recovery screen (request 56, started by the quota check) answered with Back
        a.onActivityResult(56, Activity.RESULT_CANCELED, null);
        // A cancelled result for request 56 is handled as refused access: the account is signed
        // out and its saved folder and file are removed.
        Device.until(() -> visible(R.id.layout_googledrive_out));
        assertFalse(flag("GOOGLEDRIVE_USER_LOGIN"));
        assertEquals("[]", rows());
    }

    /** The loading overlay shown while a sign-in runs. */
    private static boolean loading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a ProgressDialog that is still showing counts, so a dismissed one or a later
        // step-by-step dialog reads as not loading.
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    /** A Google sign-in left with Back, and a OneDrive account whose stored name is empty, free the screen again. */
    @Test
    public void signInsWithoutANameToLoadFreeTheScreen() throws Exception {
        // An empty stored OneDrive name is the case where the login has no name to load.
        Utils.putStringSharedPreferences("ONEDRIVE_USER_NAME", "");
        open();
        a.findViewById(R.id.button_login_googledrive).performClick();
        Device.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        // The loading overlay is already up while the Google sign-in screen is open.
        assertTrue(loading());
        // Backing out of the sign-in is a cancelled result, which must close the overlay without
        // signing in.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        Device.until(() -> !loading());
        assertFalse(flag("GOOGLEDRIVE_USER_LOGIN"));

        loginOneDrive();
        assertTrue(flag("ONEDRIVE_USER_LOGIN"));
        // Even with the empty stored name, the OneDrive login does not leave the overlay showing.
        Device.until(() -> !loading());
    }

    @Test
    public void totalGaugeAddsTheLoggedInClouds() throws Exception {
        inCloud("dropbox", 3 << 20);
        inCloud("onedrive", 5 << 20);
        inCloud("googledrive", 7 << 20);
        open();
        loginDropbox();
        loginOneDrive();
        // 3 << 20 plus 5 << 20 is 8,388,608 bytes, shown as "8.4 MB", and the two 2.1 GB quotas
        // add up to "4.3 GB"; the Google Drive file is left out because that cloud is not signed
        // in.
        Device.until(() -> text(R.id.cloud_accounts_settings_total_storage_progress_clouds_size).equals("8.4 MB used of 4.3 GB"));
    }

    @Test
    public void offlineLoginShowsDisconnectedAndChangesNothing() throws Exception {
        // Port 0 lets the system choose a free loopback port, which is then recorded as the HTTP
        // proxy port.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        // Once the socket is closed nothing listens on that port, so HTTP connections made through
        // the proxy settings are refused.
        closed.close(); // the connectivity probe is refused
        open();
        String token = Auth.getOAuth2Token();
        a.findViewById(R.id.button_login_dropbox).performClick();
        Device.until(() -> "No internet connection. Try again later.".equals(ShadowToast.getTextOfLatestToast()));
        // Replaying the return from the sign-in shows that the refused probe left the token, the
        // flag and the login button as they were.
        controller.pause().resume();
        assertEquals(token, Auth.getOAuth2Token());
        assertFalse(flag("DROPBOX_USER_LOGIN"));
        assertTrue(visible(R.id.button_login_dropbox));
    }

    @Test
    public void oneDriveUploadsKeepToTheirFolder() throws Exception {
        // The 200 folders A0 to A199 fill the OneDrive root before any upload, so the root has to
        // be listed past its first page.
        for (int i = 0; i < 200; i++) { // a drive root listed over two pages, the app folder on the second
            new File(System.getProperty("cloud.dir"), "onedrive/A" + i).mkdirs();
        }
        open();
        loginOneDrive();
        LocalFile first = savedFolder("DCIM/Camera", ONEDRIVE);
        // The second file reuses the first file's folder, so both uploads target the same Camera
        // folder.
        LocalFile second = SmartCleanUpBO.getInstance().localFileCreator(Device.addMedia("DCIM/Camera/b.mp4", 9000), first.getFolder());
        SmartCleanUpBO.getInstance().saveLocalFile(second);

        // run() is called directly, so each upload finishes on the test thread before the next
        // line runs.
        new UploadTaskRunnable(first).run();
        new UploadTaskRunnable(second).run();
        File camera = new File(System.getProperty("cloud.dir"), "onedrive/" + app.getString(R.string.storage_plus_folder) + "/Camera");
        // The uploaded files keep their local sizes, 5000 and 9000 bytes, inside Camera under the
        // folder named by storage_plus_folder.
        assertEquals(5000, new File(camera, "a.jpg").length());
        assertEquals(9000, new File(camera, "b.mp4").length());
        // 201 entries means the 200 seeded folders plus a single app folder: the two uploads
        // created no second app folder at the root.
        assertEquals(201, new File(System.getProperty("cloud.dir"), "onedrive").list().length);
    }

    @Test
    public void foldersRowOpensFolderSelectionOnceACloudIsLoggedIn() throws Exception {
        open();
        a.findViewById(R.id.layout_folders_cleanup).performClick();
        assertEquals("Connect a cloud account first.", ShadowToast.getTextOfLatestToast());
        // Before any cloud is signed in, tapping the row only shows a toast and starts no
        // activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        loginOneDrive();
        a.findViewById(R.id.layout_folders_cleanup).performClick();
        assertEquals(SelectFoldersActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backupConnectionIsStored() throws Exception {
        // OneDrive counts as signed in only through the preference, without running a sign-in.
        Utils.putBooleanSharedPreferences(true, "ONEDRIVE_USER_LOGIN");
        open();
        a.findViewById(R.id.layout_backup_connection_setting).performClick();
        choose(R.id.radio_button_wifi);
        assertEquals("wifi", Utils.getStringSharedPreferences("backupConnection"));
        // The "wifi" choice is stored as "wifi" and shown as "Wi-Fi or mobile data"; "wifiOnly"
        // below is shown as "Wi-Fi only".
        assertEquals("Wi-Fi or mobile data", text(R.id.backup_connection_subtitle));

        a.findViewById(R.id.layout_backup_connection_setting).performClick();
        choose(R.id.radio_button_wifi_only);
        assertEquals("wifiOnly", Utils.getStringSharedPreferences("backupConnection"));
        assertEquals("Wi-Fi only", text(R.id.backup_connection_subtitle));
    }

    @Test
    public void batteryLimitNeverRestartsTheUploadServices() throws Exception {
        Utils.putBooleanSharedPreferences(true, "ONEDRIVE_USER_LOGIN");
        open();
        // Clearing first means the null check below sees only services started by the battery
        // choice.
        shadowOf(app).clearStartedServices();
        a.findViewById(R.id.layout_battery_setting).performClick();
        choose(R.id.battery_15);
        assertEquals("15", Utils.getStringSharedPreferences("BATTERY_SETTINGS"));
        assertEquals("Pause below 15% battery", text(R.id.battery_subtitle));
        // Choosing the 15% limit starts no upload service.
        assertNull(shadowOf(app).getNextStartedService());

        // KEY_CANCEL_SERVICE is set beforehand so the test can see that choosing "never" resets
        // it.
        Utils.putBooleanSharedPreferences(true, "KEY_CANCEL_SERVICE");
        a.findViewById(R.id.layout_battery_setting).performClick();
        choose(R.id.battery_never);
        assertEquals("never", Utils.getStringSharedPreferences("BATTERY_SETTINGS"));
        assertEquals("Never pause", text(R.id.battery_subtitle));
        assertFalse(flag("KEY_CANCEL_SERVICE"));
        // Choosing "never" starts both upload services in the same order as a OneDrive login does.
        assertEquals(UploadFileService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(UploadObserverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void cleanUpFrequencyArmsOrCancelsTheAlarmAndGatesTheNotifySwitch() throws Exception {
        Utils.putBooleanSharedPreferences(true, "ONEDRIVE_USER_LOGIN");
        open();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Switch notify = a.findViewById(R.id.clean_up_notify);

        a.findViewById(R.id.layout_frequency_setting).performClick();
        choose(R.id.every_day);
        assertEquals("Every day", text(R.id.frequency_subtitle));
        // Choosing every day schedules a repeating alarm with a one-day interval whose intent
        // targets CleanUpService.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(CleanUpService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(notify.isEnabled());
        // The switch is enabled while a frequency is set, and turning it on stores
        // "before_cleanup".
        notify.performClick();
        assertEquals("before_cleanup", Utils.getStringSharedPreferences("NOTIFICATION_SETTINGS"));

        a.findViewById(R.id.layout_frequency_setting).performClick();
        choose(R.id.every_30_day);
        // The 30-day choice gives an interval of 30 × 86,400,000 = 2,592,000,000 ms.
        assertEquals(30 * AlarmManager.INTERVAL_DAY, alarms.getNextScheduledAlarm().getIntervalMs());

        a.findViewById(R.id.layout_frequency_setting).performClick();
        choose(R.id.dont_cleanup);
        assertEquals("Do not clean up", text(R.id.frequency_subtitle));
        // "Do not clean up" cancels the alarm, leaving none scheduled.
        assertNull(alarms.getNextScheduledAlarm());
        // The next clean-up date is reset to 0 in the app's settings preferences.
        assertEquals(0L, Utils.getLongSharedPreferences("next_date_clean_up", SmartCleanUpApplication.getInstance().getSettings()));
        assertFalse(notify.isEnabled());
        assertFalse(notify.isChecked());
        // The notify switch is disabled and unchecked again, and the notification setting returns
        // to "just_do".
        assertEquals("just_do", Utils.getStringSharedPreferences("NOTIFICATION_SETTINGS"));
    }
}
