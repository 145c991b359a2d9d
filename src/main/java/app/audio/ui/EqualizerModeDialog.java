/*
 * Lets the user pick one of nine equalizer presets and sends the choice to the device. Button
 * positions and device mode numbers differ. modeIndexMap turns a position into a mode,
 * presetIndexMap turns a mode back into a position, and modeTextIds gives each mode its label. A
 * click highlights the chosen button, stores the mode in the DSP handler, sends it in the shared
 * command array and reports the label resource to the listener. showDialog builds a new dialog on
 * each call and highlights it from selectedIndex.
 */
package app.audio.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.audio.DspDataManager;
import com.ixvotix.troe.R;
import com.ixvotix.treo.DeviceCommands;

public class EqualizerModeDialog {

    private final Context context;
    private Dialog dialog;
    private OnModeSelectedListener listener;
    /**
     * Holds a button position, not a device mode number.
     */
    private int selectedIndex;

    // Button position -> device equalizer mode
    public int[] modeIndexMap = {0, 3, 7, 5, 4, 1, 2, 6, 8};
    // Device equalizer mode -> button position
    public int[] presetIndexMap = {0, 5, 6, 1, 4, 3, 7, 2, 8};
    /**
     * Indexed by device equalizer mode, so button i names mode modeIndexMap[i]. All three arrays
     * must have one entry per button.
     */
    public int[] modeTextIds = {
            R.string.eq_sound_effect_mode_standard_text,      // Standard
            R.string.eq_sound_effect_mode_rock_text,           // Rock
            R.string.eq_sound_effect_mode_vocal_text,          // Vocal
            R.string.eq_sound_effect_mode_Jazz_text,           // Jazz
            R.string.eq_sound_effect_mode_soft_text,           // Soft
            R.string.eq_sound_effect_mode_classical_text,      // Classical
            R.string.eq_sound_effect_mode_electronic_text,    // Electronic
            R.string.eq_sound_effect_mode_popular_text,       // Popular
            R.string.eq_sound_effect_mode_user_text           // Custom
    };

    public EqualizerModeDialog(Context context) {

        this.context = context;
        int modeIndex = DspDataManager.getHandler().getEqMode();
        // getEqMode must return 0..8, or this index throws. selectedIndex is taken once
        // here, so later mode changes made elsewhere are not reflected.
        selectedIndex = presetIndexMap[modeIndex];
    }

    private void onModeButtonClicked(Button[] buttons, View clickedView) {
        for (int i = 0; i < buttons.length; i++) {
            Button button = buttons[i];
            // Matched by object identity against the view passed to the click handler.
            if (button == clickedView) {
                button.setBackgroundResource(R.drawable.xuantaibj_d);
                // Example: the third button (position 2) gives mode 7, and label modeTextIds[7]
                // names Popular. presetIndexMap[7] is 2, which maps back to the same button.
                DspDataManager.getHandler().setEqMode(modeIndexMap[i]);
                // Kept so that the next showDialog highlights this button again.
                selectedIndex = i;
                // Only byte 3 of the shared static command array is overwritten before sending;
                // its other bytes are left as they were.
                DeviceCommands.eqModeCommand[3] = (byte) modeIndexMap[i];
                DeviceCommands.sendData(DeviceCommands.eqModeCommand);
                if (listener != null) {
                    listener.onModeSelected(modeTextIds[modeIndexMap[i]]);
                }
            } else {
                button.setBackgroundResource(R.drawable.xuantaibj_n);
            }
        }
    }

    private void onOkClicked(View v) {
        // Only closes the dialog. The choice was already stored and sent when the mode button was
        // clicked.
        dialog.dismiss();
    }

    public void setListener(OnModeSelectedListener listener) {
        this.listener = listener;
    }

    public void showDialog() {
        // A new Dialog is built on every call and replaces the reference to any earlier one.
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.eq_item_mode);

        // The order of this array defines the button positions that modeIndexMap and selectedIndex
        // use.
        Button[] modeButtons = new Button[]{
                dialog.findViewById(R.id.zad_eq_biaozhun),
                dialog.findViewById(R.id.zad_eq_jueshi),
                dialog.findViewById(R.id.zad_eq_liuxing),
                dialog.findViewById(R.id.zad_eq_gudian),
                dialog.findViewById(R.id.zad_eq_rensheng),
                dialog.findViewById(R.id.zad_eq_yaogun),
                dialog.findViewById(R.id.zad_eq_zhongjinshu),
                dialog.findViewById(R.id.zad_eq_dianzi),
                dialog.findViewById(R.id.zad_eq_yonghu)};

        for (int i = 0; i < modeButtons.length; i++) {
            modeButtons[i].setBackgroundResource(
                    i == selectedIndex ? R.drawable.xuantaibj_d : R.drawable.xuantaibj_n
            );
        }

        for (int i = 0; i < modeButtons.length; i++) {

            modeButtons[i].setOnClickListener(view -> onModeButtonClicked(modeButtons, view));
        }

        Button okButton = dialog.findViewById(R.id.bt_ok);
        okButton.setOnClickListener(view -> onOkClicked(view));

        // A transparent window background lets the layout's own background show through.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public interface OnModeSelectedListener {
        /**
         * Receives a string resource id taken from modeTextIds, not a mode number.
         */
        void onModeSelected(int resIdText);
    }
}
