/*
 * Lets the user choose an RGB color with a color wheel, three vertical seek bars or seven preset
 * swatches, and toggle a mode flag, sending each change to the device through DeviceCommands. The
 * red, green and blue values live in the shared ParamState as volumeLevel, balance and tone. Every
 * input path writes them there, mirrors them onto the other controls, then calls sendColor.
 * syncPresetSelection and applyColorPreset translate between those values and a preset index, and
 * a swatch is highlighted only in mode 0. initViews must run after lightSettings and volumePanel
 * are set, and refreshUi redraws everything from ParamState.
 */
package com.ixvotix.treo;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import util.AppLog;
import app.audio.DspDataManager;
import com.ixvotix.treo.view.ColorPickerView;
import com.ixvotix.treo.view.FloatingVolumePanel;
import com.ixvotix.treo.view.VerticalSeekBar;
import com.ixvotix.troe.R;
import app.eq.listener.OnDataListener;
import app.log.Logger;
import app.eq.model.ParamState;

public class ColorfulLightsActivity extends AppCompatActivity implements OnDataListener, View.OnClickListener,
        VerticalSeekBar.OnSeekChangeListener {
    public ImageView automaticSwitchImage;
    public LinearLayout pickerLayout;
    public TextView lightShow1;
    public TextView lightShow2;
    public ImageView lightColor0;
    public ImageView lightColor1;
    public ImageView lightColor2;
    public ImageView lightColor3;
    public ImageView lightColor4;
    public ImageView lightColor5;
    public ImageView lightColor6;
    public VerticalSeekBar seekBarRed;
    public VerticalSeekBar seekBarGreen;
    public VerticalSeekBar seekBarBlue;
    public TextView valueRed;
    public TextView valueGreen;
    public TextView valueBlue;
    /**
     * Progress of the last handled user move, seeded by onStartTrackingTouch and used to drop
     * repeated callbacks that carry an unchanged value.
     */
    public int lastProgress = 0;
    /**
     * Side in pixels of the square the wheel is sized from, computed in initViews from the screen
     * size and orientation; it keeps its previous value if the orientation is neither landscape
     * nor portrait.
     */
    int pickerSize;
    public ConstraintLayout backgroundLayout;
    /**
     * Parameter object taken from the DSP handler. volumeLevel, balance and tone hold red, green
     * and blue, mode is toggled between 0 and 1, and channelIndex holds the preset index.
     */
    private ParamState lightSettings;
    private ColorPickerView colorPicker;
    /**
     * Swatch colors handed to the ColorPickerView constructor in initViews.
     */
    private final int[] presetColors = new int[]{
            0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
            0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};
    private FloatingVolumePanel volumePanel;

    /**
     * Picker callbacks keep the seek bars, the number labels and lightSettings in step with the
     * wheel. While dragging, colors go out with sendDataImmediately. On release, the color goes out
     * once more with sendData.
     */
    private ColorPickerView.ColorChangeListener pickerListener = new ColorPickerView.ColorChangeListener() {
        @Override
        public void onSwatchChanged(int swatch) {

        }

        @Override
        public void onColorChanged(int color, int r, int g, int b) {
            seekBarRed.setProgress(r);
            seekBarGreen.setProgress(g);
            seekBarBlue.setProgress(b);
            valueRed.setText("" + r);
            valueGreen.setText("" + g);
            valueBlue.setText("" + b);
            lightSettings.setVolumeLevel(r);
            lightSettings.setBalance(g);
            lightSettings.setTone(b);
            // Sends during the drag, then re-evaluates the swatch highlight, so dragging onto a
            // color such as 255, 255, 0 lights up its swatch.
            sendColor(true);
            syncPresetSelection();
        }

        @Override
        public void onColorReleased() {
            sendColor(false);
        }
    };

    /**
     * Mode 1 locks the wheel and bars and clears the swatch highlight, while mode 0 unlocks them.
     * The power check runs last, so with main power off the wheel stays disabled in either mode
     * while the bars keep the state set above.
     */
    private void updateAutomaticSwitch() {
        Logger.debug("setAutomatic_switch_image" + lightSettings.getMode());
        if (lightSettings.getMode() == 1) {
            automaticSwitchImage.setImageResource(R.drawable.set_on);
            clearSelection();
            colorPicker.setEnabled(false);
            seekBarRed.setEnabled(false);
            seekBarGreen.setEnabled(false);
            seekBarBlue.setEnabled(false);
        } else {
            automaticSwitchImage.setImageResource(R.drawable.set_off);
            colorPicker.setEnabled(true);
            seekBarRed.setEnabled(true);
            seekBarGreen.setEnabled(true);
            seekBarBlue.setEnabled(true);
        }
        if (!DspDataManager.getInstance().getMainPower()) {
            colorPicker.setEnabled(false);
        }
    }

    private void clearSelection() {
        Logger.debug("unSelColor");
        lightColor0.setSelected(false);
        lightColor1.setSelected(false);
        lightColor2.setSelected(false);
        lightColor3.setSelected(false);
        lightColor4.setSelected(false);
        lightColor5.setSelected(false);
        lightColor6.setSelected(false);

    }

    /**
     * Redraws the screen from lightSettings. In mode 0 the stored channelIndex wins and overwrites
     * the stored RGB with that preset's values, while in mode 1 the stored RGB is shown as is.
     * syncPresetSelection runs last to set the highlight after either branch.
     */
    public void refreshUi() {
        if (lightSettings.getMode() == 0) {
            lightShow2.setVisibility(View.VISIBLE);
            lightShow1.setVisibility(View.VISIBLE);
        } else {

            lightShow2.setVisibility(View.GONE);
            lightShow1.setVisibility(View.GONE);
        }
        updateAutomaticSwitch();
        if (lightSettings.getMode() == 0) {
            Logger.debug("getAdjustmentMode 0");
            applyColorPreset(lightSettings.getChannelIndex());
        } else {
            valueRed.setText("" + lightSettings.getVolumeLevel());
            valueGreen.setText("" + lightSettings.getBalance());
            valueBlue.setText("" + lightSettings.getTone());
            seekBarRed.setProgress(lightSettings.getVolumeLevel());
            seekBarGreen.setProgress(lightSettings.getBalance());
            seekBarBlue.setProgress(lightSettings.getTone());
            colorPicker.setColor(Color.argb(0xff, lightSettings.getVolumeLevel(),
                    lightSettings.getBalance(), lightSettings.getTone()));
        }
        syncPresetSelection();
    }

    /**
     * Maps a preset index to an RGB triple where each channel is 0 or 255, stores it, highlights
     * its swatch in mode 0 only, then pushes the values to the labels, bars and wheel. It sends
     * nothing itself; onClick sends the preset command afterwards. Swatch views do not follow the
     * index order: preset 1 lights lightColor4 and preset 4 lights lightColor1.
     */
    public void applyColorPreset(int preset) {
        // The index is stored and the highlights are cleared even when preset is outside 0 to 6.
        // In that case the current RGB values are kept and only pushed back to the controls.
        lightSettings.setChannelIndex(preset);
        clearSelection();
        AppLog.debug("JumpRegulation:" + preset);
        switch (preset) {
            case 0:
                lightSettings.setVolumeLevel(0xff);
                lightSettings.setBalance(0);
                lightSettings.setTone(0);
                if (lightSettings.getMode() == 0) {
                    lightColor0.setSelected(true);
                }
                break;
            case 1:
                lightSettings.setVolumeLevel(0);
                lightSettings.setBalance(0xff);
                lightSettings.setTone(0);
                if (lightSettings.getMode() == 0) {
                    lightColor4.setSelected(true);
                }

                break;
            case 2:

                lightSettings.setVolumeLevel(0);
                lightSettings.setBalance(0);
                lightSettings.setTone(0xff);
                if (lightSettings.getMode() == 0) {
                    lightColor2.setSelected(true);
                }
                break;
            case 3:

                lightSettings.setVolumeLevel(0xff);
                lightSettings.setBalance(0xff);
                lightSettings.setTone(0);
                if (lightSettings.getMode() == 0) {
                    lightColor5.setSelected(true);
                }
                break;
            case 4:

                lightSettings.setVolumeLevel(0xff);
                lightSettings.setBalance(0);
                lightSettings.setTone(0xff);

                if (lightSettings.getMode() == 0) {
                    lightColor1.setSelected(true);
                }
                break;
            case 5:

                lightSettings.setVolumeLevel(0);
                lightSettings.setBalance(0xff);
                lightSettings.setTone(0xff);
                if (lightSettings.getMode() == 0) {
                    lightColor3.setSelected(true);
                }
                break;
            case 6:

                lightSettings.setVolumeLevel(0xff);
                lightSettings.setBalance(0xff);
                lightSettings.setTone(0xff);
                if (lightSettings.getMode() == 0) {
                    lightColor6.setSelected(true);
                }
                break;
        }
        valueRed.setText("" + lightSettings.getVolumeLevel());
        valueGreen.setText("" + lightSettings.getBalance());
        valueBlue.setText("" + lightSettings.getTone());
        seekBarRed.setProgress(lightSettings.getVolumeLevel());
        seekBarGreen.setProgress(lightSettings.getBalance());
        seekBarBlue.setProgress(lightSettings.getTone());
        colorPicker.setColor(Color.argb(0xff, lightSettings.getVolumeLevel(), lightSettings.getBalance(), lightSettings.getTone()));
    }

    /**
     * Inverse of applyColorPreset. It builds a 3-bit index with red as bit 0, green as bit 1 and
     * blue as bit 2, each set only when that channel is 255. For example 255, 0, 255 gives 1 + 0 +
     * 4 = 5, which maps to preset 4 and lightColor1, the same pair applyColorPreset uses for that
     * color. The highlight is always cleared first, so a non-preset color or mode 1 leaves none
     * selected; on a match channelIndex is also rewritten.
     */
    public void syncPresetSelection() {
        int r = lightSettings.getVolumeLevel() == 0xff ? 1 : 0,
                g = (lightSettings.getBalance() == 0xff ? 1 : 0) * 2,
                b = (lightSettings.getTone() == 0xff ? 1 : 0) * 4,
                index = r + g + b;
        clearSelection();
        // a preset matches only when every channel is either fully off or fully on
        boolean isMatch = true;
        // Each level checks one channel: an unset bit is accepted only if the channel is exactly
        // 0, so a value such as 128 fails the match.
        if (r != 0 || lightSettings.getVolumeLevel() == 0) {
            if (g != 0 || lightSettings.getBalance() == 0) {
                if (b == 0 && lightSettings.getTone() != 0) {
                    isMatch = false;
                }
            } else {
                isMatch = false;
            }
        } else {
            isMatch = false;
        }

        if (!isMatch || lightSettings.getMode() != 0) {
            return;
        }
        // Index 0, all channels at 0, passes the match but falls to default, so that color selects
        // no swatch and leaves channelIndex unchanged.
        switch (index) {

            case 1:
                lightSettings.setChannelIndex(0);
                lightColor0.setSelected(true);
                break;
            case 2:
                lightSettings.setChannelIndex(1);

                lightColor4.setSelected(true);
                break;
            case 3:
                lightSettings.setChannelIndex(3);
                lightColor5.setSelected(true);
                break;
            case 4:
                lightSettings.setChannelIndex(2);

                lightColor2.setSelected(true);
                break;
            case 5:
                lightSettings.setChannelIndex(4);
                lightColor1.setSelected(true);
                break;
            case 6:
                lightSettings.setChannelIndex(5);
                lightColor3.setSelected(true);
                break;
            case 7:
                lightSettings.setChannelIndex(6);
                lightColor6.setSelected(true);

                break;
            default:
                break;

        }
    }

    /**
     * Writes red, green and blue into bytes 3 to 5 of the array that DeviceCommands.colorCommand
     * refers to, in place, then sends it. The cast keeps the low eight bits, so 255 is stored as
     * the signed byte -1. immediately picks sendDataImmediately for live drags and sendData for
     * the final value.
     */
    public void sendColor(boolean immediately) {
        byte[] command = DeviceCommands.colorCommand;
        command[3] = (byte) lightSettings.getVolumeLevel();
        command[4] = (byte) lightSettings.getBalance();
        command[5] = (byte) lightSettings.getTone();
        if (immediately) {
            DeviceCommands.sendDataImmediately(command);
        } else {
            DeviceCommands.sendData(command);
        }
    }

    /**
     * Binds every view of the current layout and wires the listeners, so it runs again after each
     * setContentView in onConfigurationChanged and creates a new ColorPickerView each time. It
     * ends with refreshUi, which needs lightSettings, the wheel, bars, labels and swatches all
     * set.
     */
    public void initViews() {
        automaticSwitchImage = findViewById(R.id.automatic_switch_image);
        automaticSwitchImage.setOnClickListener(this);
        findViewById(R.id.block_btn).setOnClickListener(this);
        volumePanel.init();
        pickerLayout = findViewById(R.id.light_color_pickerview_layout);
        backgroundLayout = findViewById(R.id.background_by);
        DeviceCommands.applyOrientation(backgroundLayout, getResources().getConfiguration().orientation);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            float scale = getResources().getDisplayMetrics().density;
            // Reserves ceil(density times 20) pixels; on a 1920 by 1080 screen at density 3 this
            // is 60, giving min(548, 510) = 510.
            int statusHeight = (int) Math.ceil(scale * 20.0F);
            pickerSize = Math.min(screenWidth * 2 / 7, (screenHeight - statusHeight) / 2);


        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // On a 1080 by 1920 portrait screen this is min(548, 540) = 540.
            pickerSize = Math.min(screenHeight * 2 / 7, screenWidth / 2);

        }
        // The wheel takes seven ninths of pickerSize, 420 pixels for 540, written to the static
        // fields before the view is constructed.
        ColorPickerView.pickerWidth = pickerSize * 7 / 9;
        ColorPickerView.pickerHeight = pickerSize * 7 / 9;
        colorPicker = new ColorPickerView(this, pickerListener, 5555, presetColors);
        pickerLayout.addView(colorPicker);
        seekBarRed = findViewById(R.id.eq2_R_seekbar);
        seekBarGreen = findViewById(R.id.eq2_G_seekbar);
        seekBarBlue = findViewById(R.id.eq2_B_seekbar);
        seekBarRed.setOnSeekBarChangeListener(this);
        seekBarGreen.setOnSeekBarChangeListener(this);
        seekBarBlue.setOnSeekBarChangeListener(this);
        // With main power off the bar container is hidden and the wheel disabled;
        // updateAutomaticSwitch, called later through refreshUi, keeps the wheel disabled.
        if (!DspDataManager.getInstance().getMainPower()) {

            findViewById(R.id.fl_seek).setVisibility(View.GONE);
            colorPicker.setEnabled(false);
        }
        valueRed = findViewById(R.id.eq2_R_show);
        valueGreen = findViewById(R.id.eq2_G_show);
        valueBlue = findViewById(R.id.eq2_B_show);
        lightColor0 = findViewById(R.id.light_color_0);
        lightColor0.setOnClickListener(this);
        lightColor1 = findViewById(R.id.light_color_1);
        lightColor1.setOnClickListener(this);
        lightColor2 = findViewById(R.id.light_color_2);
        lightColor2.setOnClickListener(this);
        lightColor3 = findViewById(R.id.light_color_3);
        lightColor3.setOnClickListener(this);
        lightColor4 = findViewById(R.id.light_color_4);
        lightColor4.setOnClickListener(this);
        lightColor5 = findViewById(R.id.light_color_5);
        lightColor5.setOnClickListener(this);
        lightColor6 = findViewById(R.id.light_color_6);
        lightColor6.setOnClickListener(this);

        lightShow1 = findViewById(R.id.light_show_1);
        lightShow1.setOnClickListener(this);
        lightShow2 = findViewById(R.id.light_show_2);
        lightShow2.setOnClickListener(this);
        refreshUi();


    }

    /**
     * Only user moves are handled. lastProgress is shared by all three bars and starts at the
     * touched bar's own value, so a bar moved to the value last set on another bar still counts.
     */
    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
        // Same-value repeats are dropped. A bar move updates only its own channel, then the
        // highlight, the device and the wheel follow from the full stored triple.
        if (fromUser && lastProgress != progress) {
            lastProgress = progress;
            switch (seekBar.getId()) {
                case R.id.eq2_B_seekbar:
                    valueBlue.setText("" + (progress));
                    lightSettings.setTone(progress);
                    break;
                case R.id.eq2_G_seekbar:
                    valueGreen.setText("" + (progress));
                    lightSettings.setBalance(progress);
                    break;
                case R.id.eq2_R_seekbar:
                    valueRed.setText("" + (progress));
                    lightSettings.setVolumeLevel(progress);
                    break;

            }
            syncPresetSelection();
            sendColor(true);
            colorPicker.setColor(Color.argb(0xff, lightSettings.getVolumeLevel(),
                    lightSettings.getBalance(), lightSettings.getTone()));
        }
    }

    @Override
    public void onDataReceived(byte[] data, int type) {
        // Type 8 is the only data type that triggers a redraw here; other types are ignored.
        if (type == 8) {
            refreshUi();
        }
    }


    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {
        lastProgress = seekBar.getProgress();
    }

    /**
     * Sends the final color once with sendData after a live drag has used sendDataImmediately.
     */
    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar) {
        sendColor(false);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.automatic_switch_image) {
            if (lightSettings.getMode() == 0) {
                lightSettings.setMode(1);
            } else {
                lightSettings.setMode(0);

            }
            updateAutomaticSwitch();
            // Mode changes go out in lightsBuffer with byte 2 set to 2 and byte 3 set to the new
            // mode, 0 or 1, written into that array before sending.
            byte[] command = DeviceCommands.lightsBuffer;
            command[2] = 2;
            command[3] = (byte) lightSettings.getMode();
            DeviceCommands.sendData(command);
        } else if (id == R.id.block_btn) {
            Intent intent = new Intent();
            intent.putExtra("result_key", "result_value");
            setResult(RESULT_OK, intent);
            // Returns RESULT_OK with a fixed extra, then leaves through the default back handling.
            super.onBackPressed();
        } else {
            // Each swatch applies its preset locally, then sends lightsBuffer with byte 2 set to 0
            // and byte 3 set to the preset index. View id and index differ, so light_color_1 sends
            // 4. Any other id matches no case and sends nothing.
            byte[] command = DeviceCommands.lightsBuffer;
            switch (id) {
                case R.id.light_color_0:
                    applyColorPreset(0);
                    command[2] = 0;
                    command[3] = 0;
                    DeviceCommands.sendData(command);
                    break;
                case R.id.light_color_1:
                    applyColorPreset(4);
                    command[2] = 0;
                    command[3] = 4;
                    DeviceCommands.sendData(command);
                    break;
                case R.id.light_color_2:
                    applyColorPreset(2);
                    command[2] = 0;
                    command[3] = 2;
                    DeviceCommands.sendData(command);
                    break;
                case R.id.light_color_3:
                    applyColorPreset(5);
                    command[2] = 0;
                    command[3] = 5;
                    DeviceCommands.sendData(command);
                    break;
                case R.id.light_color_4:
                    applyColorPreset(1);
                    command[2] = 0;
                    command[3] = 1;
                    DeviceCommands.sendData(command);
                    break;
                case R.id.light_color_5:
                    applyColorPreset(3);
                    command[2] = 0;
                    command[3] = 3;
                    DeviceCommands.sendData(command);
                    break;
                case R.id.light_color_6:
                    applyColorPreset(6);
                    command[2] = 0;
                    command[3] = 6;
                    DeviceCommands.sendData(command);
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout for the new orientation; initViews reassigns every view field and
        // adds a new wheel to the new layout.
        setContentView(R.layout.activity_colorful_lights);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colorful_lights);
        DeviceCommands.setupActivity(this, false);
        DspDataManager.getInstance();
        // lightSettings and volumePanel must be set before initViews, which reads the first
        // through refreshUi and calls init on the second.
        lightSettings = DspDataManager.getHandler().getParamState();
        volumePanel = new FloatingVolumePanel(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceCommands.applyOrientation(backgroundLayout, getResources().getConfiguration().orientation);
        // Done on every resume, not only in onCreate, so returning here sets this screen again
        // after another screen, such as DabActivity, has set itself.
        ModeActivity.setDataSender(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!ModeActivity.isAppInForeground(this)) {
            DeviceCommands.stopSession();
        }
    }
}
