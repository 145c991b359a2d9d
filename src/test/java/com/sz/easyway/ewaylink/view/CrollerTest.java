package com.sz.easyway.ewaylink.view;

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
public class CrollerTest {

    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void knobTurnsWithinZeroToItsMax() {
        // A band knob of the volume panel: 0..14.
        Croller knob = new Croller(RuntimeEnvironment.getApplication());
        knob.setIsContinuous(true);
        knob.setMax(14);
        knob.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        knob.layout(0, 0, 200, 200);
        final List<String> calls = new ArrayList<>();
        knob.setOnProgressChangedListener(new Croller.CrollerListener() {
            @Override
            public void onProgressChanged(View v, int progress) {
                calls.add(String.valueOf(progress));
            }

            @Override
            public void onStopTracking(View v) {
                calls.add("stop");
            }
        });

        touch(knob, MotionEvent.ACTION_DOWN, 100, 0);      // top: half way round the scale
        touch(knob, MotionEvent.ACTION_MOVE, 200, 200);    // lower right: the end of the scale
        touch(knob, MotionEvent.ACTION_MOVE, 120, 199);    // into the bottom gap: stays at the end
        touch(knob, MotionEvent.ACTION_UP, 120, 199);
        knob.setProgress(20);

        assertEquals(List.of("7", "14", "stop"), calls);
        assertEquals(14, knob.getProgress());
    }
}
