/*
 * Stand-in written for this project for the EQ curve chart of an outside library that is not
 * served (its short method names R and d are kept because EQActivity calls them so). It holds 14
 * points on a log axis from 20 Hz to 20 kHz with gains of -12..12 dB, draws them and the curve they
 * make, and reports to its listener the point a touch picks and how that point is dragged.
 */
package com.easyway.eqview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import chart.EqBandParams;
import chart.EqDeviceListener;

public class EQView extends View {
    private static final int BANDS = 14;
    private static final float MAX_GAIN = 12f;
    private static final float MIN_FREQ = 20f;
    private static final float MAX_FREQ = 20000f;
    /** The host hands over gains only (R), so the points start where its bands do: type 0, Q 10. */
    private static final int[] FREQUENCIES = {25, 40, 63, 100, 160, 250, 400, 630, 1000, 1600, 2500, 4000, 6300, 16000};

    private final EqBandParams[] bands = new EqBandParams[BANDS];
    private int current;
    private boolean dragging;
    private EqDeviceListener listener;
    private final float density;
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public EQView(Context context) {
        this(context, null);
    }

    public EQView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        for (int i = 0; i < BANDS; i++) {
            bands[i] = new EqBandParams(0f, FREQUENCIES[i], 0, 10);
        }
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStrokeWidth(density);
        curvePaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeWidth(2 * density);
        pointPaint.setColor(Color.WHITE);
        currentPaint.setColor(Color.rgb(0xFF, 0x98, 0x00));
    }

    public void setOnPointClickListener(EqDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the gain of one point as the host stores it: 0..24 with 12 flat (the listener reports
     * dB, -12..12, and the host adds 12 back); d() redraws.
     */
    public void R(int band, float storedGain) {
        bands[band].gain = Math.max(-MAX_GAIN, Math.min(MAX_GAIN, storedGain - MAX_GAIN));
    }

    /** Redraws after R calls. */
    public void d() {
        invalidate();
    }

    /** Filter type of the current point. */
    public void setEqFilterTyp(int type) {
        bands[current].filterType = type;
        invalidate();
    }

    /** Q of the current point. */
    public void setQFactor(int q) {
        bands[current].q = q;
        invalidate();
    }

    private float left() {
        return getPaddingLeft() + 8 * density;
    }

    private float right() {
        return getWidth() - getPaddingRight() - 8 * density;
    }

    private float top() {
        return getPaddingTop() + 8 * density;
    }

    private float bottom() {
        return getHeight() - getPaddingBottom() - 8 * density;
    }

    private float freqToX(float f) {
        return left() + (right() - left()) * (float) (Math.log10(f / MIN_FREQ) / Math.log10(MAX_FREQ / MIN_FREQ));
    }

    private float xToFreq(float x) {
        float t = (x - left()) / Math.max(1f, right() - left());
        return (float) (MIN_FREQ * Math.pow(MAX_FREQ / MIN_FREQ, t));
    }

    private float gainToY(float g) {
        return top() + (bottom() - top()) * (MAX_GAIN - g) / (2 * MAX_GAIN);
    }

    private float yToGain(float y) {
        return MAX_GAIN - (y - top()) / Math.max(1f, bottom() - top()) * 2 * MAX_GAIN;
    }

    /**
     * Response of one point at frequency f, in dB: types 0 and 2 are low and high shelves, the
     * others a bell whose width narrows as Q grows.
     */
    private static float response(EqBandParams b, float f) {
        double octaves = Math.log(f / b.frequency) / Math.log(2);
        double width = 1.0 / (1 + b.q / 10.0);
        switch (b.filterType) {
            case 0:
                return (float) (b.gain / (1 + Math.pow(2, octaves / width * 2)));
            case 2:
                return (float) (b.gain / (1 + Math.pow(2, -octaves / width * 2)));
            default:
                return (float) (b.gain * Math.exp(-octaves * octaves / (2 * width * width)));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (320 * density), widthMeasureSpec),
                resolveSize((int) (160 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int g = -12; g <= 12; g += 6) {
            canvas.drawLine(left(), gainToY(g), right(), gainToY(g), gridPaint);
        }
        for (float f = 100; f < MAX_FREQ; f *= 10) {
            canvas.drawLine(freqToX(f), top(), freqToX(f), bottom(), gridPaint);
        }
        path.reset();
        for (float x = left(); x <= right(); x += 2) {
            float f = xToFreq(x);
            float sum = 0;
            for (EqBandParams b : bands) {
                sum += response(b, f);
            }
            float y = gainToY(Math.max(-MAX_GAIN, Math.min(MAX_GAIN, sum)));
            if (x == left()) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, curvePaint);
        for (int i = 0; i < BANDS; i++) {
            canvas.drawCircle(freqToX(bands[i].frequency), gainToY(bands[i].gain), 5 * density,
                    i == current ? currentPaint : pointPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int picked = -1;
                float best = 24 * density;
                for (int i = 0; i < BANDS; i++) {
                    float d = (float) Math.hypot(event.getX() - freqToX(bands[i].frequency),
                            event.getY() - gainToY(bands[i].gain));
                    if (d <= best) {
                        best = d;
                        picked = i;
                    }
                }
                if (picked < 0) {
                    return false;
                }
                current = picked;
                dragging = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                if (listener != null) {
                    listener.onEqSettingsLoaded(false, current, bands[current]);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!dragging) {
                    return false;
                }
                EqBandParams b = bands[current];
                // Whole dB steps; a point stays between its neighbours.
                float gain = Math.round(Math.max(-MAX_GAIN, Math.min(MAX_GAIN, yToGain(event.getY()))));
                float lo = current > 0 ? bands[current - 1].frequency + 1 : MIN_FREQ;
                float hi = current < BANDS - 1 ? bands[current + 1].frequency - 1 : MAX_FREQ;
                int freq = Math.round(Math.max(lo, Math.min(hi, xToFreq(event.getX()))));
                if (gain != b.gain || freq != b.frequency) {
                    b.gain = gain;
                    b.frequency = freq;
                    invalidate();
                    if (listener != null) {
                        listener.onBandParamsChanged(b);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
