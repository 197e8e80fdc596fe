/*
 * Runs the app from its launcher activity through a script of steps read from system properties.
 * After the launch and after each step it prints the visible texts and notifications and saves a
 * 480x800 PNG. Screens live on a stack of ActivityControllers with a parallel stack of request
 * codes. open pushes a started screen, play maps a step onto a click, menu, dialog button,
 * permission answer, alarm, service run or passing of time, and settle pumps the main looper,
 * opening newly started screens and popping finished ones with their results. The stopped field
 * holds a screen that stays stopped because the screen it started finished in onCreate, until
 * settle restarts it.
 */
package br.org.mivofen.smartcleanup;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start harness: the app as the phone runs it, with Robolectric as the host. Sets up the device
 * (Device), copies the photos and videos of -Dstart.media=&lt;folder&gt; to DCIM/Camera, launches
 * the launcher activity, then plays -Dstart.steps (comma-separated):
 * click:&lt;view id&gt;, item|long:&lt;list id&gt;:&lt;position&gt; (tap / long press), menu:&lt;item id&gt;,
 * dialog:positive|negative|neutral, back,
 * answer:grant|deny (the pending permission request), result:ok[:&lt;uri&gt;] (the pending
 * request to an outside screen), resume (back from an outside screen that answers nothing, e.g.
 * Dropbox's sign-in), wait:&lt;seconds&gt; (time passes: the app's threads and delayed tasks run),
 * services (the system runs the services the app asked to start), alarms (the alarms set go off).
 * -Dstart.free=&lt;bytes&gt; sets the storage's free space. -Dstart.card=&lt;folder&gt; puts an SD card in the
 * phone with that folder's photos and videos in its DCIM/Camera and -Dstart.card.free=&lt;bytes&gt; free
 * (default 4 GiB). After each step it prints the texts on the screen and writes
 * target/start-&lt;n&gt;.png. Not run with the tests (no Test in its name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * screens and requestCodes are always pushed and popped together, so their heads describe the
     * same top screen. A request code of -1 means that screen was not started for a result.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    /**
     * The pending for-result request aimed outside the app. A "result" step answers it and then
     * clears it.
     */
    private ShadowActivity.IntentForResult outside;
    /** The screen left stopped under one that finished in its onCreate. */
    private ActivityController<? extends Activity> stopped;

    @Test
    public void start() throws Exception {
        Device.setUp();
        if (System.getProperty("start.free") != null) { // free bytes of the phone's storage
            // Byte counts become whole ShadowStatFs blocks, rounded down. The same free figure is
            // registered as both free and available, for the data directory and for the storage.
            int blocks = (int) (Device.TOTAL_BYTES / ShadowStatFs.BLOCK_SIZE);
            int free = (int) (Long.parseLong(System.getProperty("start.free")) / ShadowStatFs.BLOCK_SIZE);
            ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, free, free);
            ShadowStatFs.registerStats(Device.storage(), blocks, free, free);
        }
        String media = System.getProperty("start.media");
        if (media != null) {
            copyToCamera(new File(media), Device.storage());
        }
        String card = System.getProperty("start.card");
        if (card != null) {
            // The default 4L << 30 is 4294967296 bytes, 4 GiB.
            long free = Long.parseLong(System.getProperty("start.card.free", String.valueOf(4L << 30)));
            long bytes = 0;
            for (File file : new File(card).listFiles()) {
                bytes += file.length();
            }
            // The card is first sized at twice the source folder's bytes plus 1 MiB: for 10000000
            // bytes of files that is 2 × 10000000 + 1048576 = 21048576. This leaves room to copy
            // the files.
            Device.card(2 * bytes + (1 << 20));
            Phone.Volumes.card = true;
            copyToCamera(new File(card), Device.CARD);
            // After the copy, the card is resized to its used bytes (total minus free) plus the
            // requested free. For example, 10 MB used and the default free gives 10 MB + 4 GiB.
            Device.cardSize(Device.CARD.getTotalSpace() - Device.CARD.getFreeSpace() + free);
        }
        // The launcher intent is opened with request code -1 because nothing asked for its result.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        int n = 0;
        show(n);
        String steps = System.getProperty("start.steps", "");
        // An empty property yields no steps, whereas splitting "" would yield one empty step.
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            System.out.println("== " + step);
            play(step.trim());
            show(++n);
        }
    }

    private static void copyToCamera(File folder, File volume) throws Exception {
        File camera = new File(volume, "DCIM/Camera");
        camera.mkdirs();
        for (File file : folder.listFiles()) {
            // REPLACE_EXISTING lets a file of the same name be overwritten. The scan runs once,
            // after all files are copied.
            Files.copy(file.toPath(), new File(camera, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MediaProvider.scan();
    }

    private void play(String step) throws Exception {
        Activity current = screens.peek().get();
        String[] parts = step.split(":", 3);
        if (parts[0].equals("click")) {
            View view = find(parts[1]);
            if (view == null) {
                throw new IllegalArgumentException("No view " + parts[1] + " on " + current.getLocalClassName());
            }
            view.performClick();
        } else if (parts[0].equals("item") || parts[0].equals("long")) {
            AbsListView list = (AbsListView) find(parts[1]);
            int position = Integer.parseInt(parts[2]);
            // getChildAt indexes only the visible children, so the list position is offset by the
            // first visible one. A position off screen yields null.
            View item = list.getChildAt(position - list.getFirstVisiblePosition());
            if (parts[0].equals("long")) {
                list.setItemChecked(position, true); // as a long press does in a multiple-choice list
            } else if (item.hasOnClickListeners()) {
                item.performClick(); // a cell that takes the tap itself
            } else {
                // Without a listener on the cell, the tap goes through the list so its
                // OnItemClickListener gets the position and the item id.
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
            }
        } else if (parts[0].equals("menu")) {
            shadowOf(current).clickMenuItem(id(parts[1]));
        } else if (parts[0].equals("dialog")) {
            // "positive" maps to button1 and "negative" to button2; any other word maps to
            // button3.
            int button = parts[1].equals("positive") ? android.R.id.button1
                    : parts[1].equals("negative") ? android.R.id.button2 : android.R.id.button3;
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
        } else if (parts[0].equals("back")) {
            current.onBackPressed();
        } else if (parts[0].equals("answer")) {
            // Each requested permission is also granted or denied on the application shadow, so
            // later permission checks agree with the answer. The activity's callback is then
            // called directly with the same request code.
            ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = parts[1].equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                if (parts[1].equals("grant")) {
                    shadowOf(app).grantPermissions(request.requestedPermissions[i]);
                } else {
                    shadowOf(app).denyPermissions(request.requestedPermissions[i]);
                }
            }
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if (parts[0].equals("alarms")) {
            AlarmManager alarms = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
            // Iterates over a copy, so alarms set or cancelled while firing do not disturb the
            // loop. The app is settled before the services it started are run.
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadowOf(alarms).getScheduledAlarms())) {
                shadowOf(alarms).fireAlarm(alarm);
            }
            settle();
            Device.runStartedServices();
        } else if (parts[0].equals("services")) {
            Device.runStartedServices();
        } else if (parts[0].equals("result") && outside != null) {
            Intent data = parts.length > 2 ? new Intent().setData(Uri.parse(parts[2])) : new Intent();
            shadowOf(current).receiveResult(outside.intent, Activity.RESULT_OK, data);
            outside = null;
        } else if (parts[0].equals("resume")) {
            // Pausing and resuming the top screen mimics a return from a screen that sends back no
            // result.
            screens.peek().pause().resume();
        } else if (parts[0].equals("wait")) {
            // Each second is 10 rounds of 100 ms real sleep plus 100 ms of main-looper time, so
            // both background threads and delayed main tasks advance. "wait:3" runs 30 rounds.
            for (int i = 0; i < Integer.parseInt(parts[1]) * 10; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        settle();
    }

    /** Runs the main looper, opens what was started and closes what finished, as the host would. */
    private void settle() throws InterruptedException {
        // Each round first lets background work post to the main looper over five 100 ms idles. It
        // then handles one change: open the next started screen, pop a finished top, or restart a
        // stopped one. It returns once a round finds none. After 50 rounds it stops without error.
        for (int round = 0; round < 50; round++) {
            for (int quiet = 0; quiet < 5; quiet++) { // the app's background work posts its results
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            shadowOf(Looper.getMainLooper()).idle();
            ActivityController<? extends Activity> top = screens.peek();
            ShadowActivity.IntentForResult forResult = shadowOf(top.get()).getNextStartedActivityForResult();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next, forResult != null ? forResult.requestCode : -1);
                // An intent with no component is not opened by open. Its for-result request is
                // kept so a later "result" step can answer it.
                if (forResult != null && next.getComponent() == null) {
                    outside = forResult;
                }
            } else if (top.get().isFinishing() && screens.size() > 1) {
                // The finished top is popped with its request code. Its result reaches the screen
                // below only when that code is 0 or more, and that screen is then restarted and
                // resumed.
                screens.pop().pause().stop().destroy();
                int requestCode = requestCodes.pop();
                ActivityController<? extends Activity> back = screens.peek();
                if (requestCode >= 0) {
                    shadowOf(back.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(),
                            shadowOf(top.get()).getResultIntent());
                }
                back.restart().resume();
            } else if (top == stopped) {
                stopped = null;
                top.restart().resume();
            } else {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) throws InterruptedException {
        // Intents without a component, and classes whose names begin with "com.", are only printed
        // and never pushed.
        if (intent.getComponent() == null || intent.getComponent().getClassName().startsWith("com.")) {
            System.out.println("-> outside the app: " + intent);
            return;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> top = screens.peek();
            // The current top is stopped unless it is already stopped. If it is finishing as it
            // starts another screen, it is popped here and its result is delivered at once,
            // because settle will no longer see it on top.
            if (top != null && top != stopped) {
                top.pause().stop();
                if (top.get().isFinishing()) {
                    screens.pop().destroy();
                    if (requestCodes.pop() >= 0) { // its result still reaches the screen below
                        shadowOf(screens.peek().get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(),
                                shadowOf(top.get()).getResultIntent());
                    }
                }
            }
            ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).create();
            // A screen that finished in onCreate is destroyed unpushed, and the screen below is
            // marked stopped for settle to restart. The very first screen is pushed even when
            // finishing, so show always has a top screen.
            if (next.get().isFinishing() && !screens.isEmpty()) {
                // finished in onCreate: the host neither starts nor resumes it
                next.destroy();
                stopped = screens.peek();
            } else {
                screens.push(next.start().postCreate(null).resume().visible());
                requestCodes.push(requestCode);
                stopped = null;
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Settling after each open lets a screen that starts another at once be followed through.
        settle();
    }

    private int id(String name) {
        // Returns 0 for an unknown name. findViewById(0) then finds nothing, so a click step
        // reports "No view".
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private View find(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first; the top screen is searched only when the dialog
        // lacks the view.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id(name)) : null;
        return view != null ? view : screens.peek().get().findViewById(id(name));
    }

    private void show(int n) throws Exception {
        Activity current = screens.peek().get();
        System.out.println("== screen " + n + ": " + current.getLocalClassName());
        View root = current.getWindow().getDecorView();
        print(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            // The title extra is used when set; otherwise the ticker text is printed.
            System.out.println("  [notification] " + (title != null ? title : notification.tickerText));
        }
        // The decor view is laid out at a fixed 480x800 and drawn into an ARGB bitmap. The native
        // graphics mode set on the class makes the drawing produce real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        File png = new File("target/start-" + n + ".png");
        OutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("  (screenshot " + png + ")");
    }

    private void print(View view, String indent) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = "";
            try {
                // Ids of 0 or below get no tag. Ids without a resource entry throw
                // NotFoundException, and the text is printed without a tag.
                id = view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) : "";
            } catch (android.content.res.Resources.NotFoundException e) {
                // an id made at run time
            }
            System.out.println(indent + ((TextView) view).getText() + (id.isEmpty() ? "" : "  [" + id + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so each screen's texts print as one flat list.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
