/*
 * Holds one editable integer between min and max and keeps the stored value, the text above the
 * bar and the bar's position (value minus min) in step. Every edit, whether from the keys or a
 * drag, goes through setValue, which clamps it, drops changes that change nothing and then
 * notifies the listener; show and refreshViews update the views without notifying. The constructor
 * builds the dialog and its content through refreshLayout, so overrides of getLayoutId and
 * adjustWindowPosition run before a subclass's own fields are set.
 */
package com.ixvotix.treo.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Popup that edits one value of the EQ screens. show(type, value, index) opens it at the value;
 * the -/+ keys step it by one and the bar moves it across the range, and every change goes to the
 * listener as (type, index, value). Types: 0 band Q (tenths), 1 band frequency, 2 high-pass and
 * 3 low-pass frequency (Hz). setRange bounds the next values; without it the type's own range is
 * used. The editor's row (value, -, bar, +) is added to the panel of getLayoutId(), a ViewGroup;
 * without a layout (0) it goes into a plain vertical panel.
 */
public class BalanceView {

    /**
     * Hears each accepted change once, with the type and index that show was given and the value
     * already clamped.
     */
    public interface BalanceListener {
        void onBalanceChanged(int type, int idx, int value);
    }

    /** The popup's dialog; subclasses place its window in adjustWindowPosition(). */
    protected Dialog dialog;
    /** The inflated content; the landscape layout tags it "land". */
    protected View contentView;
    protected final Context context;

    private BalanceListener listener;
    private TextView valueText;
    private SeekBar seekBar;
    private int min;
    private int max;
    /**
     * True only between setRange and the next show; show clears it, so a range given for one call
     * never carries into the next.
     */
    private boolean rangeSet;
    private int type;
    private int index;
    private int value;

    public BalanceView(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        refreshLayout();
    }

    /** The panel layout; 0 for a plain one. */
    protected int getLayoutId() {
        return 0;
    }

    /** Centres the popup; subclasses move it. */
    protected void adjustWindowPosition() {
        dialog.getWindow().setGravity(Gravity.CENTER);
    }

    public void setListener(BalanceListener listener) {
        this.listener = listener;
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        rangeSet = true;
    }

    /** Inflates the content again, e.g. after the orientation changed, keeping the value. */
    public void refreshLayout() {
        // getLayoutId is read twice here, and the root of the inflated layout must be a ViewGroup
        // for the cast further down.
        if (getLayoutId() != 0) {
            contentView = LayoutInflater.from(context).inflate(getLayoutId(), null);
        } else {
            LinearLayout panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setBackgroundColor(0xCC000000);
            contentView = panel;
        }
        valueText = new TextView(context);
        valueText.setTextColor(Color.WHITE);
        valueText.setGravity(Gravity.CENTER);
        Button sub = new Button(context);
        sub.setText("-");
        sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One step is one unit of the stored value, so 0.1 for a type 0 Q and 1 Hz for the
                // frequency types; at min, setValue clamps and nothing is reported.
                setValue(value - 1);
            }
        });
        Button add = new Button(context);
        add.setText("+");
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setValue(value + 1);
            }
        });
        seekBar = new SeekBar(context);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(sub);
        // The bar is 200 dp wide, converted with the display density, so 400 px at density 2.
        row.addView(seekBar, new LinearLayout.LayoutParams((int) (200 * density), ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(add);
        ViewGroup panel = (ViewGroup) contentView;
        panel.addView(valueText);
        panel.addView(row);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags count: refreshViews moves the bar with setProgress, which calls back
                // here with fromUser false, and reacting to that would re-enter setValue.
                if (fromUser) {
                    // Progress counts from min: with min 20, a progress of 980 makes the value
                    // 1000.
                    setValue(min + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        dialog.setContentView(contentView);
        // A rebuilt layout shows the stored value at once; the window is placed again only when
        // the popup is open, because show places it itself.
        refreshViews();
        if (dialog.isShowing()) {
            adjustWindowPosition();
        }
    }

    /** Opens the editor for a value of the given type; index is handed back with each change. */
    public void show(int type, int value, int index) {
        this.type = type;
        this.index = index;
        // Default ranges are 1..100 tenths for Q (0.1 to 10.0) and 20..20000 Hz for frequencies.
        if (!rangeSet) {
            min = type == 0 ? 1 : 20;
            max = type == 0 ? 100 : 20000;
        }
        rangeSet = false;
        // The opening value is clamped without a callback: with no range set, show(1, 10, 3) shows
        // 20Hz and the listener hears nothing until the user edits.
        this.value = Math.max(min, Math.min(max, value));
        refreshViews();
        adjustWindowPosition();
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void setValue(int newValue) {
        newValue = Math.max(min, Math.min(max, newValue));
        if (newValue == value) {
            return;
        }
        value = newValue;
        refreshViews();
        if (listener != null) {
            listener.onBalanceChanged(type, index, value);
        }
    }

    private void refreshViews() {
        // Type 0 shows tenths as a decimal, so 25 reads 2.5; every other type shows the raw number
        // followed by Hz.
        valueText.setText(type == 0 ? String.valueOf(value / 10.0f) : value + "Hz");
        // The max is set before the progress so the bar does not clamp the new progress against an
        // older, smaller max; Math.max holds the max at zero when min is above max.
        seekBar.setMax(Math.max(0, max - min));
        seekBar.setProgress(value - min);
    }
}
