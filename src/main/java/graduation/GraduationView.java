/*
 * Draws a vertical scale of numbered tick marks into an offscreen bitmap the same size as the
 * graduation drawable. getGraduationBitmap halves its argument into a range and caches by that
 * half. It redraws into a freshly allocated bitmap only when the half changes, and otherwise
 * returns the bitmap it drew last time.
 */
package graduation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.ixvotix.troe.R;

import util.AppLog;

public class GraduationView {

    private int                 width=100;
    private int                 height=800;
    /**
     * Reset to three quarters of the real width in the constructor; getGraduationBitmap uses its
     * own local of the same name.
     */
    private int                 lineStartX =width/2;
    private Context             context;
    private Paint               fillPaint;
    private Paint               clearPaint;
    private Paint               textPaint;
    private Bitmap              bitmap;
    private Canvas              canvas;
    /**
     * Starts at 0, while value_max is always at least 1, so the first call always draws.
     */
    private int                 lastMax;

    public GraduationView(Context context) {
        this.context = context;
        // The drawable is decoded only for its size; initBitmap then replaces it with a blank
        // bitmap of the same dimensions.
        this.bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.graduation);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        lineStartX = width*3/4;
        AppLog.debug("GraduationView","width:"+width +" Height:"+height);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(255,216,216,216));
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        textPaint = new Paint();
        textPaint.setColor(Color.argb(255,153,153,153));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(20);
        initBitmap();
    }

    /**
     * Allocates a new bitmap each time, so a bitmap returned earlier is not drawn over by a later
     * redraw.
     */
    private void initBitmap(){
        bitmap= Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

    }

    public Bitmap getGraduationBitmap(int max){
        // The scale covers half of max on each side of zero. Any max below 2 falls back to 7,
        // which gives labels 7 down to -7.
        int value_max = max/2;
        if(value_max <=0){
            value_max=7;
        }
        AppLog.info("getGraduation_bitmap max:"+max + " value_max:"+ value_max );
        // Returns the cached drawing when the half-range is unchanged, even if the max passed in
        // differs; for example, 14 and 15 both give 7.
        if(lastMax==value_max) return bitmap;
        lastMax = value_max;


        initBitmap();
        canvas.drawColor(Color.TRANSPARENT);
        // The CLEAR transfer mode wipes every pixel to transparent; a plain drawColor with
        // TRANSPARENT uses source-over blending and leaves the pixels as they were.
        canvas.drawPaint(clearPaint);
        int paddingTop = 12;
        int paddingBottom = 12;

        int labelX=0;
        int lineStartX = width*3/4;
        int lineEndX = width;
        int textPadding = 12;
        int y = paddingTop;
        int scaleHeight = height - paddingTop - paddingBottom;
        // Example: height 800 gives scaleHeight 776. With value_max 7 that is 776/14 = 55 px per
        // step, and the 15 ticks end at y = 12 + 14*55 = 782.
        int stepHeight = scaleHeight/(value_max+value_max) ;
        for(int i=value_max;i>=(0-value_max);i--){
            // Labels are drawn at the left edge with the baseline textPadding below the tick, so
            // the 20px text straddles the line that starts at three quarters of the width.
            canvas.drawText(""+i,labelX,y+textPadding,textPaint);
            canvas.drawLine(lineStartX,y,lineEndX,y,fillPaint);
            y += stepHeight;
        }
        return bitmap;
    }

}
