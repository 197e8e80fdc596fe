package br.org.mivofen.smartcleanup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.android.externalstorage.ExternalStorageProvider;
import com.android.providers.media.MediaProvider;

import br.org.mivofen.smartcleanup.controller.thread.UploadPipelineThread;
import br.org.mivofen.smartcleanup.model.persistence.DataBaseManager;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.helper.DataTransferHelper;
import br.org.mivofen.smartcleanup.view.component.BlockMultTouch;
import com.google.android.gms.internal.LocalGoogle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a phone gives the app, set up under Robolectric for the start harness and the tests
 * (see the README's stand-ins). Call {@link #setUp()} first in each test.
 */
public final class Device {

    /** Size of the data partition, which the emulated external storage shares as on a phone. */
    public static final long TOTAL_BYTES = 64L << 30;
    public static final long FREE_BYTES = 20L << 30;
    /** The SD card's storage, as the phone mounts it (Phone.Volumes reports it while a card is in). */
    public static final File CARD = new File("/storage/1234-5678");
    /** Size of the card the tests put in the phone. */
    public static final long CARD_BYTES = 16L << 20;

    private static int level = -1;
    private static int plugged = -1;
    private static boolean wifi;
    private static boolean ownCloudDir;

    private Device() {
    }

    /**
     * Grants the runtime permissions, sends the battery state (80 of 100, USB), sets the storage
     * sizes, connects Wi-Fi, registers the media store and starts the internet responder (setting
     * http.proxyHost/http.proxyPort), and gives the clouds a fresh cloud.dir under target/ unless
     * one was set from outside. The SD card's storage is made and emptied (see {@link #card}), with
     * no card in the phone until a test sets Phone.Volumes.card; its documents provider is registered.
     */
    public static void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        forgetEarlierTests(app);
        Phone.Volumes.card = false;
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.GET_ACCOUNTS,
                android.Manifest.permission.READ_PHONE_STATE);

        level = -1;
        plugged = -1;
        battery(80, BatteryManager.BATTERY_PLUGGED_USB);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app keeps the storage path in static finals (Utils.INTERNAL_PATH, ...) from the
        // first test of the JVM, so every test gets that same storage, emptied.
        File storage = new File(Utils.INTERNAL_PATH);
        empty(storage);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        storage.mkdirs();
        int blocks = (int) (TOTAL_BYTES / ShadowStatFs.BLOCK_SIZE);
        int free = (int) (FREE_BYTES / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, free, free);
        ShadowStatFs.registerStats(storage, blocks, free, free);

        wifi = true; // connected from the start: no CONNECTIVITY_ACTION
        wifi(true);

        card(CARD_BYTES);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ProviderInfo documents = new ProviderInfo();
        documents.authority = "com.android.externalstorage.documents";
        documents.exported = true;
        documents.grantUriPermissions = true;
        documents.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        documents.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(documents);
        // plays any media the app asks for (the computer-backup wizard's raw videos) as 10 s clips
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));

        shadowOf(AccountManager.get(app)).addAccount(new Account(LocalGoogle.accountEmail(), "com.google"));

        int port = internet.Responder.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));

        if (System.getProperty("cloud.dir") == null || ownCloudDir) {
            File target = new File("target");
            target.mkdirs();
            System.setProperty("cloud.dir", Files.createTempDirectory(target.toPath(), "cloud-").toString());
            ownCloudDir = true;
        }
    }

    /**
     * Makes the SD card's storage, emptied: a tmpfs of totalBytes at /storage/1234-5678, so that
     * its total and free space, which the app reads with File.getTotalSpace/getFreeSpace, are the
     * card's own. Mounting needs root.
     */
    public static void card(long totalBytes) throws IOException, InterruptedException {
        empty(CARD);
        cardSize(totalBytes);
    }

    /** Mounts the card's tmpfs with this size, or resizes it keeping its files. */
    public static void cardSize(long totalBytes) throws IOException, InterruptedException {
        String size = "size=" + totalBytes / 1024 + "k";
        String options = null; // of the tmpfs mounted there
        for (String mount : Files.readAllLines(Paths.get("/proc/mounts"))) {
            String[] fields = mount.split(" ");
            if (fields[1].equals(CARD.getPath()) && fields[2].equals("tmpfs")) {
                options = "," + fields[3] + ",";
            }
        }
        if (options != null && options.contains("," + size + ",")) {
            return;
        }
        CARD.mkdirs();
        boolean mounted = options != null;
        Process mount = new ProcessBuilder("mount", "-t", "tmpfs", "-o", (mounted ? "remount," : "") + size, "tmpfs",
                CARD.getPath()).inheritIO().start();
        if (mount.waitFor() != 0) {
            throw new IllegalStateException("Cannot mount the SD card's tmpfs at " + CARD + " (run as root)");
        }
    }

    private static void empty(File dir) {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            empty(child);
            child.delete();
        }
    }

    /** The app's singletons that would otherwise outlive a test (one JVM runs them all). */
    private static final String[] SINGLETONS = {"model.persistence.DataBaseManager#manager",
            "controller.bo.SmartCleanUpBO#instance", "controller.bo.SelectBO#instance",
            "controller.service.factory.UploadCloudFactory#singleton", "controller.service.factory.UploadCloudFactory#cloudClient",
            "controller.thread.UploadPipelineThread#instance", "controller.service.UploadFile#instance",
            "controller.service.UploadFileService#uploadPipelineThread", "controller.service.observer.ContentObserver#instance",
            "controller.service.UploadObserverService#mObservers", "view.utils.StorageHelper#instance",
            "controller.receiver.NetworkReceiver#mStateConnection", "controller.receiver.NetworkReceiver#alreadyRecreated",
            "utils.DboxClientFactory#mClient", "view.component.BlockMultTouch#currentLock"};

    private static void forgetEarlierTests(Application app) throws Exception {
        Field pipeline = UploadPipelineThread.class.getDeclaredField("instance");
        pipeline.setAccessible(true);
        if (pipeline.get(null) != null) {
            ((UploadPipelineThread) pipeline.get(null)).quit(); // an earlier test's uploads and retries end
        }
        for (String singleton : SINGLETONS) {
            String[] parts = singleton.split("#");
            Field field = Class.forName("br.org.mivofen.smartcleanup." + parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            // UploadCloudFactory.cloudClient is made by the constructor only, once per JVM: an empty map
            field.set(null, field.getType() == HashMap.class ? new HashMap<>() : null);
        }
        // the local broadcasts' receivers, earlier tests' screens among them
        Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        BlockMultTouch.setButtonEnabled(true);
        DataTransferHelper.mMovedFiles.clear();
        DataBaseManager.startSession(app);
    }

    /**
     * Sets the battery: a sticky ACTION_BATTERY_CHANGED with the level (of 100) and the plug
     * (0, or BatteryManager.BATTERY_PLUGGED_AC / _USB), plus, as a phone does on a change,
     * ACTION_POWER_CONNECTED / _DISCONNECTED and ACTION_BATTERY_LOW (at 15 or below, unplugged) /
     * ACTION_BATTERY_OKAY.
     */
    public static void battery(int newLevel, int newPlugged) {
        Application app = RuntimeEnvironment.getApplication();
        Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED);
        changed.putExtra(BatteryManager.EXTRA_PRESENT, true);
        changed.putExtra(BatteryManager.EXTRA_LEVEL, newLevel);
        changed.putExtra(BatteryManager.EXTRA_SCALE, 100);
        changed.putExtra(BatteryManager.EXTRA_PLUGGED, newPlugged);
        changed.putExtra(BatteryManager.EXTRA_STATUS, newPlugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING
                : newLevel >= 100 ? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_CHARGING);
        changed.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        app.sendStickyBroadcast(changed);

        boolean first = level < 0;
        boolean wasLow = !first && level <= 15 && plugged == 0;
        boolean low = newLevel <= 15 && newPlugged == 0;
        if (!first && (plugged == 0) != (newPlugged == 0)) {
            app.sendBroadcast(new Intent(newPlugged == 0 ? Intent.ACTION_POWER_DISCONNECTED : Intent.ACTION_POWER_CONNECTED));
        }
        if (!first && low && !wasLow) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        } else if (!first && wasLow && !low) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        }
        level = newLevel;
        plugged = newPlugged;
    }

    /**
     * Connects or disconnects Wi-Fi (the mobile network stays connected) and, on a change after
     * set-up, sends CONNECTIVITY_ACTION.
     */
    @SuppressWarnings("deprecation")
    public static void wifi(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, true);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(connected ? wifiInfo : mobile);
        if (wifi != connected) {
            wifi = connected;
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Runs the main looper until the condition holds (the app's threads and AsyncTasks post their
     * results to it); fails after 20 seconds.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Runs each service the app asked to start (once each), as the system would; returns their names. */
    @SuppressWarnings("unchecked")
    public static Set<String> runStartedServices() throws Exception {
        Set<String> started = new HashSet<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (started.add(name)) {
                Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
            }
        }
        return started;
    }

    /** The emulated external storage (Environment.getExternalStorageDirectory()). */
    public static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /** {@link #addMedia(File, String, int)} on the emulated storage. */
    public static File addMedia(String relPath, int bytes) throws IOException {
        return addMedia(storage(), relPath, bytes);
    }

    /**
     * Writes a media file at relPath under a volume's root (the emulated storage, or CARD; e.g.
     * "DCIM/Camera/a.jpg") and lets the media store see it. .jpg/.jpeg/.png get a real 320x240
     * picture (a few KB), padded with zeros up to bytes; other names get an MP4 header padded up
     * to bytes. The zeros are written, so that the file takes its room on the card.
     */
    public static File addMedia(File volume, String relPath, int bytes) throws IOException {
        File file = new File(volume, relPath);
        file.getParentFile().mkdirs();
        String name = file.getName().toLowerCase(Locale.ROOT);
        String format = name.endsWith(".png") ? "png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "jpg" : null;
        if (format != null) {
            BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            Color color = Color.getHSBColor((relPath.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
            g.setPaint(new GradientPaint(0, 0, color, 320, 240, color.darker().darker()));
            g.fillRect(0, 0, 320, 240);
            g.dispose();
            ImageIO.write(image, format, file);
        } else {
            OutputStream out = new FileOutputStream(file);
            try {
                // an MP4 "ftyp" box: size 24, brand isom
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                        'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
            } finally {
                out.close();
            }
        }
        if (file.length() < bytes) {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                raf.seek(raf.length());
                raf.write(new byte[bytes - (int) raf.length()]);
            } finally {
                raf.close();
            }
        }
        MediaProvider.scan();
        return file;
    }
}
