/*
 * Drives a car-radio tuner screen. It shows the current frequency and band, six preset slots, a
 * seek bar spanning the band, the AF/TA/PTY indicators, the ST/LOC icons and an EQ mode label, all
 * painted from the shared `RadioTuner` taken from the `DspDataManager` handler. `onDataReceived`
 * repaints selected parts according to the message type and the subtype byte at index 3. User
 * input goes out in three ways: most clicks and long clicks map to integer key codes for
 * `DeviceCommands.sendKey`, the AF/TA toggles rewrite the shared `DeviceCommands.rdsData` array
 * before sending it, and seek bar drags write a two-byte frequency into the shared
 * `DeviceCommands.frequencyData`. `onCreate` must set `volumePanel` and `radioState` before
 * `initViews`, which rebinds every view and runs again after each configuration change.
 */
package com.ixvotix.treo;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.audio.DspDataManager;
import app.audio.ui.EqualizerModeDialog;
import app.eq.listener.OnDataListener;
import app.eq.model.RadioTuner;

import com.ixvotix.troe.R;
import com.ixvotix.treo.view.FloatingVolumePanel;

import java.util.ArrayList;
import java.util.List;

import util.AppLog;
import app.radio.RadioChannel;
import app.log.Logger;

/**
 * One instance serves as the listener for clicks, long clicks, the seek bar and incoming device
 * data. The public view fields are reassigned every time `initViews` runs against a freshly set
 * layout.
 */
public class RadioActivity extends AppCompatActivity implements OnDataListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnLongClickListener {

    /**
     * Created once in `onCreate` and kept across configuration changes. `initViews` calls `init()`
     * on it each time the layout is rebuilt.
     */
    private FloatingVolumePanel volumePanel;
    public RelativeLayout radioLayout;
    public LinearLayout rdsLayout;
    /**
     * Rebuilt on every `initViews` call. Apart from its listener, this class uses only its
     * `modeTextIds` table to label `listButton`.
     */
    private EqualizerModeDialog presetMenu;
    private Button listButton;
    /**
     * Shared tuner model. The activity reads it for every display update and writes the AF and TA
     * flags into it when those indicators are tapped.
     */
    private RadioTuner radioState;

    public TextView afText, taText, ptyText;
    public ImageView centerPreView, centerNextView, stereoscopicView, searchView, preView, nextView, stView, locView;
    public LinearLayout frequencyBottom1, frequencyBottom2, frequencyBottom3, frequencyBottom4, frequencyBottom5, frequencyBottom6;
    public TextView frequencyShow1, frequencyShow2, frequencyShow3, frequencyShow4, frequencyShow5, frequencyShow6;
    public TextView unitText, frequencyUnit1, frequencyUnit2, frequencyUnit3, frequencyUnit4, frequencyUnit5, frequencyUnit6;
    public TextView bandText, currentFrequency;
    public TextView frequencyItem1, frequencyItem2, frequencyItem3;
    public SeekBar seekBar;
    /**
     * Index i in this list and in `frequencyTexts` is preset slot i+1. The preset arrays read in
     * `updateFrequencyItems` are indexed by the same i, so they need at least six entries.
     */
    public List<LinearLayout> bottomLayouts = new ArrayList<>();
    public List<TextView> frequencyTexts = new ArrayList<>();
    /**
     * Last seek bar position sent during a user drag. `onProgressChanged` compares against it so
     * an unchanged position is not sent again.
     */
    public int progress = 0;

    /**
     * Request codes for `startActivityForResult`. Only `REQUEST_EQ` is acted on when a result
     * returns.
     */
    private static final int REQUEST_PTY = 17185;
    private static final int REQUEST_EQ = 10086;

    /**
     * Shows the ST icon only in FM. For AM it uses INVISIBLE rather than GONE, so the icon's space
     * in the layout is kept.
     */
    private void updateSearchVisibility() {
        stView.setVisibility(radioState.isFm() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A mute status of 0 selects the mute drawable and any other value selects the normal one. The
     * status is read fresh on each call, from `onResume` and on type-5 data.
     */
    private void updateStereoscopicIcon() {
        DspDataManager helper = DspDataManager.getInstance();
        int muteStatus = helper.getHandler().getMuteStatus();
        stereoscopicView.setImageResource(
                muteStatus == 0 ? R.drawable.radio_bottom_stereoscopic_mute : R.drawable.radio_bottom_stereoscopic
        );
    }

    /**
     * With an empty channel list the band label and AF/TA indicators keep their old state, but the
     * seek bar, presets and ST/LOC icons are still refreshed. The AF indicator follows the tuner's
     * volume flag and TA follows its balance flag, the same pairing `onClick` uses when toggling
     * them.
     */
    public void refreshDisplay() {
        if (radioState.getChannels().size() != 0) {
            // Used as an index into the channel list without a range check, so it must stay below
            // the list's size.
            int currentIndex = radioState.getCurrentIndex();
            setRdsIndicator(R.id.radio_rds_af, radioState.getTunerVolume() == 1);
            setRdsIndicator(R.id.radio_rds_ta, radioState.getTunerBalance() == 1);

            // The label joins band name and number with a dash, for example band name "FM" and
            // number 2 give "FM-2".
            bandText.setText(((RadioChannel) radioState.getChannels().get(currentIndex)).getBandName() + "-" + ((RadioChannel) radioState.getChannels().get(currentIndex)).getBandNumber());
            // The RDS row is hidden for AM only while the mode flag is 1. With any other flag this
            // method leaves the row's visibility unchanged.
            if (DspDataManager.getInstance().getModeFlag() == 1) {
                // Appending "" turns a null band name into "null" instead of throwing. The match
                // against "AM" is exact and case-sensitive.
                if ("AM".equals(((RadioChannel) radioState.getChannels().get(currentIndex)).getBandName() + "")) {
                    rdsLayout.setVisibility(View.INVISIBLE);
                } else {
                    rdsLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        // `refreshSeekBar` runs before `updateFrequencyItems` and the icon updates, so the bar's
        // maximum matches the current band before any progress is set.
        refreshSeekBar();
        updateFrequencyItems();
        // Stereo mode 0 shows the ST drawable and any other value shows mono. Local mode 0 shows
        // DX and any other value shows LOC, the same mapping subtypes 4 and 5 apply to byte 4 in
        // `onDataReceived`.
        stView.setImageResource(
                DspDataManager.getHandler().stereoMode == 0 ?
                        R.drawable.radio_bottom_st :
                        R.drawable.radio_bottom_mono
        );
        locView.setImageResource(
                DspDataManager.getHandler().localMode == 0 ?
                        R.drawable.radio_bottom_dx :
                        R.drawable.radio_bottom_loc
        );
    }

    /**
     * Runs after each `setContentView`, from `onCreate` and `onConfigurationChanged`. It binds
     * every view from the current layout, registers this activity as the listener on each, then
     * paints everything from `radioState`.
     */
    public void initViews() {
        volumePanel.init();
        presetMenu = new EqualizerModeDialog(this);

        // 设置监听器
        presetMenu.setListener(new EqualizerModeDialog.OnModeSelectedListener() {
            @Override
            public void onModeSelected(int mode) {
                listButton.setText(mode);
            }
        });


        // `radioLayout` must be found before `applyOrientation` below uses it.
        radioLayout = findViewById(R.id.radio_layout);
        findViewById(R.id.block_btn).setOnClickListener(this);
        DeviceCommands.setupActivity(this, false);
        DeviceCommands.applyOrientation(radioLayout, getResources().getConfiguration().orientation);
        // `initViews` runs again on every configuration change. Without clearing, both lists would
        // grow to twelve entries and the loops would keep updating views from the discarded
        // layout.
        bottomLayouts.clear();
        frequencyTexts.clear();

        rdsLayout = findViewById(R.id.radio_rds);
        // Starting visibility of the RDS row. A mode flag of 0 hides it and any other value shows
        // it. Later type-4, subtype-3 messages can change it.
        rdsLayout.setVisibility(DspDataManager.getInstance().getModeFlag() == 0 ? View.INVISIBLE : View.VISIBLE);

        // 初始化顶部功能图标
        centerPreView = findViewById(R.id.radio_center_pre);
        centerNextView = findViewById(R.id.radio_center_next);
        stereoscopicView = findViewById(R.id.radio_buttom_stereoscopic);
        searchView = findViewById(R.id.radio_buttom_search);
        preView = findViewById(R.id.radio_buttom_pre);
        nextView = findViewById(R.id.radio_buttom_next);
        stView = findViewById(R.id.radio_buttom_st);
        locView = findViewById(R.id.radio_buttom_loc);

        // 设置点击事件监听器
        centerPreView.setOnClickListener(this);
        centerNextView.setOnClickListener(this);
        stereoscopicView.setOnClickListener(this);
        searchView.setOnClickListener(this);
        // `onLongClick` returns true for every view. A long press therefore consumes the gesture
        // and no click follows, even on views like `preView` and `nextView` whose long press sends
        // nothing.
        searchView.setOnLongClickListener(this);
        nextView.setOnClickListener(this);
        stView.setOnClickListener(this);
        locView.setOnClickListener(this);
        preView.setOnClickListener(this);
        nextView.setOnLongClickListener(this);
        preView.setOnLongClickListener(this);
        centerPreView.setOnLongClickListener(this);
        centerNextView.setOnLongClickListener(this);
        stereoscopicView.setOnLongClickListener(this);

        // 初始化RDS和相关文本
        afText = findViewById(R.id.radio_rds_af);
        taText = findViewById(R.id.radio_rds_ta);
        ptyText = findViewById(R.id.radio_rds_pty);
        // Tapping AF or TA flips the matching tuner flag and sends `rdsData`. Tapping PTY opens
        // the PTY list screen.
        afText.setOnClickListener(this);
        taText.setOnClickListener(this);
        ptyText.setOnClickListener(this);

        listButton = findViewById(R.id.yx_btn_list);
        listButton.setOnClickListener(this);
        // `getEqMode()` must be a valid index into `modeTextIds`. The same lookup is
        // repeated wherever the list label is refreshed.
        listButton.setText(presetMenu.modeTextIds[DspDataManager.getHandler().getEqMode()]);

        // 底部频率按钮初始化
        frequencyBottom1 = findViewById(R.id.radio_frequency_bottom_1);
        frequencyBottom2 = findViewById(R.id.radio_frequency_bottom_2);
        frequencyBottom3 = findViewById(R.id.radio_frequency_bottom_3);
        frequencyBottom4 = findViewById(R.id.radio_frequency_bottom_4);
        frequencyBottom5 = findViewById(R.id.radio_frequency_bottom_5);
        frequencyBottom6 = findViewById(R.id.radio_frequency_bottom_6);

        // 设置底部频率按钮的点击和长按监听器
        frequencyBottom1.setOnClickListener(this);
        frequencyBottom2.setOnClickListener(this);
        frequencyBottom3.setOnClickListener(this);
        frequencyBottom4.setOnClickListener(this);
        frequencyBottom5.setOnClickListener(this);
        frequencyBottom6.setOnClickListener(this);
        frequencyBottom1.setOnLongClickListener(this);
        frequencyBottom2.setOnLongClickListener(this);
        frequencyBottom3.setOnLongClickListener(this);
        frequencyBottom4.setOnLongClickListener(this);
        frequencyBottom5.setOnLongClickListener(this);
        frequencyBottom6.setOnLongClickListener(this);

        // 初始化底部布局列表
        bottomLayouts.add(frequencyBottom1);
        bottomLayouts.add(frequencyBottom2);
        bottomLayouts.add(frequencyBottom3);
        bottomLayouts.add(frequencyBottom4);
        bottomLayouts.add(frequencyBottom5);
        bottomLayouts.add(frequencyBottom6);

        unitText = findViewById(R.id.radio_current_unit);
        frequencyUnit1 = findViewById(R.id.radio_frequency_unit_1);
        frequencyUnit2 = findViewById(R.id.radio_frequency_unit_2);
        frequencyUnit3 = findViewById(R.id.radio_frequency_unit_3);
        frequencyUnit4 = findViewById(R.id.radio_frequency_unit_4);
        frequencyUnit5 = findViewById(R.id.radio_frequency_unit_5);
        frequencyUnit6 = findViewById(R.id.radio_frequency_unit_6);
        currentFrequency = findViewById(R.id.radio_current_frequency);
        frequencyShow1 = findViewById(R.id.radio_frequency_show_1);
        frequencyShow2 = findViewById(R.id.radio_frequency_show_2);
        frequencyShow3 = findViewById(R.id.radio_frequency_show_3);
        frequencyShow4 = findViewById(R.id.radio_frequency_show_4);
        frequencyShow5 = findViewById(R.id.radio_frequency_show_5);
        frequencyShow6 = findViewById(R.id.radio_frequency_show_6);

        // 初始化频率文本列表
        frequencyTexts.add(frequencyShow1);
        frequencyTexts.add(frequencyShow2);
        frequencyTexts.add(frequencyShow3);
        frequencyTexts.add(frequencyShow4);
        frequencyTexts.add(frequencyShow5);
        frequencyTexts.add(frequencyShow6);

        // 频段文本和频率项初始化
        bandText = findViewById(R.id.radio_current_band);
        bandText.setOnClickListener(this);

        frequencyItem1 = findViewById(R.id.tv_frequency_item1);
        frequencyItem2 = findViewById(R.id.tv_frequency_item2);
        frequencyItem3 = findViewById(R.id.tv_frequency_item3);

        // 初始化SeekBar
        seekBar = findViewById(R.id.radio_seekbar);
        seekBar.setOnSeekBarChangeListener(this);


        // `refreshDisplay` sets the progress from `getFreqProgress`. `showFrequency` then
        // overwrites it with `calcProgress` of the current frequency, so the last value set wins.
        refreshDisplay();
        showFrequency(radioState.getCurrentFreq());
    }

    /**
     * Used on initial display and on subtype-2 data. The text and unit come from the current
     * band's FM flag, and the bar position comes from `calcProgress`, which must fall within the
     * maximum set by `refreshSeekBar`.
     */
    public void showFrequency(int frequency) {
        boolean fm = radioState.isFm();
        currentFrequency.setText("" + DeviceCommands.formatFrequency(frequency, fm));
        setUnitText(fm ? "MHz" : "KHz");
        seekBar.setProgress(radioState.calcProgress(frequency));

    }

    /**
     * Maps an indicator's view id to its text view and gives it the `_d` background when enabled
     * or the `_n` background when not. Any other id is ignored.
     */
    public void setRdsIndicator(int component, boolean enabled) {
        switch (component) {
            case R.id.radio_rds_af:
                afText.setBackgroundResource(enabled ? R.drawable.radio_pty_bj_d : R.drawable.radio_pty_bj_n);
                break;
            case R.id.radio_rds_pty:
                ptyText.setBackgroundResource(enabled ? R.drawable.radio_pty_bj_d : R.drawable.radio_pty_bj_n);
                break;
            case R.id.radio_rds_ta:
                taText.setBackgroundResource(enabled ? R.drawable.radio_pty_bj_d : R.drawable.radio_pty_bj_n);
                break;
        }
    }

    /**
     * The maximum and the three scale labels are rewritten only when the progress range has
     * changed, for example on a band switch. The middle label is the integer midpoint: a minimum
     * of 8750 and a maximum of 10800 give (8750+10800)/2 = 9775. The progress and the ST icon
     * visibility are refreshed on every call.
     */
    public void refreshSeekBar() {
        if (radioState.getProgressRange() != seekBar.getMax()) {
            seekBar.setMax(radioState.getProgressRange());
            Logger.info("set seek bar data:" + seekBar.getMax());
            frequencyItem1.setText("" + DeviceCommands.formatFrequency(radioState.getChannelMin(), radioState.isFm()));
            frequencyItem2.setText("" + DeviceCommands.formatFrequency((radioState.getChannelMin() + radioState.getChannelMax()) / 2, radioState.isFm()));
            frequencyItem3.setText("" + DeviceCommands.formatFrequency(radioState.getChannelMax(), radioState.isFm()));
        } else {
            Logger.info("ignore set..");
        }
        seekBar.setProgress(radioState.getFreqProgress());
        updateSearchVisibility();
    }

    /**
     * Only the main unit label uses the argument. The six slot labels are always set to the digits
     * 1 to 6.
     */
    public void setUnitText(String unit) {
        unitText.setText(unit);
        frequencyUnit1.setText("1");
        frequencyUnit2.setText("2");
        frequencyUnit3.setText("3");
        frequencyUnit4.setText("4");
        frequencyUnit5.setText("5");
        frequencyUnit6.setText("6");
    }

    /**
     * With no channels, each slot's text comes from `getPresetFreq(i)` and the slot backgrounds
     * are left unchanged. Otherwise the current channel supplies both a highlight flag (1 means
     * highlighted) and a frequency for each slot.
     */
    public void updateFrequencyItems() {
        for (int i = 0; i < frequencyTexts.size(); i++) {
            if (radioState.getChannels().size() == 0) {
                frequencyTexts.get(i).setText("" + DeviceCommands.formatFrequency(radioState.getPresetFreq(i), radioState.isFm()));
            } else {
                if (((RadioChannel) radioState.getChannels().get(radioState.getCurrentIndex())).getPresetSelected()[i] == 1) {
                    bottomLayouts.get(i).setBackgroundResource(R.drawable.radio_pty_bj_d);
                } else {
                    bottomLayouts.get(i).setBackgroundResource(R.drawable.radio_pty_bj_n);
                }
                frequencyTexts.get(i).setText("" + DeviceCommands.formatFrequency(((RadioChannel) radioState.getChannels().get(radioState.getCurrentIndex())).getPresetFrequencies()[i], radioState.isFm()));
            }
        }
    }

    /**
     * For type 4, the unsigned byte at index 3 selects the action: 1 repaints everything, 2
     * updates the frequency, 3 updates the RDS indicators, and 4 and 5 set the ST/mono and DX/LOC
     * icons from byte 4. Any other subtype only gets logged. Type 4 needs at least 4 bytes, and
     * subtypes 4 and 5 need at least 5.
     */
    @Override
    public void onDataReceived(byte[] dataBuffer, int dataType) {
        if (dataType == 4) {
            if (DeviceCommands.toUnsigned(dataBuffer[3]) == 1) {
                refreshDisplay();
            } else if (DeviceCommands.toUnsigned(dataBuffer[3]) == 2) {
                showFrequency(radioState.getCurrentFreq());
            } else if (DeviceCommands.toUnsigned(dataBuffer[3]) == 3) {
                setRdsIndicator(R.id.radio_rds_af, radioState.getTunerVolume() == 1);
                setRdsIndicator(R.id.radio_rds_ta, radioState.getTunerBalance() == 1);
                // Byte 7 is optional and is read only when the buffer holds at least 8 bytes. It
                // is stored as the signed raw byte, and 0 hides the RDS row while any other value
                // shows it.
                if (dataBuffer.length > 7) {
                    DspDataManager.getInstance().setModeFlag(dataBuffer[7]);
                    if (dataBuffer[7] == 0) {
                        rdsLayout.setVisibility(View.INVISIBLE);
                    } else {
                        rdsLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else if (DeviceCommands.toUnsigned(dataBuffer[3]) == 4) {
                stView.setImageResource(DeviceCommands.toUnsigned(dataBuffer[4]) == 0 ? R.drawable.radio_bottom_st : R.drawable.radio_bottom_mono);
            } else if (DeviceCommands.toUnsigned(dataBuffer[3]) == 5) {
                locView.setImageResource(DeviceCommands.toUnsigned(dataBuffer[4]) == 0 ? R.drawable.radio_bottom_dx : R.drawable.radio_bottom_loc);
            }
            // Every type-4 buffer is logged in hex, including ones with an unrecognised subtype.
            Logger.debug("shouyinshuju456666:" + AppLog.toHex(dataBuffer));
        } else if (dataType == 5) {
            // A type-5 message carries nothing used here. The mute icon is re-read from the
            // handler instead.
            updateStereoscopicIcon();
        }
        // This is a separate `if`, not part of the chain above. It only runs for type 6 when slot
        // 3 passes `isSupportedChipId` and slot 4 is 0.
        if (dataType == 6 && DspDataManager.isSupportedChipId(dataBuffer[3]) && DeviceCommands.toUnsigned(dataBuffer[4]) == 0) {
            listButton.setText(presetMenu.modeTextIds[DspDataManager.getHandler().getEqMode()]);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list label is refreshed after the EQ screen closes, whatever its result code.
        // Results for `REQUEST_PTY` are not handled here.
        if (requestCode == REQUEST_EQ) {
            listButton.setText(presetMenu.modeTextIds[DspDataManager.getHandler().getEqMode()]);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        int request;
        switch (view.getId()) {
            case R.id.block_btn:
                Intent resultIntent = new Intent();
                resultIntent.putExtra("result_key", "result_value");
                // Returns RESULT_OK with a fixed extra to whichever activity started this one,
                // then closes the screen.
                setResult(RESULT_OK, resultIntent);
                super.onBackPressed();
                return;
            case R.id.radio_buttom_stereoscopic:
                // Command 2 goes out on every press, before the volume panel logic below decides
                // whether to send it again.
                DeviceCommands.sendKey(2);
                // `volumePanelShown` is static on `ModeActivity`, and this class never clears it.
                // Only the first press across all instances can send command 2 a second time and
                // show the volume panel. Every later press hides the panel.
                if(!ModeActivity.volumePanelShown) {
                    if (DspDataManager.getHandler().getMuteStatus() == 0) {
                        DeviceCommands.sendKey(2);
                    }
                    ModeActivity.volumePanelShown = true;
                    volumePanel.setVolumeVisible(true);
                    Logger.info("显示111");
                }else{
                    Logger.info("显示2222");
                    volumePanel.setVolumeVisible(false);
                }
                return;
            case R.id.radio_buttom_st:
                request = 13;
                break;
            case R.id.radio_buttom_loc:
                request = 38;
                break;
            case R.id.radio_rds_af:
                // Any value other than 1 flips to 1, and 1 flips to 0. `rdsData` is a shared
                // static array filled in place, with TA (balance) in byte 3, AF (volume) in byte 4
                // and tone in byte 5. The indicator is updated from local state before the data is
                // sent.
                radioState.setTunerVolume(radioState.getTunerVolume() == 1 ? 0 : 1);
                DeviceCommands.rdsData[3] = (byte) radioState.getTunerBalance();
                DeviceCommands.rdsData[4] = (byte) radioState.getTunerVolume();
                DeviceCommands.rdsData[5] = (byte) radioState.getTunerTone();
                setRdsIndicator(R.id.radio_rds_af, radioState.getTunerVolume() == 1);
                DeviceCommands.sendData(DeviceCommands.rdsData);
                return;
            case R.id.radio_rds_pty:
                intent = new Intent();
                intent.setClass(this, PtyListActivity.class);
                startActivityForResult(intent, REQUEST_PTY);
                return;
            case R.id.radio_rds_ta:
                // Same byte layout as the AF case, with the balance flag toggled instead. Both
                // cases always send all three flags together.
                radioState.setTunerBalance(radioState.getTunerBalance() == 1 ? 0 : 1);
                DeviceCommands.rdsData[3] = (byte) radioState.getTunerBalance();
                DeviceCommands.rdsData[4] = (byte) radioState.getTunerVolume();
                DeviceCommands.rdsData[5] = (byte) radioState.getTunerTone();
                setRdsIndicator(R.id.radio_rds_ta, radioState.getTunerBalance() == 1);
                DeviceCommands.sendData(DeviceCommands.rdsData);
                return;
            case R.id.radio_buttom_pre:
                request = 28;
                break;
            case R.id.radio_buttom_next:
                request = 27;
                break;
            case R.id.yx_btn_list:
                Logger.info("dddddddddddddddd");
                // Opens the EQ screen. When it closes, `onActivityResult` refreshes the mode
                // label.
                intent = new Intent(this, AP3768EQActivity_FY6.class);
                startActivityForResult(intent, REQUEST_EQ);
                return;

            case R.id.radio_current_band:
                request = 11;
                break;
            case R.id.radio_frequency_bottom_1:
                request = 15;
                break;
            case R.id.radio_frequency_bottom_2:
                request = 16;
                break;
            case R.id.radio_frequency_bottom_3:
                request = 17;
                break;
            case R.id.radio_frequency_bottom_4:
                request = 18;
                break;
            case R.id.radio_frequency_bottom_5:
                request = 19;
                break;
            case R.id.radio_frequency_bottom_6:
                request = 20;
                break;
            case R.id.radio_buttom_search:
                request = 12;
                break;
            case R.id.radio_center_pre:
                request = 8;
                break;
            case R.id.radio_center_next:
                request = 10;
                break;
            default:
                return;
        }
        // The single send point for every key code chosen by the `break` cases above.
        DeviceCommands.sendKey(request);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The layout is re-inflated and every view rebound. `volumePanel` and `radioState` survive
        // from `onCreate`.
        setContentView(R.layout.activity_radio);
        initViews();
    }


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_radio);
        DeviceCommands.setupActivity(this, false);
        // `volumePanel` and `radioState` must exist before `initViews`, which calls
        // `volumePanel.init()` and reads `radioState` throughout.
        volumePanel = new FloatingVolumePanel(this);
        radioState = DspDataManager.getHandler().getRadioTuner();
        initViews();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks slot 1 of `sourceActive` when this screen is destroyed.
        DeviceCommands.sourceActive[1] = true;
    }

    @Override
    public boolean onLongClick(View view) {
        int command;
        switch (view.getId()) {
            case R.id.radio_buttom_search:
                command = 37;
                break;
            case R.id.radio_buttom_stereoscopic:
                command = 2;
                break;
            case R.id.radio_frequency_bottom_1:
                command = 30;
                break;
            case R.id.radio_frequency_bottom_2:
                command = 31;
                break;
            case R.id.radio_frequency_bottom_3:
                command = 32;
                break;
            case R.id.radio_frequency_bottom_4:
                command = 33;
                break;
            case R.id.radio_frequency_bottom_5:
                command = 34;
                break;
            case R.id.radio_frequency_bottom_6:
                command = 35;
                break;
            default:
                return true;
        }
        DeviceCommands.sendKey(command);
        return true;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int barProgress, boolean fromUser) {
        if (fromUser) {
            // The frequency goes out as high byte and low byte
            if (progress != barProgress) {
                progress = barProgress;
                currentFrequency.setText("" + DeviceCommands.formatFrequency(radioState.tuneToProgress(barProgress), radioState.isFm()));
                // For example, a tuned value of 10170 gives 10170/256 = 39 (0x27) and 10170%256 =
                // 186 (0xBA). The cast keeps only the low 8 bits, so values above 65535 lose their
                // high part.
                DeviceCommands.frequencyData[3] = (byte) (radioState.tuneToProgress(barProgress) / 256);
                DeviceCommands.frequencyData[4] = (byte) (radioState.tuneToProgress(barProgress) % 256);
                Logger.debug("send:" + radioState.tuneToProgress(barProgress) + " " + AppLog.toHex(DeviceCommands.frequencyData));
                DeviceCommands.sendDataImmediately(DeviceCommands.frequencyData);
            } else if (barProgress == 0 || barProgress == seekBar.getMax()) {
                progress = barProgress;
                currentFrequency.setText("" + DeviceCommands.formatFrequency(radioState.tuneToProgress(barProgress), radioState.isFm()));
                DeviceCommands.frequencyData[3] = (byte) (radioState.tuneToProgress(barProgress) / 256);
                DeviceCommands.frequencyData[4] = (byte) (radioState.tuneToProgress(barProgress) % 256);
                Logger.debug("send:" + radioState.tuneToProgress(barProgress) + " " + AppLog.toHex(DeviceCommands.frequencyData));
                DeviceCommands.sendDataImmediately(DeviceCommands.frequencyData);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        DeviceCommands.applyOrientation(radioLayout, getResources().getConfiguration().orientation);
        ModeActivity.setDataSender(this);
        stView.setSelected(radioState.getMode() == 0);
        updateSearchVisibility();
        updateStereoscopicIcon();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onStop() {
        // `stopSession` is called only when `ModeActivity.isAppInForeground` reports false. Moving
        // to another screen while it reports true leaves the session running.
        super.onStop();
        if (!ModeActivity.isAppInForeground(this)) {
            DeviceCommands.stopSession();
        }
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // This resends the bar's progress when the drag ends, using the queued `sendData` rather
        // than `sendDataImmediately`. `progress` is taken from the bar first, as a touch that does
        // not move the thumb reports no change.
        progress = seekBar.getProgress();
        currentFrequency.setText("" + DeviceCommands.formatFrequency(radioState.tuneToProgress(progress), radioState.isFm()));
        // Same high/low byte split as in `onProgressChanged`. It reuses the same shared
        // `frequencyData` array, so the most recent write decides what is sent.
        DeviceCommands.frequencyData[3] = (byte) (radioState.tuneToProgress(progress) / 256);
        DeviceCommands.frequencyData[4] = (byte) (radioState.tuneToProgress(progress) % 256);
        Logger.debug("stop send:" + radioState.tuneToProgress(progress) + " " + AppLog.toHex(DeviceCommands.frequencyData));
        DeviceCommands.sendData(DeviceCommands.frequencyData);
    }
}
