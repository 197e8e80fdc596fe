/*
 * Drives SelectFoldersActivity under Robolectric. Each test seeds three media files in two
 * folders, marks clouds as signed in through preferences, opens the activity and lays the grid out
 * at a fixed size. It then taps folder cells found by their label text. Saving through the confirm
 * menu item is checked against the folders and files the BO persists, the upload counters in
 * preferences, the services started and the clean-up alarm scheduled. The helpers share the
 * activity and grid fields, so open must run before item, checked, tap or save.
 */
package br.org.mivofen.smartcleanup;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.service.CleanUpService;
import br.org.mivofen.smartcleanup.controller.service.UploadFileService;
import br.org.mivofen.smartcleanup.controller.service.UploadObserverService;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.activity.CloudBackupSettingsActivity;
import br.org.mivofen.smartcleanup.view.activity.SelectFoldersActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Folder selection: SelectFoldersActivity over the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SelectFoldersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SelectFoldersActivity a;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // Two files land in DCIM/Camera and one in Pictures/Trips, giving the two folders that
        // open waits for.
        Device.addMedia("DCIM/Camera/a.jpg", 40000);
        Device.addMedia("DCIM/Camera/b.mp4", 60000);
        Device.addMedia("Pictures/Trips/c.png", 20000);
        // The save test expects a 7-day repeating alarm, which matches this seven_days value.
        Utils.putStringSharedPreferences("FREQUENCY_SETTINGS", "seven_days"); // as the home screen's first run
    }

    private static void loggedIn(String... clouds) {
        // The key is the cloud name plus "_USER_LOGIN", so "ONEDRIVE" sets "ONEDRIVE_USER_LOGIN".
        // A test that never calls this leaves every cloud signed out.
        for (String cloud : clouds) {
            Utils.putBooleanSharedPreferences(true, cloud + "_USER_LOGIN");
        }
    }

    private void open() throws Exception {
        a = Robolectric.buildActivity(SelectFoldersActivity.class).setup().get();
        grid = a.findViewById(R.id.select_folders_grid);
        // Polls until the adapter exists and reports both folders. Only then can layout create the
        // cells that item() searches.
        Device.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        layout();
    }

    private void layout() {
        // Runs pending main-looper tasks first so adapter updates are applied before the grid is
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        // A GridView creates its child views only during layout, so the grid is measured and laid
        // out at a fixed 480x800 to give it a viewport to fill.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
    }

    private View item(String name) {
        // Searches only the children layout has created. A folder with no cell on screen ends in
        // the AssertionError below rather than a null.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.txt_main_file_folder)).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    private boolean checked(String name) {
        // Selection is read from the cell's check area visibility, that is, from what the user
        // sees, not from adapter state.
        return item(name).findViewById(R.id.select_folders_grid_item_check_area).getVisibility() == View.VISIBLE;
    }

    /** A tap on the folder; taps are taken again 300 ms after one. */
    private void tap(String name) {
        item(name).performClick();
        // Advancing the main looper by 300 ms lets the next tap in the same test be taken. The
        // relayout below rebinds the cells so checked() sees the new state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        layout();
    }

    private void save() throws Exception {
        shadowOf(a).clickMenuItem(R.id.select_folders_confirm_button);
        // Waits until the activity is finishing, which is how the save is known to have completed.
        Device.until(a::isFinishing);
    }

    /**
     * Builds a string such as "[Camera:ONEDRIVE, a.jpg, b.mp4]": folders in the order the BO
     * returns them, then file names sorted so the result does not depend on storage order. An
     * empty store gives "[]".
     */
    private static String rows() {
        List<String> names = new ArrayList<>();
        for (LocalFolder folder : SmartCleanUpBO.getInstance().getAllPersistedLocalFoders()) {
            names.add(folder.getName() + ":" + folder.getCloudType());
        }
        List<String> files = new ArrayList<>();
        for (LocalFile file : SmartCleanUpBO.getInstance().getAllPersistedLocalFile()) {
            files.add(file.getName());
        }
        Collections.sort(files);
        names.addAll(files);
        return names.toString();
    }

    private static int counter(String key) {
        return Utils.getIntSharedPreferences(key, SmartCleanUpApplication.getInstance().getSettings());
    }

    private static void savedCameraFolder(boolean photoUploaded) throws Exception {
        // Persists a Camera folder assigned to OneDrive, with both of its files, through the BO as
        // an earlier save would. When photoUploaded is true, only a.jpg is marked uploaded; b.mp4
        // never is.
        LocalFolder folder = new LocalFolder("Camera");
        folder.setPath(new File(Device.storage(), "DCIM/Camera").getPath());
        folder.setCloudType(TypeCloudServiceEnum.ONEDRIVE);
        SmartCleanUpBO.getInstance().saveLocalFolder(folder);
        for (String name : new String[]{"a.jpg", "b.mp4"}) {
            LocalFile file = SmartCleanUpBO.getInstance().localFileCreator(new File(folder.getPath(), name), folder);
            file.setUploaded(photoUploaded && name.equals("a.jpg"));
            SmartCleanUpBO.getInstance().saveLocalFile(file);
        }
    }

    @Test
    public void gridShowsTheMediaFoldersWithCoverAndSize() throws Exception {
        loggedIn("ONEDRIVE");
        open();
        // The two sizes come out in different formats: 40000 + 60000 = 100000 bytes shows as "100
        // kB", while Trips' 20000 bytes shows as "20.00 kB".
        assertEquals("100 kB", ((TextView) item("Camera").findViewById(R.id.txt_main_size_of_folder)).getText().toString());
        assertEquals("20.00 kB", ((TextView) item("Trips").findViewById(R.id.txt_main_size_of_folder)).getText().toString());
        assertEquals(View.GONE, item("Trips").findViewById(R.id.video_icon).getVisibility());
        // The thumbnail is polled for because its drawable is set only after the cell is first
        // bound.
        Device.until(() -> ((ImageView) item("Trips").findViewById(R.id.select_folders_grid_item_thumbnail_image)).getDrawable() != null);
        assertFalse(checked("Camera"));
    }

    @Test
    public void tapWithOneCloudAssignsItAndSaveStoresTheFolderAndStartsTheBackup() throws Exception {
        loggedIn("ONEDRIVE");
        open();
        tap("Camera");
        assertTrue(checked("Camera"));
        assertEquals(View.VISIBLE, item("Camera").findViewById(R.id.select_folders_grid_item_description_area_cloud_icon).getVisibility());
        assertFalse(checked("Trips"));

        // Clears the services started earlier so the two reads below see only what the save
        // starts, in that order.
        shadowOf(app).clearStartedServices();
        save();
        assertEquals("[Camera:ONEDRIVE, a.jpg, b.mp4]", rows());
        // Both Camera files are new, so the counter is 2. The re-save test, where a.jpg is already
        // uploaded, expects 1.
        assertEquals(2, counter("MAX_FILES_TO_UPLOAD"));
        assertEquals(UploadObserverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(UploadFileService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The next alarm must repeat every 7 days and start CleanUpService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(CleanUpService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tapWithSeveralCloudsAsksWhichOne() throws Exception {
        loggedIn("ONEDRIVE", "GOOGLEDRIVE");
        open();
        tap("Trips");
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        assertEquals("Trips", ((TextView) picker.findViewById(R.id.tv_name_folder_dialog_cloud)).getText().toString());
        ListView clouds = picker.findViewById(R.id.lv_select_cloud);
        // The dialog's list, like the grid, has no rows until it is measured and laid out. AT_MOST
        // lets it take only the height its rows need.
        clouds.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        clouds.layout(0, 0, 480, 800);
        // There are two rows, one per signed-in cloud, and row 1 is Google Drive.
        assertEquals(2, clouds.getChildCount());
        assertEquals("Google Drive", ((TextView) clouds.getChildAt(1).findViewById(R.id.tv_name_cloud)).getText().toString());
        // The click goes to the row's inner layout, which takes the selection itself, before the
        // dialog's confirm button is pressed.
        clouds.getChildAt(1).findViewById(R.id.rel_item_cloud).performClick();
        picker.findViewById(R.id.bt_select_cloud_dialog_confirm).performClick();
        layout();
        assertFalse(picker.isShowing());
        assertTrue(checked("Trips"));

        save();
        // Only Trips is stored, assigned to GOOGLEDRIVE, with its single file c.png.
        assertEquals("[Trips:GOOGLEDRIVE, c.png]", rows());
    }

    /** A touch on a folder that turns into a scroll ends in a cancel; the settings' rows still take taps. */
    @Test
    public void cancelledTouchOnAFolderLeavesOtherRowsTappable() throws Exception {
        loggedIn("ONEDRIVE");
        open();
        // A DOWN followed by CANCEL is what a touch that turns into a scroll delivers to the cell.
        touch(item("Camera").findViewById(R.id.select_folders_grid_item), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL);
        CloudBackupSettingsActivity settings = Robolectric.buildActivity(CloudBackupSettingsActivity.class).setup().get();
        // A DOWN/UP pair on the settings row must still start SelectFoldersActivity, which shows
        // that the cancelled touch left nothing that swallows a later tap.
        touch(settings.findViewById(R.id.layout_folders_cleanup), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SelectFoldersActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    private static void touch(View view, int... actions) {
        for (int action : actions) {
            // Each event is placed at (5, 5), inside the view, with both down time and event time
            // 0.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        }
    }

    @Test
    public void tapWithNoCloudIsRefused() throws Exception {
        // No cloud is marked signed in, so the tap must be refused with a toast and the folder
        // left unchecked.
        open();
        tap("Camera");
        assertEquals("Connect a cloud account first.", ShadowToast.getTextOfLatestToast());
        assertFalse(checked("Camera"));
    }

    @Test
    public void unselectingDuringAnUploadAsksFirst() throws Exception {
        loggedIn("ONEDRIVE");
        // With the Camera folder stored, no file uploaded and UPLOAD_RUNNING set, the folder opens
        // checked and unselecting it needs confirmation.
        savedCameraFolder(false);
        Utils.putBooleanSharedPreferences(true, "UPLOAD_RUNNING");
        open();
        assertTrue(checked("Camera"));

        tap("Camera");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Upload in progress", ((TextView) ask.findViewById(R.id.stepbystep_title)).getText().toString());
        ask.findViewById(android.R.id.button2).performClick(); // Cancel
        layout();
        assertTrue(checked("Camera"));

        tap("Camera");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // Stop
        layout();
        // Confirming with Stop unchecks the folder, clears UPLOAD_RUNNING, shows the toast and
        // stops a service.
        assertFalse(checked("Camera"));
        assertFalse(Utils.getBooleanSharedPreferences("UPLOAD_RUNNING"));
        assertEquals("All uploads have stopped.", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(app).getNextStoppedService());

        save();
        // Saving with nothing selected leaves neither the folder row nor its two file rows.
        assertEquals("[]", rows());
    }

    @Test
    public void savingAFolderAgainKeepsItsUploadCounts() throws Exception {
        loggedIn("ONEDRIVE");
        savedCameraFolder(true);
        open();
        save();
        // Re-saving keeps the stored rows and the counts. One file is still to upload, one is
        // uploaded, and the bytes uploaded equal a.jpg's length, 40000.
        assertEquals("[Camera:ONEDRIVE, a.jpg, b.mp4]", rows());
        assertEquals(1, counter("MAX_FILES_TO_UPLOAD"));
        assertEquals(1, Utils.getValueUploaded(SmartCleanUpApplication.getInstance().getSettings()));
        assertEquals(new File(Device.storage(), "DCIM/Camera/a.jpg").length(),
                Utils.getValuesBytesUploaded(SmartCleanUpApplication.getInstance().getSettings()));
    }
}
