/*
 * Animates sixteen bars by redrawing them with fresh random heights every 80 ms while switched on.
 * setSpectrumSwitch starts or stops the self-posting frame runnable. The volume setters only
 * trigger a redraw. onDraw scales each bar's random level by volume over maxVolume.
 */
package com.sz.easyway.ewaylink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Spectrum bars of the remote screen. While switched on, the bars dance, and their height follows
 * the volume against the maximum volume; switched off, they lie flat.
 */
public class MusicDanceView extends View {
    private static final int BARS = 16;
    private static final long FRAME_MS = 80;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final float[] levels = new float[BARS];
    private boolean spectrumOn;
    private int volume;
    private int maxVolume = 40;

    /**
     * Each frame picks levels from 0.3 to 1.0 and reposts itself only while spectrumOn holds.
     */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < BARS; i++) {
                levels[i] = 0.3f + 0.7f * random.nextFloat();
            }
            invalidate();
            if (spectrumOn) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public MusicDanceView(Context context) {
        this(context, null);
    }

    public MusicDanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
    }

    public void setSpectrumSwitch(boolean on) {
        spectrumOn = on;
        // Removing any pending frame first keeps two loops from running when the switch is turned
        // on twice.
        removeCallbacks(frame);
        if (on) {
            post(frame);
        } else {
            invalidate();
        }
    }

    public void setVolume(int volume) {
        this.volume = volume;
        invalidate();
    }

    public void setMaxVolume(int max) {
        maxVolume = max;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending frame so nothing stays queued for a view that has left its window.
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) BARS;
        float bottom = getHeight() - getPaddingBottom();
        float full = bottom - getPaddingTop();
        // Clamped to 0..1, and a maxVolume of 0 or less gives flat bars. Volume 20 of 40 with
        // level 0.5 makes a bar a quarter of the padded height.
        float loudness = maxVolume > 0 ? Math.max(0f, Math.min(1f, volume / (float) maxVolume)) : 0f;
        for (int i = 0; i < BARS; i++) {
            float h = spectrumOn ? full * loudness * levels[i] : 0;
            float x = getPaddingLeft() + i * w;
            // Each bar fills the middle 70 percent of its slot and is at least 2 px tall, so a
            // silent or switched-off view still shows a baseline.
            canvas.drawRect(x + w * 0.15f, bottom - Math.max(h, 2), x + w * 0.85f, bottom, barPaint);
        }
    }
}
