/*
 * Drives the app under Robolectric from launch to a ready head-unit link, and the tests reuse its
 * static steps to start the app the same way. openMainScreen grants the Bluetooth permissions,
 * sets up the splash activity, answers its permission request, advances the main looper and
 * launches the screen the splash started. connect then launches the picker the main screen
 * started, clicks its first row and waits until the link is connected and the ready flag is set.
 * launch records each controller in a shared static map so that destroy and resume can drive that
 * activity's lifecycle later. idle only advances the main looper's clock, while waitFor also
 * sleeps in real time so the link's own threads can make progress.
 */
package com.ixvotix.treo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvotix.troe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import headunit.HeadUnitStandIn;
import model.EqModeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: runs the app the way its host does, under Robolectric, with the head-unit
 * stand-in from stubs/ as the paired device. Robolectric creates MApplication; this launches
 * MainActivity and follows the user's path: splash (granting what it asks for), main screen,
 * device picker, connect, handshake, ready. It prints the main screen's tiles and connection text. Run with
 * -Drobolectric.graphicsMode=NATIVE (native graphics: Linux x86-64, macOS, Windows), it also writes
 * a PNG of the screen to target/main-screen.png. The tests start the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "CarDSP(APP)";
    /**
     * Holds activities started through launch, keyed by the activity instance. Only destroy
     * removes entries, and resume reads without checking, so resuming an activity not started by
     * launch throws NullPointerException.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        new HeadUnitStandIn(ADDRESS, NAME);
        ModeActivity main = connect(openMainScreen());
        System.out.println("tiles: " + tiles(main));
        System.out.println("connection: " + ((TextView) main.findViewById(R.id.tv_connect)).getText());
        // Other graphics modes skip the screenshot, and the run prints only text.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            File png = new File("target/main-screen.png");
            screenshot(main, png);
            System.out.println("screen: " + png.getPath());
        }
    }

    /** Launches the app as its launcher does and returns the main screen, the picker not yet handled. */
    public static ModeActivity openMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions the user grants when the picker asks for them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user grants what the splash screen asks for, and the system hands it the result.
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // Null when setup requested nothing, and then the path goes straight to idling.
        if (asked != null) {
            // Drops the dialog's intent from the started-activity queue, so the read after idling
            // returns the splash's own next screen.
            shadowOf(splash).getNextStartedActivity(); // the system's permission dialog
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
            // every requested permission is reported as granted.
            splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        // Runs the tasks the splash posted for the next second before its started intent is read.
        idle(1000);
        // Throws ClassCastException if the splash started anything other than a ModeActivity.
        return (ModeActivity) launch(shadowOf(splash).getNextStartedActivity());
    }

    /** Taps the paired head unit in the picker the main screen opened and waits until it is ready. */
    public static ModeActivity connect(ModeActivity main) throws InterruptedException {
        // Lets the main screen's tasks posted for the next 100 ms run, so the picker intent has
        // been started before it is read.
        idle(100);
        BTClientActivity picker = (BTClientActivity) launch(shadowOf(main).getNextStartedActivity());
        ListView devices = picker.findViewById(R.id.lv_devices);
        // Clicks position 0 with no view and id 0, which selects the first device the list shows.
        devices.performItemClick(null, 0, 0);
        // Polls instead of idling once, because the connection completes on the link's own
        // threads.
        waitFor(main::isDeviceConnected);
        // The first handshake probe goes out 1 s after connecting; the reply makes the app ready.
        idle(1000);
        waitFor(() -> isReady(main));
        return main;
    }

    /** Starts the activity of an intent the app started, as the system would. */
    public static Activity launch(Intent intent) {
        try {
            // Resolves the activity class from the intent's explicit component; an intent without
            // a component throws NullPointerException here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs the activity through create, start, post-create, resume and visible, so
            // the returned screen is laid out and in front.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends a launched activity as the system does after it finished. */
    public static void destroy(Activity activity) {
        ActivityController<? extends Activity> controller = CONTROLLERS.remove(activity);
        if (controller != null) {
            // Pauses before stopping and destroying to keep the lifecycle order; an activity not
            // in the map is ignored.
            controller.pause().stop().destroy();
        }
    }

    /** Brings a launched activity back to the front, as when the screen above it has closed. */
    public static void resume(Activity activity) {
        CONTROLLERS.get(activity).pause().resume();
    }

    /** Whether the handshake made the device ready (ModeActivity keeps it in a private flag). */
    static boolean isReady(ModeActivity main) {
        return readField(main, "deviceReady");
    }

    private static boolean readField(ModeActivity main, String name) {
        try {
            // Looks only at fields declared on ModeActivity itself, not on its superclasses; a
            // missing field becomes an IllegalStateException.
            java.lang.reflect.Field f = ModeActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(main);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The labels of the main screen's grid. */
    public static String tiles(ModeActivity main) {
        GridView grid = main.findViewById(R.id.mode_grisview);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            EqModeItem item = (EqModeItem) grid.getAdapter().getItem(i);
            // Resolves each item's name resource through the activity, so three items give text
            // such as "A, B, C".
            text.append(i == 0 ? "" : ", ").append(main.getString(item.getNameRes()));
        }
        return text.toString();
    }

    /** Runs the main looper's tasks due within the next millis. */
    public static void idle(long millis) {
        // Moves the looper's clock forward by millis and runs every task that falls due on the
        // way.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Lets the link's threads and the main looper run until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms sleep, about 10 s; the condition is checked before each
        // sleep, so one that already holds returns without waiting.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs the main-looper tasks already due without moving its clock, so posted callbacks
            // from the link get delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again because the last round's idle may have made the condition true.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Needs a laid-out decor view; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ when it is missing; the result is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
