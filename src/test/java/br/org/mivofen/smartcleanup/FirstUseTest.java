/*
 * Drives the first-use flow through Robolectric activities and checks which activity each step
 * starts next. Every test begins from the device state that setUp resets. launch builds the terms
 * screen, started pops and checks the next started intent, and answer feeds a permission result
 * back to the activity that asked. Grants and denials are set on the application shadow before
 * each answer, so the activity's own checks agree with the simulated result. The database test
 * clears the databases folder so the next setup copies the asset again, this time under a
 * write-ahead log journal.
 */
package br.org.mivofen.smartcleanup;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.model.persistence.DataBaseManager;

import br.org.mivofen.smartcleanup.view.activity.AboutActivity;
import br.org.mivofen.smartcleanup.view.activity.CantAccessYourFilesActivity;
import br.org.mivofen.smartcleanup.view.activity.LicenseActivity;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;
import br.org.mivofen.smartcleanup.view.activity.TermsActivity;
import br.org.mivofen.smartcleanup.view.activity.TermsFirstUseActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App start's database, first use (terms, storage permission) and the about screens. */
@RunWith(RobolectricTestRunner.class)
public class FirstUseTest {

    /**
     * The storage permission whose request, grant and denial the flows below simulate.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test so each starts from the same device state; the database test
        // calls it a second time after clearing the files.
        Device.setUp();
    }

    /**
     * Builds the terms screen with the package's launch intent and runs the full create, start and
     * resume setup, as a launcher tap would.
     */
    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity terms = Robolectric.buildActivity(TermsFirstUseActivity.class, launcher).setup().get();
        assertEquals(TermsFirstUseActivity.class, terms.getClass());
        return terms;
    }

    /**
     * Pops the next started intent from the activity's shadow, so each start can be read only
     * once; a second call for the same start finds no intent and fails.
     */
    private static Intent started(Activity activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Answers the activity's pending permission request as the user would. */
    private static void answer(Activity activity, int requestCode, int result) {
        // Fills every requested permission with the same result, so one call grants or denies the
        // whole request. The request code must match the one the activity used: 101 from the terms
        // screen, 102 from the explanation screen.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, results);
    }

    @Test
    public void firstLaunchReadsTheCopiedDatabaseWithAWriteAheadLog() throws Exception {
        ShadowSystemProperties.override("debug.sqlite.journalmode", "WAL"); // as on phones
        // Deletes every file in the databases folder, journal files included, so the next setup
        // finds no database and copies it anew.
        for (File file : app.getDatabasePath("smart_clean_up.sqlite").getParentFile().listFiles()) {
            file.delete();
        }
        Device.setUp(); // starts the database session again, which copies the asset as on first launch
        // An empty folder list shows that the copied database opened and answered a query.
        assertEquals(Collections.emptyList(), DataBaseManager.getInstance().getAllObjects(LocalFolder.class));
    }

    @Test
    public void acceptingTheTermsAsksForStorageAndOpensHomeOnGrant() {
        // Denied beforehand so that pressing OK makes the activity request the permission.
        shadowOf(app).denyPermissions(READ);
        Activity terms = launch();
        terms.findViewById(R.id.button_ok_terms_first_use).performClick();

        // Only the read permission is requested, and acceptance of the terms is already stored
        // before the answer arrives.
        assertArrayEquals(new String[]{READ}, shadowOf(terms).getLastRequestedPermission().requestedPermissions);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("terms_of_use_accepted", false));
        // Granted before the answer so the application state matches the result passed in.
        shadowOf(app).grantPermissions(READ);
        answer(terms, 101, PackageManager.PERMISSION_GRANTED);
        started(terms, MainScreenActivity.class);
        assertTrue(terms.isFinishing());

        // Accepted once: the launcher goes straight to the home screen.
        Activity again = launch();
        started(again, MainScreenActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void refusingStorageExplainsAndAskingAgainOpensHomeOnGrant() {
        // Write is denied too, so neither storage permission is held when the answer arrives.
        shadowOf(app).denyPermissions(READ, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity terms = launch();
        terms.findViewById(R.id.button_ok_terms_first_use).performClick();
        // A denial sends the user to the explanation screen and closes the terms screen.
        answer(terms, 101, PackageManager.PERMISSION_DENIED);
        Intent cantAccess = started(terms, CantAccessYourFilesActivity.class);
        assertTrue(terms.isFinishing());

        // The explanation screen is built from the intent the terms screen started, so it receives
        // the same extras.
        Activity explanation = Robolectric.buildActivity(CantAccessYourFilesActivity.class, cantAccess).setup().get();
        explanation.findViewById(R.id.button_try_again_cant_access).performClick();
        shadowOf(app).grantPermissions(READ);
        // The retry uses request code 102, which keeps its answer apart from the first request's
        // 101.
        answer(explanation, 102, PackageManager.PERMISSION_GRANTED);
        started(explanation, MainScreenActivity.class);
        assertTrue(explanation.isFinishing());

        // A second instance built from the same intent checks the close button on its own:
        // pressing it finishes the screen.
        Activity closing = Robolectric.buildActivity(CantAccessYourFilesActivity.class, cantAccess).setup().get();
        closing.findViewById(R.id.button_close_cant_access).performClick();
        assertTrue(closing.isFinishing());
    }

    @Test
    public void termsLinkOpensTheTerms() {
        Activity terms = launch();
        terms.findViewById(R.id.terms_of_use_subtitle).performClick();
        Intent read = started(terms, TermsActivity.class);
        // Opening the terms from the subtitle keeps the first-use screen alive, so the user comes
        // back to it.
        assertFalse(terms.isFinishing());
        // Building the terms screen from the started intent checks that it sets up without error.
        Robolectric.buildActivity(TermsActivity.class, read).setup();
    }

    @Test
    public void aboutShowsTheVersionAndOpensTermsAndLicences() throws Exception {
        // Home is built directly, without the first-use flow, since only its menu is used here.
        Activity home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.submenu_about);
        Activity about = Robolectric.buildActivity(AboutActivity.class, started(home, AboutActivity.class)).setup().get();

        // The expected text comes from the installed package's versionName, so the assertion holds
        // whatever the version is.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("Version " + version, ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_terms).performClick();
        started(about, TermsActivity.class);
        about.findViewById(R.id.about_license).performClick();
        Robolectric.buildActivity(LicenseActivity.class, started(about, LicenseActivity.class)).setup();
    }
}
