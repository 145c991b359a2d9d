/*
 * Wraps the superclass's seek listener so that only user-driven progress and the end of each drag
 * reach the ProgressListener set through setOnSeekBarChangeVertical.
 */
package com.sz.easyway.ewaylink.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The remote screen's upright bar (bass, treble, balance, fader). It draws and tracks touch like
 * the app's own bar; its listener hears only the user's drags, so a value shown from the device
 * or stepped by a button is not sent back.
 */
public class VerticalSeekBar extends com.ixvotix.treo.view.VerticalSeekBar {

    public interface ProgressListener {
        void onSeekBarChange(VerticalSeekBar seekBar, int progress);

        void onStopSeekBarChange(VerticalSeekBar seekBar);
    }

    private ProgressListener progressListener;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so every instance installs the forwarding listener at
     * creation. The listener reads progressListener on each callback, so one set later still takes
     * effect.
     */
    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnSeekBarChangeListener(new OnSeekChangeListener() {
            @Override
            public void onProgressChanged(com.ixvotix.treo.view.VerticalSeekBar seekBar, int progress, boolean fromUser) {
                // Changes made from code arrive with fromUser false and are dropped; with no
                // listener set, every change is ignored.
                if (fromUser && progressListener != null) {
                    progressListener.onSeekBarChange(VerticalSeekBar.this, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(com.ixvotix.treo.view.VerticalSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(com.ixvotix.treo.view.VerticalSeekBar seekBar) {
                // Forwarded whenever a drag ends, with no check of fromUser or of whether the
                // value moved.
                if (progressListener != null) {
                    progressListener.onStopSeekBarChange(VerticalSeekBar.this);
                }
            }
        });
    }

    public void setOnSeekBarChangeVertical(ProgressListener listener) {
        progressListener = listener;
    }
}
