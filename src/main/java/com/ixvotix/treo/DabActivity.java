/*
 * Shows a radio-style source screen with six preset buttons, previous, play and next controls, a
 * status line and an EQ mode button, and turns each button press into a numeric key sent through
 * DeviceCommands.sendKey. Status comes from the handler's radio info: updateStatus shows either a
 * signal percentage or the service name and highlights the preset button for the current service
 * index. It runs during setup and whenever data of type 12 arrives. The mode button opens an
 * EqualizerModeDialog whose choice only relabels the button here.
 */
package com.ixvotix.treo;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import util.AppLog;
import app.audio.DspDataManager;
import com.ixvotix.treo.view.FloatingVolumePanel;
import com.ixvotix.troe.R;
import app.eq.listener.OnDataListener;
import app.log.Logger;
import app.audio.ui.EqualizerModeDialog;

public class DabActivity extends Activity implements OnDataListener, View.OnClickListener {
    private static final int[] radioButtonIds = new int[]{
            R.id.radio_frequency_bottom_1, R.id.radio_frequency_bottom_2,
            R.id.radio_frequency_bottom_3
            , R.id.radio_frequency_bottom_4, R.id.radio_frequency_bottom_5,
            R.id.radio_frequency_bottom_6
    };
    private EqualizerModeDialog presetMenu;
    public RelativeLayout backgroundLayout;
    /**
     * Filled by initViews in the order of radioButtonIds, so index i is the button whose id sits
     * at position i in that array.
     */
    private Button[] radioButtons = new Button[radioButtonIds.length];
    private Button listButton;
    private ImageButton playButton, prevButton, nextButton;
    private TextView musicName, auxModeName;
    private FloatingVolumePanel volumePanel;


    private void updateStatus() {
        // A percent is shown only while it is neither -1 nor 100, so 42 shows as 42%; at -1 or 100
        // the service name is shown instead.
        if (DspDataManager.getHandler().getRadioInfo().getSignalPercent() != -1 &&
                DspDataManager.getHandler().getRadioInfo().getSignalPercent() != 100) {
            musicName.setText(DspDataManager.getHandler().getRadioInfo().getSignalPercent() + "%");
        } else {
            musicName.setText(DspDataManager.getHandler().getRadioInfo().getServiceName());

        }
        int serviceIndex = DspDataManager.getHandler().getRadioInfo().getServiceIndex();
        Logger.debug(serviceIndex + " updateStatus:" + DspDataManager.getHandler().getRadioInfo().getServiceName());
        // serviceIndex counts from 1: 3 selects the button at array index 2, while 0 or anything
        // above 6 leaves all six unselected.
        for (int i = 0; i < radioButtonIds.length; i++) {
            radioButtons[i].setSelected(((serviceIndex - 1) == i));
        }
    }

    public void initViews() {
        presetMenu = new EqualizerModeDialog(this);
        presetMenu.setListener(new EqualizerModeDialog.OnModeSelectedListener() {
            @Override
            public void onModeSelected(int resId) {
                // Relabels the list button with the chosen mode's text resource; no key is sent
                // from here.
                listButton.setText(resId);
            }

        });
        listButton = findViewById(R.id.yx_btn_list);
        listButton.setOnClickListener(this);
        // modeTextIds is indexed by the device's EQ mode, as on the radio screen.
        listButton.setText(presetMenu.modeTextIds[DspDataManager.getHandler().getEqMode()]);


        backgroundLayout = findViewById(R.id.background_by);
        auxModeName = findViewById(R.id.tv_aux_mode_name);
        for (int i = 0; i < radioButtonIds.length; i++) {

            radioButtons[i] = findViewById(radioButtonIds[i]);
            radioButtons[i].setOnClickListener(this);
        }
        musicName = findViewById(R.id.music_name);
        prevButton = findViewById(R.id.music_buttom_per);
        playButton = findViewById(R.id.music_buttom_play);
        nextButton = findViewById(R.id.music_buttom_next);
        prevButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        DeviceCommands.applyOrientation(backgroundLayout, getResources().getConfiguration().orientation);
        // volumePanel must already exist; onCreate creates it before initViews.
        volumePanel.init();
        updateStatus();
    }


    @Override
    public void onDataReceived(byte[] data, int type) {
        Logger.debug(" on data type:" + type);
        if (type == 12) {
            updateStatus();
        }
    }

    @Override
    public void onClick(View v) {
        // Preset buttons map to keys 15 to 20 in order, play to 12, previous to 8 and next to 10.
        // The list button and unknown ids return before any key is sent.
        int key;


        switch (v.getId()) {
            case R.id.yx_btn_list:
                presetMenu.showDialog();
                return;

            case R.id.radio_frequency_bottom_1:
                key = 15;
                break;
            case R.id.music_buttom_play:
                key = 12;

                break;
            case R.id.radio_frequency_bottom_2:
                key = 16;
                break;
            case R.id.radio_frequency_bottom_3:
                key = 17;
                break;
            case R.id.radio_frequency_bottom_4:
                key = 18;
                break;
            case R.id.radio_frequency_bottom_5:
                key = 19;
                break;
            case R.id.radio_frequency_bottom_6:
                key = 20;
                break;
            case R.id.music_buttom_per:
                key = 8;
                break;
            case R.id.music_buttom_next:
                key = 10;
                break;
            default:
                return;

        }


        DeviceCommands.sendKey(key);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.info("onConfigurationChanged:");
        // Re-inflates and rebinds everything for the new orientation, including a new dialog and a
        // fresh status line.
        setContentView(R.layout.activity_dab);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dab);
        DeviceCommands.setupActivity(this, false);
        volumePanel = new FloatingVolumePanel(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        DeviceCommands.sourceActive[3] = true;
        DeviceCommands.sourceActive[13] = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("noResume:");

        DeviceCommands.applyOrientation(backgroundLayout, getResources().getConfiguration().orientation);
        ModeActivity.setDataSender(this);
        volumePanel.updateBounds();
        getIntent();

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!ModeActivity.isAppInForeground(this)) {
            DeviceCommands.stopSession();
        }
    }


}
