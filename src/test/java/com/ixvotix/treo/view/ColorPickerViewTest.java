/*
 * Checks ColorPickerView's touch handling. picker() sets the static pickerWidth and pickerHeight
 * to 400, builds the view with a seven-colour ring and a listener that logs every colour and
 * release into calls, then measures and lays it out with unspecified specs. touch dispatches
 * single MotionEvents, and the tests compare the log with the colours expected under each point.
 */
package com.ixvotix.treo.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColorPickerViewTest {
    // The ring colours of the lights screen.
    private static final int[] RING = {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
            0xFFFFFF00, 0xFFFF0000};

    /**
     * JUnit builds a new instance for each test, so every test starts with an empty log.
     */
    private final List<String> calls = new ArrayList<>();

    private ColorPickerView picker() {
        // Set before the view is built; the getWidth assert shows the view measures to 400 under
        // unspecified specs.
        ColorPickerView.pickerWidth = 400;
        ColorPickerView.pickerHeight = 400;
        ColorPickerView view = new ColorPickerView(RuntimeEnvironment.getApplication(),
                new ColorPickerView.ColorChangeListener() {
                    @Override
                    public void onSwatchChanged(int swatch) {
                    }

                    @Override
                    public void onColorChanged(int color, int r, int g, int b) {
                        // Logs eight hex digits followed by r,g,b, for example FF8000FF 128,0,255.
                        calls.add(String.format("%08X %d,%d,%d", color, r, g, b));
                    }

                    @Override
                    public void onColorReleased() {
                        calls.add("released");
                    }
                }, 5555, RING);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // Returns the event to the pool once it has been dispatched.
        e.recycle();
    }

    @Test
    public void dragReportsTheColourUnderTheFingerThenTheRelease() {
        ColorPickerView view = picker();
        assertEquals(400, view.getWidth());

        touch(view, MotionEvent.ACTION_DOWN, 399, 200);   // right edge: red, where the ring starts
        touch(view, MotionEvent.ACTION_MOVE, 200, 399);   // bottom edge: a quarter turn, magenta to blue
        touch(view, MotionEvent.ACTION_MOVE, 200, 200);   // centre: white
        touch(view, MotionEvent.ACTION_UP, 200, 200);

        // The UP only adds the release. 0x80 = 128 is the midpoint of red between magenta FF00FF
        // and blue 0000FF.
        assertEquals(List.of("FFFF0000 255,0,0", "FF8000FF 128,0,255", "FFFFFFFF 255,255,255", "released"),
                calls);
    }

    @Test
    public void disabledWheelReportsNothing() {
        ColorPickerView view = picker();
        // While disabled, neither down nor up reaches the listener.
        view.setEnabled(false);

        touch(view, MotionEvent.ACTION_DOWN, 399, 200);
        touch(view, MotionEvent.ACTION_UP, 399, 200);

        assertEquals(List.of(), calls);
    }
}
