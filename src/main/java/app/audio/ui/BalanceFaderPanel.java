/*
 * Binds two seek bars and their labels in an activity to the balance and fade values held in a
 * BalanceData object. The constructor looks up the views, registers this object as the listener
 * for both bars, sets each bar's maximum from the data's ranges and then draws the stored values.
 * A user drag writes the new value straight back into the data and relabels it. The optional
 * listener hears true on each user change and false when a touch ends.
 */
package app.audio.ui;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import app.eq.model.BalanceData;
import com.ixvotix.troe.R;

public class BalanceFaderPanel implements SeekBar.OnSeekBarChangeListener {

    public interface BalanceListener {
        void onTrackingChanged(boolean tracking);
    }

    private BalanceData settings;
    private SeekBar balanceSeekBar;
    private TextView balanceText;
    private SeekBar fadeSeekBar;
    private TextView fadeText;
    /**
     * Optional; it stays null until setListener is called, and every call on it is null-checked.
     */
    private BalanceListener listener;
    private Activity activity;

    public BalanceFaderPanel(Activity activity, BalanceData settings) {
        this.settings = settings;
        this.activity = activity;

        balanceText = activity.findViewById(R.id.tv_blance);
        fadeText = activity.findViewById(R.id.tv_Fad);

        balanceSeekBar = activity.findViewById(R.id.seekBar_blance);
        fadeSeekBar = activity.findViewById(R.id.seekBar_Fad);
        balanceSeekBar.setOnSeekBarChangeListener(this);
        fadeSeekBar.setOnSeekBarChangeListener(this);

        // Initialize SeekBar ranges
        balanceSeekBar.setMax(settings.getBalanceRange());
        fadeSeekBar.setMax(settings.getFadeRange());

        // Must follow setMax, because setProgress clamps to the bar's current maximum and would
        // cut off stored values above the default range.
        updateViews();
    }

    public void setListener(BalanceListener listener) {
        this.listener = listener;
    }

    public void updateViews() {
        balanceSeekBar.setProgress(settings.getBalance());
        fadeSeekBar.setProgress(settings.getFade());

        // Update balance text
        if (settings.getBalance() > 7) {
            // Position 7 is the centre. Above it the label reads R plus the distance, below it L,
            // so 10 shows "R3", 4 shows "L3" and 7 shows "0".
            balanceText.setText("R" + (settings.getBalance() - 7));
        } else if (settings.getBalance() < 7) {
            balanceText.setText("L" + (7 - settings.getBalance()));
        } else {
            balanceText.setText("0");
        }

        // Update fade text
        if (settings.getFade() > 7) {
            // Same centre of 7, but above it reads F and below it R, so 9 shows "F2" and 5 shows
            // "R2".
            fadeText.setText("F" + (settings.getFade() - 7));
        } else if (settings.getFade() < 7) {
            fadeText.setText("R" + (7 - settings.getFade()));
        } else {
            fadeText.setText("0");
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set in code, as updateViews does, arrives with fromUser false, so it neither
        // writes to settings nor notifies the listener.
        if (fromUser) {
            if (seekBar.getId() == R.id.seekBar_blance) {
                settings.setBalance(progress);
                if (progress > 7) {
                    balanceText.setText("R" + (progress - 7));
                } else if (progress < 7) {
                    balanceText.setText("L" + (7 - progress));
                } else {
                    balanceText.setText("0");
                }
            } else {
                // Any bar other than the balance bar is taken as the fade bar. Only these two bars
                // register this listener.
                settings.setFade(progress);
                if (progress > 7) {
                    fadeText.setText("F" + (progress - 7));
                } else if (progress < 7) {
                    fadeText.setText("R" + (7 - progress));
                } else {
                    fadeText.setText("0");
                }
            }
            if (listener != null) {
                // Fires true on every progress step of a drag, not once at its start;
                // onStartTrackingTouch does nothing.
                listener.onTrackingChanged(true);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onTrackingChanged(false);
        }
    }
}
