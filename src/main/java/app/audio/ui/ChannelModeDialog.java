/*
 * Shows a dialog of three channel-mode buttons, anchored top-right, and stores the chosen mode in
 * the shared DSP data. The dialog and its views are built on the first show and then reused. Each
 * show refreshes which button is marked selected from the stored mode. A click turns the button's
 * position into a mode number, stores and applies it, closes the dialog, then passes the click on
 * to the caller's listener.
 */
package app.audio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import app.audio.DspDataManager;
import com.ixvotix.troe.R;

public class ChannelModeDialog {

    /**
     * Array position is the channel mode number stored on click, so the first button is mode 0 and
     * the third is mode 2. buttons must have the same length.
     */
    private static final int[] buttonIds = {
            R.id.bt_42way,
            R.id.bt_2way,
            R.id.bt_3way
    };

    private Context context;
    private View contentView;
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;
    private View.OnClickListener listener;
    private Button[] buttons = new Button[3];
    private View.OnClickListener buttonClickListener;

    public ChannelModeDialog(Context context, View.OnClickListener listener) {
        this.context = context;
        this.listener = listener;

        this.buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < buttonIds.length; i++) {
                    if (v.getId() == buttonIds[i]) {
                        // The ids are distinct, so at most one entry matches. A click from a view
                        // not in the list still dismisses the dialog and is still forwarded.
                        DspDataManager.getHandler().getBalanceData().setChannelMode(i);
                        DspDataManager.getHandler().applyChannelMode();
                    }
                }

                dismissDialog();

                // Forwarded after the mode is stored and applied, so the caller sees the new mode.
                listener.onClick(v);
            }
        };
    }

    private void updateSelection() {
        int currentMode = DspDataManager.getHandler().getBalanceData().getChannelMode();
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setSelected(currentMode == i);
        }
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void show() {
        // The null builder marks the first call; inflation, listener wiring and window placement
        // happen only then.
        if (dialogBuilder == null) {
            dialogBuilder = new AlertDialog.Builder(context, R.style.CustomDialog);
            contentView = LayoutInflater.from(context).inflate(R.layout.channel_mode, null);
            for (int i = 0; i < buttonIds.length; i++) {
                buttons[i] = contentView.findViewById(buttonIds[i]);
                buttons[i].setOnClickListener(buttonClickListener);
            }
            if (DspDataManager.isChip65()) {
                // Only the label of the first button changes; clicking it still stores mode 0.
                buttons[0].setText("6.2CH.");
            }
            dialogBuilder.setView(contentView);
            dialog = dialogBuilder.create();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.RIGHT | Gravity.TOP);
            // Moves the window 120 pixels down from the top-right gravity anchor.
            params.y = 120;
            dialog.getWindow().setAttributes(params);
        }

        if (!dialog.isShowing()) {
            dialog.show();
        }

        // Runs after the dialog shows, and also when it was already open, so the highlight always
        // follows the stored mode.
        updateSelection();
    }
}
