/*
 * A screen for a connected audio device: it shows and edits equalizer modes, per-band filter
 * settings, four band channels and DSP parameters, then writes the edited values into shared
 * DeviceCommands byte buffers and sends them. State lives in the equalizerState object from
 * DspDataManager and in static EqSettings fields, so it outlives this activity instance. bindViews
 * wires every control to this activity as listener and then pulls that state into the views. User
 * input runs through onClick, the slider callbacks, onCheckedChanged and the chart callbacks, each
 * of which updates state and then sends a packet. onDataReceived refreshes part of the screen from
 * a one-byte selector. onCreate must set the layout and fetch equalizerState before bindViews,
 * because bindViews reads both.
 */
package com.ixvotix.treo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.audio.DspDataManager;
import app.audio.EqSettings;
import app.eq.listener.ImageSlot;
import app.eq.listener.OnDataListener;

import com.easyway.eqview.EQView;
import com.ixvotix.troe.R;
import com.ixvotix.treo.view.ScrollViewCustom;
import com.ixvotix.treo.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;

import chart.EqBandParams;
import chart.EqDeviceListener;

/**
 * EQ效果Activity
 */
public class EQActivity extends AppCompatActivity implements View.OnClickListener, OnDataListener,
        CompoundButton.OnCheckedChangeListener, VerticalSeekBar.OnSeekChangeListener, ViewTreeObserver.OnGlobalLayoutListener, EqDeviceListener

  {
    /**
     * Static, so the chosen tab survives a new instance of this activity in the same process;
     * bindViews restores it through selectTab. The reset id is never stored here.
     */
    public  static  int selectedTabId = R.id.eq_buttom_sound_effect;               //当前选中的  :"均衡器、DSP、均衡器效果"按钮的id,默认效果选中
    /**
     * Index of the band whose filter type, Q, gain and frequency the controls edit. It is static
     * and shared by applyMode, selectFilterType and sendEqBandParams, and onEqSettingsLoaded
     * changes it when the chart did not handle the event.
     */
    public static  int currentBand; // 当前选中EQ的频带序号
    public VerticalSeekBar qSeekBar;
    public VerticalSeekBar levelSeekBar;
    public VerticalSeekBar proportionSeekBar;
    public VerticalSeekBar startTimeSeekBar;
    public VerticalSeekBar releaseTimeSeekBar;
    public VerticalSeekBar topLeftSeekBar1;
    public VerticalSeekBar topLeftSeekBar2;
    public VerticalSeekBar bottomLeftSeekBar1;
    public VerticalSeekBar bottomLeftSeekBar2;
    public VerticalSeekBar topRightSeekBar1;
    public VerticalSeekBar topRightSeekBar2;
    public VerticalSeekBar bottomRightSeekBar1;
    public VerticalSeekBar bottomRightSeekBar2;
    public LinearLayout dspLayout;
    public LinearLayout balanceLayout;
    public LinearLayout soundEffectLayout;
    public ConstraintLayout eqRootLayout;
    public TextView qShowText;
    public TextView levelShowText;
    public TextView proportionShowText;
    public TextView startTimeShowText;
    public TextView releaseTimeShowText;
    public TextView topLeftText1;
    public TextView topLeftText2;
    public TextView bottomLeftText1;
    public TextView bottomLeftText2;
    public TextView topRightText1;
    public TextView topRightText2;
    public TextView bottomRightText1;
    public TextView bottomRightText2;
    public CheckBox band1CheckBox;
    public CheckBox band2CheckBox;
    public CheckBox band3CheckBox;
    public CheckBox band4CheckBox;
    public ImageView soundModeSoftIcon;
    public ImageView userModeIcon;
    public ImageView rockModeIcon;
    public ImageView originalModeIcon;
    public ImageView popularModeIcon;
    public ImageView onSiteModeIcon;
    public ImageView danceModeIcon;
    public ImageView classicalModeIcon;
    public ImageView qualcommEqIcon;
    public ImageView bandpassEqIcon;
    public ImageView lowpassEqIcon;
    public ImageView highScaffoldingEqIcon;
    public ImageView bottomScaffoldingEqIcon;
    public ImageView dsp3dSwitchImage;
    public ImageView balanceEqIcon;
    public ImageView dspSwitchImage;
    public EQView eqChartView;
    public ImageView preImage;
    public ImageView nextImage;
    public TextView resetButton;
    public TextView soundEffectTabButton;
    public TextView balanceTabButton;
    public TextView dspTabButton;
    public TextView dspShieldText;
    public TextView soundShieldingText1;
    public TextView soundShieldingText2;
    /**
     * Assigned in onCreate just before bindViews; every method that reads it depends on that
     * order.
     */
    private EqSettings equalizerState;
    /**
     * Holds ImageSlot pairs of view id and icon for the mode buttons; highlightMode matches ids
     * against them. bindViews clears the list before refilling it, so a rebind after a layout
     * reload drops the old views instead of adding duplicates.
     */
    public List modeButtons = new ArrayList<ImageSlot>();
    /**
     * Filter-type icons kept the same way as modeButtons; highlightFilterButton compares ids
     * against this list.
     */
    public List eqButtons = new ArrayList<ImageSlot>();
    public ScrollViewCustom effectScrollView;
    /**
     * One value shared by every slider. onStartTrackingTouch seeds it with the touched slider's
     * progress, onProgressChanged updates it, and onStopTrackingTouch sends it.
     */
    public int lastSliderValue = 0;                                         //拖动滑块变换监听器的数值

    /**
     * 刷新图表显示
     */
    private void refreshChart()
    {
        // Passes the gain of bands 0 through 13 to the chart with one R call per band, then calls
        // d once after all 14 are set.
        for (int i = 0; i < 14; i++)
        {

            eqChartView.R(i, equalizerState.getBandGain(i));
        }
        eqChartView.d();

    }

    /**
     * 设置当前频带的滤波器类型
     * @param filterType
     */
    private void selectFilterType(int filterType)
    {
        // Only stores and displays the type; nothing is sent here. onClick sends the band packet
        // afterwards, and applyMode calls this method just to resync the buttons.
        equalizerState.setBandFilterType(currentBand, filterType);
        // filterTypeToButtonId also writes EqSettings.selectedBand as a side effect, so each call
        // here updates that static field too.
        highlightFilterButton(filterTypeToButtonId(filterType));
        eqChartView.setEqFilterTyp(filterType);
    }

    /**
     * 应用模式
     * @param mode
     */

    private void applyMode(int mode)
    {
        // Sets the mode, then redraws the filter buttons, the Q slider and text for currentBand,
        // and the chart from the stored state. It sends nothing, so it can be called repeatedly
        // from focus, layout and data callbacks.
        equalizerState.setMode(mode);
        // The instance mode and the static EqSettings.currentMode are kept in step; bindViews,
        // onWindowFocusChanged, onGlobalLayout and onDataReceived read the static one.
        EqSettings.currentMode = mode;
        selectFilterType(equalizerState.getBandFilterType(currentBand));
        qSeekBar.setProgress(equalizerState.getBandQ(currentBand));
        qShowText.setText( equalizerState.getBandQ(currentBand)+"");
        refreshChart();
    }


    /**
     * 发送EQband设置
     *
     * @param needAck 是否需要ACK
     */
    public void sendBandSettings(boolean needAck)
    {
        // Packs every row of bandValues into bandBuffer starting at byte 3, with three bytes per
        // row.
        for (int r = 0; r < EqSettings.bandValues.length; r++)
        {

            for (int c = 0; c < EqSettings.bandValues[r].length; c++)
            {

                // Row r, column c goes to byte r*3+3+c. For example, row 2 column 1 lands at
                // 2*3+3+1 = 10. The stride of 3 requires each row to hold at most three entries,
                // or a row would overwrite the next one. The byte cast keeps only the low 8 bits
                // of each value.
                DeviceCommands.bandBuffer[r * 3 + 3 + c] = (byte)EqSettings.bandValues[r][c];

            }
        }
        // true goes through sendDataImmediately and false through sendData. The buffer is the
        // shared static array, filled in place.
        if (needAck)
        {
            DeviceCommands.sendDataImmediately(DeviceCommands.bandBuffer);

        }
        else
        {
            DeviceCommands.sendData(DeviceCommands.bandBuffer);

        }
    }


    /**
     * 发送dsp设置
     *
     * @param needAck 是否需要ACK
     */

    public void sendDspSettings(boolean needAck)
    {
        // Edits the shared dspBuffer in place: bytes 3 to 6 get the four DSP parameters and byte 7
        // the DSP switch. Bytes 0 to 2 are left as they are.
        byte[] packet = DeviceCommands.dspBuffer;
        packet[3] = (byte)equalizerState.getDspParams()[0];
        packet[4] = (byte)equalizerState.getDspParams()[1];
        packet[5] = (byte)equalizerState.getDspParams()[2];
        packet[6] = (byte)equalizerState.getDspParams()[3];
        packet[7] = (byte)equalizerState.getDspSwitch();
        if (needAck)
        {
            DeviceCommands.sendDataImmediately(packet);

        }
        else
        {
            DeviceCommands.sendData(packet);

        }
    }

    /**
     * 发送EQ band参数
     *
     * @param useBandIndex   为true时使用bandIndex，否则使用当前选中的频带
     * @param bandIndex      频带序号
     * @param isPress        是否需要ACK
     */

    public void sendEqBandParams(boolean useBandIndex, int bandIndex, boolean isPress)
    {
        // When useBandIndex is false, the bandIndex argument is ignored and currentBand is sent.
        if (!useBandIndex)
        {
            bandIndex = currentBand;
        }
        // Fills the shared bandParamBuffer in place for one band: index, frequency as two bytes,
        // gain code, filter type and Q.
        byte[] packet = DeviceCommands.bandParamBuffer;
        packet[3] = (byte) bandIndex;
        // The frequency is split high byte first. For example, 1000 gives 1000/256 = 3 and
        // 1000%256 = 232, and 232 stored as a byte is bit pattern 0xE8.
        packet[4] = (byte) (equalizerState.getBandFrequency(bandIndex) / 256);
        packet[5] = (byte) (equalizerState.getBandFrequency(bandIndex) % 256);
        // Uses the gain code from the state rather than the float gain that refreshChart shows.
        packet[6] = (byte) (equalizerState.getBandGainCode(bandIndex));
        packet[7] = (byte) equalizerState.getBandFilterType(bandIndex);
        packet[8] = (byte) equalizerState.getBandQ(bandIndex);
        // Like the other senders, true uses sendDataImmediately and false uses sendData.
        if (isPress)
        {

            DeviceCommands.sendDataImmediately(packet);

        }
        else
        {
            DeviceCommands.sendData(packet);

        }

    }

    /**
     * 更新滚动条的值
     * @param progressBarId progressBar的id
     * @param currentProgressStatus progress的当前值
     */
    public void updateBandProgress(int progressBarId, int currentProgressStatus, boolean isPressed)
    {
        // Maps a slider id to its state field and label. Top-left sets bandValues row 0, top-right
        // row 1, bottom-left row 2 and bottom-right row 3. The ...1 sliders set column 0 and the
        // ...2 sliders set column 1. These eight cases break and fall to sendBandSettings; the Q
        // and DSP cases send their own packet and return before it.
        switch (progressBarId)
        {
            case R.id.eq_top_left_progressbar1:
                EqSettings.bandValues[0][0] = currentProgressStatus;
                // Column 0 is shown 10 lower in dB. For example, progress 13 shows "3dB" and
                // progress 0 shows "-10dB". refreshBandControls uses the same offset.
                topLeftText1.setText("" +(currentProgressStatus-10)+"dB");
                break;
            case R.id.eq_top_left_progressbar2:
                EqSettings.bandValues[0][1] = currentProgressStatus;
                topLeftText2.setText("" +currentProgressStatus+"ms");
                break;
            case R.id.eq_bottom_left_progressbar1:
                EqSettings.bandValues[2][0] = currentProgressStatus;
                bottomLeftText1.setText("" +(currentProgressStatus-10)+"dB");
                break;
            case R.id.eq_bottom_left_progressbar2:
                EqSettings.bandValues[2][1] = currentProgressStatus;
                bottomLeftText2.setText("" +currentProgressStatus+"ms");
                break;
            case R.id.eq_top_right_progressbar1:
                EqSettings.bandValues[1][0] = currentProgressStatus;
                topRightText1.setText("" + (currentProgressStatus - 10) + "dB");
                break;
            case R.id.eq_top_right_progressbar2:
                EqSettings.bandValues[1][1] = currentProgressStatus;
                topRightText2.setText("" +currentProgressStatus+"ms");
                break;
            case R.id.eq_bottom_right_progressbar1:
                EqSettings.bandValues[3][0] = currentProgressStatus;
                bottomRightText1.setText("" +(currentProgressStatus-10)+"dB");
                break;
            case R.id.eq_bottom_right_progressbar2:
                EqSettings.bandValues[3][1] = currentProgressStatus;
                bottomRightText2.setText("" +currentProgressStatus+"ms");
                break;
            case R.id.eq_sound_effect_q_progressbar:
                // The Q value updates the chart, the label and the state for currentBand, then
                // sends that band's full parameter packet.
                eqChartView.setQFactor(currentProgressStatus);
                qShowText.setText(""+currentProgressStatus);
                equalizerState.setBandQ(currentBand,currentProgressStatus);
                sendEqBandParams(false, currentBand, isPressed);
                return;
            case R.id.eq_dsp_level_progressbar:
                // Level is shown 80 lower in dB. For example, progress 80 shows "0dB" and 60 shows
                // "-20dB". Proportion below is shown one higher, so 0 shows "1".
                equalizerState.getDspParams()[0] = currentProgressStatus;

                levelShowText.setText("" +(currentProgressStatus-80)+"dB");
                sendDspSettings(isPressed);
                return;
            case R.id.eq_dsp_proportion_progressbar:
                equalizerState.getDspParams()[1] = currentProgressStatus ;
                proportionShowText.setText("" +(currentProgressStatus +1));
                sendDspSettings(isPressed);
                return;
            case R.id.eq_dsp_start_time_progressbar:
                equalizerState.getDspParams()[2] = currentProgressStatus ;
                startTimeShowText.setText("" +currentProgressStatus+"ms");
                sendDspSettings(isPressed);
                return;
            // Release time has no return of its own. It falls through to default and returns
            // there, so like the other DSP cases it does not reach sendBandSettings.
            case R.id.eq_dsp_release_time_progressbar:
                equalizerState.getDspParams()[3] = currentProgressStatus ;
                releaseTimeShowText.setText("" +currentProgressStatus+"ms");
                sendDspSettings(isPressed);
            default:
                return;
        }
        // Reached only by the eight band-channel slider cases.
        sendBandSettings(isPressed);
    }



    /**
     * 将模式转为控件id
     * @param mode
     * @return
     */
    public int modeToButtonId(int mode)
    {
        // Inverse of the mode numbers that onClick sends: 0 user, 2 classical, 3 dance, 4 on site,
        // 5 popular. 1 and any other number fall to the soft button.
        switch (mode)
        {
            case 0:
                return R.id.eq_sound_effect_mode_user;
            case 2:
                return R.id.eq_sound_effect_mode_classical;
            case 3:
                return R.id.eq_sound_effect_mode_dance_music;
            case 4:
                return R.id.eq_sound_effect_mode_on_site;
            case 5:
                return R.id.eq_sound_effect_mode_popular;

            default:
                return R.id.eq_sound_effect_mode_soft;
        }
    }


    /**
     * The array position is the filter type: 0 bottom scaffolding, 1 balance, 2 high scaffolding,
     * 3 lowpass, 4 bandpass, 5 the last icon. onClick passes the same numbers to selectFilterType.
     */
    private static final int[] filterButtonIds = {
            R.id.eq_sound_effect_eq_bottom_scaffolding,
            R.id.eq_sound_effect_eq_balance,
            R.id.eq_sound_effect_eq_high_scaffolding,
            R.id.eq_sound_effect_eq_lowpass,
            R.id.eq_sound_effect_eq_bandpass,
            R.id.eq_sound_effect_eq_qualcomm
    };
    /**
     * 将滤波器类型转为控件id
     * @param filterType 滤波器类型
     * @return
     */
    public int filterTypeToButtonId(int filterType)
    {
        // selectedBand is written before the range check, so even an out-of-range type is stored
        // there.
        EqSettings.selectedBand = filterType;
        if (filterType >= 0 && filterType < filterButtonIds.length)
        {
            return filterButtonIds[filterType];
        }
        // An out-of-range type returns 0, which matches no view id. highlightFilterButton then
        // leaves every filter button unhighlighted.
        return 0;
        }


    /**
     * 绑定控件，初始化数据
     */

    public void bindViews()
    {

        // Must run after setContentView, since every field is looked up in the current layout.
        // onConfigurationChanged calls it again after reloading the layout, so each field is
        // reassigned to the new views.
        resetButton = findViewById(R.id.eq_buttom_reset);
        balanceTabButton  =findViewById(R.id.eq_buttom_balance);
        dspTabButton = findViewById(R.id.eq_buttom_dsp);
        soundEffectTabButton = findViewById(R.id.eq_buttom_sound_effect);
//        底部四个按钮
        resetButton.setOnClickListener(this);
        balanceTabButton.setOnClickListener(this);
        dspTabButton.setOnClickListener(this);
        soundEffectTabButton.setOnClickListener(this);

        soundEffectLayout = findViewById(R.id.eq_sound_effect_layout);
        dspLayout = findViewById(R.id.eq_dsp_layout);
        balanceLayout = findViewById(R.id.eq_balance_layout);
//均衡器效果里面的模式
        soundModeSoftIcon  =findViewById(R.id.eq_sound_effect_mode_soft);
        userModeIcon = findViewById(R.id.eq_sound_effect_mode_user);
        rockModeIcon = findViewById(R.id.eq_sound_effect_mode_rock);
        originalModeIcon = findViewById(R.id.eq_sound_effect_mode_original_sound);
        popularModeIcon = findViewById(R.id.eq_sound_effect_mode_popular);
        onSiteModeIcon = findViewById(R.id.eq_sound_effect_mode_on_site);
        danceModeIcon = findViewById(R.id.eq_sound_effect_mode_dance_music);
        classicalModeIcon = findViewById(R.id.eq_sound_effect_mode_classical);
        soundModeSoftIcon.setOnClickListener(this);
        userModeIcon.setOnClickListener(this);
        rockModeIcon.setOnClickListener(this);
        originalModeIcon.setOnClickListener(this);
        popularModeIcon.setOnClickListener(this);
        onSiteModeIcon.setOnClickListener(this);
        danceModeIcon.setOnClickListener(this);
        classicalModeIcon.setOnClickListener(this);
        // Cleared first so that a second bindViews does not keep slots for views from the previous
        // layout.
        modeButtons.clear();
        modeButtons.add(new ImageSlot(R.id.eq_sound_effect_mode_soft,soundModeSoftIcon));
        modeButtons.add(new ImageSlot(R.id.eq_sound_effect_mode_user,userModeIcon));
        modeButtons.add(new ImageSlot(R.id.eq_sound_effect_mode_rock,rockModeIcon));
        modeButtons.add(new ImageSlot(R.id.eq_sound_effect_mode_original_sound,originalModeIcon));
        modeButtons.add(new ImageSlot(R.id.eq_sound_effect_mode_popular,popularModeIcon));
        modeButtons.add(new ImageSlot(R.id.eq_sound_effect_mode_on_site,onSiteModeIcon));
        modeButtons.add(new ImageSlot(R.id.eq_sound_effect_mode_dance_music,danceModeIcon));
        modeButtons.add(new ImageSlot(R.id.eq_sound_effect_mode_classical,classicalModeIcon));
//均衡器效果中的滤波器类型
        qualcommEqIcon = findViewById(R.id.eq_sound_effect_eq_qualcomm);
        bandpassEqIcon = findViewById(R.id.eq_sound_effect_eq_bandpass);
        lowpassEqIcon = findViewById(R.id.eq_sound_effect_eq_lowpass);
        highScaffoldingEqIcon = findViewById(R.id.eq_sound_effect_eq_high_scaffolding);
        bottomScaffoldingEqIcon = findViewById(R.id.eq_sound_effect_eq_bottom_scaffolding);
        // The 3D switch is wired here beside the filter icons, but it is not added to eqButtons.
        // onClick gives it its own toggle case.
        dsp3dSwitchImage = findViewById(R.id.eq_dsp_press_switch_3d);
        dsp3dSwitchImage.setOnClickListener(this);
        balanceEqIcon = findViewById(R.id.eq_sound_effect_eq_balance);
        qualcommEqIcon.setOnClickListener(this);
        bandpassEqIcon.setOnClickListener(this);
        lowpassEqIcon.setOnClickListener(this);
        highScaffoldingEqIcon.setOnClickListener(this);
        bottomScaffoldingEqIcon.setOnClickListener(this);
        balanceEqIcon.setOnClickListener(this);
        // Cleared for the same reason as modeButtons.
        eqButtons.clear();
        eqButtons.add(new ImageSlot(R.id.eq_sound_effect_eq_qualcomm,qualcommEqIcon));
        eqButtons.add(new ImageSlot(R.id.eq_sound_effect_eq_bandpass,bandpassEqIcon));
        eqButtons.add(new ImageSlot(R.id.eq_sound_effect_eq_lowpass,lowpassEqIcon));
        eqButtons.add(new ImageSlot(R.id.eq_sound_effect_eq_high_scaffolding,highScaffoldingEqIcon));
        eqButtons.add(new ImageSlot(R.id.eq_sound_effect_eq_bottom_scaffolding,bottomScaffoldingEqIcon));
        eqButtons.add(new ImageSlot(R.id.eq_sound_effect_eq_balance,balanceEqIcon));
//dsp的开关
        dspSwitchImage = findViewById(R.id.eq_dsp_press_switch);
        dspSwitchImage.setOnClickListener(this);
//均衡器频道的复选框
        band1CheckBox = findViewById(R.id.eq_checbox_1);
        band2CheckBox = findViewById(R.id.eq_checbox_2);
        band3CheckBox = findViewById(R.id.eq_checbox_3);
        band4CheckBox = findViewById(R.id.eq_checbox_4);
        band1CheckBox.setOnCheckedChangeListener(this);
        band2CheckBox.setOnCheckedChangeListener(this);
        band3CheckBox.setOnCheckedChangeListener(this);
        band4CheckBox.setOnCheckedChangeListener(this);
//Q值和DSP参数的textview
        qShowText = findViewById(R.id.eq_sound_effect_q_show);
        levelShowText = findViewById(R.id.eq_dsp_level_show);
        proportionShowText = findViewById(R.id.eq_dsp_proportion_show);
        startTimeShowText = findViewById(R.id.eq_dsp_start_time_show);
        releaseTimeShowText = findViewById(R.id.eq_dsp_release_time_show);


//均衡器效果的四个频道上面的textview
        topLeftText1 = findViewById(R.id.eq_top_left_1);
        topLeftText2 = findViewById(R.id.eq_top_left_2);
        bottomLeftText1 = findViewById(R.id.eq_bottom_left_1);
        bottomLeftText2 = findViewById(R.id.eq_bottom_left_2);
        topRightText1 = findViewById(R.id.eq_top_right_1);
        topRightText2 = findViewById(R.id.eq_top_right_2);
        bottomRightText1 = findViewById(R.id.eq_bottom_right_1);
        bottomRightText2 = findViewById(R.id.eq_bottom_right_2);

//均衡器曲线图
        eqChartView = findViewById(R.id.eq_sound_effect_charview);
        // Registers this activity with the chart as its point listener.
        eqChartView.setOnPointClickListener(this);
//eq控制页面
        eqRootLayout = findViewById(R.id.eq_layou);

//dsp的拖动滑块
        levelSeekBar = findViewById(R.id.eq_dsp_level_progressbar);
        proportionSeekBar = findViewById(R.id.eq_dsp_proportion_progressbar);
        startTimeSeekBar = findViewById(R.id.eq_dsp_start_time_progressbar);
        releaseTimeSeekBar = findViewById(R.id.eq_dsp_release_time_progressbar);
        levelSeekBar.setOnSeekBarChangeListener(this);
        proportionSeekBar.setOnSeekBarChangeListener(this);
        startTimeSeekBar.setOnSeekBarChangeListener(this);
        releaseTimeSeekBar.setOnSeekBarChangeListener(this);
//均衡器四个频道线
        topLeftSeekBar1 = findViewById(R.id.eq_top_left_progressbar1);
        topLeftSeekBar2 = findViewById(R.id.eq_top_left_progressbar2);
        bottomLeftSeekBar1 = findViewById(R.id.eq_bottom_left_progressbar1);
        bottomLeftSeekBar2 = findViewById(R.id.eq_bottom_left_progressbar2);
        topRightSeekBar1 = findViewById(R.id.eq_top_right_progressbar1);
        topRightSeekBar2 = findViewById(R.id.eq_top_right_progressbar2);
        bottomRightSeekBar1 = findViewById(R.id.eq_bottom_right_progressbar1);
        bottomRightSeekBar2 = findViewById(R.id.eq_bottom_right_progressbar2);

        topLeftSeekBar1.setOnSeekBarChangeListener(this);
        topLeftSeekBar2.setOnSeekBarChangeListener(this);
        bottomLeftSeekBar1.setOnSeekBarChangeListener(this);
        bottomLeftSeekBar2.setOnSeekBarChangeListener(this);
        topRightSeekBar1.setOnSeekBarChangeListener(this);
        topRightSeekBar2.setOnSeekBarChangeListener(this);
        bottomRightSeekBar1.setOnSeekBarChangeListener(this);
        bottomRightSeekBar2.setOnSeekBarChangeListener(this);
//Q值的
        qSeekBar = findViewById(R.id.eq_sound_effect_q_progressbar);
        qSeekBar.setOnSeekBarChangeListener(this);

//dsp的遮罩
        dspShieldText = findViewById(R.id.dsp_shield);
        // An alpha of 80 out of 255 makes the mask background partly see-through. Registering a
        // click listener makes the mask clickable, and onClick ignores its id through the default
        // branch.
        dspShieldText.getBackground().setAlpha(80);//0-255
        dspShieldText.setOnClickListener(this);
        soundShieldingText1 = findViewById(R.id.sound_shielding_1);
        soundShieldingText1.getBackground().setAlpha(80);//0-255
        soundShieldingText1.setOnClickListener(this);

        //判断是否为横屏
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {

            // The previous and next arrows and the scroll view exist only in the landscape layout.
            // The onClick cases that scroll effectScrollView depend on this branch having run.
            nextImage = findViewById(R.id.eq_sound_effect_next);
            preImage = findViewById(R.id.eq_sound_effect_pre);
            preImage.setOnClickListener(this);
            nextImage.setOnClickListener(this);
            effectScrollView = findViewById(R.id.eq_sound_effect_scrollciew);

        }
        else
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // The second sound mask is looked up only in portrait, and updateSoundShielding
            // touches it only in portrait.
            soundShieldingText2= findViewById(R.id.sound_shielding_2);
            soundShieldingText2.getBackground().setAlpha(80);
            soundShieldingText2.setOnClickListener(this);
        }



        // The same call runs again in onResume, so the root layout is adjusted to the orientation
        // both at bind time and on each resume.
        DeviceCommands.applyOrientation(eqRootLayout, getResources().getConfiguration().orientation);

        // 显示当前模块并同步所有状态
        selectTab(selectedTabId);
        // Runs after selectTab shows the saved tab. highlightMode also sets the masks for the
        // mode. applyMode then repeats the filter highlight from state and redraws the Q slider
        // and chart.
        highlightMode(modeToButtonId(EqSettings.currentMode));
        highlightFilterButton(filterTypeToButtonId(equalizerState.getBandFilterType(currentBand)));
        applyMode(EqSettings.currentMode);

        refreshDspControls();

        // Listeners are already registered at this point. CheckBox.setChecked notifies its
        // listener when the checked state actually changes, so this refresh can trigger
        // onCheckedChanged and a band send.
        refreshBandControls();
    }

    /**
     * 展示选中的选项卡
     * @param tabId
     */
    public void selectTab(int tabId)
    {
        // Reset is not a tab: it leaves selectedTabId, the tab icons and the visible layout as
        // they are, and only sends resetBuffer below.
        if (tabId != R.id.eq_buttom_reset) {
            selectedTabId	 =	tabId;

            balanceTabButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.eq_buttom_balance,0,0);
            dspTabButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.eq_buttom_dsp,0,0);
            soundEffectTabButton.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.eq_buttom_sound_effect,0,0);

            balanceTabButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            dspTabButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            soundEffectTabButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            soundEffectLayout.setVisibility(View.GONE);
            dspLayout.setVisibility(View.GONE);
            balanceLayout.setVisibility(View.GONE);


        }
        View selected = null;


        // For a tab id, every tab has just been set to its plain icon and colour with all three
        // layouts hidden. This switch then marks the chosen tab and shows its layout. For example,
        // the DSP id gives the DSP button its pressed icon and primary colour and makes dspLayout
        // visible. An unknown id leaves all three hidden.
        switch (tabId)
        {
            case R.id.eq_buttom_sound_effect:
                soundEffectTabButton.setCompoundDrawablesWithIntrinsicBounds(0,R.mipmap.eq_sound_pre,0,0);
                soundEffectTabButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                selected = soundEffectLayout;
                break;
            case R.id.eq_buttom_dsp:
                dspTabButton.setCompoundDrawablesWithIntrinsicBounds(0,R.mipmap.eq_dsp_pre,0,0);
                dspTabButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                selected = dspLayout;
                break;
            case R.id.eq_buttom_balance:
                balanceTabButton.setCompoundDrawablesWithIntrinsicBounds(0,R.mipmap.eq_balance_pre,0,0);
                balanceTabButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                selected = balanceLayout;
                break;
            case R.id.eq_buttom_reset:
                // Sent through sendData in the shared reset buffer; nothing local is refreshed
                // here.
                DeviceCommands.sendData(DeviceCommands.resetBuffer);
                break;
            default:
                break;
        }
        // selected stays null for reset and unknown ids, so no layout is made visible in those
        // cases.
        if (selected != null) {
            selected.setVisibility(View.VISIBLE);
        }
    }



    /**
     * 选择均衡器模式
     * @param modeId
     */
    public void highlightMode(int modeId)
    {
        // The mask update comes first. Only the user mode id hides the masks; every other id shows
        // them.
        updateSoundShielding(modeId);
        // The slot whose id equals modeId gets the pressed background and every other slot the
        // plain one. An id that matches no slot leaves all of them plain.
        for(int i = 0;i < modeButtons.size();i++)
        {
            if(modeId == ((ImageSlot) modeButtons.get(i)).getId())
            {
                ((ImageSlot) modeButtons.get(i)).getImage().setImageResource(R.mipmap.sound_eq_bj_pre);
            }
            else
            {
                ((ImageSlot) modeButtons.get(i)).getImage().setImageResource(R.drawable.eq_sound_effect_mode);
            }

        }
    }

    /**
     * 高亮选中的滤波器类型按钮
     * @param buttonId
     */
    public void highlightFilterButton(int buttonId)
    {


        // Same matching as highlightMode. The 0 that filterTypeToButtonId returns for an unknown
        // type matches no slot, so every filter icon becomes plain.
        for(int i = 0;i < eqButtons.size();i++)
        {
            if(buttonId == ((ImageSlot) eqButtons.get(i)).getId())
            {
                ((ImageSlot) eqButtons.get(i)).getImage().setImageResource(R.mipmap.sound_eq_bj_pre);
            }
            else
            {
                ((ImageSlot) eqButtons.get(i)).getImage().setImageResource(R.drawable.eq_sound_effect_mode);
            }
        }
    }

    /**
     * 遮罩控制
     * @param modeId
     */
    public void updateSoundShielding(int modeId)
    {
        // Only the user mode lifts the masks, so the controls under them are meant for that mode
        // alone.
        boolean isUserMode = modeId == R.id.eq_sound_effect_mode_user;
        // Landscape has one mask and portrait two. Any other orientation value leaves the masks as
        // they are.
        if  ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if (isUserMode)
            {
                soundShieldingText1.setVisibility(View.GONE);
            }
            else
            {
                soundShieldingText1.setVisibility(View.VISIBLE);
            }

        }
        else
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (isUserMode)
            {
                soundShieldingText2.setVisibility(View.GONE);
                soundShieldingText1.setVisibility(View.GONE);
            }
            else
            {
                soundShieldingText1.setVisibility(View.VISIBLE);
                soundShieldingText2.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * 刷新均衡器频道参数
     */
    public void refreshBandControls()
    {

        // Band row 0 feeds the top-left labels, sliders and first checkbox; rows 1, 2 and 3 feed
        // top-right, bottom-left and bottom-right. Column 0 is shown with the same minus-10 dB
        // offset that updateBandProgress uses.
        topLeftText1.setText(EqSettings.bandValues[0][0]-10 + "dB");
        topLeftSeekBar1.setProgress(EqSettings.bandValues[0][0]);
        topLeftText2.setText(EqSettings.bandValues[0][1] + "ms");
        topLeftSeekBar2.setProgress(EqSettings.bandValues[0][1]);
        // Column 2 is the channel's checkbox: 1 checks it and any other value unchecks it.
        band1CheckBox.setChecked(EqSettings.bandValues[0][2] == 1);

        topRightText1.setText(EqSettings.bandValues[1][0]-10 + "dB");
        topRightSeekBar1.setProgress(EqSettings.bandValues[1][0]);
        topRightText2.setText(EqSettings.bandValues[1][1] + "ms");
        topRightSeekBar2.setProgress(EqSettings.bandValues[1][1]);
        band2CheckBox.setChecked(EqSettings.bandValues[1][2] == 1);

        bottomLeftText1.setText(EqSettings.bandValues[2][0]-10 + "dB");
        bottomLeftSeekBar1.setProgress(EqSettings.bandValues[2][0]);
        bottomLeftText2.setText(EqSettings.bandValues[2][1] + "ms");
        bottomLeftSeekBar2.setProgress(EqSettings.bandValues[2][1]);
        band3CheckBox.setChecked(EqSettings.bandValues[2][2] == 1);

        bottomRightText1.setText(EqSettings.bandValues[3][0]-10 + "dB");
        bottomRightSeekBar1.setProgress(EqSettings.bandValues[3][0]);
        bottomRightText2.setText(EqSettings.bandValues[3][1] + "ms");
        bottomRightSeekBar2.setProgress(EqSettings.bandValues[3][1]);
        band4CheckBox.setChecked(EqSettings.bandValues[3][2] == 1);


    }

    /**
     * 刷新DSP参数
     */

    public void refreshDspControls()
    {

        // A switch value of 0 shows off with the mask, and 1 shows open without it. Any other
        // value leaves the switch image and mask unchanged.
        if (equalizerState.getDspSwitch() == 0)
        {

            dspSwitchImage.setImageResource(R.mipmap.dsp_off);
            dspShieldText.setVisibility(View.VISIBLE);
        }
        else
        if (equalizerState.getDspSwitch() == 1)
        {
            dspSwitchImage.setImageResource(R.mipmap.dsp_open);
            dspShieldText.setVisibility(View.GONE);
        }
        //水平
        levelShowText.setText((equalizerState.getDspParams()[0]-80) + "dB");
        // The label offsets match updateBandProgress: level minus 80 dB, proportion plus 1, and
        // both times shown as raw ms.
        levelSeekBar.setProgress(equalizerState.getDspParams()[0]);

        //比例
        proportionShowText.setText((equalizerState.getDspParams()[1]+1) + "");
        proportionSeekBar.setProgress(equalizerState.getDspParams()[1]);

        //开始时间
        startTimeShowText.setText(equalizerState.getDspParams()[2] + "ms");
        startTimeSeekBar.setProgress(equalizerState.getDspParams()[2]);

        //释放时间
       releaseTimeShowText.setText(equalizerState.getDspParams()[3] + "ms");
        releaseTimeSeekBar.setProgress(equalizerState.getDspParams()[3]);
    }

    /**
     * 监听滑动滑块变化的监听器
     *
     * @param seekBar
     * @param progress
     * @param fromTouch
     */
    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromTouch) {
    // Changes made from code, such as the setProgress calls in the refresh methods, are skipped,
    // so only a user drag sends. Each drag step sends through the sendDataImmediately path.
    if (fromTouch)
    {
        // 只在值有变化时才更新
        if (lastSliderValue != progress)
        {
            // lastSliderValue starts at the touched slider's own value (onStartTrackingTouch), so
            // a value last sent by another slider is not skipped.
            lastSliderValue = progress;
            updateBandProgress(seekBar.getId(), lastSliderValue, true);

        }
    }

    }

    /**
     * EQ曲线图上的点变化回调
     * @param handled
     * @param band
     * @param state
     */


    @Override
    public void onEqSettingsLoaded(boolean handled, int band, EqBandParams state)
    {
        // The chart's gain is stored 12 higher. For example, a chart gain of -12 is stored as 0
        // and +6 as 18.
        equalizerState.setBandGain(band, state.gain + 12.0F);
        equalizerState.setBandFrequency(band, state.frequency);
        // When the chart did not handle the point, the touched band becomes the current band.
        if (!handled)
        {
            currentBand = band;
        }
        // Only gain and frequency are saved to the state. The filter type and Q from state only
        // update the buttons and the Q slider, and the packet below takes type and Q from
        // equalizerState.
        highlightFilterButton(filterTypeToButtonId(state.filterType));
        qSeekBar.setProgress(state.q);
        qShowText.setText("" + state.q);

        // The packet is always for band. With handled true the passed band is used directly; with
        // handled false currentBand is used, and it was just set to band.
        sendEqBandParams(handled, band, false);
    }

    /**
     * 当前频带的参数在曲线图上被改变
     * @param state
     */
    @Override
    public void onBandParamsChanged(EqBandParams state) {
        // Applies to currentBand and ignores any band carried in state. The gain gets the same
        // plus-12 offset, and the packet goes through the sendDataImmediately path.
        equalizerState.setBandGain(currentBand, state.gain + 12.0F);
        equalizerState.setBandFrequency(currentBand, state.frequency);
        sendEqBandParams(false, currentBand, true);
    }

    /**
     * On release, the last touched value is sent once more without an ACK. It uses the value
     * stored by onStartTrackingTouch and onProgressChanged rather than reading the slider.
     */
    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar)
    {
        // 滑动结束时最终刷新一次
        updateBandProgress(seekBar.getId(), lastSliderValue, false);
    }

    /**
     * A tap that does not move the slider leaves lastSliderValue at the starting progress, so
     * onStopTrackingTouch re-sends the unchanged value.
     */
    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {
        lastSliderValue = seekBar.getProgress();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Each checkbox writes 1 or 0 into column 2 of its band row. For example, checking box 3
        // sets bandValues[2][2] = 1, which sendBandSettings puts at byte 2*3+3+2 = 11.
        switch (buttonView.getId())
        {
            case R.id.eq_checbox_1:
                EqSettings.bandValues[0][2] = isChecked ? 1 : 0;
                break;
            case R.id.eq_checbox_2:
                EqSettings.bandValues[1][2] = isChecked ? 1 : 0;
                break;
            case R.id.eq_checbox_3:
                EqSettings.bandValues[2][2] = isChecked ? 1 : 0;
                break;
            case R.id.eq_checbox_4:
                EqSettings.bandValues[3][2] = isChecked ? 1 : 0;
                break;
            // Any other id returns without sending.
            default:
                return;
        }
        sendBandSettings(false);
    }

    @Override
    public void onClick(View v)
    {
        // Toggles and mode or filter buttons update state and send; the tab and arrow cases only
        // change the view. Ids with no case, including the masks, do nothing.
        switch (v.getId())
        {
            case R.id.eq_dsp_press_switch:

            // The image and mask are set for the new state, worked out from the old one. For
            // example, an old value of 0 shows open, hides the mask and stores 1.
            if (equalizerState.getDspSwitch() == 1)
            {
                dspSwitchImage.setImageResource(R.mipmap.dsp_off);
                dspShieldText.setVisibility(View.VISIBLE);
            }
            else
            {
                dspSwitchImage.setImageResource(R.mipmap.dsp_open);
                dspShieldText.setVisibility(View.GONE);
            }
                // 1 becomes 0 and every other value becomes 1. The whole DSP packet is then sent
                // with the new switch in byte 7.
                equalizerState.setDspSwitch(equalizerState.getDspSwitch() == 1 ? 0 : 1);
                sendDspSettings(false);
                break;

            // Same toggle rule for the 3D switch: the image shows the new state, byte 2 of the
            // shared dsp3dBuffer is set to 0x05 and byte 3 carries the new switch value.
            case R.id.eq_dsp_press_switch_3d:
                if (equalizerState.get3dSwitch() == 1) {
                dsp3dSwitchImage.setImageResource(R.mipmap.dsp_off);
            } else {
                dsp3dSwitchImage.setImageResource(R.mipmap.dsp_open);
            }
                equalizerState.set3dSwitch(equalizerState.get3dSwitch() == 1 ? 0 : 1);
                byte[] packet =  DeviceCommands.dsp3dBuffer;
                packet[2] = 0x05;
                packet[3] = (byte) equalizerState.get3dSwitch();
                DeviceCommands.sendData(packet);

                break;
            // All four bottom buttons go through selectTab, which handles reset by sending only.
            case R.id.eq_buttom_reset:
            case R.id.eq_buttom_balance:
            case R.id.eq_buttom_dsp:
            case R.id.eq_buttom_sound_effect:
                selectTab(v.getId());
                return;
            case R.id.eq_sound_effect_pre:
                // Scrolls the landscape mode strip to x 0 or x 1000 and keeps the current y.
                // effectScrollView is assigned only in landscape.
                effectScrollView.scrollTo(0,effectScrollView.getScrollY());
                return;
            case R.id.eq_sound_effect_next:
                effectScrollView.scrollTo(1000,effectScrollView.getScrollY());

                return;
            case R.id.eq_sound_effect_mode_soft:
                // Each mode button writes its mode number into byte 3 of the shared mode command,
                // sends it, highlights itself and applies the same number locally. The numbers
                // match modeToButtonId.
                DeviceCommands.eqModeCommand[3] = 1;
                DeviceCommands.sendData(DeviceCommands.eqModeCommand);
                highlightMode(v.getId());
                applyMode(1);
                return;
            case R.id.eq_sound_effect_mode_user:
                DeviceCommands.eqModeCommand[3] = 0;
                DeviceCommands.sendData(DeviceCommands.eqModeCommand);
                highlightMode(v.getId());
                applyMode(0);
                return;

            case R.id.eq_sound_effect_mode_popular:
                DeviceCommands.eqModeCommand[3] = 5;
                DeviceCommands.sendData(DeviceCommands.eqModeCommand);
                highlightMode(v.getId());
                applyMode(5);
                return;
            case R.id.eq_sound_effect_mode_on_site:
                DeviceCommands.eqModeCommand[3] = 4;
                DeviceCommands.sendData(DeviceCommands.eqModeCommand);
                highlightMode(v.getId());
                applyMode(4);
                return;
            case R.id.eq_sound_effect_mode_dance_music:
                DeviceCommands.eqModeCommand[3] = 3;
                DeviceCommands.sendData(DeviceCommands.eqModeCommand);
                highlightMode(v.getId());
                applyMode(3);
                return;
            case R.id.eq_sound_effect_mode_classical:
                DeviceCommands.eqModeCommand[3] = 2;
                DeviceCommands.sendData(DeviceCommands.eqModeCommand);
                highlightMode(v.getId());
                applyMode(2);
                return;

            case R.id.eq_sound_effect_eq_qualcomm:
            case R.id.eq_sound_effect_eq_balance:
            case R.id.eq_sound_effect_eq_bandpass:
            case R.id.eq_sound_effect_eq_lowpass:
            case R.id.eq_sound_effect_eq_high_scaffolding:
            case R.id.eq_sound_effect_eq_bottom_scaffolding:
                // Each icon maps to its position in filterButtonIds, so the highlight lands back
                // on the clicked icon.
                switch (v.getId())
                {
                    case R.id.eq_sound_effect_eq_qualcomm:
                        selectFilterType(5);
                        break;
                    case R.id.eq_sound_effect_eq_balance:
                        selectFilterType(1);
                        break;
                    case R.id.eq_sound_effect_eq_bandpass:
                        selectFilterType(4);
                        break;
                    case R.id.eq_sound_effect_eq_lowpass:
                        selectFilterType(3);
                        break;
                    case R.id.eq_sound_effect_eq_high_scaffolding:
                        selectFilterType(2);
                        break;
                    case R.id.eq_sound_effect_eq_bottom_scaffolding:
                        selectFilterType(0);
                        break;

                    default:
                        break;
                }
                // Sent after the type is stored, through sendData, so the packet carries the new
                // filter type for currentBand.
                sendEqBandParams(false, currentBand, false);
                return;

            default:
                return;
        }

    }



        /**
         * Order matters: the layout must be set before bindViews looks up views, and
         * equalizerState must be fetched before bindViews reads it.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 加载布局
        setContentView(R.layout.activity_eq);
            // Passes this activity to DeviceCommands.setupActivity with false before any view is
            // bound.
            DeviceCommands.setupActivity(this,false);

            equalizerState = DspDataManager.getHandler();
bindViews();



    }

    @Override
        protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Re-applies the current mode on every focus change, both when focus is gained and when it
        // is lost.
        super.onWindowFocusChanged(hasFocus);

        applyMode(EqSettings.currentMode);


    }
/**
 * 配置改变（如旋转）时重新加载布局并绑定控件
 * @param newConfig 新的配置
 */
    @Override
    public void onConfigurationChanged( Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
            // The layout is reloaded, and bindViews then reassigns every field to the new views
            // and pulls the state into them again.
            setContentView(R.layout.activity_eq);
            bindViews();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the layout listener that onResume adds, keeping the two calls paired.
        eqRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

    }

    /**
     * Runs after each layout pass of eqRootLayout while the activity is resumed (the listener is
     * added in onResume and removed in onPause). It re-applies the current mode each time.
     */
    @Override
    public void onGlobalLayout() {
        applyMode(EqSettings.currentMode);


    }

    @Override
    public void onDataReceived( byte[] data, int length) {
        // Only 6-byte messages are handled.
        if (length != 6)
        {
            return;
        }
        // Byte 4, read as unsigned, chooses what to redraw: 0 mode highlight and mode, 1 mode, 2
        // DSP controls, 3 band channels, 5 the 3D image. Other values are ignored. The values
        // shown come from the stored state, not from the other bytes of data.
        switch (DeviceCommands.toUnsigned(data[4]))
        {
            case 0:
                highlightMode(modeToButtonId(EqSettings.currentMode));
                applyMode(EqSettings.currentMode);
                break;
            case 1:
                applyMode(EqSettings.currentMode);
                break;
            case 2:
                refreshDspControls();
                break;

            case 3:
                refreshBandControls();
                break;
            // A 3D value of 0 shows off and 1 shows open. Any other value leaves the image
            // unchanged.
            case 5:
                if (equalizerState.get3dSwitch() == 0) {
                    dsp3dSwitchImage.setImageResource(R.mipmap.dsp_off);
                } else if (equalizerState.get3dSwitch() == 1) {
                    dsp3dSwitchImage.setImageResource(R.mipmap.dsp_open);
                }
                break;
            default:
                break;
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        DeviceCommands.applyOrientation(eqRootLayout, getResources().getConfiguration().orientation);
        // Hands this activity to ModeActivity.setDataSender.
        ModeActivity.setDataSender(this);
        // Added on every resume and removed in onPause, so onGlobalLayout runs only while the
        // activity is in the foreground.
        eqRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Refreshing the band rows can fire onCheckedChanged, and with it a band send, when a
        // checkbox state actually changes.
        refreshDspControls();

        refreshBandControls();
        // 刷新3D开关状态
        if (equalizerState.get3dSwitch() == 0) {
            dsp3dSwitchImage.setImageResource(R.mipmap.dsp_off);
        } else if (equalizerState.get3dSwitch() == 1) {
            dsp3dSwitchImage.setImageResource(R.mipmap.dsp_open);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 应用不在前台时断开连接
        if (!ModeActivity.isAppInForeground(this)) {
            // The session is stopped only when ModeActivity reports that the app is no longer in
            // the foreground. Moving to another screen of the app leaves it running.
            DeviceCommands.stopSession();
        }

    }
}
