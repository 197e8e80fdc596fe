/*
 * Exercises the gallery picker end to end on Robolectric. Media files are added, the picker is
 * built with SOURCE 0, and the tests wait with Device.until for loading to finish before reading
 * the folder grid or the file list. The fields gallery and grid are set by open or by the test
 * itself and are read inside the wait conditions. File rows are read through cells, which skips
 * header rows and hidden cells. Popup menus are reached through clickPopupItem, since they live in
 * a window of their own. The tests cover sorting, selection and moving, a monitored folder, an
 * emptied folder, no permission, rotation, no media and low battery.
 */
package br.org.mivofen.smartcleanup;

import android.Manifest;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.model.domain.enumeration.EnumImageVideo;
import br.org.mivofen.smartcleanup.utils.helper.LocalHelper;
import br.org.mivofen.smartcleanup.view.activity.ComputerBackupActivity;
import br.org.mivofen.smartcleanup.view.activity.CustomGallery;
import br.org.mivofen.smartcleanup.view.adapter.ListFilesAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery picker of Move to PC: folders, a folder's files, sorting, selection and the transfer it starts. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * The picker under test. It must be assigned before any until condition that reads it, since
     * those lambdas use this field.
     */
    private CustomGallery gallery;
    /**
     * The folder grid of the current picker. After a recreate, the rotation test looks the grid up
     * from the new activity instead of using this field.
     */
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    /** Folders show name and size; a folder opens to its files, videos marked; sort by size; selected files move. */
    @Test
    public void folderOpensToItsFilesWhichSortAndMove() throws Exception {
        // Camera will hold a.jpg and b.mp4, while Pictures holds c.png alone.
        Device.addMedia("DCIM/Camera/a.jpg", 12000);
        File video = Device.addMedia("DCIM/Camera/b.mp4", 9000);
        video.setLastModified(video.lastModified() + 60000); // the newest file, so the folder's cover
        Device.addMedia("Pictures/c.png", 3000);
        open();
        // Three files make two folders, Camera and Pictures.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Camera", text(grid.getChildAt(0), R.id.folder_name));
        // The folder size is the sum of its files: 12000 + 9000 = 21000 bytes, shown as 21.00 kB.
        assertEquals("21.00 kB", text(grid.getChildAt(0), R.id.folder_size));
        assertEquals("Pictures", text(grid.getChildAt(1), R.id.folder_name));

        // Opening the first folder swaps in the file list, which loads asynchronously. More than
        // one child means a header row plus at least one row of files.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Device.until(() -> gallery.findViewById(R.id.files_gallery_gridview) != null
                && ((ListView) gallery.findViewById(R.id.files_gallery_gridview)).getChildCount() > 1);
        ListView files = gallery.findViewById(R.id.files_gallery_gridview);
        List<View> cells = cells(files);
        assertEquals(2, cells.size());
        assertEquals("9.00 kB", text(cells.get(0), R.id.file_size)); // by date, newest first
        // The video cell shows its video icon, while the photo's icon stays hidden.
        assertTrue(cells.get(0).findViewById(R.id.video_icon).isShown());
        assertFalse(cells.get(1).findViewById(R.id.video_icon).isShown());
        // The folder's cover is its newest file, b.mp4, so the cover's type is VIDEO.
        assertEquals(EnumImageVideo.VIDEO, new LocalHelper().getFolders().get(0).getCover().getTypeImageVideo());

        gallery.findViewById(R.id.gallery_files_fragmen_filter).performClick();
        Device.until(() -> true);
        // The sort menu is a popup in its own window, so its item is found through clickPopupItem
        // rather than through the activity's views.
        clickPopupItem(gallery.getString(R.string.menu_sort_by_size));
        // Sorting is done once the first row of the list is the size header.
        Device.until(() -> gallery.getString(R.string.size_header).equals(text(files.getChildAt(0), R.id.cleanup_process_header_text)));
        cells = cells(files);
        // Sorted by size, the 12000-byte a.jpg comes first.
        assertEquals("12.00 kB", text(cells.get(0), R.id.file_size));

        // The second cell is b.mp4 after the size sort. Selecting it sets the action bar title to
        // the count of selected files, 1.
        cells.get(1).performClick();
        assertEquals("1", gallery.getSupportActionBar().getTitle().toString());
        // Confirming moves the selection under PlusStorage at the same relative path and finishes
        // the picker. a.jpg was not selected, so it stays in place.
        gallery.findViewById(R.id.gallery_confirm_selection_files).performClick();
        Device.until(gallery::isFinishing);
        assertTrue(new File(Device.storage(), "PlusStorage/DCIM/Camera/b.mp4").isFile());
        assertFalse(video.exists());
        assertTrue(new File(Device.storage(), "DCIM/Camera/a.jpg").isFile());
        // The transfer wizard is read from the application's started activities, and it carries
        // RETURN_TO_GALLERY set to 1.
        Intent wizard = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ComputerBackupActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(1, wizard.getIntExtra("RETURN_TO_GALLERY", 0));
    }

    /** The file grid given new sections lays its headers out anew: a day of 1 and one of 3 files become one section of 4. */
    @Test
    public void fileGridLaysOutNewSections() throws Exception {
        File old = Device.addMedia("DCIM/Camera/a.jpg", 1000);
        // Dates a.jpg three days back (3 × 24 × 3600 × 1000 = 259,200,000 ms), so it forms its own
        // day section while the three new files share another.
        old.setLastModified(old.lastModified() - 3 * 24 * 3600 * 1000L);
        for (String name : new String[]{"b.jpg", "c.jpg", "d.jpg"}) {
            Device.addMedia("DCIM/Camera/" + name, 2000);
        }
        open();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Four children are one header and one row for each of the two days.
        Device.until(() -> gallery.findViewById(R.id.files_gallery_gridview) != null
                && ((ListView) gallery.findViewById(R.id.files_gallery_gridview)).getChildCount() == 4);
        ListView files = gallery.findViewById(R.id.files_gallery_gridview);
        ListFilesAdapter adapter = (ListFilesAdapter) files.getAdapter();
        // Collects the files of every non-header row; each row item is a map whose first value
        // list holds that row's files.
        List<Object> all = new ArrayList<>();
        for (int row = 0; row < adapter.getCount(); row++) {
            if (!adapter.isHeaderPosition(row)) {
                all.addAll(adapter.getItem(row).values().iterator().next());
            }
        }
        // A single section named All, holding all four files, replaces the two day sections.
        adapter.setSectionList(Collections.singletonList(Collections.singletonMap("All", all)));
        adapter.notifyDataSetChanged();
        // Three children now: one header, a row of three files and a row of one.
        Device.until(() -> files.getChildCount() == 3);
        assertEquals(4, cells(files).size());
    }

    /** A folder a cloud monitors is shown locked and refuses selection. */
    @Test
    public void monitoredFolderIsRefused() throws Exception {
        File photo = Device.addMedia("DCIM/Camera/a.jpg", 5000);
        // Saving a LocalFolder with the photo's folder path marks Camera as monitored before the
        // picker loads.
        LocalFolder folder = new LocalFolder();
        folder.setPath(photo.getParent());
        folder.setName("Camera");
        SmartCleanUpBO.getInstance().saveLocalFolder(folder);
        open();
        assertTrue(grid.getChildAt(0).findViewById(R.id.view_locked_folder).isShown());
        // Checking the locked folder is undone at once, and the snackbar message then appears in
        // the window.
        grid.setItemChecked(0, true);
        assertFalse(grid.isItemChecked(0));
        Device.until(() -> found(gallery.getString(R.string.cloud_upload_alert_snackbar_message)));
    }

    /** A folder whose files left the media store opens empty and still sorts by size. */
    @Test
    public void emptiedFolderSortsBySize() throws Exception {
        File photo = Device.addMedia("DCIM/Camera/a.jpg", 12000);
        open();
        // The file leaves the media store after the folder grid has loaded, so the folder still
        // shows but opens with no files.
        RuntimeEnvironment.getApplication().getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[]{photo.getAbsolutePath()});
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Device.until(() -> gallery.findViewById(R.id.files_gallery_gridview) != null
                && ((ListView) gallery.findViewById(R.id.files_gallery_gridview)).getAdapter() != null);
        ListView files = gallery.findViewById(R.id.files_gallery_gridview);
        // Keeps the date-sorted adapter. A new adapter instance then marks the size sort as done,
        // even with no rows to show.
        Object byDate = files.getAdapter();
        gallery.findViewById(R.id.gallery_files_fragmen_filter).performClick();
        Device.until(() -> true);
        clickPopupItem(gallery.getString(R.string.menu_sort_by_size));
        Device.until(() -> files.getAdapter() != byDate);
        assertEquals(0, files.getChildCount());
    }

    /** Without the storage permission the folder grid stays empty, and the gallery closes cleanly. */
    @Test
    public void withoutStoragePermissionTheGridStaysEmpty() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<CustomGallery> controller = Robolectric.buildActivity(CustomGallery.class,
                new Intent().putExtra("SOURCE", 0)).setup();
        // Without read permission, setup leaves the folder grid with no adapter.
        assertNull(((GridView) controller.get().findViewById(R.id.folders_gallery_gridview)).getAdapter());
        // Running the rest of the lifecycle checks that pause, stop and destroy complete without
        // error when nothing was loaded.
        controller.pause().stop().destroy();
    }

    /** Turning the phone while a folder's files show brings the folder list back. */
    @Test
    public void turningThePhoneOnTheFileList() throws Exception {
        Device.addMedia("DCIM/Camera/a.jpg", 12000);
        ActivityController<CustomGallery> controller = Robolectric.buildActivity(CustomGallery.class,
                new Intent().putExtra("SOURCE", 0)).setup();
        gallery = controller.get();
        grid = gallery.findViewById(R.id.folders_gallery_gridview);
        Device.until(() -> grid.getAdapter() != null && grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Device.until(() -> gallery.findViewById(R.id.files_gallery_gridview) != null
                && ((ListView) gallery.findViewById(R.id.files_gallery_gridview)).getChildCount() > 1);
        // recreate rebuilds the activity as a rotation does. The fresh instance shows the folder
        // grid again with its one folder, not the file list.
        controller.recreate();
        gallery = controller.get();
        Device.until(() -> gallery.findViewById(R.id.folders_gallery_gridview) != null
                && ((GridView) gallery.findViewById(R.id.folders_gallery_gridview)).getChildCount() == 1);
    }

    /** No photos or videos: the "no files" screen; leaving it closes the gallery. */
    @Test
    public void noMediaShowsTheNoFilesScreen() throws Exception {
        gallery = Robolectric.buildActivity(CustomGallery.class, new Intent().putExtra("SOURCE", 0)).setup().get();
        // With no media, the picker starts the no-files screen for a result, and the test waits
        // for that request to appear.
        Device.until(() -> shadowOf(gallery).peekNextStartedActivityForResult() != null);
        Intent noFiles = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(CustomGallery.NoFilesActivity.class.getName(), noFiles.getComponent().getClassName());
        // A cancelled result from the no-files screen finishes the gallery.
        shadowOf(gallery).receiveResult(noFiles, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(gallery.isFinishing());
    }

    /** Below 30% battery the gallery does not open. */
    @Test
    public void lowBatteryClosesTheGallery() {
        // Charging over USB does not keep the gallery open at 20 percent. It finishes during setup
        // and shows the main screen's message as a toast.
        Device.battery(20, BatteryManager.BATTERY_PLUGGED_USB);
        gallery = Robolectric.buildActivity(CustomGallery.class, new Intent().putExtra("SOURCE", 0)).setup().get();
        assertTrue(gallery.isFinishing());
        assertEquals(gallery.getString(R.string.message_dialog_main_screen), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the picker and waits until the grid has laid out one child per adapter item, so
     * getChildAt indexes match folder positions.
     */
    private void open() throws Exception {
        gallery = Robolectric.buildActivity(CustomGallery.class, new Intent().putExtra("SOURCE", 0)).setup().get();
        grid = gallery.findViewById(R.id.folders_gallery_gridview);
        Device.until(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount());
    }

    /** Clicks the item with this title in the open popup menu (a window of its own). */
    @SuppressWarnings("unchecked")
    private static void clickPopupItem(String title) throws Exception {
        // Reads, through reflection, the list of root views that WindowManagerGlobal holds. A
        // popup's views are not under the activity's decor view, so every window has to be
        // searched.
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = windows.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        for (View root : (List<View>) views.get(windows)) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                View item = found.get(0);
                // Climbs from the matched text view to the row that is a direct child of the
                // popup's ListView, because performItemClick needs that row and its position.
                while (!(item.getParent() instanceof ListView)) {
                    item = (View) item.getParent();
                }
                ListView list = (ListView) item.getParent();
                list.performItemClick(item, list.getPositionForView(item), 0);
                return;
            }
        }
        // Reached when no window shows the title.
        throw new AssertionError("no popup item " + title);
    }

    private boolean found(String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches views whose text contains the searched text, ignoring case,
        // across the activity window's view tree.
        gallery.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return !views.isEmpty();
    }

    /** The file cells of the list, in order (rows of three after each header). */
    private static List<View> cells(ListView files) {
        List<View> cells = new ArrayList<>();
        for (int r = 0; r < files.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) files.getChildAt(r);
            // A row holding a header text view is skipped whole. In other rows only visible cells
            // count, so the blank slots of a part-filled row are left out.
            for (int c = 0; row.findViewById(R.id.cleanup_process_header_text) == null && c < row.getChildCount(); c++) {
                if (row.getChildAt(c).getVisibility() == View.VISIBLE) {
                    cells.add(row.getChildAt(c));
                }
            }
        }
        return cells;
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A missing id fails as an assertion here rather than as a NullPointerException on the
        // next line.
        assertNotNull(view);
        return view.getText().toString();
    }
}
