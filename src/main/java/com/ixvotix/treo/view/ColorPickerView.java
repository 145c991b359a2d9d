/*
 * Draws a hue sweep with a radial white fade on top, so a point at fraction d of the radius shows
 * white*(1-d) + hue*d. colorAt maps a touch to that colour and moves the selector, which is stored
 * as a fraction of the radius so it keeps its place across a resize. setColor runs the same
 * mapping backwards to place the selector for a given colour. hueAt repeats the SweepGradient
 * blend in code, so the reported colour matches the drawn one.
 */
package com.ixvotix.treo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Colour wheel: the hue runs round the disc through the given colours (clockwise from the right),
 * and it fades to white towards the centre. A touch picks the colour drawn under the finger and
 * reports it while dragging; lifting the finger reports the release. The size comes from the
 * static pickerWidth/pickerHeight, which the screen sets before creating the view.
 */
public class ColorPickerView extends View {

    public interface ColorChangeListener {
        void onSwatchChanged(int swatch);

        void onColorChanged(int color, int red, int green, int blue);

        void onColorReleased();
    }

    /**
     * Pixel sizes read on every measure; onMeasure ignores the parent's limits, and a change only
     * affects views measured after it.
     */
    public static int pickerWidth = 300;
    public static int pickerHeight = 300;

    private final ColorChangeListener listener;
    /**
     * Needs at least two colours: SweepGradient rejects fewer, and hueAt reads colors[i + 1].
     */
    private final int[] colors;
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color;
    // Selector position relative to the centre, as a fraction of the radius.
    private float selX;
    private float selY;

    public ColorPickerView(Context context, ColorChangeListener listener, int initialColor, int[] colors) {
        super(context);
        this.listener = listener;
        this.colors = colors;
        selectorPaint.setStyle(Paint.Style.STROKE);
        selectorPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        selectorPaint.setColor(Color.BLACK);
        dimPaint.setColor(0x80000000);
        setColor(initialColor);
    }

    /** Shows the given colour: the selector moves to where the wheel draws it. No callback. */
    public void setColor(int argb) {
        // Alpha is forced to opaque, because the wheel draws no transparent colours.
        color = argb | 0xFF000000;
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // Drawn colour = white * (1 - d) + hue * d, and every hue on the ring has a zero channel,
        // so the distance d from the centre follows from the smallest channel.
        float d = 1f - Math.min(r, Math.min(g, b)) / 255f;
        float angle = 0;
        // At d = 0 (white) the hue is undefined, so the search is skipped and the selector sits at
        // the centre, which also avoids dividing by zero.
        if (d > 0) {
            float white = 255f * (1 - d);
            float hr = (r - white) / d, hg = (g - white) / d, hb = (b - white) / d;
            float best = Float.MAX_VALUE;
            // Tries each whole degree and keeps the hue closest in RGB, so the selector lands
            // within one degree of where the colour is drawn.
            for (int i = 0; i < 360; i++) {
                int c = hueAt(i / 360f);
                float dr = Color.red(c) - hr, dg = Color.green(c) - hg, db = Color.blue(c) - hb;
                float dist = dr * dr + dg * dg + db * db;
                if (dist < best) {
                    best = dist;
                    angle = i / 360f;
                }
            }
        }
        // Angle 0 is the right edge, and angles grow clockwise on screen because y points down.
        selX = (float) (d * Math.cos(angle * 2 * Math.PI));
        selY = (float) (d * Math.sin(angle * 2 * Math.PI));
        invalidate();
    }

    /** The ring colour at a fraction of the turn, blended between the given colours like SweepGradient. */
    private int hueAt(float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }
        // With seven colours and unit 0.5: p = 3, i = 3 and f = 0, giving exactly colors[3]; unit
        // is below 1 here, so i + 1 stays in bounds.
        float p = unit * (colors.length - 1);
        int i = (int) p;
        float f = p - i;
        int c0 = colors[i], c1 = colors[i + 1];
        return Color.argb(255,
                Math.round(Color.red(c0) + (Color.red(c1) - Color.red(c0)) * f),
                Math.round(Color.green(c0) + (Color.green(c1) - Color.green(c0)) * f),
                Math.round(Color.blue(c0) + (Color.blue(c1) - Color.blue(c0)) * f));
    }

    /** The colour drawn at (x, y); a touch outside the disc takes the edge colour in its direction. */
    private int colorAt(float x, float y) {
        float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f;
        // Distance is capped at 1, so a touch outside the disc gives the full hue.
        float d = Math.min(1f, (float) Math.hypot(dx, dy) / radius());
        // atan2 works in screen coordinates: a touch below the centre gives unit 0.25, one to the
        // left 0.5, and one above gives -0.25, which is shifted to 0.75.
        double unit = Math.atan2(dy, dx) / (2 * Math.PI);
        if (unit < 0) {
            unit += 1;
        }
        int hue = hueAt((float) unit);
        return Color.argb(255,
                Math.round(255 * (1 - d) + Color.red(hue) * d),
                Math.round(255 * (1 - d) + Color.green(hue) * d),
                Math.round(255 * (1 - d) + Color.blue(hue) * d));
    }

    private float radius() {
        // Leaves room at the edge for the selector ring (radius three stroke widths); the floor of
        // 1 keeps RadialGradient valid and stops colorAt from dividing by zero on a tiny view.
        return Math.max(1f, Math.min(getWidth(), getHeight()) / 2f - selectorPaint.getStrokeWidth() * 3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(pickerWidth, pickerHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float cx = w / 2f, cy = h / 2f;
        huePaint.setShader(new SweepGradient(cx, cy, colors, null));
        // Opaque white at the centre fades to transparent white at the rim, drawn over the hue
        // circle.
        whitePaint.setShader(new RadialGradient(cx, cy, radius(), Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        canvas.drawCircle(cx, cy, r, huePaint);
        canvas.drawCircle(cx, cy, r, whitePaint);
        canvas.drawCircle(cx + selX * r, cy + selY * r, selectorPaint.getStrokeWidth() * 3, selectorPaint);
        if (!isEnabled()) {
            canvas.drawCircle(cx, cy, r, dimPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled wheel consumes no touches, so they go on to whatever lies below it.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    // Stops a scrolling parent from taking over the drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // falls through: the press already picks a colour
            case MotionEvent.ACTION_MOVE: {
                int c = colorAt(event.getX(), event.getY());
                color = c;
                float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
                // Inside the disc the selector follows the finger; outside it, dividing by the
                // distance pins the selector to the rim in the direction of the touch. With radius
                // 100, a touch 150 px to the right gives selX 1.
                float scale = Math.max(radius(), (float) Math.hypot(dx, dy));
                selX = dx / scale;
                selY = dy / scale;
                invalidate();
                // Reported on every press and move, even when the colour has not changed.
                listener.onColorChanged(c, Color.red(c), Color.green(c), Color.blue(c));
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onColorReleased();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
