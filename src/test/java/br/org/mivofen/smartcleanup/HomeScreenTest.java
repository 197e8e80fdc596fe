/*
 * Drives MainScreenActivity under Robolectric to check what the home screen shows and where its
 * buttons lead: storage charts, the cloud upload panel, the clean-up day counter, the Move to PC
 * checks, the upgrade notice and SD card access. Each test first sets up the phone's state through
 * Device, shared preferences, ShadowStatFs and the Phone.Volumes card flag. It then builds the
 * activity and feeds it broadcasts, clicks and dialog answers. Results are read back through small
 * helpers that fetch view text and visibility, the next started activity and the latest alert
 * dialog. The broadcast helpers idle the main looper after sending, so receivers have run before
 * any assertion reads the screen.
 */
package br.org.mivofen.smartcleanup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.receiver.SDCardReceiver;
import br.org.mivofen.smartcleanup.controller.service.factory.UploadCloudFactory;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.activity.CleanupProcessActivity;
import br.org.mivofen.smartcleanup.view.activity.CloudBackupSettingsActivity;
import br.org.mivofen.smartcleanup.view.activity.ComputerBackupActivity;
import br.org.mivofen.smartcleanup.view.activity.InconsistencyActivity;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;
import br.org.mivofen.smartcleanup.view.activity.SelectSourceActivity;
import br.org.mivofen.smartcleanup.view.activity.WizardCloudSetupActivity;
import br.org.mivofen.smartcleanup.view.activity.WizardGrantPermissionSDActivity;
import br.org.mivofen.smartcleanup.view.component.CircularGraphComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: charts, upload panel, day counter, buttons, upgrade advice, SD card. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Document tree URI of card volume 1234-5678, the same volume Phone.Volumes reports while its
     * card flag is set. Stored as SECONDARY_STORAGE_ROOT_URI together with ALREADY_ANSWERED, it
     * lets the home screen show the SD chart.
     */
    static final String CARD_ROOT = "content://com.android.externalstorage.documents/tree/1234-5678%3A";
    /**
     * Action of the local broadcast that reports upload progress; the extras it carries are the
     * ones set in uploadPanelFollowsTheUploadBroadcasts.
     */
    private static final String UPDATE_FILE = "br.org.mivofen.smartcleanup.UPDATE_FILE";
    /**
     * Action of the local broadcast that switches the upload panel to its paused state, with the
     * waiting text chosen from its extras.
     */
    private static final String PAUSE_UPLOAD = "br.org.mivofen.smartcleanup.PAUSE_UPLOAD";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    /**
     * A ClassCastException or NullPointerException here means the id is not a TextView on this
     * screen.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both give false. Unlike isShown, the parents'
     * visibility is not checked.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Consumes the next recorded start of this activity and checks its target class. If nothing
     * was started, next is null and the call fails with a NullPointerException rather than an
     * assertion. Because each call takes one intent, a later check sees only starts made after it.
     */
    private static Intent started(Activity activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Returns null when no alert dialog exists or the latest one is no longer showing, so
     * assertNull(dialogText(...)) means no dialog is up. Tests call ShadowAlertDialog.reset
     * between screens so an older dialog is not picked up.
     */
    private static String dialogText(int id) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(id)).getText().toString() : null;
    }

    private void broadcast(Intent intent) {
        // This is a system-wide broadcast, so it reaches receivers the activity registered at
        // runtime; idling lets them handle it before the test reads the screen.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A storage event as the phone sends it (with a file: URI). Robolectric registers the
     * manifest's receivers without their data scheme, so SDCardReceiver is handed it directly.
     */
    private void mediaEvent(String action, String path) {
        Intent intent = new Intent(action, Uri.fromFile(new File(path)));
        // The receiver is called first, so its handling is done before the same intent reaches the
        // activity's runtime receivers through broadcast.
        new SDCardReceiver().onReceive(app, intent);
        broadcast(intent);
    }

    private static void local(Intent intent) {
        // LocalBroadcastManager delivers through a handler on the main looper, so nothing arrives
        // until the looper is idled on the next line.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dropbox logged in (as its sign-in leaves it) with DCIM/Camera picked for backup to it. */
    private static LocalFolder dropboxWithFolder() throws Exception {
        // With only this flag set and no saved folder, the home screen shows its no-folder panel;
        // see uploadPanelFollowsTheUploadBroadcasts.
        Utils.putBooleanSharedPreferences(true, "DROPBOX_USER_LOGIN");
        LocalFolder folder = new LocalFolder("Camera");
        folder.setPath(new File(Device.storage(), "DCIM/Camera").getPath());
        folder.setCloudType(TypeCloudServiceEnum.DROPBOX);
        // The directory is created so the saved folder points at a real path, where tests add
        // media files.
        new File(folder.getPath()).mkdirs();
        SmartCleanUpBO.getInstance().saveLocalFolder(folder);
        return folder;
    }

    @Test
    public void chartsShowMediaAndOtherFilesAndFollowTheMediaScanner() throws Exception {
        // 100 MiB phone, 40 MiB free (60 % used); 10 MiB of photos and videos.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 25600, 10240, 10240);
        Device.addMedia("DCIM/Camera/a.jpg", 4 << 20);
        Device.addMedia("DCIM/Camera/b.mp4", 6 << 20);
        final Activity home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        // The expected text is handed to Device.until as a condition instead of being read once,
        // since the chart is filled after setup returns. 10 MiB of media on 100 MiB gives 10.
        Device.until(() -> text(home, R.id.main_graphic_text).equals("10"));
        // Other files are 60 % used minus 10 % media, which gives 50.
        assertEquals("50", text(home, R.id.secondary_graphic_text));
        assertFalse(shown(home, R.id.clean_up_sd_card_graph_container));
        assertNull(dialogText(R.id.stepbystep_title)); // no card: no SD access request

        // A new 10 MiB video; once the system's media scan ends, the chart follows.
        Device.addMedia("DCIM/Camera/c.mp4", 10 << 20);
        // 7680 free blocks of 4 KiB are 30 MiB, so 70 % is now used: 20 % media and still 50 %
        // other files.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 25600, 7680, 7680);
        // The new media and stats are in place before the scanner-finished event, so the recount
        // after it sees 20 MiB of media in 70 MiB used.
        mediaEvent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Device.storage().getPath());
        Device.until(() -> text(home, R.id.main_graphic_text).equals("20"));
        assertEquals("50", text(home, R.id.secondary_graphic_text));
    }

    /** The SD chart of a card granted: 4 MiB of photos and videos and 2 MiB of other files on 16 MiB. */
    @Test
    public void sdChartShowsTheCardsMediaAndOtherFiles() throws Exception {
        // The card flag makes Phone.Volumes report the removable volume; the stored URI and
        // ALREADY_ANSWERED mark access as already granted.
        Phone.Volumes.card = true;
        Utils.putStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI", CARD_ROOT);
        Utils.putBooleanSharedPreferences(true, "ALREADY_ANSWERED");
        Device.addMedia(Device.CARD, "DCIM/Camera/a.jpg", 1 << 20);
        Device.addMedia(Device.CARD, "DCIM/Camera/b.mp4", 3 << 20);
        // 2 MiB of zeros are written straight to the card instead of being added as media, so they
        // count only among the other files.
        Files.write(new File(Device.CARD, "notes.bin").toPath(), new byte[2 << 20]);
        final Activity home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        final View sd = home.findViewById(R.id.sd_card_graphic);
        // 4 MiB of media on the 16 MiB card gives 25 on the main ring.
        Device.until(() -> ((TextView) sd.findViewById(R.id.main_graphic_text)).getText().toString().equals("25"));
        // Other files are 2 of 16 MiB, which is 12.5 %, shown as 13, so the value is rounded
        // rather than cut off.
        assertEquals("13", ((TextView) sd.findViewById(R.id.secondary_graphic_text)).getText().toString()); // 38 % used
    }

    @Test
    public void chartIsASquareOfTheSmallerGivenSize() {
        CircularGraphComponent chart = new CircularGraphComponent(app);
        // Width may be at most 300 and height is fixed at 200, and the chart takes the smaller
        // value, 200, for both sides.
        chart.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(200, chart.getMeasuredWidth());
        assertEquals(200, chart.getMeasuredHeight());
    }

    @Test
    public void uploadPanelFollowsTheUploadBroadcasts() throws Exception {
        Utils.putBooleanSharedPreferences(true, "DROPBOX_USER_LOGIN");
        Activity noFolder = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        assertTrue(shown(noFolder, R.id.clean_up_no_folder_container));
        assertFalse(shown(noFolder, R.id.clean_up_cloud_accounts_container));
        // Signed in with no folder: only the no-folder panel is shown, and its settings link opens
        // the cloud backup settings.
        noFolder.findViewById(R.id.cloud_settings_nofolder).performClick();
        started(noFolder, CloudBackupSettingsActivity.class);

        dropboxWithFolder();
        final Activity home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        // With a folder and nothing pending, the panel starts in its all-uploaded state.
        Device.until(() -> shown(home, R.id.clean_up_cloud_all_files_uploaded_textview));

        // The counts are not in the broadcast, so these preferences are set before it.
        // VALUE_UPLOADED 1 of MAX_FILES_TO_UPLOAD 3 gives "1 of 3 files".
        Utils.putIntSharedPreferences(3, "MAX_FILES_TO_UPLOAD");
        Utils.putIntSharedPreferences(1, "VALUE_UPLOADED");
        // The broadcast carries the cloud's icon resource, and the panel shows that drawable,
        // checked through the resource it was made from.
        int dropboxIcon = TypeCloudServiceEnum.DROPBOX.getImageTypeCloud().getIconNormal();
        local(new Intent(UPDATE_FILE).putExtra("UPLOAD_FILE_NAME", "a.jpg").putExtra("UPLOAD_TYPE_CLOUD", dropboxIcon));
        assertEquals("Uploading files", text(home, R.id.clean_up_cloud_accounts_progress_bar_status_textview));
        assertEquals("1 of 3 files", text(home, R.id.clean_up_cloud_accounts_progress_bar_amount_files_textview));
        View cloudIcon = home.findViewById(R.id.clean_up_cloud_accounts_progress_bar_icon);
        assertTrue(cloudIcon.isShown());
        assertEquals(dropboxIcon, shadowOf(cloudIcon.getBackground()).getCreatedFromResId());

        // What an upload sends when Wi-Fi drops (battery fine, quota fine).
        local(new Intent(PAUSE_UPLOAD).putExtra("ENABLED_3G", false).putExtra("WIFI_CONNECTED", false)
                .putExtra("BATTERY_LOW", true).putExtra("UPLOAD_TYPE_ICON", dropboxIcon)
                .putExtra("CLOUD_ID", TypeCloudServiceEnum.DROPBOX.getId()).putExtra("ACCOUNT_LOGOUT", false));
        assertEquals("Upload paused", text(home, R.id.clean_up_cloud_accounts_progress_bar_status_textview));
        // With ENABLED_3G and WIFI_CONNECTED both false, the pause text asks for a Wi-Fi
        // connection.
        assertEquals("Waiting for a Wi-Fi connection", text(home, R.id.txt_pause_info));
        assertTrue(shown(home, R.id.txt_pause_info));

        // At 3 of 3 uploaded with UPLOAD_FILE_ENDED set, the panel returns to all-uploaded and
        // hides the progress layout.
        Utils.putIntSharedPreferences(3, "VALUE_UPLOADED");
        local(new Intent(UPDATE_FILE).putExtra("UPLOAD_FILE_NAME", "c.jpg").putExtra("UPLOAD_TYPE_CLOUD", dropboxIcon)
                .putExtra("UPLOAD_FILE_ENDED", true));
        assertTrue(shown(home, R.id.clean_up_cloud_all_files_uploaded_textview));
        assertFalse(shown(home, R.id.layout_uploading_in_progress));
    }

    @Test
    public void pendingUploadsOfflineWaitForDataWhenDataIsAllowed() throws Exception {
        LocalFolder folder = dropboxWithFolder();
        Utils.putStringSharedPreferences("backupConnection", "wifi");
        // One saved local file of the picked folder leaves one upload pending, matching
        // MAX_FILES_TO_UPLOAD 1.
        SmartCleanUpBO.getInstance().saveLocalFile(SmartCleanUpBO.getInstance().localFileCreator(
                Device.addMedia("DCIM/Camera/a.jpg", 1000), folder));
        Utils.putIntSharedPreferences(1, "MAX_FILES_TO_UPLOAD");
        Device.wifi(false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is off and there is no active network at all, so no connection of any kind is
        // available.
        shadowOf(cm).setActiveNetworkInfo(null); // no mobile data either

        final Activity home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        // The pause is expected from startup alone; the test sends no PAUSE_UPLOAD broadcast.
        Device.until(() -> shown(home, R.id.txt_pause_info));
        assertEquals("Upload paused", text(home, R.id.clean_up_cloud_accounts_progress_bar_status_textview));
        assertEquals("Waiting for a data connection", text(home, R.id.txt_pause_info));
    }

    @Test
    public void dayCounterCountsWholeDaysAndFollowsClockChanges() throws Exception {
        dropboxWithFolder();
        // The default zone is restored in finally, because TimeZone.setDefault changes it for the
        // whole JVM and so for later tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone where it is now mid-afternoon, with the next clean-up due some morning.
            int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            // This offset makes local time 15:00. At 20:00 UTC, (15 - 20 + 24) % 24 = 19, which is
            // above 12, so it becomes -5 and gives GMT-5. At 10:00 UTC it is 5, giving GMT+5.
            // Offsets stay in -11..+12, and "%+d" keeps the sign in the zone id.
            int offset = (15 - utcHour + 24) % 24;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));

            Activity home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
            // Right after setup with a picked folder, the counter reads 7 days.
            assertEquals("Next clean-up in 7 days", text(home, R.id.clean_up_day_counting));

            Calendar due = Calendar.getInstance();
            // The due time is 09:00 three dates ahead, which from 15:00 is 2 days 18 hours away.
            // Expecting 3 shows that the counter goes by calendar date rather than by elapsed
            // 24-hour periods, and this is why the zone is set to mid-afternoon.
            due.add(Calendar.DAY_OF_MONTH, 3);
            due.set(Calendar.HOUR_OF_DAY, 9);
            // Stored by its key in the SMART_PREFS file; the date-change broadcast then makes the
            // screen read it again.
            Utils.putLongSharedPreferences(Utils.NEXT_DATE_CLEAN_UP, due.getTimeInMillis(), app.getSharedPreferences("SMART_PREFS", 0));
            broadcast(new Intent(Intent.ACTION_DATE_CHANGED));
            assertEquals("Next clean-up in 3 days", text(home, R.id.clean_up_day_counting));

            Utils.putStringSharedPreferences("FREQUENCY_SETTINGS", "never");
            broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            // With frequency "never", the counter is hidden with INVISIBLE after a time change, so
            // it keeps its space instead of becoming GONE.
            assertEquals(View.INVISIBLE, home.findViewById(R.id.clean_up_day_counting).getVisibility());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void cloudBackupButtonLeadsToWizardOrCleanUp() {
        Activity noCloud = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        assertEquals("Set up cloud backup", text(noCloud, R.id.clean_up_button_cloud_backup_label));
        assertFalse(shown(noCloud, R.id.clean_up_cloud_accounts_container));
        assertFalse(shown(noCloud, R.id.clean_up_no_folder_container));
        // With no cloud signed in, the label offers setup and the button opens the cloud wizard.
        noCloud.findViewById(R.id.clean_up_button_cloud_backup).performClick();
        started(noCloud, WizardCloudSetupActivity.class);

        // Dropbox is signed in through its upload service, and a new activity is built so the
        // label is read again.
        UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.DROPBOX).setCloudLoggedIn(true);
        Activity cloud = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        assertEquals("Cloud backup", text(cloud, R.id.clean_up_button_cloud_backup_label));
        cloud.findViewById(R.id.clean_up_button_cloud_backup).performClick();
        started(cloud, CleanupProcessActivity.class);

        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
        // With storage, phone state and account permissions denied, the click disables the button
        // and starts nothing. The earlier start was already consumed by started(), so assertNull
        // sees only this click.
        cloud.findViewById(R.id.clean_up_button_cloud_backup).performClick();
        assertFalse(cloud.findViewById(R.id.clean_up_button_cloud_backup).isEnabled());
        assertNull(shadowOf(cloud).getNextStartedActivity());
    }

    @Test
    public void moveToPcChecksBatteryThenLeftoversThenOpensSourceChoice() throws Exception {
        // At 20 % battery and unplugged (second argument 0), Move to PC is refused with a dialog
        // and no activity starts.
        Device.battery(20, 0);
        Activity home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        home.findViewById(R.id.clean_up_button_move_to_pc).performClick();
        assertEquals("Battery too low", dialogText(R.id.dialog_message_block_title));
        assertNull(shadowOf(home).getNextStartedActivity());
        // Answering with the positive button and idling the looper lets the dialog's handling run
        // before the next try.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // At 80 % on USB power, the battery check passes.
        Device.battery(80, BatteryManager.BATTERY_PLUGGED_USB);
        home.findViewById(R.id.clean_up_button_move_to_pc).performClick();
        Intent source = started(home, SelectSourceActivity.class);
        // No card: straight on to the backup wizard, without laying out the source choice.
        ActivityController<SelectSourceActivity> choice = Robolectric.buildActivity(SelectSourceActivity.class, source).setup();
        started(choice.get(), ComputerBackupActivity.class);
        assertTrue(choice.get().isFinishing());
        // The null lookup shows that the source choice layout was never set.
        assertNull(choice.get().findViewById(R.id.btn_create_backup_folder));

        // Files left in the backup folder by an unfinished transfer.
        Device.addMedia("PlusStorage/Camera/a.jpg", 1000);
        Activity again = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        // A fresh home screen finds the file under PlusStorage and shows the alert before any
        // click. Move to PC then opens InconsistencyActivity with SOURCE 0.
        assertTrue(shown(again, R.id.move_to_pc_alert));
        again.findViewById(R.id.clean_up_button_move_to_pc).performClick();
        assertEquals(0, started(again, InconsistencyActivity.class).getIntExtra("SOURCE", -1));
    }

    @Test
    public void upgradeAdviceShowsOnceAndLeadsToLogin() {
        // APP_OLD_VERSION set to an older version, together with a Dropbox sign-in, makes the
        // upgrade notice appear.
        Utils.putStringSharedPreferences("APP_OLD_VERSION", "4.0.2");
        Utils.putBooleanSharedPreferences(true, "DROPBOX_USER_LOGIN");
        Activity home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        assertTrue(dialogText(R.id.message_dialog_upgrade).startsWith("What is new"));
        // Opening the notice clears the Dropbox login flag before any answer is given.
        assertFalse(Utils.getBooleanSharedPreferences("DROPBOX_USER_LOGIN"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        started(home, WizardCloudSetupActivity.class);

        // The reset drops the first dialog, so the next check sees only a dialog the second screen
        // might open; none appears, so the notice is shown once.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainScreenActivity.class).setup();
        assertNull(dialogText(R.id.message_dialog_upgrade));
    }

    @Test
    public void cardWithoutAccessAsksOnceThenShowsItsChartOnceGranted() {
        Phone.Volumes.card = true;
        ActivityController<MainScreenActivity> controller = Robolectric.buildActivity(MainScreenActivity.class).setup();
        Activity home = controller.get();
        // The card is present but no URI is stored, so the home screen asks for access and keeps
        // the SD chart hidden.
        assertEquals("Allow access to the SD card", dialogText(R.id.stepbystep_title));
        assertFalse(shown(home, R.id.clean_up_sd_card_graph_container));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent wizardIntent = started(home, WizardGrantPermissionSDActivity.class);

        Activity wizard = Robolectric.buildActivity(WizardGrantPermissionSDActivity.class, wizardIntent).setup().get();
        // The wizard asks for a document tree. Answering with CARD_ROOT acts as the user picking
        // the card root, after which the wizard finishes.
        Intent picker = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(wizard).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(CARD_ROOT)));
        assertTrue(wizard.isFinishing());

        controller.pause().resume(); // back on the home screen, which rebuilds itself
        // Idling lets work queued during resume run before the chart is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(controller.get(), R.id.clean_up_sd_card_graph_container));

        ShadowAlertDialog.reset();
        // The URI is removed but the earlier answer stays recorded, so a new home screen does not
        // ask again even though access is missing.
        Utils.putStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI", null);
        Robolectric.buildActivity(MainScreenActivity.class).setup();
        assertNull(dialogText(R.id.stepbystep_title)); // answered already
    }

    @Test
    public void cardEventsHideAndShowTheSdChart() {
        Phone.Volumes.card = true;
        Utils.putStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI", CARD_ROOT);
        Utils.putBooleanSharedPreferences(true, "ALREADY_ANSWERED");
        Activity home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        assertTrue(shown(home, R.id.clean_up_sd_card_graph_container));

        // The card flag goes off before the unmount event, so the volume list already lacks the
        // card when the event is handled.
        Phone.Volumes.card = false;
        mediaEvent(Intent.ACTION_MEDIA_UNMOUNTED, "/storage/1234-5678");
        assertFalse(shown(home, R.id.clean_up_sd_card_graph_container));
        // Unmounting drops the stored card URI as well as hiding the chart.
        assertNull(Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI"));

        // The card comes back: its access went with it, so the home screen asks again.
        Phone.Volumes.card = true;
        // The card flag is set again before the mount event, for the same reason as on unmount.
        mediaEvent(Intent.ACTION_MEDIA_MOUNTED, "/storage/1234-5678");
        assertEquals("Allow access to the SD card", dialogText(R.id.stepbystep_title));
        assertFalse(shown(home, R.id.clean_up_sd_card_graph_container));
    }
}
