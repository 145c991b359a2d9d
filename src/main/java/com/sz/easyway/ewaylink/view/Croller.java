/*
 * Draws a rotary knob and turns touches into a whole value from 0 to max. The setters store the
 * options and the value, then call invalidate. onDraw derives the arc, knob disc and indicator
 * from the padded square centred in the view. onTouchEvent maps each touch point to a value
 * through progressAt, repaints and notifies the listener. clamp reads max, so setMax must re-clamp
 * the current value before the next draw.
 */
package com.sz.easyway.ewaylink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Rotary knob. Its scale runs clockwise over 270 degrees, from the lower left (0) to the lower
 * right (max); the gap at the bottom snaps to the nearer end. Turning it with a finger reports
 * each new value and the release to its listener; setProgress from code is not reported.
 */
public class Croller extends View {

    /**
     * Hears only finger-driven input: onProgressChanged when a touch lands on a different value,
     * and onStopTracking on release or cancel even if the value never moved.
     */
    public interface CrollerListener {
        void onProgressChanged(View v, int progress);

        void onStopTracking(View v);
    }

    /**
     * Canvas angles run clockwise from the positive x axis with y pointing down, so 135 is the
     * lower left and 135 + 270 = 405, that is 45, the lower right.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private int max = 100;
    private int progress;
    private boolean continuous;
    private Drawable backCircle;
    private CrollerListener listener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public Croller(Context context) {
        this(context, null);
    }

    public Croller(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setColor(Color.DKGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        knobPaint.setColor(Color.rgb(0x42, 0x42, 0x42));
        indicatorPaint.setColor(Color.WHITE);
        indicatorPaint.setStrokeWidth(3 * density);
        indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Continuous: the scale is one arc; otherwise it is drawn as one tick per step. */
    public void setIsContinuous(boolean continuous) {
        this.continuous = continuous;
        invalidate();
    }

    /** Drawable painted behind the knob, filling its circle. */
    public void setBackCircle_src(Drawable drawable) {
        backCircle = drawable;
        invalidate();
    }

    public void setOnProgressChangedListener(CrollerListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        // A negative max becomes 0, and the only value is then 0; onDraw draws a zero-length arc
        // in that case, so the tick loop never divides by zero.
        this.max = Math.max(0, max);
        progress = clamp(progress);
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setProgress(int progress) {
        this.progress = clamp(progress);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    private int clamp(int p) {
        return Math.max(0, Math.min(max, p));
    }

    /**
     * Half the shorter padded side, so the knob stays round in a view that is not square.
     */
    private float radius() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private float centerX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    /** The value under a touch at (x, y): its angle along the scale, the bottom gap snapped. */
    private int progressAt(float x, float y) {
        // atan2 in screen coordinates gives 0 to the right and 90 straight down. Java's % keeps a
        // negative sign, so adding 360 and taking % again brings along into 0..360. A touch
        // straight above the centre gives -90, along 135, and with max 100 the value 50.
        double angle = Math.toDegrees(Math.atan2(y - centerY(), x - centerX()));
        double along = ((angle - START_ANGLE) % 360 + 360) % 360;
        if (along > SWEEP_ANGLE) {
            // The 90-degree gap is split at along 315. Straight down is 90 degrees, which is along
            // 315, and it snaps to max, as does anything right of it. Anything left of it, such as
            // along 325, snaps to 0.
            along = along > SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? 0 : SWEEP_ANGLE;
        }
        return clamp((int) Math.round(along / SWEEP_ANGLE * max));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 96 dp is the wished size; resolveSize caps it under AT_MOST and replaces it under
        // EXACTLY.
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = centerX();
        float cy = centerY();
        // The stroke is centred on the arc, so moving the radius in by a full stroke width keeps
        // the track inside the view; a view too small for that draws nothing.
        float r = radius() - trackPaint.getStrokeWidth();
        if (r <= 0) {
            return;
        }
        arcRect.set(cx - r, cy - r, cx + r, cy + r);
        // The part of the 270 degrees already reached: progress 25 of 100 gives 67.5.
        float sweep = max == 0 ? 0 : SWEEP_ANGLE * progress / max;
        if (continuous || max == 0) {
            canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
            canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);
        } else {
            // Draws max + 1 ticks, one per value including both ends. Each tick is a point of the
            // stroke width, round for progress but square for the track, whose paint has no round
            // cap.
            for (int i = 0; i <= max; i++) {
                double a = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / max);
                Paint p = i <= progress ? progressPaint : trackPaint;
                canvas.drawPoint(cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), p);
            }
        }
        float knob = r * 0.75f;
        if (backCircle != null) {
            backCircle.setBounds((int) (cx - knob), (int) (cy - knob), (int) (cx + knob), (int) (cy + knob));
            backCircle.draw(canvas);
        } else {
            canvas.drawCircle(cx, cy, knob, knobPaint);
        }
        // The indicator points at the value's angle and spans 40 to 85 percent of the knob radius,
        // so it stays on the drawable or the disc.
        double a = Math.toRadians(START_ANGLE + sweep);
        canvas.drawLine(cx + (float) (knob * 0.4 * Math.cos(a)), cy + (float) (knob * 0.4 * Math.sin(a)),
                cx + (float) (knob * 0.85 * Math.cos(a)), cy + (float) (knob * 0.85 * Math.sin(a)), indicatorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a scrolling parent from taking over the gesture while the finger
                    // follows the arc.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // falls through: the press already turns the knob
            case MotionEvent.ACTION_MOVE: {
                int p = progressAt(event.getX(), event.getY());
                // Moves that stay within one value send no callback and no repaint.
                if (p != progress) {
                    progress = p;
                    invalidate();
                    if (listener != null) {
                        listener.onProgressChanged(this, progress);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTracking(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
