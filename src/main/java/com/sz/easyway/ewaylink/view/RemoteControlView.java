/*
 * Drives the main screen of a remote for a connected audio unit: it binds the layout's buttons,
 * tone and balance sliders, volume bar and text views, and turns taps into key codes or
 * sound-setting sends through the base class. Settings, quit and navigation taps work at any time,
 * but device commands only go out when the device reports connection state 3. The round pad is
 * highlighted on touch, and volume and slider changes are posted as handler messages 11 to 14, so
 * repeats and bursts are throttled. Setter methods called from outside update the titles, sliders,
 * graduation scales and mute or loud icons. initView must run before the max setters, because they
 * draw scales through the bitmap provider it creates.
 */
package com.sz.easyway.ewaylink.view;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvotix.troe.R;

import graduation.GraduationView;
import util.AppLog;
import remote.RemoteKeys;

public class RemoteControlView extends BaseRemoteView {
    /**
     * Draws the graduation scale bitmaps for a given maximum. It is created lazily in initView, so
     * setToneMax and setFaderMax must not run before that.
     */
    private GraduationView bitmapProvider;
    private ImageView bandButton = null;
    private ImageView eqButton = null;
    private ImageView quitButton = null;
    private ImageView modeButton = null;
    private ImageView muteButton = null;
    private ImageView powerButton = null;
    private Button btPowerButton = null;

    private ImageView selectButton = null;
    private ImageView settingButton = null;
    private ImageView setting2Button = null;
    private Button naviButton;
    private ImageView addButton = null;
    private ImageView nextButton = null;
    private ImageView playButton = null;
    private ImageView preButton = null;
    private ImageView subtractButton = null;
    /**
     * Mode badge at the top of the screen; updateMode swaps its drawable for each source mode.
     */
    ImageView titleImage;

    private ImageView selExitButton = null;
    private Button selOkButton = null;
    private Button resetButton = null;

    private ImageView bassNextButton = null;
    private ImageView bassPreButton = null;

    private ImageView trebleNextButton = null;
    private ImageView treblePreButton = null;

    private ImageView balanceNextButton = null;
    private ImageView balancePreButton = null;

    private ImageView faderNextButton = null;
    private ImageView faderPreButton = null;

    /**
     * Bass, treble, balance and fader sliders. Their progress is the sound state that the getters
     * return and that the arrow and reset buttons change in place.
     */
    private VerticalSeekBar bassSeekBar = null;
    private VerticalSeekBar trebleSeekBar = null;
    private VerticalSeekBar balanceSeekBar = null;
    private VerticalSeekBar faderSeekBar = null;

    /**
     * The name says time, but setVolume and setTimeMax drive it together with the spectrum's
     * volume. A user drag on it is forwarded through handler message 13.
     */
    private SeekBar timeSeekBar = null;

    private ImageView loudImage = null;

    private TextView titleText = null;
    private TextView subtitleText = null;
    private ImageView faderGraduation = null;
    private ImageView balanceGraduation = null;
    private ImageView bassGraduation = null;
    private ImageView trebleGraduation = null;

    /**
     * Graduation images that stand in for the bass, treble and fader sliders when setToneMode or
     * setLoudMode hides those sliders.
     */
    private ImageView bassGraduationImage = null;
    private ImageView trebleGraduationImage = null;
    private ImageView faderGraduationImage = null;

    private MusicDanceView spectrumView = null;

    /**
     * Static, so every instance shares the pad image last bound by bindViews, and the touch
     * listener repaints that one.
     */
    private static ImageView roundBackground;

    /**
     * Only sets the layout resource. The views are looked up later, when initView calls bindViews.
     */
    public RemoteControlView(Activity activity) {
        super(activity);
        setContentLayout(R.layout.activity_remote);
    }

    @Override
    protected void initView() {
        // super.initView must run first so findView can resolve ids against the layout that is now
        // in place.
        super.initView();
        bindViews();
        // The null check keeps a repeated initView from building a second provider.
        if (bitmapProvider == null) {
            bitmapProvider = new GraduationView(activity);
        }
    }

    /**
     * Every lookup casts to the exact widget type, so a layout whose ids point at other widget
     * types fails here with a ClassCastException. The pad keys (mode, band, add, next, play, pre,
     * subtract) get the touch listener as well as the click listener, because their press state
     * drives the highlight and the volume repeat.
     */
    private void bindViews() {
        powerButton = (ImageView) findView(R.id.btn_power);
        btPowerButton = (Button) findView(R.id.bt_power);
        // Both power ids go to the same case in clickListener, so either control sends POWER.
        btPowerButton.setOnClickListener(clickListener);
        powerButton.setOnClickListener(clickListener);
        powerButton.setOnLongClickListener(longClickListener);

        modeButton = (ImageView) findView(R.id.btn_mode);
        modeButton.setOnClickListener(clickListener);
        modeButton.setOnTouchListener(touchListener);
        modeButton.setOnLongClickListener(longClickListener);

        selectButton = (ImageView) findView(R.id.btn_sel);
        selectButton.setOnClickListener(clickListener);

        bandButton = (ImageView) findView(R.id.btn_band);
        bandButton.setOnClickListener(clickListener);
        bandButton.setOnTouchListener(touchListener);
        bandButton.setOnLongClickListener(longClickListener);

        eqButton = (ImageView) findView(R.id.btn_eq);
        eqButton.setOnClickListener(clickListener);
        eqButton.setOnLongClickListener(longClickListener);

        muteButton = (ImageView) findView(R.id.btn_mute);
        muteButton.setOnClickListener(clickListener);
        muteButton.setOnLongClickListener(longClickListener);

        settingButton = (ImageView) findView(R.id.btn_setting);
        settingButton.setOnClickListener(clickListener);

        setting2Button = (ImageView) findView(R.id.btn_setting2);
        setting2Button.setOnClickListener(clickListener);

        naviButton = (Button) findView(R.id.bt_navi);
        naviButton.setOnClickListener(clickListener);

        quitButton = (ImageView) findView(R.id.btn_quit);
        quitButton.setOnClickListener(clickListener);

        loudImage = (ImageView) findView(R.id.image_loud);
        loudImage.setOnClickListener(clickListener);

        addButton = (ImageView) findView(R.id.iv_add);
        addButton.setOnClickListener(clickListener);
        addButton.setOnTouchListener(touchListener);

        nextButton = (ImageView) findView(R.id.iv_next);
        nextButton.setOnClickListener(clickListener);
        nextButton.setOnTouchListener(touchListener);

        playButton = (ImageView) findView(R.id.iv_play);
        playButton.setOnClickListener(clickListener);
        playButton.setOnTouchListener(touchListener);

        preButton = (ImageView) findView(R.id.iv_pre);
        preButton.setOnClickListener(clickListener);
        preButton.setOnTouchListener(touchListener);

        subtractButton = (ImageView) findView(R.id.iv_subtract);
        subtractButton.setOnClickListener(clickListener);
        subtractButton.setOnTouchListener(touchListener);

        roundBackground = (ImageView) findView(R.id.round_background);

        selExitButton = (ImageView) findView(R.id.sel_exit);
        selExitButton.setOnClickListener(clickListener);

        selOkButton = (Button) findView(R.id.sel_ok);
        selOkButton.setOnClickListener(clickListener);

        resetButton = (Button) findView(R.id.sel_reset);
        resetButton.setOnClickListener(clickListener);

        bassNextButton = (ImageView) findView(R.id.bas_next);
        bassNextButton.setOnClickListener(clickListener);
        bassPreButton = (ImageView) findView(R.id.bas_pre);
        bassPreButton.setOnClickListener(clickListener);

        trebleNextButton = (ImageView) findView(R.id.tre_next);
        trebleNextButton.setOnClickListener(clickListener);
        treblePreButton = (ImageView) findView(R.id.tre_pre);
        treblePreButton.setOnClickListener(clickListener);

        balanceNextButton = (ImageView) findView(R.id.bal_next);
        balanceNextButton.setOnClickListener(clickListener);
        balancePreButton = (ImageView) findView(R.id.bal_pre);
        balancePreButton.setOnClickListener(clickListener);

        faderNextButton = (ImageView) findView(R.id.fad_next);
        faderNextButton.setOnClickListener(clickListener);
        faderPreButton = (ImageView) findView(R.id.fad_pre);
        faderPreButton.setOnClickListener(clickListener);

        bassSeekBar = (VerticalSeekBar) findView(R.id.bas_progressbar);
        trebleSeekBar = (VerticalSeekBar) findView(R.id.tre_progressbar);
        balanceSeekBar = (VerticalSeekBar) findView(R.id.bal_progressbar);
        faderSeekBar = (VerticalSeekBar) findView(R.id.fad_progressbar);

        // All four vertical sliders share one listener, which only posts message 14 and does not
        // look at which slider moved.
        bassSeekBar.setOnSeekBarChangeVertical(verticalSeekBarListener);
        trebleSeekBar.setOnSeekBarChangeVertical(verticalSeekBarListener);
        balanceSeekBar.setOnSeekBarChangeVertical(verticalSeekBarListener);
        faderSeekBar.setOnSeekBarChangeVertical(verticalSeekBarListener);

        timeSeekBar = (SeekBar) findView(R.id.main_time_seekbar);
        timeSeekBar.setOnSeekBarChangeListener(seekBarListener);

        titleText = (TextView) findView(R.id.text_title_show_1);
        subtitleText = (TextView) findView(R.id.text_title_show_2);
        faderGraduation = (ImageView) findView(R.id.fad_graduation);
        balanceGraduation = (ImageView) findView(R.id.bal_graduation);
        bassGraduation = (ImageView) findView(R.id.bas_graduation);
        trebleGraduation = (ImageView) findView(R.id.tre_graduation);

        bassGraduationImage = (ImageView) findView(R.id.bas_graduation_image);
        trebleGraduationImage = (ImageView) findView(R.id.tre_graduation_image);
        faderGraduationImage = (ImageView) findView(R.id.fad_graduation_image);

        spectrumView = (MusicDanceView) findView(R.id.frequency_spectrum);
        titleImage = (ImageView) findView(R.id.btn_title);
    }

    /**
     * Runs in two stages. The first stage handles local actions (settings, home screen,
     * navigation) without checking the device. The second stage, guarded by the connection check,
     * sends device commands. A settings or quit tap still reaches the guarded switch, but it has
     * no case there.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLog.debug("on click :" + v.getId());
            if (v.getId() == R.id.btn_setting || v.getId() == R.id.btn_setting2) {
                openSettings();
            }else if (v.getId() == R.id.btn_quit) {
                // Starts the launcher's home activity, which moves this app to the background
                // without finishing it.
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addCategory("android.intent.category.HOME");
                activity.startActivity(intent);
            } else if (v.getId() == R.id.bt_navi) {
                openNavigation();
                // Returns so a navigation tap never reaches the device switch below.
                return;
            }
            // The device must be non-null and report connection state 3. Otherwise every device
            // command below is dropped without any message to the user.
            if (device != null && device.getConnectionState() == 3) {
                switch (v.getId()) {

                    case R.id.btn_power:
                    case R.id.bt_power: {
                        sendKey(RemoteKeys.POWER);
                        return;
                    }
                    case R.id.btn_eq: {
                        sendKey(RemoteKeys.EQ);
                        break;
                    }
                    case R.id.iv_add: {
                        volumeUp();
                        break;
                    }
                    case R.id.iv_next: {
                        sendKey(RemoteKeys.NEXT);
                        break;
                    }
                    case R.id.iv_pre: {
                        sendKey(RemoteKeys.PREV);
                        break;
                    }
                    case R.id.iv_subtract: {
                        volumeDown();
                        break;
                    }
                    case R.id.iv_play: {
                        sendKey(RemoteKeys.PLAY);
                        break;
                    }
                    case R.id.sel_ok: {
                        // No break here, so OK sends the settings and then hides the panel through
                        // the sel_exit case.
                        sendSoundSettings();
                    }
                    // falls through: confirming also closes the panel
                    case R.id.sel_exit: {
                        setSoundPanelHidden(true);
                        break;
                    }
                    case R.id.sel_reset: {
                        // Centres each slider by integer division: a max of 14 gives 7, and a max
                        // of 15 also gives 7. The new values are then sent in one
                        // sendSoundSettings call.
                        bassSeekBar.setProgress((bassSeekBar.getMax()) / 2);
                        trebleSeekBar.setProgress((trebleSeekBar.getMax()) / 2);
                        balanceSeekBar.setProgress((balanceSeekBar.getMax()) / 2);
                        faderSeekBar.setProgress((faderSeekBar.getMax()) / 2);
                        sendSoundSettings();
                        break;
                    }
                    case R.id.btn_sel: {
                        setSoundPanelHidden(false);
                        return;
                    }
                    case R.id.fad_next: {
                        // Fader steps only act in fader mode 1. In any other mode the tap changes
                        // nothing and sends nothing. Compare the bass and treble cases, which send
                        // in every mode.
                        if (audioSettings.getFaderMode() == 1) {
                            // Capped at getBalanceFaderMax. At the cap the settings are still
                            // re-sent, unchanged.
                            if (faderSeekBar.getProgress() < audioSettings.getBalanceFaderMax()) {
                                faderSeekBar.setProgress(faderSeekBar.getProgress() + 1);
                            }
                            sendSoundSettings();
                        }
                        return;
                    }
                    case R.id.fad_pre: {
                        if (audioSettings.getFaderMode() == 1) {
                            if (faderSeekBar.getProgress() > 0) {
                                faderSeekBar.setProgress(faderSeekBar.getProgress() - 1);
                            }
                            sendSoundSettings();
                        }
                        return;
                    }
                    case R.id.image_loud: {
                        if (audioSettings.getFaderMode() == 1) {
                            sendKey(RemoteKeys.LOUD);
                        }
                        return;
                    }
                    case R.id.bas_next: {
                        // In tone modes other than 0 the slider is left alone, but the current
                        // values are still sent.
                        if (audioSettings.getToneMode() == 0) {
                            if (bassSeekBar.getProgress() < audioSettings.getToneMax()) {
                                bassSeekBar.setProgress(bassSeekBar.getProgress() + 1);
                            }
                        }
                        sendSoundSettings();
                        return;
                    }
                    case R.id.bas_pre: {
                        if (audioSettings.getToneMode() == 0) {
                            if (bassSeekBar.getProgress() > 0) {
                                bassSeekBar.setProgress(bassSeekBar.getProgress() - 1);
                            }
                        }
                        sendSoundSettings();
                        return;
                    }
                    case R.id.tre_next: {
                        if (audioSettings.getToneMode() == 0) {
                            if (trebleSeekBar.getProgress() < audioSettings.getToneMax()) {
                                trebleSeekBar.setProgress(trebleSeekBar.getProgress() + 1);
                            }
                        }
                        sendSoundSettings();
                        return;
                    }
                    case R.id.tre_pre: {
                        if (audioSettings.getToneMode() == 0) {
                            if (trebleSeekBar.getProgress() > 0) {
                                trebleSeekBar.setProgress(trebleSeekBar.getProgress() - 1);
                            }
                        }
                        sendSoundSettings();
                        return;
                    }
                    case R.id.bal_next: {

                        // Balance has no mode check and steps in any mode, bounded by 0 and the
                        // shared balance/fader max.
                        if (balanceSeekBar.getProgress() < audioSettings.getBalanceFaderMax()) {
                            balanceSeekBar.setProgress(balanceSeekBar.getProgress() + 1);
                        }
                        sendSoundSettings();
                        return;
                    }
                    case R.id.bal_pre: {
                        if (balanceSeekBar.getProgress() > 0) {
                            balanceSeekBar.setProgress(balanceSeekBar.getProgress() - 1);
                        }
                        sendSoundSettings();
                        return;
                    }
                    case R.id.btn_mute: {
                        sendKey(RemoteKeys.MUTE);
                        return;
                    }
                    case R.id.btn_mode: {
                        sendKey(RemoteKeys.MODE);
                        return;
                    }
                    case R.id.btn_band: {
                        sendKey(RemoteKeys.BAND);
                        return;
                    }
                }

            }
        }
    };
    /**
     * Returns false, so a long press is not consumed and the view's normal click handling still
     * runs.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    };
    /**
     * Always returns false, so the touch is not consumed and the click listener still fires for
     * the same press.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // highlight the pressed segment of the round pad; volume keys start auto-repeat
                switch (v.getId()){
                    case R.id.iv_next:
                        roundBackground.setImageResource(R.drawable.background3);
                        break;
                    case R.id.iv_pre:
                        roundBackground.setImageResource(R.drawable.background2);
                        break;
                    case R.id.btn_band:
                        roundBackground.setImageResource(R.drawable.background1);
                        break;
                    case R.id.btn_mode:
                        roundBackground.setImageResource(R.drawable.background4);
                        break;
                    case R.id.iv_add:
                        AppLog.debug("vol add down");
                        // Clears any pending message 11, then posts it again 500 ms out, so a hold
                        // longer than half a second reaches the handler once per press. The delay
                        // for later repeats is reset to 300 ms.
                        handler.removeMessages(11);
                        handler.sendEmptyMessageDelayed(11, 500);
                        volumeRepeatDelay = 300;
                        break;
                    case R.id.iv_subtract:
                        AppLog.debug("vol sub down");
                        handler.removeMessages(12);
                        handler.sendEmptyMessageDelayed(12, 500);
                        volumeRepeatDelay = 300;
                        break;
                    case R.id.iv_play:
                        roundBackground.setImageResource(R.drawable.background5);
                        break;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Each release restores the neutral pad image, whichever key was pressed.
                roundBackground.setImageResource(R.drawable.background0);
                switch (v.getId()){
                    case R.id.iv_add:
                    case R.id.iv_subtract:
                        AppLog.debug("vol sub ADD UP");
                        // Removes both repeat messages on release of either volume key, so a held
                        // volume-up never keeps running after the finger lifts from volume-down.
                        handler.removeMessages(12);
                        handler.removeMessages(11);
                        break;
                }
            }
            return false;
        }
    };
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Changes made in code through setProgress report fromUser as false, so setVolume and
            // setTimeProgress never echo back to the device.
            if (fromUser && device != null) {
                // Only the latest value is kept. Message 13 is posted only if none is pending, so
                // a fast drag sends the newest position once per handled message instead of once
                // per pixel.
                seekProgress = progress;
                if (!handler.hasMessages(13)) {
                    handler.removeMessages(13);
                    handler.sendEmptyMessage(13);
                }
                // The drag uses a 150 ms repeat delay, and onStopTrackingTouch lowers it to 100 ms
                // once the finger lifts.
                seekRepeatDelay = 150;
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekRepeatDelay = 100;
        }
    };

    private VerticalSeekBar.ProgressListener verticalSeekBarListener = new VerticalSeekBar.ProgressListener() {
        @Override
        public void onStopSeekBarChange(VerticalSeekBar verticalSeekBar) {
            AppLog.info("onstopSeekBarChange:");
        }

        @Override
        public void onSeekBarChange(VerticalSeekBar verticalSeekBar, int progress) {
            AppLog.info("onSeekBarChange:" + progress);
            // Coalesces slider movement: while a message 14 is pending, further changes post
            // nothing more.
            if (!handler.hasMessages(14)) {
                handler.removeMessages(14);
                handler.sendEmptyMessage(14);
            }
        }
    };

    @Override
    public void setTextLine1(String content) {
        // A null line is shown as empty text, and the shared text panel is made visible even when
        // the text is empty.
        line1Text.setText(content == null ? "" : content);
        textPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTextLine2(String content) {
        line2Text.setText(content == null ? "" : content);
        textPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void setScrollingText(String content) {
        scrollText.setText(content == null ? "" : content);
        textPanel.setVisibility(View.VISIBLE);
        // A TextView marquee only scrolls while it is selected, so this starts the scroll.
        scrollText.setSelected(true);
    }

    @Override
    public void setLoudMode(boolean loud) {
        // When loud is true, the fader bar is hidden and its graduation image takes its place.
        // When false, the bar returns.
        if (loud) {
            // The loud icon changes along with the fader slider's visibility, so it shows the loud
            // state even while the fader bar is hidden.
            loudImage.setImageResource(R.drawable.loud_null);
            faderGraduationImage.setVisibility(View.VISIBLE);
            faderSeekBar.setVisibility(View.GONE);
        } else {
            loudImage.setImageResource(R.drawable.loud_image_source);
            faderGraduationImage.setVisibility(View.GONE);
            faderSeekBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setToneMode(boolean showMode) {
        // When true, the bass and treble sliders are replaced by their fixed graduation images, so
        // the user cannot drag them in this mode.
        if (showMode) {
            bassGraduationImage.setVisibility(View.VISIBLE);
            bassSeekBar.setVisibility(View.GONE);
            trebleGraduationImage.setVisibility(View.VISIBLE);
            trebleSeekBar.setVisibility(View.GONE);
        } else {
            bassGraduationImage.setVisibility(View.GONE);
            bassSeekBar.setVisibility(View.VISIBLE);
            trebleGraduationImage.setVisibility(View.GONE);
            trebleSeekBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setMuteState(boolean muteChecked) {
        // Swaps the button's foreground image. updateMode cases 13 and 16 set the background layer
        // of the same button instead.
        if (muteChecked) {
            muteButton.setImageResource(R.drawable.mute_btm_source);
        } else {
            muteButton.setImageResource(R.drawable.unmute_btm_source);
        }
    }

    @Override
    public void setBtTime(byte[] dataBytes) {
        // Only an 11-byte frame is read: bytes 3 to 6 give the elapsed time and bytes 7 to 10 the
        // total, each packed by bytesToInt. Frames of any other length are ignored and the
        // subtitle keeps its old text.
        if (dataBytes.length == 11) {
            int time = bytesToInt(dataBytes[3], dataBytes[4], dataBytes[5], dataBytes[6]);
            int total = bytesToInt(dataBytes[7], dataBytes[8], dataBytes[9], dataBytes[10]);
            String timeText = formatTime(time);
            String totalText = formatTime(total);
            AppLog.info("bt time:" + totalText + "/" + timeText);
            // Shown as total first, then elapsed, in the form total/time.
            subtitleText.setText(totalText + "/" + timeText);
            subtitleText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void updateMode(int mode) {

        // Each source mode sets its badge, records the mode through setCurrentMode, and clears
        // both text lines so text from the last source does not remain on screen. Mode values not
        // listed here change nothing.
        switch (mode) {
            case 1:
                // AUX is the only mode that shows a fixed title string. It also hides the
                // subtitle.
                titleImage.setImageResource(R.drawable.title_aux);
                setCurrentMode(1);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(R.string.mode_aux);
                subtitleText.setText("");
                subtitleText.setVisibility(View.GONE);
                break;
            case 2:
                titleImage.setImageResource(R.drawable.title_bt);
                setCurrentMode(2);
                titleText.setText("");
                subtitleText.setText("");
                break;
            case 3:
                // Mode 3 shows the empty badge, turns the spectrum off and hides both text lines.
                titleImage.setImageResource(R.drawable.title_null);
                spectrumView.setSpectrumSwitch(false);
                setCurrentMode(3);
                titleText.setText("");
                subtitleText.setText("");
                titleText.setVisibility(View.GONE);
                subtitleText.setVisibility(View.GONE);
                break;
            case 4:
                titleImage.setImageResource(R.drawable.title_radio);
                setCurrentMode(4);
                titleText.setText("");
                subtitleText.setText("");
                break;
            case 5:
                titleImage.setImageResource(R.drawable.title_sd);
                setCurrentMode(5);
                titleText.setText("");
                subtitleText.setText("");
                break;
            case 6:
                titleImage.setImageResource(R.drawable.title_usb);
                setCurrentMode(6);
                titleText.setText("");
                subtitleText.setText("");
                break;
            case 7:
                titleImage.setImageResource(R.drawable.title_disc);
                setCurrentMode(7);
                titleText.setText("");
                subtitleText.setText("");
                break;
            case 9:
                titleImage.setImageResource(R.drawable.title_tv);
                setCurrentMode(9);
                titleText.setText("");
                subtitleText.setText("");
                break;
            case 10:
                titleImage.setImageResource(R.drawable.title_ipod);
                setCurrentMode(10);
                titleText.setText("");
                subtitleText.setText("");
                break;
            case 11:
                titleImage.setImageResource(R.drawable.title_phone);
                setCurrentMode(11);
                titleText.setText("");
                subtitleText.setText("");
                break;
            case 12:
                // Mode 12 does what mode 3 does and also calls resetDisplay. Unlike mode 3, it
                // leaves the text lines' visibility as it was.
                titleImage.setImageResource(R.drawable.title_null);
                setCurrentMode(12);
                titleText.setText("");
                subtitleText.setText("");
                spectrumView.setSpectrumSwitch(false);
                resetDisplay();
                break;
            case 8: {
                titleImage.setImageResource(R.drawable.title_dab);
                setCurrentMode(mode);
                titleText.setText("");
                subtitleText.setText("");
                break;
            }
            // 13 and 16 only switch the mute button background
            case 13: {
                muteButton.setBackgroundResource(R.drawable.unmute_btm_source);
                break;
            }
            case 16: {
                muteButton.setBackgroundResource(R.drawable.mute_btm_source);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void setBalance(int balance) {
        // Sets the slider without sending anything, because the click handler is not involved.
        // Values above the slider's max are clamped by SeekBar.
        balanceSeekBar.setProgress(balance);
    }

    @Override
    public void setToneMax(int max) {
        // Bass and treble share one max, so one bitmap size serves both scales. For example, max
        // 14 puts the centre that reset uses at 7.
        bassSeekBar.setMax(max);
        trebleSeekBar.setMax(max);
        bassGraduation.setImageBitmap(bitmapProvider.getGraduationBitmap(max));
        trebleGraduation.setImageBitmap(bitmapProvider.getGraduationBitmap(max));
    }

    @Override
    public void setBassProgress(int progress) {
        bassSeekBar.setProgress(progress);
    }

    @Override
    public String decodeText(byte[] data) {
        // Shows the decoded text in the title whenever decoding gives a non-null result. The
        // method itself always returns null, so callers get the text only through the title view.
        String text = super.decodeText(data);
        if (text != null) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(text);
        }
        return null;
    }

    @Override
    public void setFaderMax(int max) {
        // Fader and balance share one maximum, the same bound the arrow-button cases read through
        // getBalanceFaderMax.
        faderSeekBar.setMax(max);
        balanceSeekBar.setMax(max);
        balanceGraduation.setImageBitmap(bitmapProvider.getGraduationBitmap(max));
        faderGraduation.setImageBitmap(bitmapProvider.getGraduationBitmap(max));
    }

    @Override
    public void setFaderProgress(int progress) {
        faderSeekBar.setProgress(progress);
    }

    @Override
    public void setTrackInfo(String album, String artist, String title) {
        titleText.setVisibility(View.VISIBLE);
        // Only album and artist are shown, separated by two spaces. The subtitle is hidden.
        titleText.setText(album + "  " + artist);
        subtitleText.setVisibility(View.GONE);
    }

    @Override
    public void setSpectrumEnabled(boolean enable) {
        spectrumView.setSpectrumSwitch(enable);
    }

    @Override
    public void setVolumeLevel(int level) {
        spectrumView.setVolume(level);
    }

    @Override
    public void setTimeInfo(String title, int time, int duration, int total, int play) {
        // Shows the subtitle as "time/duration   total/play". The first pair is written as raw
        // numbers and the second as text built by formatTime.
        subtitleText.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);
        String totalText = formatTime(total);
        String playText = formatTime(play);
        AppLog.debug("setText:" + time + "/" + duration + "   " + totalText + "/" + playText);
        subtitleText.setText(time + "/" + duration + "   " + totalText + "/" + playText);
    }

    @Override
    public void setTrebleProgress(int progress) {
        trebleSeekBar.setProgress(progress);
    }

    @Override
    public int getBalance() {
        // The getters read the sliders directly, so they reflect both user drags and values set
        // from outside.
        return balanceSeekBar.getProgress();
    }

    @Override
    public int getBass() {
        return bassSeekBar.getProgress();
    }

    @Override
    public int getFader() {
        return faderSeekBar.getProgress();
    }

    @Override
    public int getTreble() {
        return trebleSeekBar.getProgress();
    }

    @Override
    public void setVolume(int progress) {
        // Keeps the bar and the spectrum's volume in step. setTimeProgress moves only the bar.
        timeSeekBar.setProgress(progress);
        spectrumView.setVolume(progress);
    }

    @Override
    public void setTimeMax(int max) {
        // The spectrum's maximum volume follows the bar's max, so both views scale the same range.
        timeSeekBar.setMax(max);
        spectrumView.setMaxVolume(max);
    }

    @Override
    public int getTime() {
        return timeSeekBar.getProgress();
    }

    @Override
    public void setTimeProgress(int progress) {
        timeSeekBar.setProgress(progress);
    }
}
