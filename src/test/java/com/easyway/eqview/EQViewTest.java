/*
 * Lays out EQView at a size that gives its plot whole pixels per decade and per decibel. It then
 * drives the view with raw touch events and records the band picks and drags it reports through
 * its EqDeviceListener. The test plays the host: it stores the band values, and between touches it
 * sets the Q factor and filter type that the next pick of that band must return.
 */
package com.easyway.eqview;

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

import chart.EqBandParams;
import chart.EqDeviceListener;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EQViewTest {

    /**
     * Builds an event with zero down and event times and no meta state, and recycles it once
     * dispatched.
     */
    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void pickingAndDraggingAPointReportsItsBandAndNewValues() {
        EQView chart = new EQView(RuntimeEnvironment.getApplication());
        // The 8 dp margin around the plot, in pixels.
        float m = 8 * chart.getResources().getDisplayMetrics().density;
        // Plot area: 390 px for three decades (20 Hz..20 kHz), 240 px for -12..12 dB.
        int w = (int) (2 * m) + 390, h = (int) (2 * m) + 240;
        chart.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, w, h);
        final List<String> calls = new ArrayList<>();
        chart.setOnPointClickListener(new EqDeviceListener() {
            @Override
            public void onEqSettingsLoaded(boolean handled, int band, EqBandParams state) {
                calls.add("pick " + handled + " " + band + " " + state.gain + "dB " + state.frequency
                        + "Hz type " + state.filterType + " q " + state.q);
            }

            @Override
            public void onBandParamsChanged(EqBandParams state) {
                calls.add("drag " + state.gain + "dB " + state.frequency + "Hz");
            }
        });
        // As EQActivity refreshes it: stored gains per band (12 is flat), then redraw.
        for (int i = 0; i < 14; i++) {
            chart.R(i, i == 13 ? 18f : 12f);
        }
        chart.d();

        // Band 13 starts at the app's 16 kHz (377 px, near the right edge), 6 dB: 60 px above the middle.
        touch(chart, MotionEvent.ACTION_DOWN, m + 390, m + 60);
        // Band 13's 16 kHz lies at log10(800) × 130 ≈ 377 px, the point nearest the touch at 390
        // px. The Q and type set now are stored for the picked band.
        chart.setQFactor(30);
        chart.setEqFilterTyp(2);
        // Dragged above the top: capped at 12 dB; then far left: it stops just above band 12
        // (6300 Hz), so the points keep their order.
        touch(chart, MotionEvent.ACTION_MOVE, m + 390, m - 40);
        touch(chart, MotionEvent.ACTION_MOVE, m, m - 40);
        touch(chart, MotionEvent.ACTION_UP, m, m - 40);
        // The lowest point: 25 Hz, 0 dB; then the moved point again (6301 Hz: 325 px), with what the host set.
        touch(chart, MotionEvent.ACTION_DOWN, m + 2, m + 118);
        touch(chart, MotionEvent.ACTION_UP, m + 2, m + 118);
        // log10(6301 / 20) × 130 ≈ 325 px is where the moved point now sits; its pick returns the
        // type 2 and Q 30 set during the drag.
        touch(chart, MotionEvent.ACTION_DOWN, m + 325, m);

        assertEquals(List.of(
                "pick false 13 6.0dB 16000Hz type 0 q 10",
                "drag 12.0dB 20000Hz",
                "drag 12.0dB 6301Hz",
                "pick false 0 0.0dB 25Hz type 0 q 10",
                "pick false 13 12.0dB 6301Hz type 2 q 30"), calls);
    }
}
