/*
 * Exercises VerticalSeekBar. A Recorder listener logs progress, start and stop calls in order;
 * layout measures the bar with exact specs, and touch dispatches single events. The bars are built
 * like the lights screen's RGB bars, with a max of 255 from an attribute set. The tests check how
 * touch height maps to progress, how values set in code are clamped and flagged, and that a
 * disabled bar ignores touch.
 */
package com.ixvotix.treo.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VerticalSeekBarTest {

    /** Records the calls in the order the bar makes them. */
    static class Recorder implements VerticalSeekBar.OnSeekChangeListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
            // The " user" or " code" suffix lets the log tell touch from setProgress.
            calls.add(progress + (fromUser ? " user" : " code"));
        }

        @Override
        public void onStartTrackingTouch(VerticalSeekBar seekBar) {
            calls.add("start");
        }

        @Override
        public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            calls.add("stop");
        }
    }

    static void layout(View v, int w, int h) {
        // EXACTLY specs force the bar to be w by h, whatever it would ask for.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The RGB bars of the lights screen take their max of 255 from the layout. */
    private VerticalSeekBar rgbBar() {
        // The max comes from the android:max attribute, the way a layout would give it.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.max, "255").build();
        return new VerticalSeekBar(RuntimeEnvironment.getApplication(), attrs);
    }

    @Test
    public void verticalDragMapsHeightToProgressAndReportsTheUser() {
        VerticalSeekBar bar = rgbBar();
        // r is 10 dp in pixels. The height leaves r at each end, so progress 0 sits at height - r,
        // 255 sits at r, and the 510 px between them give 2 px per step.
        float r = 10 * bar.getResources().getDisplayMetrics().density;
        int height = (int) (2 * r) + 510;
        layout(bar, 40, height);
        Recorder recorder = new Recorder();
        bar.setOnSeekBarChangeListener(recorder);

        // The thumb travels 510 px for 0..255: 2 px a step, bottom is 0.
        float bottom = height - r;
        // 200 px above the bottom is 100 steps.
        touch(bar, MotionEvent.ACTION_DOWN, 20, bottom - 2 * 100);
        // A point above the top clamps to 255; the UP below the bottom clamps to 0 and is reported
        // before stop.
        touch(bar, MotionEvent.ACTION_MOVE, 20, -50);
        touch(bar, MotionEvent.ACTION_UP, 20, bottom + 50);

        assertEquals(List.of("start", "100 user", "255 user", "0 user", "stop"), recorder.calls);
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void progressSetByCodeIsNotReportedAsTheUsersAndStaysInRange() {
        VerticalSeekBar bar = rgbBar();
        Recorder recorder = new Recorder();
        bar.setOnSeekBarChangeListener(recorder);

        bar.setProgress(128);
        // 300 is clamped to the max of 255 and reported as code.
        bar.setProgress(300);
        // Lowering the max to 24 pulls the progress down from 255 and reports 24.
        bar.setMax(24);

        assertEquals(List.of("128 code", "255 code", "24 code"), recorder.calls);
        assertEquals(24, bar.getProgress());
    }

    @Test
    public void disabledBarIgnoresTouch() {
        VerticalSeekBar bar = rgbBar();
        layout(bar, 40, 300);
        Recorder recorder = new Recorder();
        bar.setOnSeekBarChangeListener(recorder);
        // While disabled: no start, no progress, no stop, and the progress stays at 0.
        bar.setEnabled(false);

        touch(bar, MotionEvent.ACTION_DOWN, 20, 10);
        touch(bar, MotionEvent.ACTION_UP, 20, 10);

        assertEquals(List.of(), recorder.calls);
        assertEquals(0, bar.getProgress());
    }
}
