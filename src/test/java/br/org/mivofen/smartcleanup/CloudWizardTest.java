/*
 * Robolectric tests drive the two-page cloud setup wizard by clicking its buttons, then check
 * which views are visible, which page dot is activated and which activity is started next. One
 * test walks the pages with Next, Back and Done. The other shows that after Skip has been used,
 * later launches go straight to cloud backup settings, unless the launch intent carries the
 * general_settings extra. Started activities are taken one at a time from the application's queue,
 * so each check sees the launches in the order they happened.
 */
package br.org.mivofen.smartcleanup;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.org.mivofen.smartcleanup.view.activity.CloudBackupSettingsActivity;
import br.org.mivofen.smartcleanup.view.activity.GeneralSettingsActivity;
import br.org.mivofen.smartcleanup.view.activity.WizardCloudSetupActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cloud setup wizard. */
@RunWith(RobolectricTestRunner.class)
public class CloudWizardTest {

    /**
     * Device.setUp resets the app's singletons, battery, network and storage, because one JVM runs
     * every test and their state would otherwise carry over.
     */
    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    /**
     * Returns a View visibility constant such as View.VISIBLE or View.GONE; an id missing from the
     * layout ends in a NullPointerException.
     */
    private static int visible(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String nextStarted() {
        // Each call removes one intent from the queue, so a second call returns the launch after
        // it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A null result means nothing was started, which the third part of the skip test relies
        // on.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void twoPagesWithNextBackAndDone() {
        // setup() runs create, start and resume, so the layout and the click listeners exist
        // before any click.
        WizardCloudSetupActivity a = Robolectric.buildActivity(WizardCloudSetupActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.view_pager_container);
        ViewGroup dots = a.findViewById(R.id.page_indicator_container_clound);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isActivated());
        assertEquals(View.VISIBLE, visible(a, R.id.button_skip));
        assertEquals(View.VISIBLE, visible(a, R.id.button_next_wizard_cloud));
        assertEquals(View.GONE, visible(a, R.id.button_back_wizard_cloud));

        // Page 1 is the last of the two pages, so Next hides and Back and Done appear.
        a.findViewById(R.id.button_next_wizard_cloud).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(dots.getChildAt(1).isActivated());
        assertFalse(dots.getChildAt(0).isActivated());
        assertEquals(View.GONE, visible(a, R.id.button_next_wizard_cloud));
        assertEquals(View.VISIBLE, visible(a, R.id.button_back_wizard_cloud));
        assertEquals(View.VISIBLE, visible(a, R.id.button_done_wizard_cloud));

        a.findViewById(R.id.button_back_wizard_cloud).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(dots.getChildAt(0).isActivated());
        assertEquals(View.VISIBLE, visible(a, R.id.button_next_wizard_cloud));
        assertEquals(View.GONE, visible(a, R.id.button_done_wizard_cloud));

        // Done is visible only on the last page, so the test goes forward again before clicking
        // it.
        a.findViewById(R.id.button_next_wizard_cloud).performClick();
        a.findViewById(R.id.button_done_wizard_cloud).performClick();
        assertEquals(GeneralSettingsActivity.class.getName(), nextStarted());
        assertTrue(a.isFinishing());
    }

    @Test
    public void skipGoesToCloudAccountsAndLaterOpensSkipTheWizard() {
        WizardCloudSetupActivity first = Robolectric.buildActivity(WizardCloudSetupActivity.class).setup().get();
        first.findViewById(R.id.button_skip).performClick();
        assertEquals(CloudBackupSettingsActivity.class.getName(), nextStarted());
        assertTrue(first.isFinishing());

        // the host does not resume an activity finished in onCreate
        WizardCloudSetupActivity second = Robolectric.buildActivity(WizardCloudSetupActivity.class).create().get();
        // Only create() is run here, and the redirect and finish happen in it, so the pager is
        // never inflated and findViewById returns null.
        assertEquals(CloudBackupSettingsActivity.class.getName(), nextStarted());
        assertTrue(second.isFinishing());
        assertNull(second.findViewById(R.id.view_pager_container));

        // from general settings the wizard is shown all the same, without Skip
        Intent fromSettings = new Intent(RuntimeEnvironment.getApplication(), WizardCloudSetupActivity.class)
                .putExtra("general_settings", true);
        // The general_settings extra makes the wizard show again even though Skip was used
        // earlier.
        WizardCloudSetupActivity third = Robolectric.buildActivity(WizardCloudSetupActivity.class, fromSettings).setup().get();
        assertFalse(third.isFinishing());
        // Null shows that no redirect was queued for this launch.
        assertNull(nextStarted());
        assertEquals(View.GONE, visible(third, R.id.button_skip));
        assertEquals(View.VISIBLE, visible(third, R.id.button_next_wizard_cloud));
    }
}
