/*
 * End-to-end Robolectric tests of uploading: media is added on the emulated storage, clouds are
 * signed in with signIn, folders are saved with selectFolders, and the home screen is built, which
 * asks for the upload services. Device.runStartedServices then runs them. Results are polled with
 * Device.until against pending, notificationTitle and files under the directory named by the
 * cloud.dir property. The static helpers and app are imported by UploadPauseTest, so their
 * behaviour is shared by both test classes. Tests call signIn before selectFolders so that each
 * folder's cloud is logged in when uploads start.
 */
package br.org.mivofen.smartcleanup;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.service.UploadObserverService;
import br.org.mivofen.smartcleanup.controller.service.entity.IUploadCloud;
import br.org.mivofen.smartcleanup.controller.service.factory.UploadCloudFactory;
import br.org.mivofen.smartcleanup.controller.service.listener.AbsUploadCloud;
import br.org.mivofen.smartcleanup.controller.thread.SaveFilesThread;
import br.org.mivofen.smartcleanup.controller.thread.UploadTaskRunnable;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.DboxClientFactory;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;
import br.org.mivofen.smartcleanup.view.listener.ISelectFoldersFragment;
import br.org.mivofen.smartcleanup.view.listener.ISettingsFragment;

import com.dropbox.core.android.Auth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum.DROPBOX;
import static br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum.GOOGLEDRIVE;
import static br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum.ONEDRIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The upload pipeline: folders' pending files and new media go up to each folder's cloud. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    static final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    /** UploadFileService → pipeline → each cloud: files under PlusStorage/<folder>, rows uploaded, end notified. */
    @Test
    public void pendingPhotosAndVideosOfEachFolderGoUpToTheFoldersCloud() throws Exception {
        String[] media = {"DCIM/Camera/a.jpg", "DCIM/Camera/b.mp4", "Pictures/Trip/c.mp4", "Movies/d.mp4", "Movies/e.png"};
        long bytes = 0;
        for (String path : media) {
            // The total is taken from the lengths of the files actually created, and it is
            // compared later with the app's uploaded-bytes counter.
            bytes += Device.addMedia(path, 40000).length();
        }
        signIn(DROPBOX, ONEDRIVE, GOOGLEDRIVE);
        // Arguments come in path/cloud pairs, so each folder gets its own cloud.
        selectFolders("DCIM/Camera", DROPBOX, "Pictures/Trip", ONEDRIVE, "Movies", GOOGLEDRIVE);
        MainScreenActivity home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        // All five rows, the .png included, are pending before any service runs.
        assertEquals(5, pending());
        // Runs the services the home screen asked for; until then nothing is uploaded.
        Device.runStartedServices();

        Device.until(() -> "Backup finished".equals(notificationTitle()));
        assertEquals(0, pending());
        // Only the folder's last name is kept in the cloud, so Pictures/Trip becomes
        // PlusStorage/Trip.
        String[] clouds = {"dropbox/PlusStorage/Camera/a.jpg", "dropbox/PlusStorage/Camera/b.mp4",
                "onedrive/PlusStorage/Trip/c.mp4", "googledrive/PlusStorage/Movies/d.mp4", "googledrive/PlusStorage/Movies/e.png"};
        for (int i = 0; i < media.length; i++) {
            // The path is used as the assertion message, so a failure names the file whose bytes
            // differ.
            assertArrayEquals(clouds[i], Files.readAllBytes(new File(Device.storage(), media[i]).toPath()), Files.readAllBytes(inCloud(clouds[i]).toPath()));
        }
        assertEquals(bytes, Utils.getValuesBytesUploaded(SmartCleanUpApplication.getInstance().getSettings()));
        assertEquals(View.VISIBLE, home.findViewById(R.id.clean_up_cloud_all_files_uploaded_textview).getVisibility());
    }

    /** A video of 150 MiB or more goes up to Dropbox in an upload session (start, appends, finish). */
    @Test
    public void aLargeVideoGoesUpToDropboxInParts() throws Exception {
        // (151 << 20) + 12345 = 158,347,321 bytes, which is above 150 MiB (157,286,400) and is not
        // a whole number of MiB, so the last part is a partial one.
        File video = Device.addMedia("DCIM/Camera/long.mp4", (151 << 20) + 12345);
        signIn(DROPBOX);
        selectFolders("DCIM/Camera", DROPBOX);
        Robolectric.buildActivity(MainScreenActivity.class).setup();
        Device.runStartedServices();

        Device.until(() -> pending() == 0 && "Backup finished".equals(notificationTitle())); // its last broadcast is in
        File up = inCloud("dropbox/PlusStorage/Camera/long.mp4");
        try (InputStream in = new FileInputStream(up)) {
            assertEquals(video.length(), up.length());
            byte[] head = new byte[24];
            assertEquals(24, in.read(head));
            // Bytes 4 to 7 of an MP4 file hold the first box's type, ftyp, so a wrong part order
            // or a missing head shows up here.
            assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
        } finally {
            // Deleted in finally so that the large copy is removed even when an assertion fails.
            up.delete(); // 151 MiB
        }
    }

    /** UploadObserverService on its own (the pipeline not made yet): a new video, then a new photo, are saved, counted and uploaded. */
    @Test
    public void newVideosAndPhotosInASelectedFolderAreQueuedAndUploaded() throws Exception {
        signIn(DROPBOX);
        LocalFolder camera = new LocalFolder("Camera");
        camera.setPath(new File(Device.storage(), "DCIM/Camera").getPath());
        camera.setCloudType(DROPBOX);
        new File(camera.getPath()).mkdirs();
        SmartCleanUpBO.getInstance().saveLocalFolder(camera);
        // Only the observer service is started, so new files reach the cloud through the observer
        // alone.
        Robolectric.buildService(UploadObserverService.class).create().startCommand(0, 1);
        // Media added before the observer is registered on the video URI would be missed, so the
        // test waits for registration first.
        Device.until(() -> !shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).isEmpty());

        for (String name : new String[]{"new.mp4", "new.jpg"}) {
            Device.addMedia("DCIM/Camera/" + name, 20000);
            File up = inCloud("dropbox/PlusStorage/Camera/" + name);
            // Each file must be uploaded and its row marked before the next one is added, so the
            // two uploads never overlap.
            Device.until(() -> up.exists() && SmartCleanUpBO.getInstance().getAllPersistedLocalFile().size() > 0 && pending() == 0);
        }
        assertEquals(2, SmartCleanUpBO.getInstance().getAllPersistedLocalFile().size());
        assertEquals(2, Utils.getValueUploaded(SmartCleanUpApplication.getInstance().getSettings()));
    }

    /**
     * An upload that cannot complete ends as failed (a pause broadcast for its cloud): a Dropbox
     * or OneDrive file gone once its upload has started, a Google Drive app folder that cannot be made.
     */
    @Test
    public void uploadsThatCannotCompleteEndAsFailed() throws Exception {
        signIn(DROPBOX, ONEDRIVE, GOOGLEDRIVE);
        inCloud("googledrive").mkdirs();
        // A plain file where the app folder should go makes creating that folder fail for Google
        // Drive.
        assertTrue(inCloud("googledrive/PlusStorage").createNewFile()); // a file where the app folder goes
        final List<Integer> failed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing CLOUD_ID reads as 0, which matches no cloud, so such a broadcast never
                // satisfies the wait.
                failed.add(intent.getIntExtra("CLOUD_ID", 0));
            }
        }, new IntentFilter(AbsUploadCloud.UPLOAD_PAUSED));
        try {
            for (final TypeCloudServiceEnum cloud : new TypeCloudServiceEnum[]{DROPBOX, ONEDRIVE, GOOGLEDRIVE}) {
                // The folder is named after the enum constant, so each cloud gets its own folder.
                File photo = Device.addMedia("DCIM/" + cloud + "/a.jpg", 1000);
                selectFolders("DCIM/" + cloud, cloud);
                // The row that selectFolders saved is looked up by path before the photo may be
                // deleted.
                final LocalFile file = SmartCleanUpBO.getInstance().getLocalFile(photo.getPath());
                if (cloud != GOOGLEDRIVE) {
                    // The photo is deleted only after its row exists, so the upload starts for a
                    // file that is no longer there.
                    assertTrue(photo.delete());
                }
                // The upload runs off the test thread, so the test can poll for its pause
                // broadcast.
                new Thread(() -> UploadCloudFactory.getInstance().getUploadCloudService(cloud)
                        .startUploadCloud(file, new UploadTaskRunnable(file), cloud)).start();
                Device.until(() -> failed.contains(cloud.getId()));
            }
        } finally {
            SmartCleanUpBO.getInstance().stopAllObserversAndServices(); // the Google Drive task is retried until then
        }
    }

    // ---- helpers shared with UploadPauseTest

    /** Signs the clouds in through their own service classes, as the settings screen does. */
    static void signIn(TypeCloudServiceEnum... clouds) throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The proxy answers every call with null; that works for void callbacks, but a method with
        // a primitive return type would throw NullPointerException when the null is unboxed.
        ISettingsFragment settings = (ISettingsFragment) Proxy.newProxyInstance(UploadTest.class.getClassLoader(),
                new Class[]{ISettingsFragment.class}, (proxy, method, args) -> null);
        for (TypeCloudServiceEnum type : clouds) {
            IUploadCloud cloud = UploadCloudFactory.getInstance().getUploadCloudService(type);
            cloud.setActivity(screen);
            cloud.logIn(settings, screen);
            if (type == DROPBOX) { // back from the Dropbox sign-in, as CloudActivity.onResumeDropbox
                // The client is built from the token the Dropbox Auth class holds after the logIn
                // call.
                DboxClientFactory.init(Auth.getOAuth2Token());
                cloud.resumeMainScreenFragment();
            } else if (type == GOOGLEDRIVE) { // the sign-in screen's answer, as the settings screen forwards it
                // Google Drive's sign-in is answered by reading the activity it started for a
                // result and returning RESULT_OK with an empty intent under the same request code.
                ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
                cloud.onActivityOnResultLogin(signIn.requestCode, Activity.RESULT_OK, new Intent(), settings);
            }
            // Each cloud must report itself logged in before the next one is handled.
            Device.until(cloud::isCloudLoggedIn);
        }
    }

    /** Saves the folders (relative path, cloud, ...) as the folder screen does when confirmed. */
    static void selectFolders(Object... pathsAndClouds) {
        // Arguments are read in pairs; an odd count throws ArrayIndexOutOfBoundsException, and a
        // misplaced type throws ClassCastException.
        List<LocalFolder> folders = new ArrayList<>();
        for (int i = 0; i < pathsAndClouds.length; i += 2) {
            File dir = new File(Device.storage(), (String) pathsAndClouds[i]);
            // The folder's name is the last path segment, which later becomes the cloud folder
            // under PlusStorage.
            LocalFolder folder = new LocalFolder(dir.getName());
            folder.setPath(dir.getPath());
            folder.setCloudType((TypeCloudServiceEnum) pathsAndClouds[i + 1]);
            folders.add(folder);
        }
        ISelectFoldersFragment screen = (ISelectFoldersFragment) Proxy.newProxyInstance(UploadTest.class.getClassLoader(),
                new Class[]{ISelectFoldersFragment.class}, (proxy, method, args) -> null);
        // run is called on the current thread rather than start, so the folders and their files
        // are saved before this helper returns; the callback fails the test if saving reports
        // false.
        new SaveFilesThread(folders, saved -> assertTrue(saved), new Handler(Looper.getMainLooper()), screen, new HashMap<>()).run();
        // Stores the count of selected folders in the settings, next to the folders just saved.
        Utils.putIntSharedPreferences("NUMBER_OF_SELECTED_FOLDERS", folders.size(), SmartCleanUpApplication.getInstance().getSettings());
    }

    /** Files of the selected folders not yet marked uploaded in the database. */
    static int pending() {
        int n = 0;
        for (LocalFile file : SmartCleanUpBO.getInstance().getAllPersistedLocalFile()) {
            // Adds one for each row not yet marked uploaded, so an empty table gives 0.
            n += file.isUploaded() ? 0 : 1;
        }
        return n;
    }

    static File inCloud(String path) {
        // If cloud.dir is unset, the parent is null and the path resolves against the working
        // directory.
        return new File(System.getProperty("cloud.dir"), path);
    }

    static String notificationTitle() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification with id 0 is read; null is returned when none is posted, and a
        // notification without a ticker text gives the string "null".
        Notification n = shadowOf(nm).getNotification(0);
        return n == null ? null : String.valueOf(n.tickerText);
    }
}
