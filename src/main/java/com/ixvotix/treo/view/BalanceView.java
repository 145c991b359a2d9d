package com.ixvotix.treo.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvotix.troe.R;

/**
 * Popup that edits one value of the EQ screens. show(type, value, index) opens it at the value;
 * the -/+ keys step it by one and the bar moves it across the range, and every change goes to the
 * listener as (type, index, value). Types: 0 band Q (tenths), 1 band frequency, 2 high-pass and
 * 3 low-pass frequency (Hz). setRange bounds the next values; without it the type's own range is
 * used. The content comes from getLayoutId() and must hold R.id.balance_value (TextView),
 * R.id.balance_sub and R.id.balance_add (clickable views) and R.id.balance_seekbar (SeekBar).
 */
public class BalanceView {

    public interface BalanceListener {
        void onBalanceChanged(int type, int idx, int value);
    }

    /** The popup's dialog; subclasses place its window in adjustWindowPosition(). */
    protected Dialog activity;
    /** The inflated content; the landscape layout tags it "land". */
    protected View anchorView;
    protected final Context context;

    private BalanceListener listener;
    private TextView valueText;
    private SeekBar seekBar;
    private int min;
    private int max;
    private boolean rangeSet;
    private int type;
    private int index;
    private int value;

    public BalanceView(Context context) {
        this.context = context;
        activity = new Dialog(context);
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.setCanceledOnTouchOutside(true);
        refreshLayout();
    }

    protected int getLayoutId() {
        return R.layout.balance_view;
    }

    /** Centres the popup; subclasses move it. */
    protected void adjustWindowPosition() {
        activity.getWindow().setGravity(Gravity.CENTER);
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
        anchorView = LayoutInflater.from(context).inflate(getLayoutId(), null);
        valueText = anchorView.findViewById(R.id.balance_value);
        seekBar = anchorView.findViewById(R.id.balance_seekbar);
        anchorView.findViewById(R.id.balance_sub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setValue(value - 1);
            }
        });
        anchorView.findViewById(R.id.balance_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setValue(value + 1);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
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
        activity.setContentView(anchorView);
        refreshViews();
        if (activity.isShowing()) {
            adjustWindowPosition();
        }
    }

    /** Opens the editor for a value of the given type; index is handed back with each change. */
    public void show(int type, int value, int index) {
        this.type = type;
        this.index = index;
        if (!rangeSet) {
            min = type == 0 ? 1 : 20;
            max = type == 0 ? 100 : 20000;
        }
        rangeSet = false;
        this.value = Math.max(min, Math.min(max, value));
        refreshViews();
        adjustWindowPosition();
        activity.show();
    }

    public void dismiss() {
        if (activity.isShowing()) {
            activity.dismiss();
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
        valueText.setText(type == 0 ? String.valueOf(value / 10.0f) : value + "Hz");
        seekBar.setMax(Math.max(0, max - min));
        seekBar.setProgress(value - min);
    }
}
