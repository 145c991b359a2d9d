package com.ixvotix.treo;

import static com.ixvotix.treo.AppStart.connect;
import static com.ixvotix.treo.AppStart.idle;
import static com.ixvotix.treo.AppStart.openMainScreen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixvotix.troe.R;
import com.ixvotix.treo.view.VerticalSeekBar;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Supplier;

import app.audio.DspDataManager;
import app.audio.EqSettings;
import bluetooth.BtController;
import headunit.HeadUnitStandIn;
import model.EqModeItem;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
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
        setStatic("chipId", 0x10);
        setStatic("handler", null);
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
        if (main != null && !main.isDestroyed()) {
            AppStart.destroy(main);
        }
        if (BtController.getInstance().getConnectedDevice() != null) {
            BtController.getInstance().getConnectedDevice().disconnect();
        }
        // the next tests find the app's own chip again
        setStatic("chipId", 0x10);
        setStatic("handler", null);
    }

    /**
     * Connects, puts the chip's handler behind the lock (built once the chip id is set) and opens
     * the screen the EQ tile starts, which must be of the given type.
     */
    protected T open(Class<T> type, int chipId, Supplier<EqSettings> handler) throws Exception {
        main = connect(openMainScreen());
        setStatic("chipId", chipId);
        setStatic("handler", handler.get());
        GridView grid = main.findViewById(R.id.mode_grisview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((EqModeItem) grid.getAdapter().getItem(i)).getNameRes() == R.string.mode_eq_eq) {
                grid.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(type, intent).setup();
        activity = screen.get();
        // posted sizes and thumb places settle with the first layouts
        idle(600);
        return activity;
    }

    protected static void setStatic(String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field field = DspDataManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    protected static int backgroundOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** A report from the head unit: the two command letters, then the bytes. */
    protected void report(char c1, char c2, int... args) {
        byte[] payload = new byte[args.length + 2];
        payload[0] = (byte) c1;
        payload[1] = (byte) c2;
        for (int i = 0; i < args.length; i++) {
            payload[i + 2] = (byte) args[i];
        }
        headUnit.send(payload);
    }

    /** Waits for the payload among the frames the app writes to the head unit. */
    protected void expectSent(int... payload) throws InterruptedException {
        byte[] frame = frame(payload);
        StringBuilder seen = new StringBuilder();
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            byte[] next = headUnit.nextFrame(50);
            if (next != null && Arrays.equals(frame, next)) {
                return;
            }
            if (next != null) {
                seen.append(' ').append(Arrays.toString(next));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("frame not sent: " + Arrays.toString(frame) + ", sent:" + seen);
    }

    /** Drains what the app wrote so far and fails if that payload was among it. */
    protected void expectNotSent(int... payload) throws InterruptedException {
        byte[] frame = frame(payload);
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            byte[] next = headUnit.nextFrame(50);
            if (next != null && Arrays.equals(frame, next)) {
                throw new AssertionError("frame sent: " + Arrays.toString(frame));
            }
        }
    }

    private static byte[] frame(int... payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 3] = (byte) payload[i];
        }
        return frame;
    }

    /** A finger pressed and released at a height of a bar (0 top, 1 bottom); returns its progress. */
    protected static int tapBar(VerticalSeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() * fraction;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, y, 0));
        return bar.getProgress();
    }

    /** A finger pressed at one point of a view, moved by (dx, dy) and lifted there. */
    protected static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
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
