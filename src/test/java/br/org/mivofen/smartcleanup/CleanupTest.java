/*
 * Drives CleanupProcessActivity and CleanupDone under Robolectric. Each test seeds media files and
 * records them in the app's database through SmartCleanUpBO with saved. It then builds the
 * activity and polls with waitFor while the main looper's clock advances, because the grid and the
 * deletion finish later. Helper methods walk the view tree to collect visible texts, tagged grid
 * cells, section headers or a popup's list. The assertions then check the disk, the media store,
 * the database rows and the next started activity.
 */
package br.org.mivofen.smartcleanup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.model.domain.enumeration.EnumImageVideo;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.helper.ImageLocalHelper;
import br.org.mivofen.smartcleanup.view.activity.CleanupDone;
import br.org.mivofen.smartcleanup.view.activity.CleanupProcessActivity;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;

import com.squareup.picasso.Callback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/** Clean-up by hand: CleanupProcessActivity and CleanupDone. */
@RunWith(RobolectricTestRunner.class)
public class CleanupTest {

    @Before
    public void setUp() throws Exception {
        // Called before every test, so each one begins from Device's setup rather than from what
        // an earlier test left.
        Device.setUp();
    }

    /**
     * Files in the DB as the upload leaves them (a folder row, file rows marked uploaded or not),
     * through the app's own BO.
     */
    static void saved(boolean uploaded, File... files) throws Exception {
        // The folder row takes its name and path from the first file's parent directory, and every
        // file passed in one call is tied to that single folder.
        LocalFolder folder = new LocalFolder(files[0].getParentFile().getName());
        folder.setPath(files[0].getParent());
        // Dropbox is set as the cloud type for every folder these tests create.
        folder.setCloudType(TypeCloudServiceEnum.DROPBOX);
        SmartCleanUpBO.getInstance().saveLocalFolder(folder);
        for (File file : files) {
            LocalFile localFile = SmartCleanUpBO.getInstance().localFileCreator(file, folder);
            // The row is inserted first and updated afterwards, so the uploaded flag is written by
            // the update, not at insert time.
            SmartCleanUpBO.getInstance().saveLocalFile(localFile);
            localFile.setUploaded(uploaded);
            SmartCleanUpBO.getInstance().updateLocalFile(localFile);
        }
    }

    /** Runs the main looper, letting its clock go forward, until the condition holds. */
    static void waitFor(final Callable<Boolean> condition) throws Exception {
        Device.until(() -> {
            // Each pass moves the looper's clock ahead by 200 ms and runs whatever became due, so
            // posted and delayed tasks make progress between checks of the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.call();
        });
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also requires every ancestor to be visible, so text inside hidden branches is
        // left out.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The grid's file cells, in display order. */
    private static List<View> cells(View view) {
        List<View> cells = new ArrayList<>();
        // A visible view that carries the grid-column tag counts as a cell, and its children are
        // not searched.
        if (view.getTag(R.id.cleanup_process_grid_column) != null && view.getVisibility() == View.VISIBLE) {
            cells.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cells.addAll(cells(((ViewGroup) view).getChildAt(i)));
            }
        }
        return cells;
    }

    static boolean inMediaStore(File file) {
        // Queries the external files table for the absolute path in the DATA column; any matching
        // row means the media store still lists the file.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                null, MediaStore.Files.FileColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            // Closed in finally so the cursor is released even when getCount throws.
            cursor.close();
        }
    }

    private static String text(CleanupProcessActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The uploaded files (not the pending one) fill the grid under today's date with the total to
     * free; a tap and "select all" select them; the delete runs one file at a time, pauses on a
     * second tap and resumes from the dialog; the files leave the disk, the media store and the
     * DB; CleanupDone tells how many files and bytes were freed and leads home.
     */
    @Test
    public void deletesTheSelectedUploadedFilesAndShowsWhatWasFreed() throws Exception {
        // Sizes are in bytes: 300000 and 700000 for the uploaded pair, and 5000 for the file that
        // is saved but not marked as uploaded.
        File photo = Device.addMedia("DCIM/Camera/a.jpg", 300000);
        File video = Device.addMedia("DCIM/Camera/b.mp4", 700000);
        File pending = Device.addMedia("DCIM/Camera/c.jpg", 5000);
        saved(true, photo, video);
        saved(false, pending);

        final CleanupProcessActivity activity = Robolectric.buildActivity(CleanupProcessActivity.class).setup().get();
        // Exactly two cells are expected: the pending file is not offered, only the two uploaded
        // ones.
        waitFor(() -> cells(activity.getWindow().getDecorView()).size() == 2);
        // The header total is the short byte string of the two uploaded files, 1000000 bytes; the
        // pending file's 5000 bytes are not part of it.
        String total = Utils.getShortBytesAsString(photo.length() + video.length());
        assertEquals(activity.getString(R.string.total_to_delete, total), text(activity, R.id.text_header_title));
        // The section header must be the photo's modification date in the default long date
        // format.
        assertTrue(texts(activity.findViewById(R.id.activity_cleanup_process_listview))
                .contains(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(photo.lastModified()))));

        // The first cell in display order is the photo, so after the tap the summary starts with
        // one photo and names no video.
        cells(activity.getWindow().getDecorView()).get(0).performClick();
        String selected = text(activity, R.id.text_about_file_total_size);
        assertTrue(selected, selected.startsWith("1 photo ") && !selected.contains("video"));
        // The checkbox selects every cell, which adds the video to the selection.
        activity.findViewById(R.id.checkbox).performClick();
        assertEquals("1 photo & 1 video selected", text(activity, R.id.text_about_file_total_size));

        View delete = activity.findViewById(R.id.activity_cleanup_process_floating_buttom);
        // The first press starts deleting. The wait ends as soon as either file is gone, so the
        // second press lands while one file remains.
        delete.performClick();
        waitFor(() -> !photo.exists() || !video.exists());
        // The second press pauses the run and opens the stopped dialog; at least one file must
        // still exist at that point.
        delete.performClick();
        AlertDialog paused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(paused.getWindow().getDecorView()).contains(activity.getString(R.string.cleanup_files_stopped_dialog_title)));
        assertTrue(photo.exists() || video.exists());
        // The negative button resumes deleting, and the activity finishing marks the end of the
        // run.
        paused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Resume
        waitFor(() -> activity.isFinishing());

        assertFalse(photo.exists() || video.exists());
        assertFalse(inMediaStore(photo) || inMediaStore(video));
        // The pending file stays on disk and in the media store, and its row is the only one left
        // in the database.
        assertTrue(pending.exists() && inMediaStore(pending));
        List<LocalFile> rows = SmartCleanUpBO.getInstance().getAllPersistedLocalFile();
        assertEquals(1, rows.size());
        assertEquals(pending.getAbsolutePath(), rows.get(0).getPath());

        // The intent started by the finished activity carries the totals. Building CleanupDone
        // from it checks the file count and the freed text against the same total.
        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(CleanupDone.class.getName(), summary.getComponent().getClassName());
        CleanupDone done = Robolectric.buildActivity(CleanupDone.class, summary).setup().get();
        List<String> shown = texts(done.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("2 files removed"));
        assertTrue(shown.contains(done.getString(R.string.screens_cleanup_done_freed, total)));
        done.findViewById(R.id.button_cleanup_done).performClick();
        assertEquals(MainScreenActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Uploaded files on the SD card, its root granted, leave the card (through its documents
     * provider), the media store and the DB; CleanupDone counts them.
     */
    @Test
    public void deletesUploadedFilesOnTheCard() throws Exception {
        // Turns on the simulated SD card and stores a granted tree root for it, which the deletion
        // uses to reach the card through its documents provider.
        Phone.Volumes.card = true;
        Utils.putStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI", HomeScreenTest.CARD_ROOT);
        File photo = Device.addMedia(Device.CARD, "DCIM/Camera/a.jpg", 300000);
        File video = Device.addMedia(Device.CARD, "DCIM/Camera/b.mp4", 700000);
        saved(true, photo, video);

        final CleanupProcessActivity activity = Robolectric.buildActivity(CleanupProcessActivity.class).setup().get();
        waitFor(() -> cells(activity.getWindow().getDecorView()).size() == 2);
        // No cell is tapped here: select-all alone picks both files before the delete starts.
        activity.findViewById(R.id.checkbox).performClick();
        activity.findViewById(R.id.activity_cleanup_process_floating_buttom).performClick();
        waitFor(() -> activity.isFinishing());

        assertFalse(photo.exists() || video.exists());
        assertFalse(inMediaStore(photo) || inMediaStore(video));
        assertTrue(SmartCleanUpBO.getInstance().getAllPersistedLocalFile().isEmpty());
        CleanupDone done = Robolectric.buildActivity(CleanupDone.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(texts(done.getWindow().getDecorView()).contains("2 files removed"));
    }

    /** An uploaded file already gone from the card leaves the DB and the uploaded count once. */
    @Test
    public void aFileAlreadyGoneFromTheCardIsCountedOutOnce() throws Exception {
        Phone.Volumes.card = true;
        Utils.putStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI", HomeScreenTest.CARD_ROOT);
        File photo = Device.addMedia(Device.CARD, "DCIM/Camera/a.jpg", 3000);
        saved(true, photo, Device.addMedia(Device.CARD, "DCIM/Camera/b.jpg", 3000));
        // The uploaded count is set to 2 to match the two saved files before the photo is removed
        // behind the app's back.
        Utils.putTotalValueUploaded(2, SmartCleanUpApplication.getInstance().getSettings());
        // The file is deleted directly, so the app finds it already gone when it is asked to
        // delete it.
        assertTrue(photo.delete());

        // Deleting the missing file's row must still lower the uploaded count from 2 to 1 and
        // leave exactly one row.
        SmartCleanUpBO.getInstance().deleteAbstractFile(SmartCleanUpBO.getInstance().getLocalFile(photo.getPath()));
        assertEquals(1, Utils.getValueUploaded(SmartCleanUpApplication.getInstance().getSettings()));
        assertEquals(1, SmartCleanUpBO.getInstance().getAllPersistedLocalFile().size());
    }

    /** Leaving the screen holds the delete; it goes on when the screen comes back. */
    @Test
    public void deletionHoldsWhileTheScreenIsAway() throws Exception {
        File photo = Device.addMedia("DCIM/Camera/a.jpg", 3000);
        File other = Device.addMedia("DCIM/Camera/b.jpg", 3000);
        saved(true, photo, other);
        ActivityController<CleanupProcessActivity> controller = Robolectric.buildActivity(CleanupProcessActivity.class).setup();
        final CleanupProcessActivity activity = controller.get();
        waitFor(() -> cells(activity.getWindow().getDecorView()).size() == 2);
        activity.findViewById(R.id.checkbox).performClick();
        activity.findViewById(R.id.activity_cleanup_process_floating_buttom).performClick();
        // Waits until the run has removed one file, so the pause lands in the middle of the run.
        waitFor(() -> !photo.exists() || !other.exists());

        controller.pause().stop();
        // Ten seconds of looper time pass while the screen is stopped; the other file must survive
        // and the activity must not finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(photo.exists() || other.exists());
        assertFalse(activity.isFinishing());
        // Restart and resume bring the screen back; the run must then finish and remove the
        // remaining file.
        controller.restart().resume();
        waitFor(() -> activity.isFinishing());
        assertFalse(photo.exists() || other.exists());
    }

    /** An uploaded file without a modification date is left out of the grid; the other shows. */
    @Test
    public void fileWithoutDateIsLeftOutOfTheGrid() throws Exception {
        saved(true, Device.addMedia("DCIM/Camera/a.jpg", 3000), Device.addMedia("DCIM/Camera/b.jpg", 3000));
        LocalFile undated = SmartCleanUpBO.getInstance().getAllPersistedLocalFile().get(0);
        // The cast selects the Date overload. Saving the row with no date must leave one cell in
        // the grid.
        undated.setLastModified((Date) null);
        SmartCleanUpBO.getInstance().updateLocalFile(undated);

        final CleanupProcessActivity activity = Robolectric.buildActivity(CleanupProcessActivity.class).setup().get();
        waitFor(() -> cells(activity.getWindow().getDecorView()).size() == 1);
    }

    /** The filter popup regroups the grid by folder, by type and back by date. */
    @Test
    public void groupsTheGridByFolderTypeAndDate() throws Exception {
        File photo = Device.addMedia("DCIM/Camera/a.jpg", 3000);
        saved(true, photo, Device.addMedia("DCIM/Camera/b.mp4", 3000));
        // The screenshot sits in a second directory, so grouping by folder yields two headers,
        // Camera and Screenshots.
        saved(true, Device.addMedia("Pictures/Screenshots/s.png", 3000));
        final CleanupProcessActivity activity = Robolectric.buildActivity(CleanupProcessActivity.class).setup().get();
        waitFor(() -> cells(activity.getWindow().getDecorView()).size() == 3);

        // Headers are checked in order: the two folders, then photos before videos, then a single
        // date header. All three cells must remain after regrouping.
        group(activity, R.string.menu_sort_by_folder, "Camera", "Screenshots");
        group(activity, R.string.menu_sort_by_type, activity.getString(R.string.sort_files_photos),
                activity.getString(R.string.sort_files_videos));
        group(activity, R.string.menu_sort_by_date, DateFormat.getDateInstance(DateFormat.LONG).format(new Date(photo.lastModified())));
        assertEquals(3, cells(activity.getWindow().getDecorView()).size());
    }

    /** Picks the item of the filter popup and waits for the grid's section headers. */
    private static void group(final CleanupProcessActivity activity, int item, String... headers) throws Exception {
        ((Toolbar) activity.findViewById(R.id.clean_up_process_toolbar)).getMenu()
                .findItem(R.id.cleanup_process_filter).getActionView().performClick();
        // Idling lets the popup open after the click. The popup is then the last view added to the
        // window manager, and its list is found inside it.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView popup = listIn(windows.get(windows.size() - 1));
        // Clicks the row whose texts include the item's label; if no row matches, the grid keeps
        // its grouping and the wait for the expected headers does not succeed.
        for (int i = 0; i < popup.getChildCount(); i++) {
            if (texts(popup.getChildAt(i)).contains(activity.getString(item))) {
                popup.performItemClick(popup.getChildAt(i), i, popup.getItemIdAtPosition(i));
            }
        }
        final List<String> expected = Arrays.asList(headers);
        // Header texts are compared in display order, so both the set of sections and their order
        // must match.
        waitFor(() -> expected.equals(headers(activity.findViewById(R.id.activity_cleanup_process_listview))));
    }

    private static ListView listIn(View view) {
        // Depth-first search that returns the first ListView found, or null when there is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static List<String> headers(View view) {
        List<String> headers = new ArrayList<>();
        // Collects views with the header id and still searches their children; unlike texts,
        // visibility is not checked.
        if (view.getId() == R.id.cleanup_process_header_text) {
            headers.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            headers.addAll(headers(((ViewGroup) view).getChildAt(i)));
        }
        return headers;
    }

    /** A video's thumbnail, like a photo's, tells the grid cell's callback when its load ends. */
    @Test
    public void videoThumbnailLoadTellsItsCallback() throws Exception {
        File video = Device.addMedia("DCIM/Camera/b.mp4", 700000);
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda can
        // read, since captured locals must be effectively final.
        final boolean[] told = {false};
        ImageLocalHelper.update(new LocalFile(video.getName(), video.getPath(), EnumImageVideo.VIDEO),
                new ImageView(RuntimeEnvironment.getApplication()), null, null, new Callback() {
                    // Success and error both set the flag, so the test passes on either outcome as
                    // long as the load reports that it ended.
                    @Override
                    public void onSuccess() {
                        told[0] = true;
                    }

                    @Override
                    public void onError() {
                        told[0] = true;
                    }
                });
        waitFor(() -> told[0]);
    }

    /** With nothing uploaded (a pending file only) the screen says there is nothing to clean. */
    @Test
    public void nothingUploadedShowsTheNoFileScreen() throws Exception {
        // Only a file that is not uploaded is saved, so nothing qualifies for clean-up.
        saved(false, Device.addMedia("DCIM/Camera/c.jpg", 5000));

        final CleanupProcessActivity activity = Robolectric.buildActivity(CleanupProcessActivity.class).setup().get();
        // The empty-state layout is detected by its toolbar id, and the grid's delete button must
        // then be absent.
        waitFor(() -> activity.findViewById(R.id.set_toolbar_no_file) != null);
        assertTrue(texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.layout_no_file_clean_text)));
        assertNull(activity.findViewById(R.id.activity_cleanup_process_floating_buttom));
    }
}
