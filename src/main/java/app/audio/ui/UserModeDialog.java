/*
 * Shows a dialog with three user-mode buttons, where button i stands for mode i. A tap calls
 * selectUserMode(i) and a long press calls saveUserMode(i); either way the dialog closes and the
 * caller's listener receives the pressed button. The dialog is built on the first show and reused
 * after that. Each show marks the button whose index equals getUserMode as selected.
 */
package app.audio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.ixvotix.troe.R;

import app.audio.DspDataManager;

public class UserModeDialog {
    private final static int[] userButtonIds = {R.id.bt_user1, R.id.bt_user2, R.id.bt_user3};
    private Button[] userButtons = new Button[3];
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private View dialogView;
    private Context context;
    private android.view.View.OnClickListener clickHandler;
    private View.OnLongClickListener longClickHandler;
    /**
     * Supplied by the caller and invoked after both taps and long presses, once the mode call has
     * run.
     */
    private android.view.View.OnClickListener clickListener;

    public UserModeDialog(Context context, android.view.View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        clickHandler = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i < userButtonIds.length; i++)
                    if (v.getId() == userButtonIds[i]) {
                        DspDataManager.getHandler().selectUserMode(i);
                    }

                dismiss();
                // Closes before forwarding, so the caller's listener runs after the mode has
                // changed and with the dialog already gone.
                UserModeDialog.this.clickListener.onClick(v);
            }
        };

        longClickHandler = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                for (int i = 0; i < userButtonIds.length; i++)
                    if (v.getId() == userButtonIds[i]) {
                        DspDataManager.getHandler().saveUserMode(i);
                    }
                dismiss();
                UserModeDialog.this.clickListener.onClick(v);
                // Returning true consumes the long press, so no click follows it to select the
                // mode as well.
                return true;
            }
        };
    }

    private void updateSelection() {
        // Needs the buttons bound, which show does before it calls this.
        int currentIndex = DspDataManager.getHandler().getUserMode();
        for (int i = 0; i < userButtons.length; i++)
            userButtons[i].setSelected(currentIndex == i);
    }

    public void dismiss() {
        Dialog dialog = this.dialog;
        // Does nothing before the first show or while the dialog is hidden.
        if (dialog != null  && dialog.isShowing()) this.dialog.dismiss();
    }

    public void show() {

        // A null builder marks the first show, where the view is inflated and builder.show()
        // creates and displays the dialog.
        if (dialogBuilder == null) {
            dialogBuilder = new AlertDialog.Builder(context, R.style.CustomDialog);
            dialogView = LayoutInflater.from(context).inflate(R.layout.user_mode, null);
            for (int i = 0; i < userButtonIds.length; i++) {
                userButtons[i] = dialogView.findViewById(userButtonIds[i]);
                userButtons[i].setOnClickListener(clickHandler);
                userButtons[i].setOnLongClickListener(longClickHandler);
            }

            dialogBuilder.setView(dialogView);
            dialog = dialogBuilder.show();
        }

        // Right after creation the dialog is already showing; later calls show the reused dialog
        // again.
        if (!dialog.isShowing()) dialog.show();
        updateSelection();

    }
}
