/*
 * Horizontal scroll view holding a runnable that samples the scroll position every checkDelay
 * milliseconds and reposts itself until two samples match.
 */
package com.ixvotix.treo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ScrollViewCustom extends HorizontalScrollView {
    private int lastScrollX;
    private int checkDelay = 100;
    public interface ScrollStopListener {}
    private int scrollOffset = 0;

    private Runnable scrollStopChecker = new Runnable() {
        @Override
        public void run() {
            int scrollX = getScrollX();
            // With checkDelay at 100, a reading of 240 after a stored 240 means no movement for
            // 100 ms, so the check ends without reposting.
            if (lastScrollX - scrollX == 0) {
                // Scrolling has stopped
            } else {
                lastScrollX = getScrollX();
                postDelayed(scrollStopChecker, checkDelay);
            }
        }
    };

    public ScrollViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollStopListner(ScrollStopListener listener) {
    }
}
