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
public class RemoteSeekBarTest {

    @Test
    public void onlyTheUsersDragReachesTheRemoteListener() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication());
        bar.setMax(14);
        float r = 10 * bar.getResources().getDisplayMetrics().density;
        int height = (int) (2 * r) + 140;
        bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 40, height);
        final List<String> calls = new ArrayList<>();
        bar.setOnSeekBarChangeVertical(new VerticalSeekBar.ProgressListener() {
            @Override
            public void onSeekBarChange(VerticalSeekBar seekBar, int progress) {
                calls.add("change " + progress);
            }

            @Override
            public void onStopSeekBarChange(VerticalSeekBar seekBar) {
                calls.add("stop");
            }
        });

        // A value shown from the device or stepped by the -/+ keys is not sent back.
        bar.setProgress(7);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, height - r - 10 * 10, 0);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, height - r - 10 * 10, 0);
        bar.dispatchTouchEvent(down);
        bar.dispatchTouchEvent(up);

        assertEquals(List.of("change 10", "stop"), calls);
    }
}
