/*
 * Checks the app's resources under Robolectric. Every file in the layout source folder must
 * inflate through a themed inflater, and a few strings that code reads as a folder name and as
 * view tags must keep fixed, distinct values.
 */
package br.org.mivofen.smartcleanup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Every layout of the app inflates under the app's theme, custom views and attributes included. */
    @Test
    public void everyLayoutInflatesUnderTheAppTheme() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The application context is wrapped with AppTheme so that theme attributes used in the
        // layouts resolve against the app's theme.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme));
        // The path is relative to the working directory. If the folder is missing, list() returns
        // null and the loop throws NullPointerException.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            // getIdentifier returns 0 for an unknown name, and inflating id 0 throws, so the test
            // fails.
            int id = app.getResources().getIdentifier(name, "layout", app.getPackageName());
            assertNotNull(name, inflater.inflate(id, null));
        }
    }

    /** Values the code relies on beyond display: the backup folder name and the grid cell's view tags. */
    @Test
    public void valuesTheCodeReliesOn() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("PlusStorage", app.getString(R.string.storage_plus_folder));
        Set<String> tags = new HashSet<>();
        for (int id : new int[]{R.string.cleanup_process_adapter_image_tag, R.string.cleanup_process_adapter_check_area_tag,
                R.string.cleanup_process_item_cloud, R.string.cleanup_process_item_video}) {
            tags.add(app.getString(id));
        }
        // A duplicate among the four strings collapses in the set and drops the size below 4.
        assertEquals(4, tags.size());
    }
}
