/*
 * Drives a speaker balance screen in which six channel rows show each channel's delay, gain and
 * phase, and tapping a channel's icon, row or label opens an edit panel for that one channel. The
 * values live in objects returned by DspDataManager.getHandler(). The panel edits them in place,
 * redraws through refreshAll and refreshChannel, and sends the built speaker or car-type command
 * through DeviceCommands. One Handler runs the delayed work on the thread that built the panel:
 * the ten-second auto-hide, the accelerating repeat while a step button is held, and paced command
 * sequences. initViews must run before any refresh, since every refresh writes to the views it
 * looks up.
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

import app.audio.DspDataManager;
import app.eq.model.SpeakDelayController;
import com.ixvotix.treo.DeviceCommands;
import com.ixvotix.troe.R;
import app.log.Logger;

public class SpeakerPanel implements View.OnClickListener, View.OnTouchListener{
    /**
     * Indexed by car type 0 to 2, in the same order as carSizeIds and carBackgrounds.
     */
    private Button[] carSizeButtons=new Button[]{null,null,null};
    private  DspDataManager config=null;
    private Button delayUnitButton;
    private ImageButton volLeftButton;
    private ImageButton volRightButton;
    private ImageButton delayLeftButton;
    private ImageButton delayRightButton;
    private Button phaseButton;
    private TextView delayUnitText;
    private TextView delayText;
    private TextView volumeText;
    private ImageView carBackgroundView;
    private String[] delayUnits;
    /**
     * Only 0 or 1; picks the delayUnits entry, and formatTime labels 0 as ms and 1 as cm.
     */
    private int delayUnitIndex=0;

    /**
     * Set on every touch so that message 3 repeats the step of the button last pressed.
     */
    private int touchedViewId;

    private ImageView[] channelIcons=new ImageView[]{null,null,null,null,null,null,};
    private  LinearLayout[] channelContainers=new LinearLayout[]{null,null,null,null,null,null};
    private LinearLayout setItemLayout;
    /**
     * layoutIds, speakerIds and textIds are index-aligned: position i in each is the same channel,
     * and i is the value stored in speakIndex.
     */
    private static final int[] layoutIds = new int[]{
            R.id.lay_fl,
            R.id.lay_fr,
            R.id.lay_rl,
            R.id.lay_rr,
            R.id.lay_lsub,
            R.id.lay_rsub
    };

    private static final int[] speakerIds = new int[]{
            R.id.spk_fl,
            R.id.spk_fr,
            R.id.spk_rl,
            R.id.spk_rr,
            R.id.spk_lsub,
            R.id.spk_rsub
    };

    /**
     * The row is picked by the balance channel mode (0 to 2) and column j labels channel j, so
     * mode 1 renames channel 2 from "RL" to "FL Low".
     */
    private static final String[][] channels = new String[][] {
            new String[]{ "FL"           ,"FR"           ,"RL"       , "RR"      ,"SUB-L"        ,"SUB-R"        },
            new String[]{ "FL Tweeter"   ,"FR Tweeter"   ,"FL Low"   ,"FR Low"    ,"SUB-L"        ,"SUB-R"        },
            new String[]{ "FL Tweeter"   ,"FR Tweeter"   ,"FL Mid"   ,"FR Mid"    ,"FL Low"       ,"FR Low"       },
    };

    private static final int[] textIds = new int[] {
            R.id.tv_fl,
            R.id.tv_fr,
            R.id.tv_rl,
            R.id.tv_rr,
            R.id.tv_lsub,
            R.id.tv_rsub
    };

    private TextView[] channelLabels=new TextView[]{
            null,null,null,null,null,null
    };

    private static final int[] carBackgrounds = new int[]{R.mipmap.carback, R.mipmap.carback_mid, R.mipmap.carback_big};
    private static final int[] carSizeIds = new int[]{R.id.car_small, R.id.car_mid, R.id.car_big};
    private int speakIndex=0;
    private SpeakerItemView[] channelRows=new SpeakerItemView[]{
            null,null,null,null,null,null
    };

    /**
     * repeatCount is the number of steps applied per repeat tick and repeatDelay the milliseconds
     * until the next tick; both restart from the values set on touch-down.
     */
    private int repeatCount;
    private int repeatDelay;
    private long touchDownTime;
    private String positiveText,reverseText;
    private SpeakDelayController.SpeakDelayData currentChannel;
    private View rootView;
    private Context context;
    public SpeakerPanel(View view, Context context){
        rootView=view;
        config=DspDataManager.getInstance();
        positiveText=context.getString(R.string.positive);
        reverseText=context.getString(R.string.reverse);
        // Fetched before initViews so the panel has a channel even before the first refresh.
        currentChannel=DspDataManager.getHandler().getSpeakDelayData(speakIndex);
        this.context=context;
        initViews();
        view.setOnClickListener(this);
        // refreshAll needs the views from initViews, so this order cannot be swapped.
        refreshAll();
        updateChannelLabels();
    }
    public void updateChannelLabels(){
        // On these chips the labels keep whatever text the layout gives them.
        if(DspDataManager.isChip57() || DspDataManager.isChip66())
            return;
        int channelMode = DspDataManager.getHandler().getBalanceData().getChannelMode();
        for (int j = 0; j < 6; j++) {
            channelLabels[j].setText(channels[channelMode][j]);
        }
    }
    private  void sendCommand(boolean immediate){
        Logger.debug("send cmd currentSpeakIndex:"+speakIndex);
        // Immediate sending is used for multi-step repeat ticks, and the queued path for single
        // steps and releases.
        if(immediate)
        DeviceCommands.sendDataImmediately(DspDataManager.getHandler().buildSpeakerCommand(speakIndex));
        else
        DeviceCommands.sendData(DspDataManager.getHandler().buildSpeakerCommand(speakIndex));
    }
    private void sendCarSize() {
        DeviceCommands.sendData(DspDataManager.getHandler().buildCarTypeCommand());
    }
    private void applyCarSize(int index)
    {
        DspDataManager.getHandler().setCarType(index);
        // Redraws the background, the selected size button and every row for the new type; nothing
        // is sent here.
        refreshAll();
    }
    private void toggleDelayUnit() {
        delayUnitIndex=delayUnitIndex==0?1:0;
        delayUnitButton.setText(delayUnits[delayUnitIndex]);
        delayUnitText.setText(delayUnits[delayUnitIndex]);
    }
    /**
     * With the panel open, this closes it even when a different channel was tapped, so switching
     * channels takes two taps.
     */
    private void toggleSetItem() {
        Logger.debug("switch setitem show");
        if(setItemLayout.getVisibility()==View.VISIBLE)
            hideSetItem();
        else
        {
            setItemLayout.setVisibility(View.VISIBLE);
            refreshChannel();
            scheduleHide();
        }
    }

    private void refreshDelayText()
    {
        delayText.setText(formatDelay(currentChannel.getDelay()));
    }

    private void refreshChannel(){
        currentChannel=DspDataManager.getHandler().getSpeakDelayData(speakIndex);
        if(currentChannel!=null) {
            refreshVolumeText();
            refreshDelayText();
            phaseButton.setText(getDirectionText(currentChannel.getPhase()));
        }
    }

    private void refreshVolumeText() {
        // Shown relative to the default, so a volume equal to defaultVolume reads 0.
        volumeText.setText(""+(currentChannel.getVolume()-SpeakDelayController.SpeakDelayData.defaultVolume));
    }

    private void adjustRepeat(int key, int count)
    {
        boolean change=false;
        // Applies up to count steps but sends one command afterwards, and only if at least one
        // step changed the value; a step that returns false leaves the text untouched.
        for(int i=0;i<count;i++)
        switch (key) {
            case R.id.bt_vol_left:
                if (currentChannel.adjustVolume(false)) {
                    refreshVolumeText();
                    change = true;
                }
                break;
            case R.id.bt_vol_right:
                if (currentChannel.adjustVolume(true)) {
                    refreshVolumeText();
                    change = true;
                }
                break;
            case R.id.bt_delay_left:

                if (currentChannel.adjustDelay( false)) {
                    refreshDelayText();
                    change = true;
                }
                break;
            case R.id.bt_delay_right:
                if (currentChannel.adjustDelay(true)) {
                    refreshDelayText();
                    change = true;
                }
                break;
        }
        if(change) {
            // A count above 1 only comes from a held-button tick, so those ticks use the immediate
            // path.
            sendCommand(count!=1);

        }
    }
    /**
     * Positions in the paced group and HLP sequences; neither is reset in this class.
     */
    private  int sendIndex=0;
    private int hlpSendIndex=0;
    // 0 hides the set item, 1 and 2 send command sequences, 3 repeats a held button
    private final Handler handler = new Handler() {

        // Halves the interval while it is above 10 ms, keeping one step per tick: 500, 250, 125,
        // 62, 31, 15, 7. From then on the interval stays at 7 ms and the steps per tick grow by
        // one each tick, up to 10, so a long hold speeds up both ways.
        private void reduceRepeatDelay() {
            if(repeatDelay>10) {
                repeatDelay = repeatDelay / 2;
                repeatCount=1;
            }
            else {
                repeatCount++;
                if(repeatCount>10)
                    repeatCount=10;
            }
            adjustRepeat(touchedViewId, repeatCount);
            sendEmptyMessageDelayed (3, repeatDelay);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what ) {
                case 0:
                    hideSetItem();
                    return;
                case 1:

                    // Sends the group command for the current index and reschedules while the
                    // index stays below 3; starting from 0 this sends indices 0, 1 and 2, 150 ms
                    // apart.
                    DeviceCommands.sendData(config.getHandler().buildGroupCommand(sendIndex));
                    sendIndex++;
                    if(sendIndex<3)
                    sendEmptyMessageDelayed (1, 150);
                    return;
                case 2:
                    // Keeps sending HLP commands every 150 ms until the builder returns null.
                    byte[] hlpPacket = config.getHandler().getHlpPacket(hlpSendIndex);

                    Logger.debug("MSG SEND HLP:"+hlpPacket);
                    // A null packet ends the sequence without rescheduling.
                    if(hlpPacket!=null) {
                    Logger.debug("===send hlp==");
                     DeviceCommands.sendData(hlpPacket);
                        hlpSendIndex++;sendEmptyMessageDelayed (2, 150);
                    }
                    return;

                case 3:
                    reduceRepeatDelay();
                    return;

                default:
                    break;
            }
        }
    };

    /**
     * Shows the bare number without a unit. On chip 40 the raw value counts 1/34 ms, so 68 shows 2
     * in ms and 68 in cm. Elsewhere it counts 1/100 ms, so 250 shows 2.5 in ms and 85 in cm.
     */
    private String formatDelay(int delay) {
        if(DspDataManager.isChip40())
        return delayUnitIndex==1?delay+""
        :DeviceCommands.getNumberFormat().format (delay/34.0f);
        else
        {
         return (delayUnitIndex!=1?DeviceCommands.getNumberFormat().format (delay/100.0f)
                 :DeviceCommands.getNumberFormat().format ((delay*34.0f/100.0f))
                )+"";
        }
    }

    /**
     * Uses the same conversion as formatDelay, with the unit appended for the channel rows.
     */
    private String formatTime(int delay)
    {
        if(DspDataManager.isChip40())
            return (delayUnitIndex!=1?DeviceCommands.getNumberFormat().format (delay/34.0f) +"ms"
                    : delay+"cm"
            );
        else
            return (delayUnitIndex!=1?DeviceCommands.getNumberFormat().format (delay/100.0f) +"ms"
                    : DeviceCommands.getNumberFormat().format (delay*34.0f/100.0f)+"cm"
            );
    }

    private String getDirectionText(int phase) {
        return phase==0 ? positiveText :reverseText;
    }

    /**
     * Example: a volume three above defaultVolume reads "3dB".
     */
    private String formatVolume(int value) {
        return ((value-SpeakDelayController.SpeakDelayData.defaultVolume))+"dB";
    }

    private void hideSetItem() {
        // Drops a pending auto-hide so it cannot fire after the panel was closed by hand.
        handler.removeMessages(0);
        setItemLayout.setVisibility(View.GONE);
        for (ImageView icon : channelIcons) {
            icon.setSelected(false);
        }
        // Redraws every row so that edits made in the panel show once it closes.
        refreshAll();
    }

    private void initViews() {
        // Each container gets a new SpeakerItemView, and channelRows[i] keeps it so refreshAll can
        // update row i.
        for (int i = 0; i < this.channelContainers.length; i++) {
            Logger.debug(i+":"+rootView+" "+layoutIds[i]);
            this.channelContainers[i] = this.rootView.findViewById(layoutIds[i]);
            this.channelRows[i] = new SpeakerItemView(this.context);
            this.channelContainers[i].addView(this.channelRows[i].getView());
            this.channelContainers[i].setOnClickListener(this);
        }
        for (int j = 0; j < speakerIds.length; j++) {
            channelIcons[j] = this.rootView.findViewById(speakerIds[j]);
            channelIcons[j].setOnClickListener(this);
            channelLabels[j] = this.rootView.findViewById(textIds[j]);
            channelLabels[j].setOnClickListener(this);
        }
        for (int i = 0; i < carSizeIds.length; i++)
        {
            carSizeButtons[i] = rootView.findViewById(carSizeIds[i]);
            carSizeButtons[i].setOnClickListener(this);
        }

        // The stored car type is used directly as an index, so it must be 0 to 2.
        carSizeButtons[DspDataManager.getHandler().getCarType()].setSelected(true);


        delayUnits=context.getResources().getStringArray(R.array.delay_units);


        setItemLayout=rootView.findViewById(R.id.lay_blance_set_item);
        phaseButton=rootView.findViewById(R.id.bt_parse);
        phaseButton.setOnClickListener(this);

        carBackgroundView=rootView.findViewById(R.id.img_back_car);

        delayUnitButton=rootView.findViewById(R.id.bt_delay_unit);
        delayUnitButton.setText(delayUnits[delayUnitIndex]);
        delayUnitButton.setOnClickListener(this);

        volLeftButton= rootView.findViewById(R.id.bt_vol_left);
        volRightButton= rootView.findViewById(R.id.bt_vol_right);
        delayLeftButton= rootView.findViewById(R.id.bt_delay_left);
        delayRightButton= rootView.findViewById(R.id.bt_delay_right);
        delayUnitText=rootView.findViewById(R.id.tv_balance_delay_unit);
        delayText=rootView.findViewById(R.id.et_delay);
        volumeText=rootView.findViewById(R.id.et_vol);
        volLeftButton.setOnClickListener(this);
        volRightButton.setOnClickListener(this);
        delayLeftButton.setOnClickListener(this);
        delayRightButton.setOnClickListener(this);
        delayText.setOnClickListener(this);
        volumeText.setOnClickListener(this);
        // The step buttons also get click listeners above: a tap steps once through onClick, and a
        // hold repeats through onTouch.
        volLeftButton.setOnTouchListener(this);
         volRightButton.setOnTouchListener(this);

         delayLeftButton.setOnTouchListener(this);
         delayRightButton.setOnTouchListener(this);
    }

    @Override
    public void onClick(final View v) {

        // Channel ids are checked first; everything else goes to the switch.
        if(onChannelClick(v.getId()))
        return;
        switch (v.getId())
        {
            case R.id.bt_delay_unit:
                hideSetItem();
                toggleDelayUnit();
                refreshAll();
                return;
            case R.id.bt_parse:
                currentChannel.togglePhase();
                phaseButton.setText(getDirectionText(currentChannel.getPhase()));
                sendCommand(false);
                refreshAll();
                scheduleHide();
                return;
            case R.id.bt_vol_left:
            case R.id.bt_vol_right:
            case R.id.bt_delay_left:
            case R.id.bt_delay_right:

                adjustRepeat(v.getId(),1);

                return;
            // Any other id, including the root view that gets this listener in the constructor and
            // the volume or delay text, closes the edit panel; it then changes the car size only
            // if the id is a size button.
            default:
                hideSetItem();
                onCarSizeClick(v.getId());

        }

    }

    /**
     * Stores the type and redraws before sending, so the screen already shows the new size when
     * the command goes out.
     */
    private boolean onCarSizeClick(int id) {
        for (int i = 0; i < carSizeIds.length; i++) {
            if (id == carSizeIds[i]) {
                applyCarSize(i);
                sendCarSize();
                return true;
            }
        }
        return false;
    }

    private boolean onChannelClick(int id)
    {

        Logger.debug("onClick:"+id);
        for (int i=0;i<speakerIds.length;i++) {
            if(speakerIds[i]==id
            || layoutIds[i]==id
                    ||textIds[i]==id
            ) {
                // The icon, its container and its label all select the same channel index.
                speakIndex=i;
                Logger.debug("set speak index:"+i);
                currentChannel=DspDataManager.getHandler().getSpeakDelayData(speakIndex);
                toggleSetItem();
                // the speaker being edited shows selected while its panel is open
                for (int j = 0; j < channelIcons.length; j++) {
                    // Read after toggleSetItem, so the icon is marked only when this tap left the
                    // panel open.
                    channelIcons[j].setSelected(j == i && setItemLayout.getVisibility() == View.VISIBLE);
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Restarting rather than adding keeps at most one pending hide, ten seconds after the latest
     * action.
     */
    private void scheduleHide()
    {
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0,1000*10);
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Records which button any later repeat tick should step.
        touchedViewId=v.getId();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                repeatDelay = 500;
                touchDownTime = System.currentTimeMillis();
                // The first repeat tick comes 500 ms after the press; a quicker release cancels
                // it, so a tap steps only through onClick.
                handler.removeMessages(3);
                handler.sendEmptyMessageDelayed(3, repeatDelay);
                // No auto-hide while a button is held; release schedules it again.
                handler.removeMessages(0);
            break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeMessages(3);
                repeatDelay=500;
                scheduleHide();
                // A hold longer than 500 ms sends the final value once more on the queued path
                // after the repeats stop.
                if(System.currentTimeMillis()-touchDownTime >500)
                    sendCommand(false);
                break;
        }
        // Returning false leaves the event to the button's own handling, which is how a tap still
        // reaches onClick.
        return false;
    }
    public void refreshAll()
    {
        int carSizeIndex=DspDataManager.getHandler().getCarType();
        currentChannel=DspDataManager.getHandler().getSpeakDelayData(speakIndex);
        // The car type indexes carBackgrounds directly, so it must be 0 to 2.
        carBackgroundView.setBackgroundResource(carBackgrounds[carSizeIndex]);
        Logger.info("initChannelPositinStus carType:"+carSizeIndex);

        for (int j = 0; j < this.carSizeButtons.length; j++)
        {
            this.carSizeButtons[j].setSelected(carSizeIndex==j);
        }

        for (int i = 0; i < channelRows.length; i++) {
            SpeakDelayController.SpeakDelayData channelData = DspDataManager.getHandler().getSpeakDelayData(i);
            this.channelRows[i].setChannelDelay(formatTime(channelData.getDelay()));
            this.channelRows[i].setChannelGain(formatVolume(channelData.getVolume()));
            this.channelRows[i].setPhaseText(getDirectionText(channelData.getPhase()));
        }
        // Reloads currentChannel and refreshes the edit panel texts from the same data as the
        // rows.
        refreshChannel();
    }

    public void resetBalance()
    {
        // Resets only the car size to type 0 and redraws; no command is sent.
        applyCarSize(0);
    }
}
