/*
 * Runs the speaker balance screen. Eight speaker positions on a car image each show the delay,
 * gain and phase of the channel that channelMap picks for the current channel mode. Tapping a
 * position opens an edit panel for that channel, and its edits go through SpeakDelayData and are
 * sent as buildSpeakerCommand(currentSpeakerIndex). The car-size buttons store a car type and send
 * buildCarTypeCommand. One Handler carries every timer: message 0 hides the panel after 10 s,
 * message 3 repeats a held step button, and messages 1 and 2 send numbered packets 150 ms apart.
 */
package app.audio.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvotix.troe.R;
import com.ixvotix.treo.DeviceCommands;

import app.audio.DspDataManager;
import app.log.Logger;
import app.eq.model.SpeakDelayController;
import util.AppLog;

/**
 * Controller for the balance screen: it binds the car layout views,
 * handles volume and delay edits and sends the commands to the device.
 */
public class BalanceController implements android.view.View.OnClickListener, View.OnTouchListener {


    /**
     * Index i here, in speakerIds and in speakerTextIds is the same displayed position, and
     * onSpeakerClicked relies on that alignment to turn any of the three view ids into one
     * position.
     */
    private static final int[] speakerLayoutIds = {R.id.lay_fl, R.id.lay_fr, R.id.lay_rl, R.id.lay_rr,
            R.id.lay_lsub, R.id.lay_rsub, R.id.lay_l_center, R.id.lay_r_center};
    private static final int[] speakerIds = {R.id.spk_fl, R.id.spk_fr, R.id.spk_rl, R.id.spk_rr,
            R.id.spk_lsub, R.id.spk_rsub, R.id.spk_l_center, R.id.spk_rcenter};

    /**
     * Row is picked by getChannelMode(), so channel modes must stay within 0..2.
     */
    private static final String[][] channelLabels = {{"FL\nCH1", "FR\nCH2", "RL\nCH3", "RR\nCH4", "SUB-L\nCH7", "SUB-R\nCH8", "CENT\nCH5", "CENT\nCH6"},
            {"CH3\nLow", "CH4\nLow", "RL\nCH5", "RR\nCH6", "SUB\nCH7", "SUB\nCH8", "CH1\nTweeter", "CH2\nTweeter"},
            {"CH3\nMid", "CH4\nMid", "CH5\nLow", "CH6\nLow", "SUB\nCH7", "SUB\nCH8", "CH1\nTweeter", "CH2\nTweeter"}
    };
    // maps each displayed speaker position to its channel index, per channel type
    private final static int[][] channelMap = {{0, 1, 2, 3, 4, 5, 6, 7}, //none map,
            {2, 3, 6, 7, 4, 5, 0, 1},//2web
            {2, 3, 6, 7, 4, 5, 0, 1}//3web
    };
    /**
     * Filled by refreshChannelLabels from the channelLabels row of the current channel mode.
     */
    private static final int[] speakerTextIds = {R.id.tv_fl, R.id.tv_fr, R.id.tv_rl, R.id.tv_rr,
            R.id.tv_lsub, R.id.tv_rsub, R.id.tv_lcenter, R.id.tv_rcenter};

    /**
     * Indexed by car type in the same order as carSizeIds, so car type i selects image i and
     * button i in refresh.
     */
    private static final int[] carImageIds = {R.mipmap.carback, R.mipmap.carback_mid, R.mipmap.carback_big
    };
    private static final int[] carSizeIds = {R.id.car_small, R.id.car_mid, R.id.car_big};
    private TextView[] channelTexts = new TextView[8];
    private View rootView;
    /**
     * Stays all null until bindViews fills it, and hideBalanceItem iterates it, so views must be
     * bound before any hide.
     */
    private ImageView[] speakerImages = new ImageView[]{null, null, null, null, null, null, null, null};
    private LinearLayout[] speakerLayouts = new LinearLayout[]{null, null, null, null, null, null, null, null};
    private Button[] carSizeButtons = new Button[]{null, null, null};
    /**
     * This is a channel index already mapped through channelMap, not a display position; it picks
     * the data shown in the panel and the channel that sendCmd targets.
     */
    private int currentSpeakerIndex = 0;
    private Button phaseButton;
    private ImageView carBackImage;
    private Button delayUnitButton;
    /**
     * The step button last touched; the message-3 repeat replays this id through adjustSpeaker.
     */
    private int touchedViewId;
    private String[] delayUnits;
    /**
     * Either 0 or 1, flipped by toggleDelayUnit; 1 selects the cm formatting and any other value
     * the ms formatting.
     */
    private int unitIndex;
    private LinearLayout balanceItemLayout;
    private TextView delayText, volText;
    private DspDataManager settings;
    private ImageButton btVolLeft, btVolRight, btDelayLeft, btDelayRight;
    private TextView balanceDelayUnitText;
    /**
     * Refetched in refresh, refreshSpeakerInfo and onSpeakerClicked so it follows
     * currentSpeakerIndex.
     */
    private SpeakDelayController.SpeakDelayData currentChannel;

    private SpeakerItemView[] speakerItems = new SpeakerItemView[8];
    private String positiveText, reverseText;
    /**
     * touchDownTime lets ACTION_UP measure the hold length; repeatInterval and repeatCount carry
     * the hold-to-repeat ramp between message-3 runs.
     */
    private long touchDownTime;
    private int repeatInterval;
    private int repeatCount;
    private Context context;

    /**
     * Both branches send the command built for currentSpeakerIndex; true picks sendDataImmediately
     * and false picks sendData.
     */
    private void sendCmd(boolean direct) {
        Logger.debug(direct + "send cmd currentSpeakIndex:" + currentSpeakerIndex);
        if (direct)
            DeviceCommands.sendDataImmediately(DspDataManager.getHandler().buildSpeakerCommand(currentSpeakerIndex));
        else DeviceCommands.sendData(DspDataManager.getHandler().buildSpeakerCommand(currentSpeakerIndex));
    }

    /**
     * Only stores the type and redraws; onCarSizeClicked also sends the car-type command, while
     * resetCarSizeToDefault sends nothing.
     */
    private void setCarSize(int index) {
        DspDataManager.getHandler().setCarType(index);
        refresh();
    }

    public BalanceController(View rootView, Context context) {

        this.rootView = rootView;
        this.settings = DspDataManager.getInstance();
        positiveText = context.getString(R.string.positive);
        reverseText = context.getString(R.string.reverse);
        currentChannel = DspDataManager.getHandler().getSpeakDelayData(currentSpeakerIndex);
        // Must be assigned before bindViews, which builds each SpeakerItemView from this context.
        this.context = context;
        bindViews();// 绑定视图控件
        // Taps on empty screen area reach the default branch of onClick, which closes the panel.
        rootView.setOnClickListener(this);
        refresh();// 根据当前数据源刷新界面状态
        refreshChannelLabels();
    }

    /**
     * Updates both unit labels only; the caller redraws the values (onClick calls refresh).
     */
    private void toggleDelayUnit() {
        unitIndex = unitIndex == 0 ? 1 : 0;
        delayUnitButton.setText(delayUnits[unitIndex]);
        balanceDelayUnitText.setText(delayUnits[unitIndex]);
    }

    /**
     * Opening reloads the panel and starts the 10 s auto-hide; when the panel is already open, a
     * tap on any speaker closes it instead.
     */
    private void toggleBalanceItem() {
        Logger.debug("switch setitem show");
        if (balanceItemLayout.getVisibility() == View.VISIBLE) hideBalanceItem();
        else {
            balanceItemLayout.setVisibility(View.VISIBLE);
            refreshSpeakerInfo();
            scheduleAutoHide();
        }
    }

    private void refreshDelayText() {
        delayText.setText(formatDelayText(currentChannel.getDelay()));
    }

    private void refreshSpeakerInfo() {

        currentChannel = DspDataManager.getHandler().getSpeakDelayData(currentSpeakerIndex);
        if (currentChannel == null) return;
        refreshVolText();
        refreshDelayText();
        phaseButton.setText(phaseLabel(currentChannel.getPhase()));
    }

    /**
     * Shown relative to defaultVolume, so a volume of defaultVolume + 3 reads "3"; formatVolume
     * gives tiles the same number with "dB".
     */
    private void refreshVolText() {
        volText.setText(currentChannel.getVolume()
                - SpeakDelayController.SpeakDelayData.defaultVolume + "");
    }

    /**
     * Applies the step repeat times; an adjust call that returns false counts as no change. At
     * most one command goes out per call, and only when at least one step changed, so a batch of 5
     * where only 2 steps take effect still sends once.
     */
    private void adjustSpeaker(int id, int repeat) {
        boolean changed = false;
        for (int i = 0; i < repeat; i++)
            switch (id) {
                case R.id.bt_vol_left:
                    if (currentChannel.adjustVolume(false)) {
                        changed = true;
                        refreshVolText();
                    }
                    break;
                case R.id.bt_vol_right:
                    if (currentChannel.adjustVolume(true)) {
                        changed = true;
                        refreshVolText();
                    }
                    break;
                case R.id.bt_delay_left:
                    if (currentChannel.adjustDelay(false)) {
                        changed = true;
                        refreshDelayText();
                    }
                    break;
                case R.id.bt_delay_right:
                    if (currentChannel.adjustDelay(true)) {
                        changed = true;
                        refreshDelayText();
                    }
                    break;
            }

        if (changed) {
            // A tap or a one-step repeat queues through sendData; batches of 2 to 10 steps from
            // the hold ramp use the immediate send.
            sendCmd(repeat != 1);
        }
    }

    /**
     * Removing first means each call replaces any earlier timer, so the panel hides 10,000 ms
     * after the last call.
     */
    private void scheduleAutoHide() {
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 10000);
    }

    /**
     * Tile text with its unit. With isChip40, a delay of 68 gives 68/34 = 2 as "2ms" in unit 0 and
     * "68cm" in unit 1. Otherwise 250 gives 250/100 = 2.5 as "2.5ms", or 250*34/100 = 85 as
     * "85cm", each through the shared number format.
     */
    private String formatDelayValue(int delay) {

     if (DspDataManager.isChip40()) {
            if (unitIndex != 1) return DeviceCommands.getNumberFormat().format(delay / 34f) + "ms";
            else return delay + "cm";
        } else {
            if (unitIndex != 1) return DeviceCommands.getNumberFormat().format(delay / 100f) + "ms";
         else
                return DeviceCommands.getNumberFormat().format(delay * 34f / 100f) + "cm";
       }
    }

    /**
     * Same arithmetic as formatDelayValue without the suffix, for the panel field; the unit beside
     * it comes from balanceDelayUnitText.
     */
    private String formatDelayText(int delay) {
        if (DspDataManager.isChip40()) {
            if (unitIndex == 1) return delay + "";
            else return DeviceCommands.getNumberFormat().format(delay / 34f) + "";
        } else {
            if (unitIndex != 1) return DeviceCommands.getNumberFormat().format(delay / 100f) + "";
            else return DeviceCommands.getNumberFormat().format(delay * 34f / 100f) + "";
        }
    }

    /**
     * Phase 0 shows the positive label; any other value shows the reverse label.
     */
    private String phaseLabel(int phase) {
        if (phase == 0) return positiveText;
        else return reverseText;
    }

    private String formatVolume(int vol) {
        return vol - SpeakDelayController.SpeakDelayData.defaultVolume + "dB";
    }

    /**
     * Cancels the pending hide, deselects every speaker image and redraws the tiles, so edits made
     * in the panel appear on them.
     */
    private void hideBalanceItem() {
        handler.removeMessages(0);
        balanceItemLayout.setVisibility(View.GONE);
        for (ImageView image : speakerImages) {
            image.setSelected(false);
        }
        refresh();
    }

    /**
     * 将 XML 中的控件与代码中的字段逐个绑定。
     */
    private void bindViews() {
        for (int i = 0; i < speakerLayouts.length; i++) {
            Logger.debug(i + ":" + rootView + " " + speakerLayoutIds[i]);
            speakerLayouts[i] = rootView.findViewById(speakerLayoutIds[i]);
            // Each slot gets its own SpeakerItemView, which refresh fills later.
            speakerItems[i] = new SpeakerItemView(context);
            speakerLayouts[i].addView(speakerItems[i].getView());
            speakerLayouts[i].setOnClickListener(this);
        }

        for (int i = 0; i < speakerIds.length; i++) {
            speakerImages[i] = rootView.findViewById(speakerIds[i]);
            speakerImages[i].setOnClickListener(this);
            channelTexts[i] = rootView.findViewById(speakerTextIds[i]);
            channelTexts[i].setOnClickListener(this);
        }
        for (int i = 0; i < carSizeIds.length; i++) {
            carSizeButtons[i] = rootView.findViewById(carSizeIds[i]);
            carSizeButtons[i].setOnClickListener(this);
        }
        // The stored car type indexes carSizeButtons here and carImageIds in refresh, so it must
        // lie within 0..2.
        carSizeButtons[DspDataManager.getHandler().getCarType()].setSelected(true);

        delayUnits = context.getResources().getStringArray(R.array.delay_units);
        balanceItemLayout = rootView.findViewById(R.id.lay_blance_set_item);
        phaseButton = rootView.findViewById(R.id.bt_parse);
        phaseButton.setOnClickListener(this);
        carBackImage = rootView.findViewById(R.id.img_back_car);
        delayUnitButton = rootView.findViewById(R.id.bt_delay_unit);
        // unitIndex is still its default 0 here, so the first delay unit shows first.
        delayUnitButton.setText(delayUnits[unitIndex]);
        delayUnitButton.setOnClickListener(this);
        btVolLeft = rootView.findViewById(R.id.bt_vol_left);
        btVolRight = rootView.findViewById(R.id.bt_vol_right);
        btDelayLeft = rootView.findViewById(R.id.bt_delay_left);
        btDelayRight = rootView.findViewById(R.id.bt_delay_right);
        balanceDelayUnitText = rootView.findViewById(R.id.tv_balance_delay_unit);
        delayText = rootView.findViewById(R.id.et_delay);
        volText = rootView.findViewById(R.id.et_vol);

        btVolLeft.setOnClickListener(this);
        btVolRight.setOnClickListener(this);
        btDelayLeft.setOnClickListener(this);
        btDelayRight.setOnClickListener(this);
        delayText.setOnClickListener(this);
        volText.setOnClickListener(this);

        // onTouch returns false for a short tap, so it still reaches onClick and steps once there;
        // the touch path only adds the hold-to-repeat.
        btVolLeft.setOnTouchListener(this);
        btVolRight.setOnTouchListener(this);
        btDelayLeft.setOnTouchListener(this);
        btDelayRight.setOnTouchListener(this);

    }

    /**
     * Button i stands for car type i. A match stores the type, redraws and sends the car-type
     * command; any other id returns false and does nothing.
     */
    private boolean onCarSizeClicked(int id) {
        for (int i = 0; i < carSizeIds.length; i++) {
            if (id == carSizeIds[i]) {
                setCarSize(i);
                sendSpeakerConfig();
                return true;
            }
        }
        return false;
    }

    /**
     * A position matches through its image, its layout or its label, so all three views select the
     * same speaker.
     */
    private boolean onSpeakerClicked(int id) {
        Logger.debug("onClick:" + id);
        for (int i = 0; i < speakerIds.length; i++)
            if (speakerIds[i] == id || speakerLayoutIds[i] == id || speakerTextIds[i] == id) {
                // For example, in mode 1, position 0 (labelled "CH3 Low") maps to channel 2.
                currentSpeakerIndex = channelMap[DspDataManager.getHandler().getBalanceData().getChannelMode()][i];
                Logger.debug("set speak index:" + i + " map:" + currentSpeakerIndex);
                this.currentChannel = DspDataManager.getHandler().getSpeakDelayData(currentSpeakerIndex);
                // Runs after currentChannel is set, so an opening panel shows the newly chosen
                // channel.
                this.toggleBalanceItem();
                // the speaker being edited shows selected while its panel is open
                for (int j = 0; j < speakerImages.length; j++) {
                    speakerImages[j].setSelected(j == i && balanceItemLayout.getVisibility() == View.VISIBLE);
                }
                return true;
            }
        return false;
    }

    private void sendSpeakerConfig() {
        DeviceCommands.sendData(DspDataManager.getHandler().buildCarTypeCommand());
    }

    /**
     * Public, because refresh does not touch the labels; callers run this after the channel mode
     * changes.
     */
    public void refreshChannelLabels() {
        int channelMode = DspDataManager.getHandler().getBalanceData().getChannelMode();
        AppLog.log("channelType:" + channelMode);
        for (int i = 0; i < channelTexts.length; i++) channelTexts[i].setText(channelLabels[channelMode][i]);

    }


    @Override
    public void onClick(View v) {

        // Speaker views are checked first; the panel controls are not in the speaker arrays, so
        // they fall through to the switch.
        if (onSpeakerClicked(v.getId())) return;
        switch (v.getId()) {
            case R.id.bt_delay_unit:
                // The panel closes before the unit flips, and refresh then redraws every tile in
                // the new unit.
                hideBalanceItem();
                toggleDelayUnit();
                refresh();
                break;
            case R.id.bt_vol_left:
            case R.id.bt_vol_right:
            case R.id.bt_delay_left:
            case R.id.bt_delay_right:
                // A short tap steps once here, because onTouch lets the click through.
                adjustSpeaker(v.getId(), 1);
                break;
            case R.id.bt_parse:
                // Restarts the auto-hide timer so the panel stays open after a phase change.
                currentChannel.togglePhase();
                phaseButton.setText(phaseLabel(currentChannel.getPhase()));
                sendCmd(false);
                refresh();
                scheduleAutoHide();
                break;
            // The root view and the delay and volume fields land here, so tapping them closes the
            // panel; onCarSizeClicked then handles only car-size ids.
            default:
                hideBalanceItem();
                onCarSizeClicked(v.getId());
                break;

        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        touchedViewId = v.getId();
        switch (event.getAction()) {
            // Arms the first repeat 500 ms after the press and cancels the auto-hide so the panel
            // stays open while the button is held.
            case MotionEvent.ACTION_DOWN:
                repeatInterval = 500;
                touchDownTime = System.currentTimeMillis();
                handler.removeMessages(3);
                handler.sendEmptyMessageDelayed(3, repeatInterval);
                handler.removeMessages(0);
                break;
            // Stops the repeat, resets the ramp and restarts the 10 s auto-hide.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeMessages(3);
                repeatInterval = 500;
                scheduleAutoHide();
                // A hold past 500 ms has gone through the repeat path, so one more queued command
                // follows its sends, and the release is consumed so that no click steps again.
                if (System.currentTimeMillis() - touchDownTime > 500) {
                    sendCmd(false);
                    v.setPressed(false);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Redraws the car image and size buttons, then each tile from its mapped channel, then the
     * panel, reading everything fresh from the data handler.
     */
    public void refresh() {
        int carType = DspDataManager.getHandler().getCarType();
        this.currentChannel = DspDataManager.getHandler().getSpeakDelayData(currentSpeakerIndex);
        carBackImage.setBackgroundResource(carImageIds[carType]);
        Logger.info("initChannelPositinStus carType:" + carType);
        for (int j = 0; j < carSizeIds.length; j++)
            carSizeButtons[j].setSelected(carType == j);

        int channelMode = DspDataManager.getHandler().getBalanceData().getChannelMode();
        // Tile i shows channel channelMap[mode][i], so in modes 1 and 2 tile 0 shows channel 2.
        for (int i = 0; i < speakerItems.length; i++) {
            int index = channelMap[channelMode][i];
            SpeakDelayController.SpeakDelayData data = DspDataManager.getHandler().getSpeakDelayData(index);
            speakerItems[i].setChannelDelay(formatDelayValue(data.getDelay()));
            speakerItems[i].setChannelGain(formatVolume(data.getVolume()));
            speakerItems[i].setPhaseText(phaseLabel(data.getPhase()));
        }
        refreshSpeakerInfo();
    }


    /**
     * Selects car type 0 and redraws, but sends no command to the device.
     */
    public void resetCarSizeToDefault() {
        setCarSize(0);
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the controller; what runs depends on message codes 0 to 3.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    hideBalanceItem();
                    break;
                case 1:
                    // Sends group commands for indexes 0, 1 and 2, 150 ms apart, and stops once
                    // the index reaches 3.
                    DeviceCommands.sendData(DspDataManager.getHandler().buildGroupCommand(sendSpeakerIndex));
                    sendSpeakerIndex++;
                    if (sendSpeakerIndex < 3) sendEmptyMessageDelayed(1,150);
                    break;
                case 2:
                    // Sends packets in index order every 150 ms and stops at the first index for
                    // which getHlpPacket returns null.
                    byte[] packet =DspDataManager.getHandler().getHlpPacket(hlpSendIndex);
                    Logger.debug("MSG SEND HLP:" +packet);
                    if (packet != null){
                        Logger.debug("===send hlp==");

                        DeviceCommands.sendData(packet);
                        hlpSendIndex++;
                        sendEmptyMessageDelayed(2,150);
                    }
                    break;
                case 3:
                    // auto-repeat while a button is held: the interval halves, then the step count grows up to 10
                    if (repeatInterval > 10) {
                        // Starting from 500, intervals run 250, 125, 62, 31, 15 and 7 with one
                        // step each. Since 7 is not above 10, later runs keep the 7 ms interval
                        // and the step count grows 2, 3, … up to 10.
                        repeatInterval = repeatInterval / 2;
                        repeatCount = 1;
                    } else {
                        repeatCount++;
                        if (repeatCount > 10) repeatCount = 10;
                    }
                    adjustSpeaker(touchedViewId, repeatCount);
                    sendEmptyMessageDelayed(3, repeatInterval);
                    break;
            }
        }
    };
   /**
    * Next indexes for messages 1 and 2; both start at 0.
    */
   private int sendSpeakerIndex = 0;
    private int hlpSendIndex = 0;
}
