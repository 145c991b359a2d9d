/*
 * Shows a reusable dialog of six speaker-link checkboxes with OK and Cancel, loading their states
 * from the DSP handler each time it opens. OK copies the checkbox states into checkedStates and
 * passes them to applySpeakerLinks. The caller's listener runs only when that call returns true,
 * but the dialog closes either way. Cancel closes without saving. The first checkbox governs the
 * others: while it is checked, the other five are disabled.
 */
package app.audio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.audio.DspDataManager;
import com.ixvotix.troe.R;

public class SpeakerLinkDialog {

    /**
     * Array position is the shared index for checkBoxes, checkedStates and the array passed to
     * applySpeakerLinks.
     */
    private static final int[] checkBoxIds = {
            R.id.cb_left_right,
            R.id.cb_sub,
            R.id.cb_fl,
            R.id.cb_fr,
            R.id.cb_rl,
            R.id.cb_rr
    };

    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;
    private Context context;
    private View.OnClickListener confirmListener;
    private View.OnClickListener buttonClickListener;
    private CompoundButton.OnCheckedChangeListener checkChangeListener;
    private View contentView;
    private CheckBox[] checkBoxes = new CheckBox[6];
    private Button okButton;
    private Button cancelButton;
    private boolean[] checkedStates = new boolean[6];

    public SpeakerLinkDialog(Context context, View.OnClickListener listener) {
        this.context = context;
        this.confirmListener = listener;

        this.buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int viewId = view.getId();
                // Cancel falls through to dismiss, and OK saves before dismissing. Any other id
                // returns early and leaves the dialog open.
                if (viewId != R.id.bt_cancel) {
                    if (viewId == R.id.bt_ok) {
                        if (collectAndSave()) {
                            confirmListener.onClick(view);
                        }
                    } else {
                        return;
                    }
                }
                dismissDialog();
            }
        };

        this.checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Registered only on checkbox 0, so isChecked is that box's state. The disabled
                // boxes keep their checked values.
                checkBoxes[1].setEnabled(!isChecked);
                checkBoxes[2].setEnabled(!isChecked);
                checkBoxes[3].setEnabled(!isChecked);
                checkBoxes[4].setEnabled(!isChecked);
                checkBoxes[5].setEnabled(!isChecked);
            }
        };
    }

    private void applyStatesToViews() {
        for (int i = 0; i < checkedStates.length; i++) {
            // setChecked on box 0 fires checkChangeListener when its state changes, so loading
            // also re-applies the enabling rule.
            checkBoxes[i].setChecked(checkedStates[i]);
        }
    }

    private boolean collectAndSave() {
        for (int i = 0; i < checkBoxes.length; i++) {
            checkedStates[i] = checkBoxes[i].isChecked();
        }

        // checkedStates is overwritten even when the handler returns false. The next show reloads
        // it from the handler anyway.
        return DspDataManager.getHandler().applySpeakerLinks(checkedStates);
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void show() {
        if (dialogBuilder == null) {

            dialogBuilder = new AlertDialog.Builder(context, R.style.CustomDialog);
            contentView = LayoutInflater.from(context).inflate(R.layout.speak_link, null);

            int i = 0;
            while (i < checkBoxIds.length) {
                checkBoxes[i] = contentView.findViewById(checkBoxIds[i]);
                ++i;
            }

            checkBoxes[0].setOnCheckedChangeListener(checkChangeListener);
            cancelButton =  contentView.findViewById(R.id.bt_cancel);
            okButton =  contentView.findViewById(R.id.bt_ok);
            okButton.setOnClickListener(buttonClickListener);
            cancelButton.setOnClickListener(buttonClickListener);
            dialogBuilder.setView(contentView);
            // The builder's show() creates and displays the dialog in one step, so the isShowing
            // check below matters only on later calls.
            dialog = dialogBuilder.show();
        }
        if (!dialog.isShowing())
            dialog.show();
        boolean[] links = DspDataManager.getHandler().getSpeakerLinks();
        // The handler's array must hold no more than six entries, or this copy runs past
        // checkedStates.
        for (int i = 0; i < links.length; i++) {
            checkedStates[i] = links[i];
        }
        applyStatesToViews();
    }
}
