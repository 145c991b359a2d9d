package com.ixvotix.treo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvotix.troe.R;
import com.ixvotix.treo.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.audio.DspDataManager;
import bluetooth.BtController;
import bluetooth.ConnectStateListener;
import bluetooth.DeviceState;
import headunit.HeadUnitStandIn;
import model.EqModeItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Frames the app writes to the head-unit stand-in, as the screen tests expect them, the reports the
 * stand-in sends, and the steps the screen tests share.
 */
public final class Frames {
    private Frames() {
    }

    /**
     * Each int is cast to a byte, which keeps only its low 8 bits: 0xFF becomes -1 and 0x100
     * becomes 0. This lets tests write unsigned hex literals.
     */
    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** Waits for the next frame the app writes and checks it; the main looper runs meanwhile. */
    public static void expect(HeadUnitStandIn headUnit, int... frame) throws InterruptedException {
        // If nothing arrives within 3 s, next returns null, Arrays.equals fails, and the message
        // reads "but was null".
        byte[] next = next(headUnit, 3000);
        if (!Arrays.equals(bytes(frame), next)) {
            throw new AssertionError("expected " + Arrays.toString(bytes(frame)) + " but was " + Arrays.toString(next));
        }
    }

    /** Checks that the app writes nothing within the next 300 ms. */
    public static void expectNone(HeadUnitStandIn headUnit) throws InterruptedException {
        // Any frame written within the 300 ms window fails the check, including one left over from
        // an earlier step, so call drain first where that matters.
        byte[] next = next(headUnit, 300);
        if (next != null) {
            throw new AssertionError("unexpected frame " + Arrays.toString(next));
        }
    }

    /** Lets the frames still under way from earlier steps pass. */
    public static void drain(HeadUnitStandIn headUnit) throws InterruptedException {
        // Returns only after one full 300 ms window passes with no frame, so every call takes at
        // least that long.
        while (next(headUnit, 300) != null) {
            // dropped
        }
    }

    /** The head's characters then the values: a report as the head unit sends it, e.g. report("ZF", chip, sub). */
    public static byte[] report(String head, int... args) {
        // The characters come first and the truncated args follow. For example, report("ZF", 0x41,
        // 0, 3) is five bytes. Each character is cast to a byte as well, so only single-byte
        // characters survive intact.
        byte[] b = new byte[head.length() + args.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (i < head.length() ? head.charAt(i) : args[i - head.length()]);
        }
        return b;
    }

    /** FF, the command byte, the payload's length, then the payload. */
    public static byte[] frame(int command, byte[] payload) {
        // Example: frame(0xAA, {1, 2}) gives {0xFF, 0xAA, 2, 1, 2}. The length is held in one
        // byte, so it wraps above 255.
        byte[] b = new byte[payload.length + 3];
        b[0] = (byte) 0xFF;
        b[1] = (byte) command;
        b[2] = (byte) payload.length;
        System.arraycopy(payload, 0, b, 3, payload.length);
        return b;
    }

    /** Waits up to 8 s for the frame among those the app writes; the main looper runs meanwhile. */
    public static void expectAmong(HeadUnitStandIn headUnit, byte[] frame) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            // Frames that don't match are consumed here and only recorded for the failure message.
            // A later expectAmong can't see them again.
            byte[] next = headUnit.nextFrame(50);
            if (next != null && Arrays.equals(frame, next)) {
                return;
            }
            if (next != null) {
                seen.append(' ').append(Arrays.toString(next));
            }
            // Idling between 50 ms polls lets the app's queued sends run, so a frame that depends
            // on posted work can still arrive within the 8 s.
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("frame not sent: " + Arrays.toString(frame) + ", sent:" + seen);
    }

    /** Waits for the payload, framed FF AA length payload, among the frames the app writes. */
    public static void expectSent(HeadUnitStandIn headUnit, byte[] payload) throws InterruptedException {
        expectAmong(headUnit, frame(0xAA, payload));
    }

    /** Sets a static field of DspDataManager: the chip id or handler a test puts behind the lock. */
    public static void setStatic(String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField throws NoSuchFieldException if DspDataManager has no field of that
        // name, which fails the test at once.
        java.lang.reflect.Field field = DspDataManager.class.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is null because the field is static. The value must match the field's type,
        // or set throws.
        field.set(null, value);
    }

    /** The position of the main screen's tile with that label, -1 if it shows none. */
    public static int tile(ModeActivity main, int label) {
        GridView grid = main.findViewById(R.id.mode_grisview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Compares each grid item's string-resource id, not its displayed text.
            if (((EqModeItem) grid.getAdapter().getItem(i)).getNameRes() == label) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the main screen's tile with that label. */
    public static void tap(ModeActivity main, int label) {
        GridView grid = main.findViewById(R.id.mode_grisview);
        int position = tile(main, label);
        // The position doubles as the item id. No item view is passed, so only the grid's click
        // listener runs.
        grid.performItemClick(null, position, position);
    }

    /** Waits for the screen the main screen starts and checks that it is of that type. */
    public static Intent started(ModeActivity main, Class<? extends Activity> type) throws InterruptedException {
        // Waits until Robolectric has recorded a started intent. getNextStartedActivity then
        // removes it, so a second call looks for a later start.
        AppStart.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Compares class names only, so an intent aimed at another activity fails here with both
        // names shown.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Builds the screen the main screen starts, once it is started, as that type. */
    public static <T extends Activity> ActivityController<T> open(ModeActivity main, Class<T> type) throws InterruptedException {
        // The intent is the one the main screen actually sent, so the new screen sees the same
        // extras.
        return Robolectric.buildActivity(type, started(main, type)).setup();
    }

    /** A connect-state listener that adds each state it is told to the list. */
    public static ConnectStateListener recordInto(List<Integer> states) {
        // Only connection-state changes are recorded. Added and removed devices are ignored.
        return new ConnectStateListener() {
            @Override
            public void onDeviceAdded(DeviceState device) {
            }

            @Override
            public void onDeviceRemoved(DeviceState device) {
            }

            @Override
            public void onConnectStateChange(DeviceState device, int state) {
                states.add(state);
            }
        };
    }

    /** Ends the main screen a test opened, then the connection. */
    public static void close(ModeActivity main) {
        // main may be null when a test failed before opening it, or already destroyed by the test.
        if (main != null && !main.isDestroyed()) {
            AppStart.destroy(main);
        }
        if (BtController.getInstance().getConnectedDevice() != null) {
            BtController.getInstance().getConnectedDevice().disconnect();
        }
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The resource an image view's drawable was made from. */
    public static int drawable(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** A touch pressed and released at one height of a bar, as a finger tap on it. */
    public static int tapBar(VerticalSeekBar bar, float fraction) {
        // Down and up share one point: x = 5, and y = height × fraction. On a 400 px bar, 0.25
        // gives y = 100.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() * fraction;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, y, 0));
        // Returns the progress the bar settled on after the release.
        return bar.getProgress();
    }

    /** The popup editor's key with that label. */
    public static View key(Dialog dialog, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the label, ignoring case. The
        // first match wins, and none found throws IndexOutOfBoundsException.
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** A touch event of that action at x, y. */
    public static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, so every event stands on its own, with no
        // gesture history.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static byte[] next(HeadUnitStandIn headUnit, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // A do-while, so even a 0 ms limit polls once for 20 ms before giving up.
        do {
            byte[] f = headUnit.nextFrame(20);
            if (f != null) {
                return f;
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** How many times the listener is registered for the global layouts of the view's window. */
    public static int layoutListeners(View view, Object listener) {
        // Reads private ViewTreeObserver fields. The listener holder stays null until a listener
        // is first added, which counts as zero.
        Object listeners = ReflectionHelpers.getField(view.getViewTreeObserver(), "mOnGlobalLayoutListeners");
        return listeners == null ? 0 : Collections.frequency(ReflectionHelpers.getField(listeners, "mData"), listener);
    }

    /** The usual phones the screens are judged at: 360x640 dp and 411x891 dp, portrait and landscape. */
    public static final String[] PHONES = {"w360dp-h640dp-xhdpi", "w640dp-h360dp-land-xhdpi",
            "w411dp-h891dp-xhdpi", "w891dp-h411dp-land-xhdpi"};

    /** Checks the view has a size and lies whole in the window, once a scroll view holding it scrolled to it. */
    public static void assertInWindow(View view) {
        // immediate = true makes a scrolling parent jump to the view without animating, so the
        // check that follows sees the final position.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Rect seen = new Rect();
        // getGlobalVisibleRect is false when no part shows. Requiring the visible rect to match
        // the view's full size rejects views that are clipped by the window or a parent.
        boolean whole = view.getGlobalVisibleRect(seen) && seen.width() == view.getWidth() && seen.height() == view.getHeight();
        assertTrue(view + " at " + seen, whole && !seen.isEmpty());
    }
}
