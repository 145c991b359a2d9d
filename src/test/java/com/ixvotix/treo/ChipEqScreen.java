package com.ixvotix.treo;

import static com.ixvotix.treo.AppStart.connect;
import static com.ixvotix.treo.AppStart.idle;
import static com.ixvotix.treo.AppStart.openMainScreen;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.ixvotix.troe.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Supplier;

import app.audio.EqSettings;
import headunit.HeadUnitStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * An EQ screen of a chip the customer lock keeps out of the running app, opened as the user does:
 * the main screen connects to the head-unit stand-in, the chip's handler is built here and put
 * behind the lock, and the main screen's EQ tile opens the screen ModeActivity picks for the chip.
 * The screen's frames are read at the stand-in; the stand-in's reports go through the link.
 */
public abstract class ChipEqScreen<T extends Activity> {
    protected HeadUnitStandIn headUnit;
    protected ModeActivity main;
    protected ActivityController<T> screen;
    protected T activity;

    @Before
    public void connectHeadUnit() throws Exception {
        headUnit = new HeadUnitStandIn(AppStart.ADDRESS, AppStart.NAME);
        Frames.setStatic("chipId", 0x10);
        Frames.setStatic("handler", null);
        // the screens keep their tab, mode and rows in statics
        EqSettings.currentMode = 0;
        EqSettings.bandValues = new int[4][3];
        EQActivity.selectedTabId = R.id.eq_buttom_sound_effect;
        EQActivity.currentBand = 0;
        EQ2Activity.currentTab = R.id.eq_buttom_sound_effect;
        EQ2Activity.currentPreset = R.id.eq3_standard;
        EQ3Activity.selectedTab = R.id.eq_buttom_sound_effect;
    }

    @After
    public void closeAll() throws Exception {
        if (activity != null && !activity.isDestroyed()) {
            screen.pause().stop().destroy();
        }
        Frames.close(main);
        // the next tests find the app's own chip again
        Frames.setStatic("chipId", 0x10);
        Frames.setStatic("handler", null);
    }

    /**
     * Connects, puts the chip's handler behind the lock (built once the chip id is set) and opens
     * the screen the EQ tile starts, which must be of the given type.
     */
    protected T open(Class<T> type, int chipId, Supplier<EqSettings> handler) throws Exception {
        main = connect(openMainScreen());
        Frames.setStatic("chipId", chipId);
        Frames.setStatic("handler", handler.get());
        Frames.tap(main, R.string.mode_eq_eq);
        screen = Frames.open(main, type);
        activity = screen.get();
        // posted sizes and thumb places settle with the first layouts
        idle(600);
        return activity;
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected static int backgroundOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** A report from the head unit, e.g. report("ZF", chip, sub, ...). */
    protected void report(String head, int... args) {
        headUnit.send(Frames.report(head, args));
    }

    /** Waits for the payload among the frames the app writes to the head unit. */
    protected void expectSent(int... payload) throws InterruptedException {
        Frames.expectSent(headUnit, Frames.bytes(payload));
    }

    /** Drains what the app writes within 500 ms and fails if that payload is among it. */
    protected void expectNotSent(int... payload) throws InterruptedException {
        byte[] frame = Frames.frame(0xAA, Frames.bytes(payload));
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            byte[] next = headUnit.nextFrame(50);
            if (next != null && Arrays.equals(frame, next)) {
                throw new AssertionError("frame sent: " + Arrays.toString(frame));
            }
        }
    }

    /** A finger pressed at one point of a view, moved by (dx, dy) and lifted there. */
    protected static void drag(View view, float x, float y, float dx, float dy) {
        Frames.touch(view, MotionEvent.ACTION_DOWN, x, y);
        Frames.touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        Frames.touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /**
     * On a 360x640 dp phone, turned to landscape, then on a 411x891 dp phone: each view lies inside
     * the window with a size above zero.
     */
    protected void assertFitsThePhones(int... ids) {
        for (String phone : new String[]{"w360dp-h640dp-xhdpi", "w640dp-h360dp-land-xhdpi", "w411dp-h891dp-xhdpi"}) {
            RuntimeEnvironment.setQualifiers(phone);
            T before = activity;
            activity = screen.configurationChange().get();
            if (activity != before) {
                // a new screen size rebuilds the screen, which then shows as on a device
                screen.visible();
            }
            idle(600);
            View window = activity.getWindow().getDecorView();
            for (int id : ids) {
                View v = view(id);
                int[] at = new int[2];
                v.getLocationInWindow(at);
                assertTrue(phone + " " + activity.getResources().getResourceEntryName(id), v.getWidth() > 0
                        && v.getHeight() > 0 && at[0] >= 0 && at[1] >= 0 && at[0] + v.getWidth() <= window.getWidth()
                        && at[1] + v.getHeight() <= window.getHeight());
            }
        }
    }

    /** The app goes to the background (its process no longer in front), then the screen stops. */
    protected void leaveApp() {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        screen.pause().stop();
    }
}
