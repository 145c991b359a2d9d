/*
 * Keeps an int progress in 0..max and maps it linearly to a y between the top and bottom thumb
 * centres, inset by the padding and the thumb radius. Every change passes through the private
 * setProgress, which clamps it, ignores repeats and tells the listener whether a touch or code
 * caused it. Drawing uses the given progress drawable and thumb when they are set, and plain lines
 * and a circle when they are not. Touches turn y back into progress with the inverse mapping.
 */
package com.ixvotix.treo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Seek bar standing upright: progress 0 at the bottom, max at the top. A touch anywhere on the bar
 * moves the thumb to the touch height and reports fromUser = true; setProgress from code reports
 * fromUser = false, so screens can tell a drag from their own refresh. android:max,
 * android:progress, android:progressDrawable and android:thumb are read from the layout.
 */
public class VerticalSeekBar extends View {

    public interface OnSeekChangeListener {
        void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(VerticalSeekBar seekBar);

        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }

    // obtainStyledAttributes needs the ids in ascending order: max < progress < progressDrawable < thumb.
    private static final int[] ATTRS = {android.R.attr.max, android.R.attr.progress,
            android.R.attr.progressDrawable, android.R.attr.thumb};

    /**
     * Used when the layout gives no android:max; never negative.
     */
    private int max = 100;
    private int progress;
    private Drawable progressDrawable;
    private Drawable thumb;
    private OnSeekChangeListener listener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Ten dp in pixels; it sets the thumb size, the inset at both ends and the measured size.
     */
    private final float thumbRadius;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(4 * density);
        progressPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(Color.WHITE);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, 0);
            // max is read first because clamp uses it to bound the layout's progress; the indices
            // follow the order of ATTRS.
            max = Math.max(0, a.getInt(0, max));
            progress = clamp(a.getInt(1, 0));
            progressDrawable = a.getDrawable(2);
            thumb = a.getDrawable(3);
            a.recycle();
        }
        setClickable(true);
    }

    public void setOnSeekBarChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = Math.max(0, max);
        if (progress > this.max) {
            // Lowering the max below the progress pulls the progress down and reports the change
            // with fromUser false.
            setProgress(progress, false);
        }
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /** Programmatic change: the listener hears it with fromUser = false. */
    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    public void setProgressDrawable(Drawable drawable) {
        progressDrawable = drawable;
        invalidate();
    }

    private int clamp(int p) {
        return Math.max(0, Math.min(max, p));
    }

    private void setProgress(int p, boolean fromUser) {
        p = clamp(p);
        if (p == progress) {
            return;
        }
        progress = p;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    /** Length of the thumb's travel in pixels. */
    private float travel() {
        // Distance between the two thumb-centre positions; the floor of 1 keeps the y-to-progress
        // division finite on a collapsed view.
        return Math.max(1f, getHeight() - getPaddingTop() - getPaddingBottom() - 2 * thumbRadius);
    }

    private float progressToY(int p) {
        float bottom = getHeight() - getPaddingBottom() - thumbRadius;
        // With height 200 px, no padding and thumb radius 10, bottom is 190 and travel 180, so
        // progress 50 of 100 sits at y 100; a max of 0 keeps the thumb at the bottom.
        return max == 0 ? bottom : bottom - travel() * p / max;
    }

    private int yToProgress(float y) {
        float bottom = getHeight() - getPaddingBottom() - thumbRadius;
        // Inverse of progressToY, rounded to the nearest step and clamped, so a touch above the
        // top gives max and one below the bottom gives 0; with the numbers above, y 100 gives 50.
        return clamp(Math.round((bottom - y) / travel() * max));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) (2 * thumbRadius) + getPaddingLeft() + getPaddingRight();
        // Asks for one thumb diameter of width and four of height, plus padding; resolveSize then
        // fits this to the parent's spec.
        int h = (int) (8 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float top = getPaddingTop() + thumbRadius;
        float bottom = getHeight() - getPaddingBottom() - thumbRadius;
        float thumbY = progressToY(progress);
        if (progressDrawable != null) {
            // Drawn as a horizontal bar turned a quarter left, so a standard layer-list with a
            // clipped progress layer fills from the bottom.
            int thickness = Math.max(1, (int) trackPaint.getStrokeWidth());
            canvas.save();
            canvas.rotate(-90, cx, bottom);
            // After the quarter turn, the rectangle running from cx to cx + (bottom - top) along
            // the old x axis runs on screen from the bottom up to the top, centred on the track
            // line; a thickness of 4 spans bottom - 2 to bottom + 2.
            progressDrawable.setBounds((int) cx, (int) bottom - thickness / 2,
                    (int) (cx + bottom - top), (int) bottom + thickness - thickness / 2);
            // Drawable levels run from 0 to 10000, so progress 25 of 100 gives level 2500.
            progressDrawable.setLevel(max == 0 ? 0 : progress * 10000 / max);
            progressDrawable.draw(canvas);
            canvas.restore();
        } else {
            canvas.drawLine(cx, top, cx, bottom, trackPaint);
            canvas.drawLine(cx, thumbY, cx, bottom, progressPaint);
        }
        if (thumb != null) {
            // A thumb with no intrinsic size is drawn as a square one thumb diameter across.
            int halfWidth = thumb.getIntrinsicWidth() > 0 ? thumb.getIntrinsicWidth() / 2 : (int) thumbRadius;
            int halfHeight = thumb.getIntrinsicHeight() > 0 ? thumb.getIntrinsicHeight() / 2 : (int) thumbRadius;
            thumb.setBounds((int) cx - halfWidth, (int) thumbY - halfHeight, (int) cx + halfWidth, (int) thumbY + halfHeight);
            thumb.draw(canvas);
        } else {
            // Half alpha marks a disabled bar.
            thumbPaint.setAlpha(isEnabled() ? 255 : 128);
            canvas.drawCircle(cx, thumbY, thumbRadius, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a surrounding scroll view from taking the vertical drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    // Start is reported before the first change, so listeners always see start,
                    // then changes, then stop.
                    listener.onStartTrackingTouch(this);
                }
                setProgress(yToProgress(event.getY()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(yToProgress(event.getY()), true);
                return true;
            case MotionEvent.ACTION_UP:
                // The lift position counts as a last change before the drag ends; a cancel ends
                // the drag without moving the thumb.
                setProgress(yToProgress(event.getY()), true);
                // falls through: both end the drag
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
