package com.ixvotix.treo;

import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixvotix.troe.R;
import com.ixvotix.treo.view.BalanceView;
import com.ixvotix.treo.view.HLPView;
import com.ixvotix.treo.view.HlpDialog;
import com.ixvotix.treo.view.VerticalSeekBar;

import app.audio.DspDataManager;
import app.audio.EqSettings;
import app.eq.model.BalanceData;
import app.eq.model.EqData;
import app.eq.model.HlpData;
import app.audio.ui.ChannelModeDialog;
import app.audio.ui.HelpPopup;
import app.audio.ui.SpeakerLinkDialog;
import app.audio.ui.SpeakerPanel;
import app.audio.ui.UserModeDialog;
import app.eq.listener.ImageAdapter;
import app.eq.listener.OnDataListener;
import model.EqModeItem;
import app.log.Logger;
import app.eq.table.PacketUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One activity instance serves as click, seek-bar, checkbox, grid-item and global-layout listener
 * for all its widgets, so every handler below tells widgets apart by view id and routes to the
 * matching model setter and command.
 */
public class AP3768EQActivity_FY6 extends AppCompatActivity implements OnDataListener, View.OnClickListener,
        VerticalSeekBar.OnSeekChangeListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Static, so the chosen bottom tab survives the layout reload in onConfigurationChanged and a
     * new activity instance. setEqButtomSelect stores every tab id here except the reset label,
     * the reset branch reads it to pick what to reset, and bindViews re-applies it as its last
     * step.
     */
    public static int currentEqTab = R.id.eq_buttom_dsp;
    /**
     * Not final: loadLayout overwrites all nine entries before bindEqButtons reads them, using
     * eqButtonIdsFlat on non-legacy chips and eqButtonIdsAlt on legacy chips. Slot i is therefore
     * the button for preset i of the current chip. Example on a legacy chip: preset 2 lands on the
     * view R.id.ap3768_dsp_eq_6.
     */
    private static int[] eqButtonIds = {R.id.ap3768_dsp_eq_0, R.id.ap3768_dsp_eq_5, R.id.ap3768_dsp_eq_4, R.id.ap3768_dsp_eq_1, R.id.ap3768_dsp_eq_6, R.id.ap3768_dsp_eq_3, R.id.ap3768_dsp_eq_7, R.id.ap3768_dsp_eq_2, R.id.ap3768_dsp_eq_8};
    private static final int[] eqButtonIdsAlt = {R.id.ap3768_dsp_eq_0, R.id.ap3768_dsp_eq_5, R.id.ap3768_dsp_eq_6, R.id.ap3768_dsp_eq_1, R.id.ap3768_dsp_eq_4, R.id.ap3768_dsp_eq_3, R.id.ap3768_dsp_eq_7, R.id.ap3768_dsp_eq_2, R.id.ap3768_dsp_eq_8};
    private static final int[] eqButtonIdsFlat = {R.id.ap3768_dsp_eq_0, R.id.ap3768_dsp_eq_1, R.id.ap3768_dsp_eq_2, R.id.ap3768_dsp_eq_3, R.id.ap3768_dsp_eq_4, R.id.ap3768_dsp_eq_5, R.id.ap3768_dsp_eq_6, R.id.ap3768_dsp_eq_7, R.id.ap3768_dsp_eq_8};
    /**
     * The index of each id is the position number. handlePositionClick passes it to setPosition
     * and, outside group B, writes it into byte 3 of positionCommand; selectPosition highlights
     * the button whose index equals the stored position.
     */
    private static final int[] positionButtonIds = {R.id.position_all, R.id.position_driver, R.id.position_backl, R.id.position_driver2, R.id.position_backr};
    /**
     * Two 21-entry frequency tables in Hz; bindHlpViews picks frequencyTableAlt on 40OrGroupB
     * chips and this one otherwise. Each must keep exactly as many entries as
     * hlpFrequencyButtonIds, because the loops index both arrays with the same i.
     */
    private static final int[] frequencyTable = new int[]{20, 50, 100, 160, 200, 250, 300, 400, 500, 600, 800, 1000, 1500, 2000, 3000, 4000, 6000, 8000, 10000, 16000, 20000};
    private static final int[] frequencyTableAlt = new int[]{20, 32, 45, 63, 100, 125, 160, 250, 1000, 1600, 2000, 2500, 3000, 4000, 5000, 6300, 8000, 10000, 12000, 16000, 20000};
    private static final int[] hlpFrequencyButtonIds = {R.id.bthz0, R.id.bthz1, R.id.bthz2, R.id.bthz3, R.id.bthz4, R.id.bthz5, R.id.bthz6, R.id.bthz7, R.id.bthz8, R.id.bthz9, R.id.bthz10,
            R.id.bthz11, R.id.bthz12, R.id.bthz13, R.id.bthz14, R.id.bthz15, R.id.bthz16, R.id.bthz17, R.id.bthz18, R.id.bthz19, R.id.bthz20};
    /**
     * Order matters: initSecondaryViews attaches the hold-to-repeat listener only to slots 0, 1, 4
     * and 5, the hp and lp frequency arrows, so the four slope arrows step once per tap.
     */
    private static final int[] hlpButtonIds = {R.id.bt_hlp_hp_left, R.id.bt_hlp_hp_right, R.id.bt_hlp_hp_s_left, R.id.bt_hlp_hp_s_right, R.id.bt_hlp_lp_left, R.id.bt_hlp_lp_right, R.id.bt_hlp_lp_s_left, R.id.bt_hlp_lp_s_right};
    /**
     * applyLayout shows or hides slots 0 and 1 together (the hp frequency and slope rows) and
     * slots 2 and 3 together (the lp rows).
     */
    private static final int[] hlpLayoutIds = {R.id.lay_hp_fc, R.id.lay_hp_slop, R.id.lay_lp_fc, R.id.lay_lp_slop};
    /**
     * The row index is the channel mode from BalanceData.getChannelMode, 0 to 2. updateTitles
     * writes column 0 to speakTypeButtons[0], column 2 to [1] and column 1 to [2]; the landscape
     * table holds the same labels without line breaks.
     */
    private static final String[][] titleLabels = {{"FL/FR", "SUB-L/R", "RL/RR"}, {"FL/FR\n(Tweeter)", "SUB-L/R", "FL/FR\n(Low)"}, {"FL/FR\n(Tweeter)", "FL/FR\n(Low)", "FL/FR\n(Mid)"}};
    private static final String[][] titleLabelsLand = {{"FL/FR", "SUB-L/R", "RL/RR"}, {"FL/FR(Tweeter)", "SUB-L/R", "FL/FR(Low)"}, {"FL/FR(Tweeter)", "FL/FR(Low)", "FL/FR(Mid)"}};
    public LinearLayout soundEffectPanel;
    public LinearLayout dspPanel;
    public LinearLayout balancePanel;
    public LinearLayout surroundPanel;
    public LinearLayout hlpPanel;
    public LinearLayout positionPanel;
    private ConstraintLayout boosterLayout;
    public TextView resetLabel;
    public TextView balanceLabel;
    public TextView dspLabel;
    public TextView soundEffectLabel;
    public TextView delayLabel;
    public TextView surroundLabel;
    public TextView hlpfLabel;
    public TextView bassBoosterLabel;
    public VerticalSeekBar topLeftSeekBar1;
    public VerticalSeekBar topLeftSeekBar2;
    public VerticalSeekBar bottomLeftSeekBar1;
    public VerticalSeekBar bottomLeftSeekBar2;
    public VerticalSeekBar topRightSeekBar1;
    public VerticalSeekBar topRightSeekBar2;
    public VerticalSeekBar bottomRightSeekBar1;
    public VerticalSeekBar bottomRightSeekBar2;
    public TextView topLeftLabel1;
    public TextView topLeftLabel2;
    public TextView bottomLeftLabel1;
    public TextView bottomLeftLabel2;
    public TextView topRightLabel1;
    public TextView topRightLabel2;
    public TextView bottomRightLabel1;
    public TextView bottomRightLabel2;
    public CheckBox eqCheckBox1;
    public CheckBox eqCheckBox2;
    public CheckBox eqCheckBox3;
    public CheckBox eqCheckBox4;
    private TextView compressValue;
    private TextView sb1Value;
    private TextView sb2Value;
    private TextView sub2Label;
    private TextView sub1Label;
    private ImageView surroundSwitch;
    private ImageView loudnessSwitch2;
    private ImageView loudnessSwitch;
    private ImageView sb1Switch;
    private ImageView sb2Switch;
    private VerticalSeekBar dynamicCompSeekBar;
    private VerticalSeekBar sb1SeekBar;
    private VerticalSeekBar sb2SeekBar;
    private SpeakerPanel delayPanel;
    /**
     * Slot 0 holds the text for a slope value of zero and is the only slot getSlopeText reads.
     * bindHlpViews fills the array only on 40OrGroupB chips, where the HLP labels exist.
     */
    private String[] slopeTexts = new String[3];
    private SpeakerLinkDialog linkController;
    private Button[] positionButtons = new Button[5];
    private Button leftPositionButton;
    private Button centerPositionButton;
    private Button rightPositionButton;
    private Button[] balancePositionButtons = new Button[3];
    private UserModeDialog userModeDialog;
    private ChannelModeDialog channelModeDialog;
    private HlpDialog hlpDialog;
    /**
     * Updated on every EQ bar progress event; onDataReceived only logs the milliseconds elapsed
     * since then.
     */
    private long lastTouchTime;
    private float[][] balancePoints = {
            {0, 0},
            {-6, -6},
            {-6, 6},
            {6, -6},
            {6, 6}
    };
    /**
     * Rebuilt each time updateCoordinateArea runs, as the rect-to-rect mapping from boundsRect to
     * the square of possible thumb centers; thumbToCoordMatrix holds the reverse mapping.
     */
    private Matrix coordToThumbMatrix;
    private Matrix thumbToCoordMatrix;
    private String[] channelModeNames = {null, null, null};
    public ImageView[] modeIcons;
    public ImageView eqModeIcon;
    public ImageView gainModeIcon;
    public TextView minScaleLabel;
    public TextView maxScaleLabel;
    public ImageView preArrow;
    public ImageView nextArrow;
    public ScrollView scrollViewVertical;
    public HorizontalScrollView scrollViewHorizontal;
    public TextView shieldLabel;
    public TextView legacyTitleLabel;
    public TextView hlpfTitleText;
    public LinearLayout coordinateArea;
    public LinearLayout coordinateLayout;
    /**
     * Coordinate box of the balance point, set in bindViews: ±7 on legacy and group A chips and
     * ±25 otherwise. Its top is the larger value, so a higher coordinate y maps to a smaller
     * screen y, which puts positive y at the top of the area.
     */
    RectF boundsRect;
    public ImageView thumbView;
    public ImageView loudnessShowView;
    public ConstraintLayout rootLayout;
    /**
     * Side in pixels of the square balance area, 0 until updateCoordinateArea measures the layout.
     * Both thumb axes are clamped and mapped against this width, not areaHeight.
     */
    public float areaWidth = 0;
    public float areaHeight = 0;
    public LinearLayout statusLayout1;
    public LinearLayout statusLayout2;
    public LinearLayout statusLayout3;
    public LinearLayout statusLayout4;
    public LinearLayout eqStatusLayout;
    private ConstraintLayout balancePositionLayout;
    public LinearLayout topLayout;
    public LinearLayout bottomLayout;
    private FrameLayout bdFrame;
    private FrameLayout gainFrame;
    private FrameLayout lay24dbFrame;
    /**
     * Read later by the runnables posted in initSeekBars, so each EQ row is sized for the
     * orientation found by bindViews.
     */
    public boolean portraitLayout = false;
    public LinearLayout loudSwitchLayout;
    public ImageView leftImage;
    public ImageView rightImage;
    public ImageView topImage;
    public ImageView bottomImage;
    public ImageView eqSwitchIcon;
    private Spinner balanceModeSpinner;
    private Button passButton;
    private Button hpf6Button;
    private Button hpf12Button;
    private Button hpf24Button;
    private Button headButton;
    private Button middleButton;
    private Button tailButton;
    private Button flButton;
    private Button frButton;
    private Button lsubButton;
    private Button linkButton;
    private Button[] speakTypeButtons = new Button[6];
    private HLPView hlpView;
    private LinearLayout hlpSpeakLayout;
    private LinearLayout hlpTitleLayout;
    /**
     * Points to frequencyTable or frequencyTableAlt, as chosen in bindHlpViews; index i is the
     * frequency shown by hlpFreqButtons[i].
     */
    private int[] hlpFrequencies;
    private Button[] hlpFreqButtons = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
    private HorizontalScrollView hlpScrollView;
    private LinearLayout hlpRightLayout;
    private LinearLayout hlpBottomLayout;
    private ImageButton[] hlpButtons = {null, null, null, null, null, null, null, null};
    private LinearLayout[] hlpLayouts = {null, null, null, null};
    private TextView hlpHpLabel;
    private TextView hlpSHpLabel;
    private TextView hlpLpLabel;
    private TextView hlpSLpLabel;
    /**
     * HLP switch state drawn by updateHlpSwitch; applyLayout forces it off for speak types 4 and 5
     * on non-group-B 40OrGroupB chips.
     */
    private boolean switchOn = true;
    // position command sent to non group B devices, byte 3 carries the position index
    private byte[] positionCommand = {90, 70, 3, 0, 0};
    private LinearLayout titleLayout;
    private TextView titleText;
    private Button channelModeButton;
    private BalanceView frequencyView;
    private HelpPopup hlpPicker;
    private DspDataManager audioModel;
    private BalanceView.BalanceListener frequencyListener;
    public LinearLayout frequencyDataLayout;
    public GridView modeGrid;
    private ImageAdapter modeAdapter;
    /**
     * One SeekBarItem per equalizer band in band order, so row i edits band i; the list is raw and
     * entries are cast on read.
     */
    private List seekBarItems = new ArrayList<>();
    /**
     * Filled by initModeItems only while empty, so the grid keeps the same items across layout
     * reloads.
     */
    private List modeItems = new ArrayList<>();
    private Button[] eqButtons = {null, null, null, null, null, null, null, null, null};
    // id of the HLP key that is held down
    private int hlpTouchButtonId = 0;
    /**
     * 500 marks an idle key or the first wait, and the repeat handler halves it on each tick.
     * applyHlpKey sends the HLP command only while it equals 500, so repeat ticks change the model
     * and view without sending.
     */
    private int repeatDelayMs = 500;
    private boolean initialized = true;
    /**
     * Returning false lets the button still process the touch, so the release also fires onClick,
     * which applies one more step through applyHlpKey. Because ACTION_UP has already reset
     * repeatDelayMs to 500, that final step sends the HLP command once for the whole hold.
     */
    private View.OnTouchListener hlpTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hlpTouchButtonId = v.getId();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    repeatDelayMs = 500;
                    // Removing any pending message first keeps a single repeat chain per key, even
                    // if a second DOWN arrives.
                    repeatHandler.removeMessages(1);
                    repeatHandler.sendEmptyMessageDelayed(1, repeatDelayMs);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    repeatHandler.removeMessages(1);
                    repeatDelayMs = 500;
                    break;
            }
            return false;
        }
    };
    /**
     * Steps applied per repeat tick; it starts growing once the delay has shrunk to 10 ms or less.
     */
    private int repeatCount = 1;
    // repeats the held HLP key, halving the delay until it reaches 10 ms, then growing the step count up to 10
    private Handler repeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Trace from a press: ticks come after 500, then 250, 125, 62, 31 and 15 ms, each
            // applying one step. The 15 ms tick halves the delay to 7, and from then on every 7 ms
            // tick applies 2, then 3, and up to 10 steps.
            if (msg.what == 1) {
                if (repeatDelayMs > 10) {
                    repeatDelayMs /= 2;
                    repeatCount = 1;
                } else {
                    repeatCount++;
                    if (repeatCount > 10) repeatCount = 10;
                }
                repeatHlpAdjust(repeatCount);
                repeatHandler.sendEmptyMessageDelayed(1, repeatDelayMs);
            }
            // Runs for every message, including the what 0 message that bindViews posts, which
            // only refreshes the scroll arrows.
            updateScrollArrows();
        }
    };
    /**
     * Icon tables for the preset grid. initModeItems pairs soundTextsB with soundIconsPreAlt and
     * soundIconsRun on non-legacy chips, and soundTextsA with soundIconsPre and soundIconsRunAlt
     * on legacy chips, so the same index within each pair describes one grid cell.
     */
    int[] soundIconsRun = new int[]{R.mipmap.sound_standard_run, R.mipmap.sound_jazz_run, R.mipmap.sound_pop_run, R.mipmap.sound_clsaaic_run,
            R.mipmap.sound_vocal_run, R.mipmap.sound_rock_run, R.mipmap.sound_metal_run, R.mipmap.sound_electric_run, R.mipmap.sound_custom_run};
    int[] soundIconsRunAlt = new int[]{R.mipmap.sound_standard_run, R.mipmap.sound_rock_run, R.mipmap.sound_vocal_run, R.mipmap.sound_jazz_run,
            R.mipmap.sound_metal_run, R.mipmap.sound_clsaaic_run, R.mipmap.sound_electric_run, R.mipmap.sound_pop_run, R.mipmap.sound_custom_run};
    int[] soundIconsPre = new int[]{R.mipmap.sound_standard_pre, R.mipmap.sound_rock_pre, R.mipmap.sound_vocal_pre, R.mipmap.sound_jazz_pre,
            R.mipmap.sound_metal_pre, R.mipmap.sound_clsaaic_pre, R.mipmap.sound_electric_pre, R.mipmap.sound_pop_pre, R.mipmap.sound_custom_pre};
    int[] soundIconsPreAlt = new int[]{R.mipmap.sound_standard_pre, R.mipmap.sound_jazz_pre, R.mipmap.sound_pop_pre, R.mipmap.sound_clsaaic_pre,
            R.mipmap.sound_vocal_pre, R.mipmap.sound_rock_pre, R.mipmap.sound_metal_pre, R.mipmap.sound_electric_pre, R.mipmap.sound_custom_pre};
    int[] soundTextsA = new int[]{R.string.eq_sound_effect_mode_standard_text, R.string.eq_sound_effect_mode_rock_text, R.string.eq_sound_effect_mode_vocal_text, R.string.eq_sound_effect_mode_Jazz_text, R.string.eq_sound_effect_mode_soft_text, R.string.eq_sound_effect_mode_classical_text, R.string.eq_sound_effect_mode_electronic_text, R.string.eq_sound_effect_mode_popular_text, R.string.eq_sound_effect_mode_user_text};
    int[] soundTextsB = new int[]{R.string.eq_sound_effect_mode_standard_text, R.string.eq_sound_effect_mode_Jazz_text, R.string.eq_sound_effect_mode_popular_text, R.string.eq_sound_effect_mode_classical_text, R.string.eq_sound_effect_mode_vocal_text, R.string.eq_sound_effect_mode_rock_text, R.string.eq_sound_effect_mode_heavy_metal_text, R.string.eq_sound_effect_mode_electronic_text, R.string.eq_sound_effect_mode_user_text};
    private int[] bandCentersHz = new int[]{31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    /**
     * Band whose name label is drawn selected, or -1 for none; refreshFrequencyViews compares it
     * with handler.currentBand to move the highlight.
     */
    private int currentFrequencyIndex = -1;
    /**
     * Shared by every balance and sound-effect bar, so a repeated value from any bar is ignored.
     * Stop-tracking sets it to the released bar's own progress and sends that.
     */
    int lastProgress = 0;
    /**
     * The thumb is moved by calling layout directly. Event coordinates are relative to the thumb,
     * which moves with the finger, so adding the event-minus-down offset to the current left and
     * top keeps the grab point under the finger.
     */
    View.OnTouchListener thumbTouchListener = new View.OnTouchListener() {
        float downX = 0;
        float downY = 0;
        float lastCoordX = 0;
        float lastCoordY = 0;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    // On release, the final thumb center is stored and queued, the position
                    // buttons are re-highlighted, and the balance is queued once more through
                    // sendBalance.
                    sendThumbCoord(thumbView.getLeft() + thumbView.getWidth() / 2, thumbView.getTop() + thumbView.getHeight() / 2);
                    refreshPosition();
                    sendBalance(false);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    if (DspDataManager.isChipGroupB() && !DspDataManager.getHandler().getBalanceData().is42Way()) {
                        // only horizontal movement, the thumb stays on the middle line
                        layoutThumb(view.getLeft() + dx, areaWidth / 2.0f - thumbView.getHeight() / 2);
                    } else {
                        layoutThumb(view.getLeft() + dx, view.getTop() + dy);
                    }
                    // Maps the thumb center back to a coordinate and rounds each axis half away
                    // from zero, since BigDecimal ROUND_HALF_UP works on magnitude: (3.5, -2.5)
                    // becomes (4, -3). Only a change of the rounded pair stores the point and
                    // sends it immediately, so a drag within one unit sends nothing.
                    PointF coord = thumbCenterToPoint(view.getLeft() + view.getWidth() / 2, view.getTop() + view.getHeight() / 2);
                    float roundedX = new BigDecimal(coord.x).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                    float roundedY = new BigDecimal(coord.y).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                    if (lastCoordX != roundedX || lastCoordY != roundedY) {
                        lastCoordX = roundedX;
                        lastCoordY = roundedY;
                        DspDataManager.getHandler().getBalanceData().setCoordinate((int) roundedX, (int) roundedY);
                        refreshPosition();
                        sendBalance(true);
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Re-highlights the position buttons from the stored position; selectPosition also moves the
     * thumb when that position is 0 to 4.
     */
    private void refreshPosition() {
        selectPosition(DspDataManager.getHandler().getBalanceData().getPosition());
    }

    /**
     * The argument indexes getSlopeValues. A zero value shows slopeTexts[0], and any other value
     * is shown negated with a dB suffix, so 12 gives -12dB.
     */
    private String getSlopeText(int index) {
        Logger.info(" getSlopStr:" + index);
        int slope = DspDataManager.getHandler().getHlpData().getSlopeValues()[index];
        if (slope == 0) {
            return slopeTexts[0];
        }
        return -slope + "dB";
    }

    /**
     * Four-corner balance for the ±25 box: each of channels 2 to 5 gets 100 minus √2 times the
     * distance from the balance point to one corner. At the center the distance is √1250 ≈ 35.36,
     * giving ≈ 50 on all four before the cast to int. At (-25, -25), channel 2 gets 100 and
     * channel 5, at distance √5000 ≈ 70.71, gets 0. keepLevels true skips the recompute and only
     * redraws the sliders.
     */
    private void applyQuadBalance(boolean keepLevels) {
        if (!keepLevels) {
            BalanceData.DeviceConfig[] channels = DspDataManager.getHandler().getBalanceData().getChannels();
            channels[2].setGain((int) (100.0 - Math.sqrt(2.0) * distanceTo(-25.0, -25.0)));
            channels[3].setGain((int) (100.0 - Math.sqrt(2.0) * distanceTo(25.0, -25.0)));
            channels[4].setGain((int) (100.0 - Math.sqrt(2.0) * distanceTo(-25.0, 25.0)));
            channels[5].setGain((int) (100.0 - Math.sqrt(2.0) * distanceTo(25.0, 25.0)));
        }
        updateTopLeftSliders();
        updateTopRightSliders();
        updateBottomLeftSliders();
        updateBottomRightSliders();
    }

    /**
     * Front balance for the ±7 box: channels 0 to 3 each get 28 minus √2 times the distance to one
     * corner, scaled by about 6/7 and truncated, giving 0 to 24, the max of the group A gain bars.
     * At the center this is (28 - 14) × 0.857 = 12 for all four; at (-7, -7) channel 0 gets 24 and
     * channel 3 gets 0.
     */
    private void applyTwoWayBalance(boolean keepLevels) {
        if (!keepLevels) {
            BalanceData.DeviceConfig[] channels = DspDataManager.getHandler().getBalanceData().getChannels();
            double scale = 0.85714287f;
            channels[0].setGain((int) ((28.0 - Math.sqrt(2.0) * distanceTo(-7.0, -7.0)) * scale));
            channels[1].setGain((int) ((28.0 - Math.sqrt(2.0) * distanceTo(7.0, -7.0)) * scale));
            channels[2].setGain((int) ((28.0 - Math.sqrt(2.0) * distanceTo(-7.0, 7.0)) * scale));
            channels[3].setGain((int) ((28.0 - Math.sqrt(2.0) * distanceTo(7.0, 7.0)) * scale));
            Logger.debug("blance:" + channels[2] + "_" + channels[3] + ":" + channels[0] + "_" + channels[1]);
        }
        updateTopLeftSliders();
        updateTopRightSliders();
        updateBottomLeftSliders();
        updateBottomRightSliders();
    }

    /**
     * Only two layouts are recomputed: chip 5 uses the four-corner formula, and group A chips
     * outside 40OrGroupB use the two-way one. Legacy and other chips leave gains and sliders
     * untouched.
     */
    private void applyBalance(boolean keepLevels) {
        if (!DspDataManager.isLegacyChip()) {
            if (DspDataManager.isChip5()) {
                applyQuadBalance(keepLevels);
            } else if (DspDataManager.isChipInGroupACurrent() && !DspDataManager.isChip40OrGroupB()) {
                applyTwoWayBalance(keepLevels);
            }
        }
    }

    /**
     * Group B only: channel mode 0 shows the five position buttons and hides the three
     * left/center/right ones, and other modes do the reverse, hiding the five as INVISIBLE so they
     * keep their space. On other chips the three are hidden when bindViews found them. Every path
     * ends by re-measuring the balance area.
     */
    private void refreshChannelMode() {
        if (DspDataManager.isChipGroupB()) {
            BalanceData balanceData = DspDataManager.getHandler().getBalanceData();
            Logger.info("channel mode:" + balanceData.getChannelMode());
            channelModeButton.setText(channelModeNames[balanceData.getChannelMode()]);
            updateTitles();
            if (balanceData.getChannelMode() == 0) {
                rightPositionButton.setVisibility(View.GONE);
                leftPositionButton.setVisibility(View.GONE);
                centerPositionButton.setVisibility(View.GONE);
                for (int i = 0; i < positionButtons.length; i++) {
                    positionButtons[i].setVisibility(View.VISIBLE);
                }
                updateCoordinateArea();
                return;
            }
            for (int i = 0; i < positionButtons.length; i++) {
                positionButtons[i].setVisibility(View.INVISIBLE);
            }
            rightPositionButton.setVisibility(View.VISIBLE);
            leftPositionButton.setVisibility(View.VISIBLE);
            centerPositionButton.setVisibility(View.VISIBLE);
        } else if (rightPositionButton != null) {
            rightPositionButton.setVisibility(View.GONE);
            leftPositionButton.setVisibility(View.GONE);
            centerPositionButton.setVisibility(View.GONE);
        }
        updateCoordinateArea();
    }

    /**
     * Order: the HLP view adapts to the new speak type first, then the HLP widgets are redrawn
     * from the updated data, and finally the channel mode is redrawn and, when send is true, sent.
     */
    private void refreshHlpMode(boolean send) {
        hlpView.onSpeakTypeChange();
        refreshHlpData();
        refreshAll(send);
    }

    /**
     * The channel mode command is built and queued only on group B chips and only when send is
     * true; device-driven refreshes pass false.
     */
    private void refreshAll(boolean send) {
        refreshChannelMode();
        if (DspDataManager.isChipGroupB() && send) {
            DeviceCommands.sendData(DspDataManager.getHandler().getBalanceData().getChannelModeCommand());
        }
    }

    /**
     * Skipped on chip 66, whose title row initSecondaryViews hides. The channel mode indexes a row
     * of the label tables, so it must be 0 to 2.
     */
    private void updateTitles() {
        if (DspDataManager.isChipGroupB() && !DspDataManager.isChip66()) {
            Logger.info("===update title");
            int index = DspDataManager.getHandler().getBalanceData().getChannelMode();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                speakTypeButtons[0].setText(titleLabelsLand[index][0]);
                speakTypeButtons[1].setText(titleLabelsLand[index][2]);
                speakTypeButtons[2].setText(titleLabelsLand[index][1]);
            } else {
                speakTypeButtons[0].setText(titleLabels[index][0]);
                speakTypeButtons[1].setText(titleLabels[index][2]);
                speakTypeButtons[2].setText(titleLabels[index][1]);
            }
        }
    }

    /**
     * Depends on loadLayout having copied the chip's order into eqButtonIds, so that eqButtons[i]
     * becomes the button for preset i.
     */
    private void bindEqButtons() {
        for (int i = 0; i < eqButtonIds.length; i++) {
            eqButtons[i] = findViewById(eqButtonIds[i]);
            eqButtons[i].setOnClickListener(this);
        }
    }

    /**
     * Runs near the end of bindViews, after bindHlpViews has found hlpButtons and the head, middle
     * and tail buttons that this method colors and wires. channelModeNames is indexed by channel
     * mode, 0 to 2.
     */
    private void initSecondaryViews() {
        channelModeNames[0] = getString(R.string.eq_42way);
        channelModeNames[1] = getString(R.string.eq_2way);
        channelModeNames[2] = getString(R.string.eq_3way);
        titleLayout = findViewById(R.id.lay_2way_title);
        titleText = findViewById(R.id.tv_2way_title);
        channelModeButton = findViewById(R.id.img_2way_sw);
        bassBoosterLabel = findViewById(R.id.eq_buttom_bass_booster);
        frequencyView = new BalanceView(this);
        hlpPicker = new HelpPopup(this);
        if (DspDataManager.isChip88Or89()) {
            findViewById(R.id.lay_electr).setVisibility(View.GONE);
            findViewById(R.id.lay_metal).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lay_electr).setVisibility(View.VISIBLE);
            findViewById(R.id.lay_metal).setVisibility(View.VISIBLE);
        }
        // One listener serves frequencyView, hlpPicker and hlpDialog. Type 1 sets the frequency
        // and type 0 the Q of band idx; type 2 sets the HLP hp frequency through setHzHigh and
        // type 3 the lp frequency through setHz. These match the first argument those views are
        // shown with in this class.
        frequencyListener = new BalanceView.BalanceListener() {
            @Override
            public void onBalanceChanged(int type, int idx, int value) {
                Logger.debug(type + "_" + idx + "_" + value);
                if (type == 1 || type == 0) {
                    // Editing a band while a preset is active re-applies the current mode
                    // selection without sending a mode command.
                    if (DspDataManager.getHandler().isPresetMode()) {
                        applyEqMode(DspDataManager.getHandler().getEqMode(), false);
                    }
                    // currentBand must point at idx before sendEqBand runs, because sendEqBand
                    // builds the frame for handler.currentBand.
                    if (DspDataManager.getHandler().currentBand != idx) {
                        DspDataManager.getHandler().currentBand = idx;
                        updateCurrentFrequency();
                    }
                    if (type == 1) {
                        audioModel.getEqualizer().getFreqDatas()[idx].setFrequency(value);
                    } else {
                        audioModel.getEqualizer().getFreqDatas()[idx].setQValue(value);
                    }
                    refreshFrequencyViews();
                    sendEqBand(false);
                    sendEqBand(false);
                } else if (type == 2) {
                    HlpData hlpData = DspDataManager.getHandler().getHlpData();
                    hlpData.setHzHigh(value);
                    Logger.debug("==hlpData:" + hlpData);
                    hlpView.reload();
                    sendHlpCommand();
                    // The HLP labels exist only on 40OrGroupB chips, so on other chips the command
                    // is sent but no label is drawn.
                    if (hlpHpLabel == null) return;
                    hlpHpLabel.setText(hlpData.getHpFreqText());
                } else if (type == 3) {
                    HlpData hlpData = DspDataManager.getHandler().getHlpData();
                    hlpData.setHz(value);
                    Logger.debug("==hlpData:" + hlpData);
                    hlpView.reload();
                    sendHlpCommand();
                    if (hlpLpLabel == null) return;
                    hlpLpLabel.setText(hlpData.getLpFreqText());
                }
            }
        };
        frequencyView.setListener(frequencyListener);
        hlpPicker.setListener(frequencyListener);
        if (isHlpDialogEnabled()) {
            hlpDialog = new HlpDialog(this, this);
            hlpDialog.setListener(frequencyListener);
        }
        // Group B setup: the handler's bass booster reports to this activity, and only the hp and
        // lp frequency arrows repeat while held.
        if (DspDataManager.isChipGroupB()) {
            DspDataManager.getHandler().getBassBooster().setListener(this);
            if (DspDataManager.isChip66()) {
                titleLayout.setVisibility(View.GONE);
            } else {
                titleLayout.setVisibility(View.VISIBLE);
            }
            channelModeButton.setOnClickListener(this);
            hlpButtons[0].setOnTouchListener(hlpTouchListener);
            hlpButtons[1].setOnTouchListener(hlpTouchListener);
            hlpButtons[4].setOnTouchListener(hlpTouchListener);
            hlpButtons[5].setOnTouchListener(hlpTouchListener);
            bassBoosterLabel.setOnClickListener(this);
            findViewById(R.id.ap2768_name_q_title).setVisibility(View.VISIBLE);
            headButton.setTextColor(getColor(R.color.coloryellow));
            middleButton.setTextColor(getColor(R.color.colorgreen));
            tailButton.setTextColor(getColor(R.color.colorpurple));
            bassBoosterLabel.setVisibility(View.VISIBLE);
            // The user button is labelled from the user mode: 0 to 2 give U1 to U3, and anything
            // else falls back to U1.
            if (DspDataManager.getHandler().getUserMode() < 3) {
                eqButtons[8].setText("U" + (DspDataManager.getHandler().getUserMode() + 1));
            } else {
                eqButtons[8].setText("U1");
            }
            Logger.info("init currentMode:" + eqButtons[8].getText() + " " + DspDataManager.getHandler().getUserMode());
        } else {
            if (DspDataManager.isChip40OrGroupB()) {
                findViewById(R.id.ap2768_name_q_title).setVisibility(View.VISIBLE);
            }
            titleLayout.setVisibility(View.GONE);
            bassBoosterLabel.setVisibility(View.GONE);
        }
        // Final sync of the position buttons and the balance area with the stored channel mode.
        refreshChannelMode();
    }

    /**
     * Redraws the preset selection, shield and scale labels. When send is true, it writes the
     * index into byte 3 of the shared DeviceCommands.eqModeCommand array in place and queues it;
     * on chips 88 and 89, index 8 is sent as 6.
     */
    private void applyEqMode(int index, boolean send) {
        setEqSelect(index);
        updateShieldVisibility();
        if (send) {
            byte[] command = DeviceCommands.eqModeCommand;
            command[3] = (byte) index;
            if (DspDataManager.isChip88Or89() && index == 8) {
                command[3] = 6;
            }
            DeviceCommands.sendData(command);
        }
        updateGainLabels();
    }

    /**
     * Returns early when no HLP data is loaded. On group B the hp rows follow haveHlp and the lp
     * rows follow haveLow. On other 40OrGroupB chips, speak types 4 and 5 force the switch off,
     * hide the hp rows and disable the switch icon; chips outside 40OrGroupB are not touched.
     */
    private void applyLayout() {
        if (DspDataManager.getHandler().getHlpData() == null) return;
        int speakType = DspDataManager.getHandler().getHlpData().getSpeakType();
        if (DspDataManager.isChip40OrGroupB()) {
            if (DspDataManager.isChipGroupB()) {
                if (DspDataManager.getHandler().getHlpData().haveHlp()) {
                    hlpLayouts[0].setVisibility(View.VISIBLE);
                    hlpLayouts[1].setVisibility(View.VISIBLE);
                } else {
                    hlpLayouts[0].setVisibility(View.GONE);
                    hlpLayouts[1].setVisibility(View.GONE);
                }

                if (DspDataManager.getHandler().getHlpData().haveLow()) {
                    hlpLayouts[2].setVisibility(View.VISIBLE);
                    hlpLayouts[3].setVisibility(View.VISIBLE);
                } else {
                    hlpLayouts[2].setVisibility(View.GONE);
                    hlpLayouts[3].setVisibility(View.GONE);
                }
                return;
            }
            if (speakType != 4 && speakType != 5) {
                eqSwitchIcon.setEnabled(true);
                updateHlpSwitch();
                hlpLayouts[0].setVisibility(View.VISIBLE);
                hlpLayouts[1].setVisibility(View.VISIBLE);
            } else {
                setHlpSwitchState(false);
                updateHlpSwitch();
                hlpLayouts[0].setVisibility(View.GONE);
                hlpLayouts[1].setVisibility(View.GONE);
                eqSwitchIcon.setEnabled(false);
            }
        }
    }

    /**
     * Redraws the speak type, slope selection and selected lp frequency from the HLP data; a null
     * HLP data object leaves everything as it is.
     */
    private void refreshHlpData() {
        if (DspDataManager.getHandler().getHlpData() == null) return;
        updateSpeakTypeSelection();
        updateHlpTypeSelection();
        selectHlpFrequency(DspDataManager.getHandler().getHlpData().getLpFreq());
    }

    /**
     * The switch also sets the HLP panel title, and the labels and slope buttons are redrawn with
     * it.
     */
    private void updateHlpSwitch() {
        eqSwitchIcon.setImageResource(switchOn ? R.mipmap.switch_on : R.mipmap.switch_off);
        if (switchOn) {
            hlpfTitleText.setText(R.string.eq_sound_effect_eq_qualcomm_text);
        } else {
            hlpfTitleText.setText(R.string.eq_sound_effect_eq_lowpass_text);
        }
        updateHlpLabelsValues();
        updateHlpTypeSelection();
    }

    /**
     * Called from bindViews after the layout is set. It picks the frequency table and labels and
     * wires the HLP buttons per chip family. It ends with refreshHlpData, bindEqButtons and
     * applyLayout, which all need fields found earlier in this method.
     */
    private void bindHlpViews() {
        hlpView = findViewById(R.id.hlpview);
        passButton = findViewById(R.id.ap3768_dsp_pass);
        hpf6Button = findViewById(R.id.ap3768_dsp_pass_hpf6);
        hpf12Button = findViewById(R.id.ap3768_dsp_pass_hpf12);
        hpf24Button = findViewById(R.id.ap3768_dsp_pass_hpf24);

        passButton.setOnClickListener(this);
        hpf6Button.setOnClickListener(this);
        hpf12Button.setOnClickListener(this);
        hpf24Button.setOnClickListener(this);

        headButton = findViewById(R.id.bt_hlp_head);
        middleButton = findViewById(R.id.bt_hlp_middle);
        tailButton = findViewById(R.id.bt_hlp_tail);
        hlpSpeakLayout = findViewById(R.id.lay_hlpf_sp);
        hlpTitleLayout = findViewById(R.id.lay_hlpf_title);
        lay24dbFrame = findViewById(R.id.lay_24db);

        if (DspDataManager.isChip40OrGroupB()) {
            hlpFrequencies = frequencyTableAlt;
        } else {
            hlpFrequencies = frequencyTable;
        }

        for (int i = 0; i < hlpFrequencyButtonIds.length; i++) {
            hlpFreqButtons[i] = findViewById(hlpFrequencyButtonIds[i]);
            // Frequencies of 1000 Hz and above are shown in kHz with any .0 removed: 1500 gives
            // 1.5K, 2000 gives 2K, 6300 gives 6.3K and 10000 gives 10K. Smaller frequencies get an
            // Hz suffix.
            if (hlpFrequencies[i] >= 1000) {
                String defaultText = (hlpFrequencies[i] / 1000f + "K").replace(".0", "");

                hlpFreqButtons[i].setText(defaultText);
                Logger.debug(hlpFrequencies[i] + "==set defaulthKHZ:" + defaultText);
            } else hlpFreqButtons[i].setText(hlpFrequencies[i] + "Hz");
            hlpFreqButtons[i].setOnClickListener(this);
        }

        flButton = findViewById(R.id.bt_hlp_fl);
        frButton = findViewById(R.id.bt_hlp_fr);
        lsubButton = findViewById(R.id.bt_hlp_lsub);

        hlpScrollView = findViewById(R.id.hscrollview);
        hlpRightLayout = findViewById(R.id.lay_right_hlp);
        hlpBottomLayout = findViewById(R.id.lay_hlp_bottom);
        hlpfTitleText = findViewById(R.id.tv_hlpf_title);
        eqSwitchIcon = findViewById(R.id.img_hlpf_sw);
        // 40OrGroupB chips use the bottom layout with arrow keys and text labels. They create the
        // link, user mode and channel mode dialogs and show the slope options as -12dB and -24dB,
        // with the 24 dB frame hidden.
        if (DspDataManager.isChip40OrGroupB()) {
            (linkButton = findViewById(R.id.bt_link)).setOnClickListener(this);
            linkController = new SpeakerLinkDialog(this, this);
            userModeDialog = new UserModeDialog(this, this);
            channelModeDialog = new ChannelModeDialog(this, this);
            hlpScrollView.setVisibility(View.GONE);
            hlpRightLayout.setVisibility(View.GONE);
            hlpBottomLayout.setVisibility(View.VISIBLE);

            slopeTexts[0] = getString(R.string.hpf_through);
            slopeTexts[1] = "-12dB";
            slopeTexts[2] = "-24dB";

            for (int i = 0; i < hlpButtonIds.length; i++) {
                hlpButtons[i] = findViewById(hlpButtonIds[i]);
                hlpButtons[i].setOnClickListener(this);
            }
            for (int i = 0; i < hlpLayoutIds.length; i++) {
                hlpLayouts[i] = findViewById(hlpLayoutIds[i]);
            }
            hlpHpLabel = findViewById(R.id.tv_hlp_hp);
            hlpSHpLabel = findViewById(R.id.tv_hlp_s_hp);
            hlpLpLabel = findViewById(R.id.tv_hlp_lp);
            hlpSLpLabel = findViewById(R.id.tv_hlp_s_lp);
            if (DspDataManager.isChipGroupB()) {
                hlpSpeakLayout.setVisibility(View.GONE);
                linkButton.setVisibility(View.GONE);
                hlpLpLabel.setOnClickListener(this);
                hlpHpLabel.setOnClickListener(this);
            } else {
                linkButton.setVisibility(View.GONE);
                hlpSpeakLayout.setVisibility(View.VISIBLE);
                headButton.setText(R.string.position_bl);
                middleButton.setText(R.string.speak_hlp_subr);
                tailButton.setText(R.string.position_br);
            }
            flButton.setOnClickListener(this);
            frButton.setOnClickListener(this);
            lsubButton.setOnClickListener(this);
            hlpTitleLayout.setVisibility(View.GONE);
            lay24dbFrame.setVisibility(View.GONE);
            hpf6Button.setText("-12dB");
            hpf12Button.setText("-24dB");
            updateHlpSwitch();
            // speakTypeButtons maps an index to a button. On group B it is indexed by
            // getChannelIndex, with titles from updateTitles. On other 40OrGroupB chips it is
            // indexed by speak type, matching handleHlpFrequencyClick: fl 0, fr 1, head 2, tail 3,
            // lsub 4, middle 5.
            if (DspDataManager.isChipGroupB()) {
                speakTypeButtons[0] = headButton;
                speakTypeButtons[1] = tailButton;
                speakTypeButtons[2] = middleButton;
                speakTypeButtons[3] = flButton;
                speakTypeButtons[4] = frButton;
                speakTypeButtons[5] = lsubButton;
                updateTitles();
            } else {
                speakTypeButtons[2] = headButton;
                speakTypeButtons[5] = middleButton;
                speakTypeButtons[3] = tailButton;
                speakTypeButtons[0] = flButton;
                speakTypeButtons[1] = frButton;
                speakTypeButtons[4] = lsubButton;
            }
        } else {
            // Other chips keep the scrollable frequency strip and the 24 dB frame and make the HLP
            // switch icon tappable; head, tail and middle stand for speak types 0, 1 and 2.
            eqSwitchIcon.setOnClickListener(this);
            hlpScrollView.setVisibility(View.VISIBLE);
            hlpRightLayout.setVisibility(View.VISIBLE);
            hlpBottomLayout.setVisibility(View.GONE);
            hlpSpeakLayout.setVisibility(View.GONE);
            hlpTitleLayout.setVisibility(View.GONE);
            lay24dbFrame.setVisibility(View.VISIBLE);
            speakTypeButtons[0] = headButton;
            speakTypeButtons[2] = middleButton;
            speakTypeButtons[1] = tailButton;
            speakTypeButtons[3] = flButton;
            speakTypeButtons[4] = lsubButton;
            speakTypeButtons[5] = frButton;
        }
        headButton.setOnClickListener(this);
        middleButton.setOnClickListener(this);
        tailButton.setOnClickListener(this);
        refreshHlpData();
        bindEqButtons();
        applyLayout();
    }

    /**
     * Fixed at false, so hlpDialog is never created, and taps on the hp and lp labels open
     * hlpPicker with the data's min and max as its range.
     */
    private boolean isHlpDialogEnabled() {
        return false;
    }

    /**
     * Copies the gains of channels 0 to 3 into bytes 3 to 6 of the shared front level command
     * array and sends it: at once when immediately is true, queued otherwise. Gains from
     * applyTwoWayBalance stay within 0 to 24, so the byte casts keep their value.
     */
    private void sendFrontLevels(boolean immediately) {
        BalanceData.DeviceConfig[] configArray = DspDataManager.getHandler().getBalanceData().getChannels();
        byte[] command = DeviceCommands.frontLevelCommand;
        command[3] = (byte) configArray[0].getGain();
        command[4] = (byte) configArray[1].getGain();
        command[5] = (byte) configArray[2].getGain();
        command[6] = (byte) configArray[3].getGain();
        Logger.debug("FL FR:" + command[3] + "_" + command[4]);
        if (immediately) DeviceCommands.sendDataImmediately(command);
        else DeviceCommands.sendData(command);
    }

    /**
     * Applies the held HLP key count times; returns whether the key was an HLP key.
     */
    private boolean applyHlpKey(int buttonId, int count) {
        boolean changed = false;
        for (int i = 0; i < count; i++) {
            switch (buttonId) {
                case R.id.bt_hlp_hp_left:
                    DspDataManager.getHandler().adjustHpFreq(false);
                    break;
                case R.id.bt_hlp_hp_right:
                    DspDataManager.getHandler().adjustHpFreq(true);
                    break;
                case R.id.bt_hlp_hp_s_left:
                    DspDataManager.getHandler().adjustHpSlope(false);
                    break;
                case R.id.bt_hlp_hp_s_right:
                    DspDataManager.getHandler().adjustHpSlope(true);
                    break;
                case R.id.bt_hlp_lp_left:
                    DspDataManager.getHandler().adjustLpFreq(false);
                    break;
                case R.id.bt_hlp_lp_right:
                    DspDataManager.getHandler().adjustLpFreq(true);
                    break;
                case R.id.bt_hlp_lp_s_left:
                    DspDataManager.getHandler().adjustLpSlope(false);
                    break;
                case R.id.bt_hlp_lp_s_right:
                    DspDataManager.getHandler().adjustLpSlope(true);
                    break;
                // A non-HLP id leaves the changed flag false, so the method returns false and
                // onClick has no further handler to try.
                default:
                    continue;
            }
            changed = true;
        }

        if (changed) {
            hlpView.reload();
            updateHlpLabelsValues();
            // Only single taps and the final click after a hold arrive here with the delay at 500;
            // repeat ticks update the model and view and leave the send to that click.
            if (repeatDelayMs == 500) {
                sendHlpCommand();
            }
        }
        return changed;
    }

    /**
     * Returns true when the id was a position button. Outside 42-way mode, the three buttons map
     * left to 1, center to 0 and right to 2 and send the balance data's own position command. The
     * five buttons map to their index and send that command on group B, or positionCommand with
     * the index in byte 3 on other chips.
     */
    private boolean handlePositionClick(int buttonId) {
        boolean is42Way = DspDataManager.getHandler().getBalanceData().is42Way();
        if (!is42Way) {
            if (buttonId == R.id.position_left) {
                setPositionAndSend(1);
                return true;
            }
            if (buttonId == R.id.position_all_3way) {
                setPositionAndSend(0);
                return true;
            }
            if (buttonId == R.id.position_right) {
                setPositionAndSend(2);
                return true;
            }
        }
        for (int i = 0; i < positionButtonIds.length; i++) {
            if (buttonId == positionButtonIds[i]) {
                DspDataManager.getHandler().getBalanceData().setPosition(i, true);
                selectPosition(i);
                if (DspDataManager.isChipGroupB()) {
                    DeviceCommands.sendData(DspDataManager.getHandler().getBalanceData().getPositionCommand());
                } else {
                    positionCommand[3] = (byte) i;
                    DeviceCommands.sendData(positionCommand);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Consumes HLP frequency buttons, speak type and link buttons, and preset buttons, returning
     * true for any of them; onClick tries the position buttons only when this returns false.
     */
    private boolean handleHlpFrequencyClick(int buttonId) {
        for (int i = 0; i < hlpFrequencyButtonIds.length; i++) {
            if (buttonId == hlpFrequencyButtonIds[i]) {
                hlpView.setHlpHz(hlpFrequencies[i]);
                sendHlpCommand();
                selectFrequencyButton(i);
                return true;
            }
        }
        // Speak type ids map one way on non-group-B 40OrGroupB chips and another way on the rest.
        // Group B chips reach the second switch, where head, middle and tail select 0, 2 and 1.
        if (DspDataManager.isChip40OrGroupB() && !DspDataManager.isChipGroupB()) {
            switch (buttonId) {
                case R.id.bt_hlp_fl:
                    selectHlpSpeakType(0);
                    return true;
                case R.id.bt_hlp_fr:
                    selectHlpSpeakType(1);
                    return true;
                case R.id.bt_hlp_head:
                    selectHlpSpeakType(2);
                    return true;
                case R.id.bt_hlp_lsub:
                    selectHlpSpeakType(4);
                    return true;
                case R.id.bt_hlp_middle:
                    selectHlpSpeakType(5);
                    return true;
                case R.id.bt_hlp_tail:
                    selectHlpSpeakType(3);
                    return true;
                case R.id.bt_link:
                    linkController.show();
                    return true;
            }
        } else {
            switch (buttonId) {
                case R.id.bt_hlp_head:
                    selectHlpSpeakType(0);
                    return true;
                case R.id.bt_hlp_middle:
                    selectHlpSpeakType(2);
                    return true;
                case R.id.bt_hlp_tail:
                    selectHlpSpeakType(1);
                    return true;
            }
        }
        for (int i = 0; i < eqButtonIds.length; i++) {
            if (buttonId == eqButtonIds[i]) {
                // On group B, the ninth preset button opens the user mode dialog instead of
                // selecting preset 8.
                if (DspDataManager.isChipGroupB() && buttonId == R.id.ap3768_dsp_eq_8) {
                    userModeDialog.show();
                    return true;
                }
                setEqPreset(i);
                return true;
            }
        }
        return false;
    }

    private void selectFrequencyButton(int position) {
        for (int i = 0; i < hlpFrequencyButtonIds.length; i++) {
            hlpFreqButtons[i].setSelected(i == position);
        }
    }

    private void sendHlpCommand() {
        Logger.debug("sen hlp cmd");
        DspDataManager.getHandler().prepareHlp();
        DspDataManager.getHandler().sendHlp();
    }

    /**
     * On group B, modes 8 to 10 are the three user modes: each highlights the ninth button and
     * relabels it, so mode 9 shows U2.
     */
    private void selectEqMode(int index) {
        for (int i = 0; i < eqButtonIds.length; i++) {
            eqButtons[i].setSelected(index == i);
        }
        if (DspDataManager.isChipGroupB()) {
            Logger.info("===set7604EqSel= currentMode==:" + index);
            if (index >= 8 && index < 11) {
                eqButtons[8].setSelected(true);
                eqButtons[8].setText("U" + (index - 7));
                Logger.info("currentMode:" + eqButtons[8].getText());
            }
        }
    }

    /**
     * Only an exact table match is selected and scrolled to; a frequency absent from
     * hlpFrequencies leaves every button unselected.
     */
    private void selectHlpFrequency(int hz) {
        for (int i = 0; i < hlpFrequencyButtonIds.length; i++) {
            hlpFreqButtons[i].setSelected(hz == hlpFrequencies[i]);
            if (hz == hlpFrequencies[i]) {
                hlpScrollView.scrollTo(hlpFreqButtons[i].getLeft(), hlpFreqButtons[i].getTop());
            }
        }
    }

    /**
     * Group A chips show the global filter type translated through PacketUtil.codeMap. Other chips
     * show the filter of the current band, or nothing when no band is current (-1).
     */
    private void refreshFrequencySelection() {
        if (DspDataManager.isChipInGroupACurrent()) {
            setFilterIcon(DspDataManager.getHandler().getSoundEffect().getFilterType());
        } else if (DspDataManager.getHandler().currentBand != -1) {
            setBackgroundIcon(audioModel.getEqualizerBands()[DspDataManager.getHandler().currentBand].getFilterType());
        }
    }

    /**
     * index is the modeIcons slot that was tapped. Group A stores it as the global filter type and
     * sends the filter command; other chips store it on handler.currentBand and send that band's
     * frame.
     */
    private void selectDspFilter(int index) {
        if (DspDataManager.isChipInGroupACurrent()) {
            DspDataManager.getHandler().getSoundEffect().setFilterType(index);
            sendFilterType();
        } else {
            audioModel.getEqualizerBand(DspDataManager.getHandler().currentBand).setFilterType(index);
            sendEqBand(false);
        }
        setBackgroundIcon(index);
    }

    /**
     * Clearing currentBand to -1 drops the band highlight before the mode is stored, selected and
     * sent.
     */
    private void setEqPreset(int index) {
        Logger.debug("set Eqmode:" + index);
        DspDataManager.getHandler().currentBand = -1;
        DspDataManager.getHandler().setEqMode(index);
        applyEqMode(index, true);
    }

    /**
     * The grid adapter tracks the selection only outside group A.
     */
    private void setEqSelect(int mode) {
        Logger.info("setEQSelect:" + mode);
        selectEqMode(mode);
        if (!DspDataManager.isChipInGroupACurrent()) {
            modeAdapter.setSelectedIndex(mode);
            modeAdapter.notifyDataSetChanged();
        }
    }

    private void setHlpSwitchState(boolean isOn) {
        switchOn = isOn;
    }

    /**
     * The four labels exist only on 40OrGroupB chips; elsewhere this only logs. Slopes go through
     * getSlopeText, and frequencies through the data's own text methods.
     */
    private void updateHlpLabelsValues() {
        HlpData hlpData = DspDataManager.getHandler().getHlpData();
        Logger.debug("==hlpData:" + hlpData);
        if (hlpHpLabel == null) return;
        hlpHpLabel.setText(hlpData.getHpFreqText());
        hlpLpLabel.setText(hlpData.getLpFreqText());
        hlpSHpLabel.setText(getSlopeText(hlpData.getHpSlope()));
        hlpSLpLabel.setText(getSlopeText(hlpData.getLpSlope()));
    }

    /**
     * Clears all six speak type buttons, then selects one: on group B the one at getChannelIndex,
     * otherwise the one at the speak type, so that index must be within 0 to 5.
     */
    private void updateSpeakTypeSelection() {
        headButton.setSelected(false);
        middleButton.setSelected(false);
        tailButton.setSelected(false);
        flButton.setSelected(false);
        frButton.setSelected(false);
        lsubButton.setSelected(false);
        int speakType = DspDataManager.getHandler().getHlpData().getSpeakType();
        if (DspDataManager.isChipGroupB()) {
            speakType = DspDataManager.getHandler().getHlpData().getSpeakType();
            Logger.info("7604 speakType:" + speakType);
        }
        Logger.debug("init type status:" + speakType + DspDataManager.getHandler().getHlpData());

        // On chips outside 40OrGroupB, speak type 2 hides frequency buttons 6 to 20, leaving 20 to
        // 250 Hz from frequencyTable; any other type shows all 21.
        if (!DspDataManager.isChip40OrGroupB()) {
            if (speakType == 2) {
                for (int i = 6; i < hlpFreqButtons.length; i++) {
                    hlpFreqButtons[i].setVisibility(View.GONE);
                }
            } else {
                for (int i = 6; i < hlpFreqButtons.length; i++) {
                    hlpFreqButtons[i].setVisibility(View.VISIBLE);
                }
            }
        } else {
            updateHlpLabelsValues();
        }
        if (DspDataManager.isChipGroupB()) {
            Logger.info("is7604_FY2:" + speakType + " .. is42Way:" + DspDataManager.getHandler().getBalanceData().is42Way() + ":" + DspDataManager.getHandler().getBalanceData().getChannelMode()
                    + " getSpeakTypeIndex()" + DspDataManager.getHandler().getChannelIndex());
            speakTypeButtons[DspDataManager.getHandler().getChannelIndex()].setSelected(true);
        } else {
            speakTypeButtons[speakType].setSelected(true);
        }
    }

    private void selectHlpSpeakType(int which) {
        setSpeakType(which, true);
    }

    /**
     * Stores the speak type through the HLP view and optionally sends the HLP command. It then
     * redraws the HLP widgets and their visibility for the new type.
     */
    private void setSpeakType(int index, boolean send) {
        Logger.info("set speak type:" + index);
        hlpView.setSpeakType(index);
        if (send) {
            sendHlpCommand();
        }
        refreshHlpData();
        applyLayout();
    }

    /**
     * Selects one of the four slope buttons from the lp slope, 0 to 3; any other value leaves all
     * four unselected.
     */
    private void updateHlpTypeSelection() {
        if (DspDataManager.getHandler().getHlpData() == null) return;
        int index = DspDataManager.getHandler().getHlpData().getLpSlope();

        passButton.setSelected(false);
        hpf6Button.setSelected(false);
        hpf12Button.setSelected(false);
        hpf24Button.setSelected(false);
        switch (index) {
            case 0:
                passButton.setSelected(true);
                break;
            case 1:
                hpf6Button.setSelected(true);
                break;
            case 2:
                hpf12Button.setSelected(true);
                break;
            case 3:
                hpf24Button.setSelected(true);
                break;
        }
    }

    /**
     * Rebuilds the whole view tree: chip 66 uses its own layout, the preset button order is copied
     * into eqButtonIds, and bindViews then finds and wires every view again. Run by onCreate and
     * onConfigurationChanged.
     */
    private void loadLayout() {
        setContentView(DspDataManager.isChip66() ? R.layout.activity_ap3768_eq_fy3 : R.layout.activity_ap3768_eq);
        if (!DspDataManager.isLegacyChip()) {
            for (int i = 0; i < eqButtonIdsFlat.length; i++) {
                eqButtonIds[i] = eqButtonIdsFlat[i];
            }
        } else {
            for (int i = 0; i < eqButtonIdsFlat.length; i++) {
                eqButtonIds[i] = eqButtonIdsAlt[i];
            }
            if (DspDataManager.isChip7()) {
                ((TextView) findViewById(R.id.ap3768_dsp_eq_4)).setText(R.string.eq_sound_effect_mode_soft_text);
            }
        }
        bindViews();
    }

    /**
     * The thumb moves only for positions 0 to 4. The three left/center/right buttons are
     * highlighted only outside 42-way mode, with 1 for left, 0 for center and 2 for right.
     */
    private void selectPosition(int index) {
        Logger.debug("set Position:" + index);
        if (index >= 0 && index < 5) {
            updateThumbPosition();
        }
        if (positionButtons[0] != null) {
            for (int i = 0; i < positionButtons.length; i++) {
                positionButtons[i].setSelected(i == index);
            }
        }
        if (!DspDataManager.getHandler().getBalanceData().is42Way()) {
            leftPositionButton.setSelected(index == 1);
            centerPositionButton.setSelected(index == 0);
            rightPositionButton.setSelected(index == 2);
        }
    }

    /**
     * Stores the position, redraws it and queues the balance data's position command.
     */
    private void setPositionAndSend(int position) {
        DspDataManager.getHandler().getBalanceData().setPosition(position, true);
        selectPosition(position);
        DeviceCommands.sendData(DspDataManager.getHandler().getBalanceData().getPositionCommand());
    }

    /**
     * On group B outside 42-way mode, y is forced to 0, the middle of the symmetric box, which
     * matches the horizontal-only drag.
     */
    private void updateThumbPosition() {
        float x, y;
        BalanceData balanceData = DspDataManager.getHandler().getBalanceData();
        if (DspDataManager.isChipGroupB() && !balanceData.is42Way()) {
            x = balanceData.getX();
            y = 0;
        } else {
            x = balanceData.getX();
            y = balanceData.getY();
        }
        transmitCoordToThumb(x, y);
    }

    private void repeatHlpAdjust(int repeatCount) {
        applyHlpKey(hlpTouchButtonId, repeatCount);
    }

    /**
     * Phase 1 means checked and 0 unchecked; the channel command is queued rather than sent
     * immediately.
     */
    private void setChannelPhase(int channel, int phase) {
        DspDataManager.getHandler().getBalanceData().getChannels()[channel].setPhase(phase);
        sendChannelCommand(channel, false);
    }

    /**
     * Each arrow is visible only while the scroll view can still move in that direction, with 1
     * meaning forward and -1 back.
     */
    private void updateScrollArrows() {
        if (scrollViewHorizontal != null) {
            Logger.info("==eq_sound_effect_scrollciew_land:" + scrollViewHorizontal.canScrollHorizontally(1) + "_"
                    + scrollViewHorizontal.canScrollHorizontally(-1));
            if (scrollViewHorizontal.canScrollHorizontally(1)) {
                nextArrow.setVisibility(View.VISIBLE);
            } else {
                nextArrow.setVisibility(View.INVISIBLE);
            }
            if (scrollViewHorizontal.canScrollHorizontally(-1)) {
                preArrow.setVisibility(View.VISIBLE);
            } else {
                preArrow.setVisibility(View.INVISIBLE);
            }
        }
        if (scrollViewVertical != null) {
            Logger.info("==eq_sound_effect_scrollciew:" + scrollViewVertical.canScrollVertically(1) + "_" + scrollViewVertical.canScrollVertically(-1));
            if (scrollViewVertical.canScrollVertically(1)) {
                nextArrow.setVisibility(View.VISIBLE);
            } else {
                nextArrow.setVisibility(View.INVISIBLE);
            }
            if (scrollViewVertical.canScrollVertically(-1)) {
                preArrow.setVisibility(View.VISIBLE);
            } else {
                preArrow.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void toggleHlpSwitch() {
        setHlpSwitchState(!switchOn);
        updateHlpSwitch();
    }

    /**
     * immediately true uses the realtime send, used while a bar is still moving. false uses the
     * normal send for final values.
     */
    private void sendChannelCommand(int channel, boolean immediately) {
        if (immediately) {
            DeviceCommands.sendDataImmediately(DspDataManager.getHandler().getBalanceData().getChannelCommand(channel));
        } else {
            DeviceCommands.sendData(DspDataManager.getHandler().getBalanceData().getChannelCommand(channel));
        }
    }

    /**
     * Same three-way chip choice as sendThumbCoord: legacy chips send the coordinate command,
     * group A the front balance, and other chips the four-corner levels.
     */
    private void sendBalance(boolean immediately) {
        if (DspDataManager.isLegacyChip()) {
            sendLegacyBalance(immediately);
        } else if (DspDataManager.isChipInGroupACurrent()) {
            sendFrontBalance(immediately);
        } else {
            sendFourWayBalance(immediately);
        }
    }

    /**
     * Euclidean distance from the stored balance point to (x, y); from (3, 4) to (0, 0) it returns
     * 5.
     */
    public double distanceTo(double x, double y) {
        BalanceData balanceData = DspDataManager.getHandler().getBalanceData();
        double dx = balanceData.getX() - x;
        double dy = balanceData.getY() - y;
        double distance = Math.sqrt(dx * dx + dy * dy);
        Logger.debug(balanceData.getX() + "_" + balanceData.getY() + ":" + x + "_" + y + "=" + distance);
        return distance;
    }

    /**
     * The bottom-left bars show channel 0 in group A and channel 2 otherwise, matching
     * updateSeekBarValue's offset. Outside group A the phase box is synced too; setChecked calls
     * onCheckedChanged when the state changes, which stores the phase and queues the channel
     * command.
     */
    public void updateBottomLeftSliders() {
        BalanceData.DeviceConfig data;
        if (DspDataManager.isChipInGroupACurrent()) {
            data = DspDataManager.getHandler().getBalanceData().getChannels()[0];
        } else {
            data = DspDataManager.getHandler().getBalanceData().getChannels()[2];
            eqCheckBox3.setChecked(data.getPhase() == 1);
        }
        bottomLeftLabel1.setText(data.getGainText());
        bottomLeftSeekBar1.setProgress(data.getGain());
        bottomLeftLabel2.setText("" + data.getDelayMs());
        bottomLeftSeekBar2.setProgress(data.getDelay());
    }

    /**
     * The bottom-right bars show channel 1 in group A and channel 3 otherwise.
     */
    public void updateBottomRightSliders() {
        BalanceData.DeviceConfig data;
        if (DspDataManager.isChipInGroupACurrent()) {
            data = DspDataManager.getHandler().getBalanceData().getChannels()[1];
        } else {
            data = DspDataManager.getHandler().getBalanceData().getChannels()[3];
            eqCheckBox4.setChecked(data.getPhase() == 1);
        }
        bottomRightLabel1.setText(data.getGainText());
        bottomRightSeekBar1.setProgress(data.getGain());
        bottomRightLabel2.setText("" + data.getDelayMs());
        bottomRightSeekBar2.setProgress(data.getDelay());
    }

    /**
     * The area width becomes the smaller side of the container and its height the container
     * height. Layout params are applied only when the size changed, since onGlobalLayout calls
     * this method on every layout pass. Both mapping matrices are then rebuilt, and the thumb and
     * position buttons are redrawn.
     */
    public void updateCoordinateArea() {
        Logger.info("updataCoordinateArea widht:" + areaWidth + "_" + coordinateLayout.getWidth() + "_" + coordinateLayout.getHeight());
        ViewGroup.LayoutParams layoutParams = coordinateArea.getLayoutParams();
        layoutParams.width = coordinateLayout.getWidth() > coordinateLayout.getHeight() ? coordinateLayout.getHeight() : coordinateLayout.getWidth();
        layoutParams.height = coordinateLayout.getHeight();
        if (DspDataManager.isChipGroupB() && !DspDataManager.getHandler().getBalanceData().is42Way()) {
            Logger.info(" thumb height:" + layoutParams.height);
        }
        if (areaWidth != layoutParams.width || areaHeight != layoutParams.height) {
            areaWidth = layoutParams.width;
            areaHeight = layoutParams.height;
            Logger.info("update  thumb layout:" + areaWidth + "_" + areaHeight);
            coordinateArea.setLayoutParams(layoutParams);
        }
        // Rectangle of possible thumb centers, using areaWidth for both axes. Example: a 600 px
        // area and a 60 px thumb give (30, 30, 570, 570), so with the ±7 box the point (0, 0) sits
        // at (300, 300).
        RectF to = new RectF(thumbView.getWidth() / 2, thumbView.getHeight() / 2, areaWidth - thumbView.getWidth() / 2, areaWidth - thumbView.getHeight() / 2);
        coordToThumbMatrix = new Matrix();
        coordToThumbMatrix.setRectToRect(boundsRect, to, Matrix.ScaleToFit.FILL);
        thumbToCoordMatrix = new Matrix();
        thumbToCoordMatrix.setRectToRect(to, boundsRect, Matrix.ScaleToFit.FILL);
        updateThumbPosition();
        refreshPosition();
    }

    /**
     * Clamps (x, y) into fromRect, which needs left < right and top < bottom, then maps it
     * linearly into toRect; returns null if either rect is missing. Example from (30, 30, 570,
     * 570) to (-7, 7, 7, -7): (300, 165) becomes (0, 3.5). (700, 165) is clamped to x 570 and
     * becomes (7, 3.5).
     */
    PointF mapPointClamped(RectF fromRect, RectF toRect, float x, float y) {
        if (fromRect == null || toRect == null) return null;
        PointF output = new PointF(0, 0);
        float px = x;
        float py = y;
        float fromleft = fromRect.left;
        float fromRight = fromRect.right;
        float fromTop = fromRect.top;
        float fromBottom = fromRect.bottom;

        if (px < fromleft) px = fromleft;
        if (px > fromRight) px = fromRight;
        if (py < fromTop) py = fromTop;
        if (py > fromBottom) py = fromBottom;
        output.x = toRect.left + (toRect.right - toRect.left) * (px - fromleft) / (fromRight - fromleft);
        output.y = toRect.top + (toRect.bottom - toRect.top) * (py - fromTop) / (fromBottom - fromTop);
        return output;
    }

    /**
     * Same mapping as {@link #mapPointClamped} for a source rect whose top is above its bottom in value.
     */
    PointF mapPointClampedInverse(RectF fromRect, RectF toRect, float x, float y) {
        if (fromRect == null || toRect == null) return null;
        PointF output = new PointF(0, 0);
        float px = x;
        float py = y;
        float fromleft = fromRect.left;
        float fromRight = fromRect.right;
        float fromTop = fromRect.top;
        float fromBottom = fromRect.bottom;

        if (px < fromleft) px = fromleft;
        if (px > fromRight) px = fromRight;
        // The y bounds compare reversed because fromTop is the larger value. Example from the ±7
        // box to (30, 30, 570, 570): (0, 10) clamps y to 7 and maps to (300, 30), the top edge.
        if (py > fromTop) py = fromTop;
        if (py < fromBottom) py = fromBottom;
        output.x = toRect.left + (toRect.right - toRect.left) * (px - fromleft) / (fromRight - fromleft);
        output.y = toRect.top + (toRect.bottom - toRect.top) * (py - fromTop) / (fromBottom - fromTop);
        return output;
    }

    /**
     * Called by loadLayout after setContentView; it looks up and wires every view, then sets
     * visibility, ranges and bounds by chip family. Later calls rely on fields set earlier:
     * initSeekBars needs audioModel and frequencyDataLayout, bindHlpViews must precede
     * initSecondaryViews, and setEqButtomSelect needs every tab panel.
     */
    public void bindViews() {
        audioModel = DspDataManager.getInstance();
        // Zeroed so that updateCoordinateArea measures the fresh layout again, and so that the
        // balance tab re-measures on its first show.
        areaWidth = 0;
        rootLayout = findViewById(R.id.ap3768_layout);
        DeviceCommands.applyOrientation(rootLayout, getResources().getConfiguration().orientation);

        statusLayout1 = findViewById(R.id.ap3768_status);
        statusLayout2 = findViewById(R.id.ap3768_status1);
        statusLayout3 = findViewById(R.id.ap3768_status2);
        statusLayout4 = findViewById(R.id.ap3768_status3);
        balancePositionLayout = findViewById(R.id.eq_balance_position);
        eqStatusLayout = findViewById(R.id.ap3768_status_eq);
        bdFrame = findViewById(R.id.framelay_bd);
        gainFrame = findViewById(R.id.framelay_gain);
        leftImage = findViewById(R.id.ap3768_left_imageview);
        rightImage = findViewById(R.id.ap3768_right_imageview);
        topImage = findViewById(R.id.ap3768_top_imageview);
        bottomImage = findViewById(R.id.ap3768_bottom_imageview);
        leftImage.setOnClickListener(this);
        rightImage.setOnClickListener(this);
        topImage.setOnClickListener(this);
        bottomImage.setOnClickListener(this);

        balanceModeSpinner = findViewById(R.id.sp_balance_mode);
        // Both callbacks are empty, so selecting a spinner item changes nothing.
        balanceModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Legacy chips get the ±7 box, arrow images for nudging the thumb, and no per-channel
        // status rows.
        if (DspDataManager.isLegacyChip()) {
            boundsRect = new RectF(-7, 7, 7, -7);
            statusLayout1.setVisibility(View.GONE);
            statusLayout2.setVisibility(View.GONE);
            statusLayout3.setVisibility(View.GONE);
            statusLayout4.setVisibility(View.GONE);
            balancePositionLayout.setVisibility(View.GONE);
            leftImage.setVisibility(View.VISIBLE);
            rightImage.setVisibility(View.VISIBLE);
            topImage.setVisibility(View.VISIBLE);
            bottomImage.setVisibility(View.VISIBLE);
            balanceModeSpinner.setVisibility(View.INVISIBLE);
            if (DspDataManager.isChip9Current())
                findViewById(R.id.ap2768_name_sn).setVisibility(View.VISIBLE);
        } else {
            // Non-legacy chips: group A uses the ±7 box without the gain frames, and other chips
            // use the ±25 box with the four-corner level frames.
            statusLayout2.setVisibility(View.VISIBLE);
            if (DspDataManager.isChipInGroupACurrent()) {
                balanceModeSpinner.setVisibility(View.INVISIBLE);
                bdFrame.setVisibility(View.GONE);
                gainFrame.setVisibility(View.GONE);
                statusLayout1.setVisibility(View.GONE);
                statusLayout2.setVisibility(View.GONE);
                boundsRect = new RectF(-7, 7, 7, -7);
            } else {
                balanceModeSpinner.setVisibility(View.INVISIBLE);
                bdFrame.setVisibility(View.VISIBLE);
                gainFrame.setVisibility(View.VISIBLE);
                statusLayout1.setVisibility(View.VISIBLE);
                boundsRect = new RectF(-25, 25, 25, -25);
            }
            findViewById(R.id.ap2768_name_sn).setVisibility(View.GONE);
            statusLayout3.setVisibility(View.VISIBLE);
            statusLayout4.setVisibility(View.VISIBLE);
            leftImage.setVisibility(View.GONE);
            rightImage.setVisibility(View.GONE);
            topImage.setVisibility(View.GONE);
            bottomImage.setVisibility(View.GONE);
            if (DspDataManager.isChipInGroupACurrent()) {
                statusLayout2.setVisibility(View.GONE);
                eqStatusLayout.setVisibility(View.VISIBLE);
                // Only group A chips that are also 40OrGroupB get position buttons.
                // leftPositionButton and its two siblings stay null elsewhere, which
                // refreshChannelMode checks.
                if (DspDataManager.isChip40OrGroupB()) {
                    statusLayout3.setVisibility(View.GONE);
                    statusLayout4.setVisibility(View.GONE);
                    balancePositionLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < positionButtonIds.length; i++) {
                        positionButtons[i] = findViewById(positionButtonIds[i]);
                        positionButtons[i].setOnClickListener(this);
                    }
                    leftPositionButton = findViewById(R.id.position_left);
                    rightPositionButton = findViewById(R.id.position_right);
                    centerPositionButton = findViewById(R.id.position_all_3way);
                    balancePositionButtons[0] = leftPositionButton;
                    balancePositionButtons[1] = centerPositionButton;
                    balancePositionButtons[2] = rightPositionButton;
                    leftPositionButton.setOnClickListener(this);
                    rightPositionButton.setOnClickListener(this);
                    centerPositionButton.setOnClickListener(this);
                } else {
                    balancePositionLayout.setVisibility(View.GONE);
                }
            }
        }
        coordinateLayout = findViewById(R.id.ap3768);
        thumbView = findViewById(R.id.ap3768_thumb);
        thumbView.setOnTouchListener(thumbTouchListener);
        coordinateArea = findViewById(R.id.ap3768_coordinate_area);
        seekBarItems.clear();
        frequencyDataLayout = findViewById(R.id.frequency_data_layout);
        initSeekBars();
        shieldLabel = findViewById(R.id.ap3768_imget_shield);
        shieldLabel.setOnClickListener(this);
        resetLabel = findViewById(R.id.eq_buttom_reset);
        balanceLabel = findViewById(R.id.eq_buttom_balance);
        dspLabel = findViewById(R.id.eq_buttom_dsp);
        soundEffectLabel = findViewById(R.id.eq_buttom_sound_effect);
        hlpfLabel = findViewById(R.id.eq_buttom_sound_hlpf);
        delayLabel = findViewById(R.id.eq_buttom_delay);
        positionPanel = findViewById(R.id.lay_position_content);
        // 40OrGroupB chips relabel the reset and delay tabs, and the delay tab drives a
        // SpeakerPanel built on the position panel.
        if (DspDataManager.isChip40OrGroupB()) {
            resetLabel.setText(R.string.eq_buttom_restore_text);
            delayLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_delay, 0, 0);
            delayLabel.setText(R.string.eq_progressbar_1);
            delayPanel = new SpeakerPanel(positionPanel, this);
        }
        surroundLabel = findViewById(R.id.eq_buttom_surround_space);

        delayLabel.setOnClickListener(this);
        resetLabel.setOnClickListener(this);
        balanceLabel.setOnClickListener(this);
        dspLabel.setOnClickListener(this);
        hlpfLabel.setOnClickListener(this);
        soundEffectLabel.setOnClickListener(this);
        soundEffectPanel = findViewById(R.id.eq_sound_effect_layout);
        soundEffectPanel.setVisibility(View.GONE);
        hlpPanel = findViewById(R.id.eq_dsp_hlp_layout);
        dspPanel = findViewById(R.id.eq_dsp_layout);
        balancePanel = findViewById(R.id.eq_balance_layout);
        surroundPanel = findViewById(R.id.eq_sourround_layout);
        boosterLayout = findViewById(R.id.lay_booster);
        topLeftLabel1 = findViewById(R.id.eq_top_left_1);
        topLeftLabel2 = findViewById(R.id.eq_top_left_2);
        bottomLeftLabel1 = findViewById(R.id.eq_bottom_left_1);
        bottomLeftLabel2 = findViewById(R.id.eq_bottom_left_2);
        topRightLabel1 = findViewById(R.id.eq_top_right_1);
        topRightLabel2 = findViewById(R.id.eq_top_right_2);
        bottomRightLabel1 = findViewById(R.id.eq_bottom_right_1);
        bottomRightLabel2 = findViewById(R.id.eq_bottom_right_2);

        topLeftSeekBar1 = findViewById(R.id.eq_top_left_progressbar1);
        topLeftSeekBar2 = findViewById(R.id.eq_top_left_progressbar2);
        bottomLeftSeekBar1 = findViewById(R.id.eq_bottom_left_progressbar1);
        bottomLeftSeekBar2 = findViewById(R.id.eq_bottom_left_progressbar2);
        topRightSeekBar1 = findViewById(R.id.eq_top_right_progressbar1);
        topRightSeekBar2 = findViewById(R.id.eq_top_right_progressbar2);
        bottomRightSeekBar1 = findViewById(R.id.eq_bottom_right_progressbar1);
        bottomRightSeekBar2 = findViewById(R.id.eq_bottom_right_progressbar2);
        // Group A bars span 0 to 24 for gain, shown as -12 to 12 dB, and 0 to 18 for delay.
        if (DspDataManager.isChipInGroupACurrent()) {
            delayLabel.setVisibility(View.VISIBLE);
            surroundLabel.setVisibility(View.VISIBLE);
            topLeftSeekBar1.setMax(24);
            topLeftSeekBar2.setMax(18);
            bottomLeftSeekBar1.setMax(24);
            bottomLeftSeekBar2.setMax(18);
            topRightSeekBar1.setMax(24);
            topRightSeekBar2.setMax(18);
            bottomRightSeekBar1.setMax(24);
            bottomRightSeekBar2.setMax(18);
            hlpfLabel.setVisibility(View.VISIBLE);
            Logger.debug("show hlpf");
        } else {
            delayLabel.setVisibility(View.GONE);
            surroundLabel.setVisibility(View.GONE);
            Logger.debug("hide hlpf");
            hlpfLabel.setVisibility(View.GONE);
            soundEffectLabel.setVisibility(View.VISIBLE);
        }
        topLeftSeekBar1.setOnSeekBarChangeListener(this);
        topLeftSeekBar2.setOnSeekBarChangeListener(this);
        bottomLeftSeekBar1.setOnSeekBarChangeListener(this);
        bottomLeftSeekBar2.setOnSeekBarChangeListener(this);
        topRightSeekBar1.setOnSeekBarChangeListener(this);
        topRightSeekBar2.setOnSeekBarChangeListener(this);
        bottomRightSeekBar1.setOnSeekBarChangeListener(this);
        bottomRightSeekBar2.setOnSeekBarChangeListener(this);
        compressValue = findViewById(R.id.tv_compress_value);
        sb1Value = findViewById(R.id.tv_sb1_value);
        sb2Value = findViewById(R.id.tv_sb2_value);
        loudnessSwitch = findViewById(R.id.img_equal_loudness_sw);
        loudnessSwitch2 = findViewById(R.id.img_equal_loudness_sw2);
        surroundSwitch = findViewById(R.id.img_sourround_sw);
        sb1Switch = findViewById(R.id.img_equal_sb1_sw);
        sb2Switch = findViewById(R.id.img_equal_sb2_sw);
        dynamicCompSeekBar = findViewById(R.id.eq_dynamic_comp);
        sub2Label = findViewById(R.id.tv_sub2);
        sub1Label = findViewById(R.id.tv_sub1);

        // Chip 24 labels the two sub bass rows SUB and CENTER.
        if (DspDataManager.isChip24()) {
            sub1Label.setText("SUB");
            sub2Label.setText("CENTER");
        }
        dynamicCompSeekBar.setOnSeekBarChangeListener(this);
        dynamicCompSeekBar.setProgress(DspDataManager.getHandler().getSoundEffect().getCompression());
        sb1SeekBar = findViewById(R.id.eq_sb1);
        sb1SeekBar.setOnSeekBarChangeListener(this);
        sb1SeekBar.setProgress(DspDataManager.getHandler().getSoundEffect().getSb1());
        sb2SeekBar = findViewById(R.id.eq_sb2);
        sb2SeekBar.setOnSeekBarChangeListener(this);
        sb2SeekBar.setProgress(DspDataManager.getHandler().getSoundEffect().getSb2());
        loudnessSwitch.setOnClickListener(this);
        loudnessSwitch2.setOnClickListener(this);
        surroundSwitch.setOnClickListener(this);
        sb1Switch.setOnClickListener(this);
        sb2Switch.setOnClickListener(this);
        DspDataManager.getHandler().getSoundEffect().setListener(this);
        // Non-group-B 40OrGroupB chips drive loudness through the second switch; all others use
        // the first switch and hide the second switch's row.
        if (DspDataManager.isChip40OrGroupB() && !DspDataManager.isChipGroupB()) {
            DspDataManager.getHandler().getSoundEffect().bindCompressor(compressValue, surroundSwitch, loudnessSwitch2);
        } else {
            DspDataManager.getHandler().getSoundEffect().bindCompressor(compressValue, surroundSwitch, loudnessSwitch);
            findViewById(R.id.lay_loudness_sw2).setVisibility(View.GONE);
        }
        DspDataManager.getHandler().getSoundEffect().bindSubBass(sb1Value, sb2Value, sb1Switch, sb2Switch, sb1SeekBar, sb2SeekBar);
        eqCheckBox1 = findViewById(R.id.eq_checbox_1);
        eqCheckBox2 = findViewById(R.id.eq_checbox_2);
        eqCheckBox3 = findViewById(R.id.eq_checbox_3);
        eqCheckBox4 = findViewById(R.id.eq_checbox_4);
        if (DspDataManager.isChipInGroupACurrent()) {
            eqCheckBox1.setVisibility(View.INVISIBLE);
            eqCheckBox2.setVisibility(View.INVISIBLE);
            eqCheckBox3.setVisibility(View.INVISIBLE);
            eqCheckBox4.setVisibility(View.INVISIBLE);
        } else {
            eqCheckBox1.setOnCheckedChangeListener(this);
            eqCheckBox2.setOnCheckedChangeListener(this);
            eqCheckBox3.setOnCheckedChangeListener(this);
            eqCheckBox4.setOnCheckedChangeListener(this);
        }
        // Non-legacy chips only redraw the sliders from stored gains. Legacy chips pick the
        // starting tab from the user mode: with it set, the DSP panel shows; without it, the
        // sound-effect panel shows and the DSP tab is hidden.
        if (!DspDataManager.isLegacyChip()) {
            applyBalance(true);
        } else {
            Logger.info(" ==config 7900..." + DspDataManager.getInstance().getUserMode());
            if (DspDataManager.getInstance().getUserMode()) {
                soundEffectPanel.setVisibility(View.GONE);
                soundEffectLabel.setVisibility(View.GONE);
                dspPanel.setVisibility(View.VISIBLE);
                currentEqTab = R.id.eq_buttom_dsp;
                if (DspDataManager.isChip88Or89()) {
                    dspLabel.setVisibility(View.GONE);
                    balanceLabel.setVisibility(View.GONE);
                }
            } else {
                dspLabel.setVisibility(View.GONE);
                dspPanel.setVisibility(View.GONE);
                soundEffectPanel.setVisibility(View.VISIBLE);
                currentEqTab = R.id.eq_buttom_sound_effect;
            }
        }
        initModeItems();
        modeGrid = findViewById(R.id.ap3768_grisview);
        modeAdapter = new ImageAdapter(this, modeItems, null);
        modeGrid.setAdapter(modeAdapter);
        modeGrid.setOnItemClickListener(this);
        // Nine slots indexed by filter type. Slots 5 and 6 stay null, and every loop over
        // modeIcons skips nulls.
        modeIcons = new ImageView[9];
        modeIcons[0] = findViewById(R.id.ap3768_dsp_imget_ls);
        modeIcons[1] = findViewById(R.id.ap3768_dsp_imget_perk);
        modeIcons[2] = findViewById(R.id.ap3768_dsp_imget_hs);
        modeIcons[3] = findViewById(R.id.ap3768_dsp_imget_blpf);
        modeIcons[4] = findViewById(R.id.ap3768_dsp_imget_bhpf);
        modeIcons[7] = findViewById(R.id.ap3768_dsp_imget_hc);
        modeIcons[8] = findViewById(R.id.ap3768_dsp_imget_lc);
        for (int i = 0; i < modeIcons.length; i++) {
            if (modeIcons[i] != null) modeIcons[i].setOnClickListener(this);
        }
        eqModeIcon = findViewById(R.id.ap3768_dsp_imget_eq);
        gainModeIcon = findViewById(R.id.ap3768_dsp_imget_gain);
        eqModeIcon.setOnClickListener(this);
        gainModeIcon.setOnClickListener(this);
        minScaleLabel = findViewById(R.id.min_scale);
        maxScaleLabel = findViewById(R.id.max_scale);
        preArrow = findViewById(R.id.ap3768_pre);
        nextArrow = findViewById(R.id.ap3768_next);
        preArrow.setOnClickListener(this);
        nextArrow.setOnClickListener(this);
        topLayout = findViewById(R.id.ap3768_layout_top);
        bottomLayout = findViewById(R.id.ap3768_layout_bottom);
        loudSwitchLayout = findViewById(R.id.eq3_loud_switch);
        loudnessShowView = findViewById(R.id.eq3_loud_show);
        loudnessShowView.setOnClickListener(this);
        // Landscape uses the horizontal scroll view and clears the vertical one. Portrait uses the
        // vertical one and, on legacy chips, reweights the top, coordinate and bottom rows to 27,
        // 40 and 18.
        Configuration orientation = getResources().getConfiguration();
        if (orientation.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            legacyTitleLabel = findViewById(R.id.show_7900);
            portraitLayout = false;
            scrollViewHorizontal = findViewById(R.id.eq_sound_effect_scrollciew_land);
            scrollViewVertical = null;
            Logger.info("eq_sound_effect_scrollciew_land:" + scrollViewHorizontal.canScrollHorizontally(4) + "_" + scrollViewHorizontal.canScrollHorizontally(8));
            if (!DspDataManager.isLegacyChip()) {
                loudSwitchLayout.setVisibility(View.GONE);
                legacyTitleLabel.setVisibility(View.GONE);
            } else {
                loudSwitchLayout.setVisibility(View.VISIBLE);
                legacyTitleLabel.setVisibility(View.VISIBLE);
            }
        } else if (orientation.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (DspDataManager.isLegacyChip()) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topLayout.getLayoutParams();
                params.weight = 27;
                topLayout.setLayoutParams(params);
                params = (LinearLayout.LayoutParams) coordinateLayout.getLayoutParams();
                params.weight = 40;
                coordinateLayout.setLayoutParams(params);
                params = (LinearLayout.LayoutParams) bottomLayout.getLayoutParams();
                params.weight = 18;
                bottomLayout.setLayoutParams(params);
            }
            portraitLayout = true;
            scrollViewVertical = findViewById(R.id.eq_sound_effect_scrollciew);
            Logger.info("eq_sound_effect_scrollciew:" + scrollViewVertical.canScrollVertically(2) + "_" + scrollViewVertical.canScrollVertically(1));
            if (!DspDataManager.isLegacyChip()) {
                loudSwitchLayout.setVisibility(View.INVISIBLE);
            } else {
                loudSwitchLayout.setVisibility(View.VISIBLE);
            }
        }
        loudnessShowView.setImageResource(DspDataManager.getHandler().getLoudness() == 1 ? R.mipmap.switch_on : R.mipmap.switch_off);
        updateShieldVisibility();
        // Order matters: bindHlpViews wires the preset buttons that setEqSelect highlights, and
        // initSecondaryViews uses the HLP buttons it finds.
        bindHlpViews();
        setEqSelect(DspDataManager.getHandler().getEqMode());
        updateGainLabels();
        updateCoordinateArea();
        // Message 0 makes repeatHandler refresh the scroll arrows 500 ms later without starting a
        // repeat.
        repeatHandler.sendEmptyMessageDelayed(0, 500);
        initSecondaryViews();
        setEqButtomSelect(currentEqTab);
    }

    /**
     * Maps a thumb center in area pixels to a coordinate clamped to boundsRect, using the same
     * center rectangle as pointToThumb.
     */
    PointF thumbCenterToPoint(float x, float y) {
        return mapPointClamped(new RectF(thumbView.getWidth() / 2, thumbView.getHeight() / 2, areaWidth - thumbView.getWidth() / 2, areaWidth - thumbView.getHeight() / 2), boundsRect, x, y);
    }

    /**
     * Runs only while the list is empty. Non-legacy chips get all nine presets. Legacy chips get
     * nine with a user mode and only the first eight without one, dropping the user entry at index
     * 8.
     */
    public void initModeItems() {
        if (modeItems.size() == 0) {
            if (!DspDataManager.isLegacyChip()) {
                for (int i = 0; i < soundTextsB.length; i++) {
                    modeItems.add(new EqModeItem(soundTextsB[i], soundIconsPreAlt[i], soundIconsRun[i]));
                }
                return;
            }
            int len;
            if (audioModel.getUserMode()) {
                len = soundTextsA.length;
            } else {
                len = 8;
            }
            Logger.info(" list len:" + len + " platformType:" + EqSettings.platformType);
            for (int i = 0; i < len; i++) {
                modeItems.add(new EqModeItem(soundTextsA[i], soundIconsPre[i], soundIconsRunAlt[i]));
            }
        }
    }

    public void sendFilterType() {
        DeviceCommands.sendData(DspDataManager.getHandler().getSoundEffect().getFilterCommand());
    }

    /**
     * Removes and rebuilds one row per equalizer band: it inflates the chip's row layout, binds
     * the row's values and attaches listeners that edit band i.
     */
    public void initSeekBars() {
        int count = audioModel.getEqualizerBands().length;
        Logger.info("==============init  initSeekBar len:" + count + " data len:" + seekBarItems.size());
        seekBarItems.clear();
        frequencyDataLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            View itemView;
            if (DspDataManager.isChip104OrDual()) {
                itemView = LayoutInflater.from(this).inflate(R.layout.dsp5301_seekbar, null);
            } else {
                itemView = LayoutInflater.from(this).inflate(R.layout.ap3768_seekbar, null);
            }
            // Posted before the row is added, so it runs after attachment, once the row carries
            // LinearLayout params from frequencyDataLayout; it then sizes the row for the current
            // orientation.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                    if (portraitLayout) {
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    itemView.setLayoutParams(params);
                }
            });
            SeekBarItem item = new SeekBarItem();
            item.seekBar = itemView.findViewById(R.id.ap3768_seekbar);
            item.nameText = itemView.findViewById(R.id.ap2768_name);
            item.serialText = itemView.findViewById(R.id.ap2768_serialnumber);
            item.showText = itemView.findViewById(R.id.ap2768_show);
            item.shieldText = itemView.findViewById(R.id.ap3768_shield);
            item.layoutRow = itemView.findViewById(R.id.ap3768_layout1);
            item.nameQText = itemView.findViewById(R.id.ap2768_name_q);
            seekBarItems.add(item);
            bindSeekBarItem(i, item);
            // Per-row last sent value. It filters repeated progress values. The stop-tracking
            // handler sets it to the bar's own progress and sends that as the final value.
            final int[] lastValue = new int[]{0};
            final int index = i;
            item.seekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekChangeListener() {
                @Override
                public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                    lastTouchTime = System.currentTimeMillis();
                    // Only user drags are handled; setProgress calls from bindSeekBarItem return
                    // here after updating lastTouchTime.
                    if (!fromUser) {
                        return;
                    }
                    if (lastValue[0] == progress) return;
                    lastValue[0] = progress;

                    Logger.debug(" progress max:" + seekBar.getMax() + " :" + progress);
                    if (DspDataManager.getHandler().isPresetMode()) {
                        applyEqMode(DspDataManager.getHandler().getEqMode(), false);
                    }
                    // Displayed values per chip: group A shows progress minus gainRange/2, and
                    // legacy chips show progress - 12. Other chips show progress + 1 as an EQ
                    // value in mode 0, or progress - 24 as gain in mode 1. Example: progress 30 in
                    // mode 1 shows 6.
                    if (DspDataManager.isChipInGroupACurrent()) {
                        audioModel.getEqualizer().getFreqDatas()[index].setGain(progress);
                        item.showText.setText("" + (progress - EqData.gainRange / 2));
                    } else if (DspDataManager.isLegacyChip()) {
                        item.showText.setText("" + (progress - 12));
                        audioModel.getEqualizer().getFreqDatas()[index].setGain(progress);
                    } else {
                        if (DspDataManager.getHandler().valueMode == 0) {
                            item.showText.setText("" + (progress + 1));
                            audioModel.getEqualizer().getFreqDatas()[index].setEqValue(progress);
                        } else {
                            item.showText.setText("" + (progress - 24));
                            audioModel.getEqualizer().getFreqDatas()[index].setGain(progress);
                        }
                    }
                    // Sent immediately while the bar moves; onStopTrackingTouch then queues the
                    // final value.
                    sendEqBand(true);
                }

                @Override
                public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                    lastValue[0] = seekBar.getProgress();
                    if (DspDataManager.isChipInGroupACurrent()) {
                        item.showText.setText("" + (lastValue[0] - EqData.gainRange / 2));
                        audioModel.getEqualizer().getFreqDatas()[index].setGain(lastValue[0]);
                    } else if (DspDataManager.isLegacyChip()) {
                        item.showText.setText("" + (lastValue[0] - 12));
                        audioModel.getEqualizer().getFreqDatas()[index].setGain(lastValue[0]);
                    } else {
                        if (DspDataManager.getHandler().valueMode == 0) {
                            item.showText.setText("" + (lastValue[0] + 1));
                            audioModel.getEqualizer().getFreqDatas()[index].setEqValue(lastValue[0]);
                        } else {
                            item.showText.setText("" + (lastValue[0] - 24));
                            audioModel.getEqualizer().getFreqDatas()[index].setGain(lastValue[0]);
                        }
                    }
                    sendEqBand(false);
                }

                @Override
                public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                    // Selecting the touched row first makes sendEqBand, which reads
                    // handler.currentBand, address this band.
                    if (DspDataManager.getHandler().currentBand != index) {
                        DspDataManager.getHandler().currentBand = index;
                        updateCurrentFrequency();
                    }
                }
            });
            item.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On group B, a tap on the name opens the frequency editor for this band (type
                    // 1 in frequencyListener); on other chips it selects the band.
                    if (DspDataManager.isChipGroupB()) {
                        frequencyView.show(1, audioModel.getEqualizer().getFreqDatas()[index].getFrequency(), index);
                        return;
                    }
                    if (DspDataManager.getHandler().currentBand != index) {
                        DspDataManager.getHandler().currentBand = index;
                        updateCurrentFrequency();
                    }
                }
            });
            // Only 40OrGroupB chips get the Q editor, type 0 in frequencyListener.
            if (DspDataManager.isChip40OrGroupB()) {
                item.nameQText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        frequencyView.show(0, audioModel.getEqualizer().getFreqDatas()[index].getQValue(), index);
                    }
                });
            }
            // Consumes taps on the shield text without any action.
            item.shieldText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            frequencyDataLayout.addView(itemView);
        }
    }

    public void sendLegacyBalance(boolean immediately) {
        if (immediately) {
            DeviceCommands.sendDataImmediately(DspDataManager.getHandler().getBalanceData().getLegacyCommand());
        } else {
            DeviceCommands.sendData(DspDataManager.getHandler().getBalanceData().getLegacyCommand());
        }
    }

    /**
     * Sends the coordinate shifted by 7, mapping the ±7 box to 0 to 14, so (-3, 5) becomes bytes 4
     * and 12. The (int) cast truncates toward zero, so -3.6 is sent as 4.
     */
    public void sendBalanceFade(boolean immediately) {
        BalanceData balanceData = DspDataManager.getHandler().getBalanceData();
        byte[] command = DeviceCommands.balanceFadeCommand;
        command[3] = (byte) ((byte) (int) balanceData.getX() + 7);
        command[4] = (byte) ((byte) (int) balanceData.getY() + 7);
        Logger.debug("Blance Fad:" + command[3] + "_" + command[4]);
        if (immediately) DeviceCommands.sendDataImmediately(command);
        else DeviceCommands.sendData(command);
    }

    /**
     * Group A chips outside 40OrGroupB recompute the four front gains and send them as levels.
     * 40OrGroupB chips send only the coordinate, through sendBalanceFade.
     */
    public void sendFrontBalance(boolean immediately) {
        if (!DspDataManager.isChip40OrGroupB()) {
            applyTwoWayBalance(false);
            sendFrontLevels(immediately);
        } else {
            sendBalanceFade(immediately);
        }
    }

    /**
     * Copies the gains of channels 2 to 5 into bytes 3 to 6 of the shared rear level command.
     * applyQuadBalance keeps these gains within 0 to 100 while the point is inside the box.
     */
    public void sendRearBalance(boolean immediately) {
        BalanceData.DeviceConfig[] configArray = DspDataManager.getHandler().getBalanceData().getChannels();
        byte[] command = DeviceCommands.rearLevelCommand;
        command[3] = (byte) configArray[2].getGain();
        command[4] = (byte) configArray[3].getGain();
        command[5] = (byte) configArray[4].getGain();
        command[6] = (byte) configArray[5].getGain();
        if (immediately) DeviceCommands.sendDataImmediately(command);
        else DeviceCommands.sendData(command);
    }

    /**
     * Recomputes channels 2 to 5 from the point, redraws the sliders, then sends.
     */
    public void sendFourWayBalance(boolean immediately) {
        applyQuadBalance(false);
        sendRearBalance(immediately);
    }

    /**
     * Builds the frame of the band at handler.currentBand, so callers must set that index first.
     */
    public void sendEqBand(boolean immediately) {
        EqData.FreqData value = audioModel.getEqualizerBand(DspDataManager.getHandler().currentBand);
        Logger.debug("cmd eq:" + value);
        if (immediately) DeviceCommands.sendDataImmediately(value.buildFrame());
        else DeviceCommands.sendData(value.buildFrame());
    }

    /**
     * Runs after a reset and when the device reports type 4. Outside group B, the local model goes
     * back to mode 0 and is reset here; group B keeps whatever the reset branch or the device set.
     * The thumb is put at (0, 0), and refreshPosition moves it to the stored point when the
     * position is 0 to 4.
     */
    public void reinitialize() {
        Logger.info("Initialization:" + DspDataManager.getChipId());
        if (!DspDataManager.isChipGroupB()) {
            if (currentEqTab == R.id.eq_buttom_dsp) setEqButtomSelect(R.id.eq_buttom_dsp);
            DspDataManager.getHandler().setEqMode(0);
            DspDataManager.getHandler().reset();
        }
        setEqSelect(DspDataManager.getHandler().getEqMode());
        if (DspDataManager.isLegacyChip()) {
            loudnessShowView.setImageResource(DspDataManager.getHandler().getLoudness() == 1 ? R.mipmap.switch_on : R.mipmap.switch_off);
        }
        if (DspDataManager.isChipInGroupACurrent()) {
            dynamicCompSeekBar.setProgress(DspDataManager.getHandler().soundEffect.getCompression());
            sb1SeekBar.setProgress(DspDataManager.getHandler().soundEffect.getSb1());
            sb2SeekBar.setProgress(DspDataManager.getHandler().soundEffect.getSb2());
            if (DspDataManager.isChipInGroupACurrent()) {
                hlpView.reload();
                refreshHlpData();
                if (DspDataManager.isChip40OrGroupB()) {
                    delayPanel.refreshAll();
                }
            }
        }
        updateShieldVisibility();
        refreshFrequencyViews();
        transmitCoordToThumb(0, 0);
        applyBalance(true);
        refreshPosition();
        refreshChannelMode();
    }

    /**
     * Rebuilds the rows when the band count changed and rebinds every row. It moves the name
     * highlight when handler.currentBand differs from the last highlighted band.
     */
    public void refreshFrequencyViews() {
        if (audioModel.getEqualizerBands().length != seekBarItems.size()) {
            initSeekBars();
        }
        for (int i = 0; i < seekBarItems.size(); i++) {
            bindSeekBarItem(i, (SeekBarItem) seekBarItems.get(i));
            refreshFrequencySelection();
        }
        if (currentFrequencyIndex != DspDataManager.getHandler().currentBand) {
            if (currentFrequencyIndex != -1 && currentFrequencyIndex >= 0 && currentFrequencyIndex < seekBarItems.size()) {
                Logger.info("=========unselect=============:" + currentFrequencyIndex);
                ((SeekBarItem) seekBarItems.get(currentFrequencyIndex)).nameText.setSelected(false);
            }
            currentFrequencyIndex = DspDataManager.getHandler().currentBand;
            if (currentFrequencyIndex >= 0 && currentFrequencyIndex < seekBarItems.size()) {
                Logger.info("=========select=============" + currentFrequencyIndex);
                ((SeekBarItem) seekBarItems.get(currentFrequencyIndex)).nameText.setSelected(true);
            }
        }
    }

    /**
     * Highlights the name of the current band, and on 40OrGroupB chips its Q label as well; a band
     * of -1 clears every highlight.
     */
    public void updateCurrentFrequency() {
        Logger.info("===setCurrentOperatingFrequency====");
        currentFrequencyIndex = DspDataManager.getHandler().currentBand;
        if (DspDataManager.isChip40OrGroupB()) {
            Logger.info("FrequencyBand:" + DspDataManager.getHandler().currentBand);
            for (int i = 0; i < seekBarItems.size(); i++) {
                ((SeekBarItem) seekBarItems.get(i)).nameText.setSelected(i == DspDataManager.getHandler().currentBand);
                ((SeekBarItem) seekBarItems.get(i)).nameQText.setSelected(i == DspDataManager.getHandler().currentBand);
            }
        } else {
            for (int i = 0; i < seekBarItems.size(); i++) {
                ((SeekBarItem) seekBarItems.get(i)).nameText.setSelected(i == DspDataManager.getHandler().currentBand);
            }
        }
    }

    /**
     * Draws the slot equal to selected as active and all others as inactive; null slots are
     * skipped.
     */
    public void setBackgroundIcon(int selected) {
        for (int i = 0; i < modeIcons.length; i++) {
            if (modeIcons[i] != null) {
                modeIcons[i].setImageResource(selected == i ? R.mipmap.dsp_type_backgroud_pre : R.mipmap.dsp_type_backgroud_run);
            }
        }
    }

    /**
     * Translates a filter type through PacketUtil.codeMap when it indexes that table; out-of-range
     * values are used unchanged.
     */
    public void setFilterIcon(int index) {
        if (index >= 0 && index < PacketUtil.codeMap.length) {
            index = PacketUtil.codeMap[index];
        }
        setBackgroundIcon(index);
    }

    /**
     * Any tab except reset becomes currentEqTab, and its selection first resets every tab icon and
     * color and hides every panel. The reset tab leaves the current panel on screen and returns
     * after reinitialize.
     */
    public void setEqButtomSelect(int index) {
        if (index != R.id.eq_buttom_reset) {
            currentEqTab = index;
            balanceLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_balance, 0, 0);
            dspLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_dsp, 0, 0);
            soundEffectLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_sound_effect, 0, 0);
            if (DspDataManager.isChip40OrGroupB()) {
                delayLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_delay, 0, 0);
                if (DspDataManager.isChipGroupB()) {
                    if (bassBoosterLabel != null) {
                        bassBoosterLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.bass_booster_n, 0, 0);
                        bassBoosterLabel.setTextColor(getResources().getColor(R.color.eq_buttom_color));
                    }
                }
            } else {
                delayLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_surround, 0, 0);
            }
            hlpfLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_hlpf, 0, 0);
            delayLabel.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            balanceLabel.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            dspLabel.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            hlpfLabel.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            soundEffectLabel.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            soundEffectPanel.setVisibility(View.GONE);
            dspPanel.setVisibility(View.GONE);
            balancePanel.setVisibility(View.GONE);
            surroundPanel.setVisibility(View.GONE);
            hlpPanel.setVisibility(View.GONE);
            positionPanel.setVisibility(View.GONE);
            boosterLayout.setVisibility(View.GONE);
        }
        Logger.debug(currentEqTab + " setEQButtomSelect:" + index);
        View panel;
        switch (index) {
            case R.id.eq_buttom_balance:
                balanceLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_balance_pre, 0, 0);
                balanceLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
                balancePanel.setVisibility(View.VISIBLE);
                // The area is measured only if it has not been measured yet. The thumb is placed
                // after the next layout pass through post, when its size is known.
                if (areaWidth == 0) {
                    updateCoordinateArea();
                }
                thumbView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateThumbPosition();
                    }
                });
                return;
            case R.id.eq_buttom_bass_booster:
                boosterLayout.setVisibility(View.VISIBLE);
                DspDataManager.getHandler().getBassBooster().refresh();
                bassBoosterLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.bass_booster_s, 0, 0);
                bassBoosterLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
                return;
            case R.id.eq_buttom_delay:
                DspDataManager.isChip40OrGroupB();
                delayLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.sourround_p, 0, 0);
                delayLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
                if (DspDataManager.isChip40OrGroupB()) {
                    positionPanel.setVisibility(View.VISIBLE);
                    delayPanel.refreshAll();
                    return;
                }
                panel = surroundPanel;
                break;
            case R.id.eq_buttom_dsp:
                dspLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_dsp_pre, 0, 0);
                dspLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
                panel = dspPanel;
                break;
            case R.id.eq_buttom_reset:
                // Pending queued commands are dropped before the reset frames. Group B builds one
                // frame from the current tab: option 3 for balance, 1 for bass booster, 4 for
                // delay, and 2 for HLP with the speak type as channel. The DSP tab and any other
                // tab use option 0 with channel 0. Chips 88 and 89 and all remaining chips send
                // their own reset instead.
                DeviceCommands.clearQueue();
                if (DspDataManager.isChipGroupB()) {
                    int channel;
                    int option;
                    switch (currentEqTab) {
                        case R.id.eq_buttom_balance:
                            DspDataManager.getHandler().getBalanceData().reset();
                            channel = DspDataManager.getHandler().getBalanceData().getChannelMode();
                            option = 3;
                            break;
                        case R.id.eq_buttom_bass_booster:
                            DspDataManager.getHandler().getBassBooster().reset();
                            channel = DspDataManager.getHandler().getBalanceData().getChannelMode();
                            option = 1;
                            break;
                        case R.id.eq_buttom_delay:
                            DspDataManager.getHandler().resetDelay();
                            channel = DspDataManager.getHandler().getBalanceData().getChannelMode();
                            option = 4;
                            break;
                        case R.id.eq_buttom_dsp:
                            DspDataManager.getHandler().reset();
                            // falls through
                        default:
                            channel = 0;
                            option = 0;
                            break;
                        case R.id.eq_buttom_sound_hlpf:
                            if (!DspDataManager.isChip66() && !DspDataManager.isChip64()) {
                                DspDataManager.getHandler().resetHlp();
                            } else {
                                Logger.info("dont reset data,reset from mcu");
                            }
                            channel = DspDataManager.getHandler().getHlpData().getSpeakType();
                            option = 2;
                            break;
                    }
                    byte[] resetOut = new byte[]{90, 70, 10, (byte) option, (byte) channel, 0};
                    DeviceCommands.sendData(resetOut);
                    DeviceCommands.sendData(resetOut);
                } else if (DspDataManager.isChip88Or89()) {
                    byte[] resetOut = new byte[]{90, 70, 4, 0};
                    DeviceCommands.sendData(resetOut);
                    DeviceCommands.sendData(resetOut);
                } else {
                    DeviceCommands.sendKey(0x24);
                    DeviceCommands.sendKey(0x24);
                }
                reinitialize();
                return;
            case R.id.eq_buttom_sound_effect:
                soundEffectLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_sound_pre, 0, 0);
                soundEffectLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
                panel = soundEffectPanel;
                break;
            case R.id.eq_buttom_sound_hlpf:
                hlpfLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.hlpf_d, 0, 0);
                hlpfLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
                panel = hlpPanel;
                break;
            default:
                return;
        }
        panel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser || lastProgress == progress) {
            return;
        }
        lastProgress = progress;
        updateSeekBarValue(seekBar.getId(), progress, true);
    }

    /**
     * Sets the scale labels to the displayed range: ±gainRange/2 for group A, and -24 to 24 in
     * gain mode or 1 to 120 in EQ mode for other non-legacy chips, which also swap the two mode
     * icons. Legacy chips show -12 to 12. All rows are then rebound for the mode.
     */
    public void updateGainLabels() {
        if (DspDataManager.isChipInGroupACurrent()) {
            minScaleLabel.setText("" + -EqData.gainRange / 2);
            maxScaleLabel.setText("" + EqData.gainRange / 2);
        } else if (!DspDataManager.isLegacyChip()) {
            if (DspDataManager.getHandler().valueMode == 1) {
                minScaleLabel.setText("-24");
                maxScaleLabel.setText("24");
                gainModeIcon.setImageResource(R.mipmap.dsp_type_backgroud_pre);
                eqModeIcon.setImageResource(R.mipmap.dsp_type_backgroud_run);
            } else {
                minScaleLabel.setText("1");
                maxScaleLabel.setText("120");
                gainModeIcon.setImageResource(R.mipmap.dsp_type_backgroud_run);
                eqModeIcon.setImageResource(R.mipmap.dsp_type_backgroud_pre);
            }
        } else {
            minScaleLabel.setText("-12");
            maxScaleLabel.setText("12");
        }
        refreshFrequencyViews();
    }

    @Override
    public void onDataReceived(byte[] data, int what) {
        Logger.debug("==on data:" + what + " type:" + data[4]);
        if (what == 6 && (DeviceCommands.toUnsigned(data[3]) == 5 || DspDataManager.isChipInGroupA(DeviceCommands.toUnsigned(data[3])))) {
            switch (DeviceCommands.toUnsigned(data[4])) {
                case 0:
                    for (int i = 0; i < data.length; i++) {
                        byte value = data[i];
                    }
                    if (modeAdapter == null) {
                        return;
                    }
                    break;
                case 1:
                    Logger.info("disdance:" + (System.currentTimeMillis() - lastTouchTime));
                    refreshFrequencyViews();
                    return;
                case 2:
                    if (DspDataManager.isChip40OrGroupB()) {
                        delayPanel.refreshAll();
                        return;
                    }
                    // Outside 40OrGroupB, data[5] names the channel whose sliders to redraw: 0
                    // bottom-left, 1 bottom-right, 2 top-left, 3 top-right. In group A these are
                    // channels 0 to 3.
                    switch (DeviceCommands.toUnsigned(data[5])) {
                        case 0:
                            updateBottomLeftSliders();
                            break;
                        case 1:
                            updateBottomRightSliders();
                            break;
                        case 2:
                            updateTopLeftSliders();
                            break;
                        case 3:
                            updateTopRightSliders();
                            break;
                    }
                    return;
                case 3:
                    selectPosition(DspDataManager.getHandler().getBalanceData().getPosition());
                    return;
                case 4:
                case 5:
                    updateThumbPosition();
                    return;
                // HLP report: ignored outside group A. 40OrGroupB chips redraw the whole HLP panel
                // without sending, and others redraw only the filter icons.
                case 7:
                    if (!DspDataManager.isChipInGroupACurrent()) {
                        return;
                    }
                    if (DspDataManager.isChip40OrGroupB()) {
                        refreshHlpMode(false);
                        return;
                    }
                    refreshFrequencySelection();
                    return;
                default:
                    return;
            }
        } else {
            if (what != 6 || !DspDataManager.isSupportedChipId(data[3])) {
                return;
            }
            switch (DeviceCommands.toUnsigned(data[4])) {
                case 0:
                    if (modeAdapter == null) {
                        return;
                    }
                    break;
                case 1:
                    Logger.info("disdance:" + (System.currentTimeMillis() - lastTouchTime));
                    refreshFrequencyViews();
                    return;
                case 2:
                    updateThumbPosition();
                    return;
                case 3:
                    loudnessShowView.setImageResource(DspDataManager.getHandler().getLoudness() == 1 ? R.mipmap.switch_on : R.mipmap.switch_off);
                    return;
                case 4:
                    reinitialize();
                    return;
                default:
                    return;
            }
        }
        setEqSelect(DspDataManager.getHandler().getEqMode());
        updateShieldVisibility();
        updateGainLabels();
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar) {
        // Stores the released bar's progress and queues it as the final value.
        lastProgress = seekBar.getProgress();
        updateSeekBarValue(seekBar.getId(), lastProgress, false);
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {

    }

    /**
     * immediately: the bar is still moving and uses the realtime send. Gain labels show progress -
     * 12 dB in group A and progress - 50 dB otherwise.
     */
    public void updateSeekBarValue(int seekbarId, int progress, boolean immediately) {
        Logger.debug("setProgressChanged:" + progress);
        BalanceData.DeviceConfig[] channels;
        // The bars show channels 0..3 in group A and 2..5 on the other chips (see update*Sliders).
        int offset = DspDataManager.isChipInGroupACurrent() ? 0 : 2;
        switch (seekbarId) {
            case R.id.eq_bottom_left_progressbar1:
                DspDataManager.getHandler().getBalanceData().getChannels()[0 + offset].setGain(progress);
                sendChannelCommand(0 + offset, immediately);
                if (DspDataManager.isChipInGroupACurrent()) {
                    bottomLeftLabel1.setText(progress - 12 + "dB");
                } else {
                    bottomLeftLabel1.setText(progress - 50 + "dB");
                }
                break;
            case R.id.eq_bottom_left_progressbar2:
                DspDataManager.getHandler().getBalanceData().getChannels()[0 + offset].setDelay(progress);
                sendChannelCommand(0 + offset, immediately);
                if (DspDataManager.isChipInGroupACurrent()) {
                    bottomLeftLabel2.setText(progress + "ms");
                } else {
                    bottomLeftLabel2.setText(progress + "ms");
                }
                break;
            case R.id.eq_bottom_right_progressbar1:
                DspDataManager.getHandler().getBalanceData().getChannels()[1 + offset].setGain(progress);
                sendChannelCommand(1 + offset, immediately);
                if (DspDataManager.isChipInGroupACurrent()) {
                    bottomRightLabel1.setText(progress - 12 + "dB");
                } else {
                    bottomRightLabel1.setText(progress - 50 + "dB");
                }
                break;
            case R.id.eq_bottom_right_progressbar2:
                DspDataManager.getHandler().getBalanceData().getChannels()[1 + offset].setDelay(progress);
                sendChannelCommand(1 + offset, immediately);
                if (DspDataManager.isChipInGroupACurrent()) {
                    bottomRightLabel2.setText(progress + "ms");
                } else {
                    bottomRightLabel2.setText(progress + "ms");
                }
                break;
            // The sound-effect bars only store the value and send here; no label is set.
            case R.id.eq_dynamic_comp:
                DspDataManager.getHandler().getSoundEffect().setCompression(progress);
                sendCompressorCommand(immediately);
                break;
            case R.id.eq_sb1:
                DspDataManager.getHandler().getSoundEffect().setSb1(progress);
                sendSubBassCommand(immediately);
                break;
            case R.id.eq_sb2:
                DspDataManager.getHandler().getSoundEffect().setSb2(progress);
                sendSubBassCommand(immediately);
                break;
            case R.id.eq_top_left_progressbar1:
                DspDataManager.getHandler().getBalanceData().getChannels()[2 + offset].setGain(progress);
                sendChannelCommand(2 + offset, immediately);
                if (DspDataManager.isChipInGroupACurrent()) {
                    topLeftLabel1.setText(progress - 12 + "dB");
                } else {
                    topLeftLabel1.setText(progress - 50 + "dB");
                }
                break;
            case R.id.eq_top_left_progressbar2:
                DspDataManager.getHandler().getBalanceData().getChannels()[2 + offset].setDelay(progress);
                sendChannelCommand(2 + offset, immediately);
                if (DspDataManager.isChipInGroupACurrent()) {
                    topLeftLabel2.setText(progress + "ms");
                } else {
                    topLeftLabel2.setText(progress + "ms");
                }
                break;
            case R.id.eq_top_right_progressbar1:
                DspDataManager.getHandler().getBalanceData().getChannels()[3 + offset].setGain(progress);
                sendChannelCommand(3 + offset, immediately);
                if (DspDataManager.isChipInGroupACurrent()) {
                    topRightLabel1.setText(progress - 12 + "dB");
                } else {
                    topRightLabel1.setText(progress - 50 + "dB");
                }
                break;
            case R.id.eq_top_right_progressbar2:
                DspDataManager.getHandler().getBalanceData().getChannels()[3 + offset].setDelay(progress);
                sendChannelCommand(3 + offset, immediately);
                if (DspDataManager.isChipInGroupACurrent()) {
                    topRightLabel2.setText(progress + "ms");
                } else {
                    topRightLabel2.setText(progress + "ms");
                }
                break;
        }
    }

    /**
     * Maps a coordinate, clamped to boundsRect, to the thumb center in pixels.
     */
    PointF pointToThumb(float x, float y) {
        return mapPointClampedInverse(boundsRect, new RectF(thumbView.getWidth() / 2, thumbView.getHeight() / 2, areaWidth - thumbView.getWidth() / 2, areaWidth - thumbView.getHeight() / 2), x, y);
    }

    /**
     * Moves the thumb by one coordinate unit per tap and sends the new point. Example with a 600
     * px area, a 60 px thumb and the ±7 box: (1, 1) maps to (338.6, 261.4) and (2, 2) to (377.1,
     * 222.9), so step is (38.6, -38.6). The bottom arrow subtracts step.y and moves the thumb
     * down; the top arrow adds it and moves the thumb up.
     */
    public void moveThumbByArrow(int id) {
        PointF first = pointToThumb(1, 1);
        PointF second = pointToThumb(2, 2);
        if (first != null && second != null) {
            // distance on screen of one coordinate unit
            PointF step = new PointF(second.x - first.x, second.y - first.y);
            switch (id) {
                case R.id.ap3768_bottom_imageview:
                    layoutThumb(thumbView.getLeft(), thumbView.getTop() - step.y);
                    break;
                case R.id.ap3768_left_imageview:
                    layoutThumb(thumbView.getLeft() - step.x, thumbView.getTop());
                    break;
                case R.id.ap3768_right_imageview:
                    layoutThumb(thumbView.getLeft() + step.x, thumbView.getTop());
                    break;
                case R.id.ap3768_top_imageview:
                    layoutThumb(thumbView.getLeft(), thumbView.getTop() + step.y);
                    break;
                default:
                    break;
            }
            sendThumbCoord(thumbView.getLeft() + thumbView.getWidth() / 2, thumbView.getTop() + thumbView.getHeight() / 2);
        }
    }

    /**
     * Places the thumb so that its center lands on the mapped coordinate.
     */
    void transmitCoordToThumb(float x, float y) {
        Logger.debug("transmitThumbToCoord:" + x + "_" + y);
        PointF point = pointToThumb(x, y);
        if (point != null) {
            layoutThumb(point.x - thumbView.getWidth() / 2, point.y - thumbView.getHeight() / 2);
        }
    }

    /**
     * Chip 5 rows use 0 to 119, shown as 1 to 120, in EQ mode and 0 to 48 in gain mode. 40OrGroupB
     * rows show the Q label and return early, and other non-legacy, non-group-A chips are left as
     * inflated. Legacy and group A rows use 0 to gainRange, and chip 9 also numbers each row from
     * 1.
     */
    public void bindSeekBarItem(int index, SeekBarItem item) {
        EqData.FreqData band = audioModel.getEqualizerBands()[index];
        if (DspDataManager.isChip5()) {
            item.nameText.setText(band.getFreqText());
            item.seekBar.setProgressDrawable(getDrawable(R.drawable.eq_seekbar_style));
            if (DspDataManager.getHandler().valueMode == 0) {
                item.seekBar.setMax(119);
                item.showText.setText("" + (band.getEqValue() + 1));
                item.seekBar.setProgress(band.getEqValue());
            } else {
                item.seekBar.setMax(48);
                item.showText.setText("" + band.getGainText());
                item.seekBar.setProgress(band.getGain());
            }
        } else {
            if (DspDataManager.isChip40OrGroupB()) {
                item.nameText.setText(band.getFreqText());
                item.nameQText.setVisibility(View.VISIBLE);
                item.seekBar.setMax(EqData.gainRange);
                item.showText.setText(band.getGainText());
                item.nameQText.setText(band.getQText());
                item.seekBar.setProgress(band.getGain());
                Logger.info(index + "  fy set gain max:" + EqData.gainRange + "_GAIN:" + band.getGain());
                return;
            }
            if (!DspDataManager.isLegacyChip() && !DspDataManager.isChipInGroupACurrent()) {
                return;
            }
            item.nameText.setText(band.getFreqText());
            if (DspDataManager.isChip9Current()) {
                item.serialText.setVisibility(View.VISIBLE);
                item.serialText.setText("" + (index + 1));
            }
            if (DspDataManager.getHandler().getEqMode() != 8) {
                DspDataManager.isChipInGroupACurrent();
            }
            item.seekBar.setProgressDrawable(getDrawable(R.drawable.eq_seekbar_style));
            item.seekBar.setMax(EqData.gainRange);
            item.showText.setText(band.getGainText());
            item.seekBar.setProgress(band.getGain());
        }
    }

    /**
     * Every branch hides all per-row shield texts; outside group A, the shared shield label is
     * hidden as well.
     */
    public void updateShieldVisibility() {
        boolean legacyChip = DspDataManager.isLegacyChip();
        int shieldMode = !legacyChip && !DspDataManager.isChipInGroupACurrent() && !DspDataManager.isChip5() ? 0 : 8;
        if (DspDataManager.isChipInGroupACurrent()) {
            for (int i = 0; i < seekBarItems.size(); i++) {
                ((SeekBarItem) seekBarItems.get(i)).shieldText.setVisibility(View.GONE);
            }
        } else {
            if (DspDataManager.getHandler().getEqMode() == shieldMode) {
                for (int i = 0; i < seekBarItems.size(); i++) {
                    ((SeekBarItem) seekBarItems.get(i)).shieldText.setVisibility(View.GONE);
                }
            } else {
                for (int i = 0; i < seekBarItems.size(); i++) {
                    ((SeekBarItem) seekBarItems.get(i)).shieldText.setVisibility(View.GONE);
                }
            }
            shieldLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Clamps the top-left corner into 0 to areaWidth minus the thumb size on each axis, then lays
     * the thumb out there. Example: with a 600 px area and a 60 px thumb, x 580 becomes 540.
     */
    void layoutThumb(float px, float py) {
        if (thumbView != null) {
            float x = px;
            float y = py;
            if (x < 0) x = 0;
            if (x > areaWidth - thumbView.getWidth()) x = areaWidth - thumbView.getWidth();
            if (y < 0) y = 0;
            if (y > areaWidth - thumbView.getHeight()) y = areaWidth - thumbView.getHeight();
            thumbView.layout((int) x, (int) y, (int) x + thumbView.getWidth(), (int) y + thumbView.getHeight());
        }
    }

    /**
     * Stores the unrounded coordinate of the given center, unlike the drag handler's rounded
     * integers, and queues the balance for the chip family.
     */
    void sendThumbCoord(int coordx, int coordy) {
        PointF value = thumbCenterToPoint(coordx, coordy);
        if (value != null) {
            DspDataManager.getHandler().getBalanceData().setCoordinate(value.x, value.y);
            if (DspDataManager.isLegacyChip()) {
                sendLegacyBalance(false);
            } else if (DspDataManager.isChipInGroupACurrent()) {
                sendFrontBalance(false);
            } else {
                sendFourWayBalance(false);
            }
        }
    }

    public void sendSubBassCommand(boolean immediately) {
        if (immediately)
            DeviceCommands.sendDataImmediately(DspDataManager.getHandler().getSoundEffect().getSubBassCommand());
        else
            DeviceCommands.sendData(DspDataManager.getHandler().getSoundEffect().getSubBassCommand());
    }

    public void updateTopLeftSliders() {
        BalanceData.DeviceConfig data;
        if (DspDataManager.isChipInGroupACurrent()) {
            data = DspDataManager.getHandler().getBalanceData().getChannels()[2];
        } else {
            data = DspDataManager.getHandler().getBalanceData().getChannels()[4];
            eqCheckBox1.setChecked(data.getPhase() == 1);
        }
        topLeftLabel1.setText(data.getGainText());
        topLeftSeekBar1.setProgress(data.getGain());
        topLeftLabel2.setText("" + data.getDelayMs());
        topLeftSeekBar2.setProgress(data.getDelay());
    }

    public void sendCompressorCommand(boolean immediately) {
        if (immediately)
            DeviceCommands.sendDataImmediately(DspDataManager.getHandler().getSoundEffect().getCompressorCommand());
        else
            DeviceCommands.sendData(DspDataManager.getHandler().getSoundEffect().getCompressorCommand());
    }

    public void updateTopRightSliders() {
        BalanceData.DeviceConfig data;
        if (DspDataManager.isChipInGroupACurrent()) {
            data = DspDataManager.getHandler().getBalanceData().getChannels()[3];
        } else {
            data = DspDataManager.getHandler().getBalanceData().getChannels()[5];
            eqCheckBox2.setChecked(data.getPhase() == 1);
        }
        topRightLabel1.setText(data.getGainText());
        topRightSeekBar1.setProgress(data.getGain());
        topRightLabel2.setText("" + data.getDelayMs());
        topRightSeekBar2.setProgress(data.getDelay());
    }

    /**
     * Boxes 1 to 4 map to channels 4, 5, 2 and 3, that is the top-left, top-right, bottom-left and
     * bottom-right bars outside group A, where the boxes are wired.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int channel;
        switch (buttonView.getId()) {
            case R.id.eq_checbox_1:
                channel = 4;
                break;
            case R.id.eq_checbox_2:
                channel = 5;
                break;
            case R.id.eq_checbox_3:
                channel = 2;
                break;
            case R.id.eq_checbox_4:
                channel = 3;
                break;
            default:
                return;
        }
        setChannelPhase(channel, isChecked ? 1 : 0);
    }

    /**
     * Known ids are handled directly. Any other id tries the HLP frequency, speak type and preset
     * buttons first, then the position buttons, then one HLP arrow step.
     */
    @Override
    public void onClick(View view) {
        Logger.info("v click:" + view);
        int id = view.getId();
        HlpData hlpData;
        switch (id) {
            case 0:
                break;
            case R.id.ap3768_left_imageview:
            case R.id.ap3768_right_imageview:
            case R.id.ap3768_top_imageview:
            case R.id.ap3768_bottom_imageview:
                moveThumbByArrow(view.getId());
                break;
            case R.id.bt_2way:
            case R.id.bt_3way:
            case R.id.bt_42way:
                Logger.info("click:");
                refreshHlpMode(true);
                break;
            case R.id.bt_ok:
                Logger.info("bt_okClick");
                break;
            // Toggles loudness in the model, writes 3 into byte 2 and the new state into byte 3 of
            // the shared loudness command, then queues it.
            case R.id.eq3_loud_show:
                if (DspDataManager.getHandler().getLoudness() == 0) {
                    loudnessShowView.setImageResource(R.mipmap.switch_on);
                    DspDataManager.getHandler().setLoudness(1);
                } else {
                    loudnessShowView.setImageResource(R.mipmap.switch_off);
                    DspDataManager.getHandler().setLoudness(0);
                }
                byte[] loudnessCommand = DeviceCommands.loudnessCommand;
                loudnessCommand[2] = 3;
                loudnessCommand[3] = (byte) DspDataManager.getHandler().getLoudness();
                DeviceCommands.sendData(loudnessCommand);
                break;
            case R.id.img_2way_sw:
                channelModeDialog.show();
                break;
            case R.id.img_sourround_sw:
                DspDataManager.getHandler().getSoundEffect().toggleSurround();
                sendCompressorCommand(false);
                break;
            case R.id.ap3768_dsp_imget_ls:
                selectDspFilter(0);
                break;
            case R.id.ap3768_dsp_imget_perk:
                selectDspFilter(1);
                break;
            case R.id.ap3768_dsp_imget_hs:
                selectDspFilter(2);
                break;
            case R.id.ap3768_dsp_imget_blpf:
                selectDspFilter(3);
                break;
            case R.id.ap3768_dsp_imget_bhpf:
                selectDspFilter(4);
                break;
            case R.id.ap3768_dsp_imget_hc:
                selectDspFilter(7);
                break;
            case R.id.ap3768_dsp_imget_lc:
                selectDspFilter(8);
                break;
            case R.id.ap3768_dsp_imget_eq:
                DspDataManager.getHandler().valueMode = 0;
                updateGainLabels();
                break;
            case R.id.ap3768_dsp_imget_gain:
                DspDataManager.getHandler().valueMode = 1;
                updateGainLabels();
                break;
            case R.id.ap3768_dsp_pass:
                hlpView.setHlptype(0);
                sendHlpCommand();
                updateHlpTypeSelection();
                break;
            case R.id.ap3768_dsp_pass_hpf6:
                hlpView.setHlptype(1);
                sendHlpCommand();
                updateHlpTypeSelection();
                break;
            case R.id.ap3768_dsp_pass_hpf12:
                hlpView.setHlptype(2);
                sendHlpCommand();
                updateHlpTypeSelection();
                break;
            case R.id.ap3768_dsp_pass_hpf24:
                hlpView.setHlptype(3);
                sendHlpCommand();
                updateHlpTypeSelection();
                break;
            // Scrolls 100 px forward after pending layout work, keeping the target in
            // handler.scrollPosition and capping it at the content size.
            case R.id.ap3768_next:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    scrollViewHorizontal.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DspDataManager.getHandler().scrollPosition < frequencyDataLayout.getWidth()) {
                                DspDataManager.getHandler().scrollPosition = scrollViewHorizontal.getScrollX() + 100;
                            } else {
                                DspDataManager.getHandler().scrollPosition = frequencyDataLayout.getWidth();
                            }
                            scrollViewHorizontal.scrollTo(DspDataManager.getHandler().scrollPosition, scrollViewHorizontal.getScrollY());
                        }
                    });
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    scrollViewVertical.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DspDataManager.getHandler().scrollPosition < frequencyDataLayout.getHeight()) {
                                DspDataManager.getHandler().scrollPosition = scrollViewVertical.getScrollY() + 100;
                            } else {
                                DspDataManager.getHandler().scrollPosition = frequencyDataLayout.getHeight();
                            }
                            scrollViewVertical.scrollTo(scrollViewVertical.getScrollY(), DspDataManager.getHandler().scrollPosition);
                        }
                    });
                }
                updateScrollArrows();
                break;
            // Same as the next arrow but 100 px back, with 0 as the floor.
            case R.id.ap3768_pre:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    scrollViewHorizontal.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DspDataManager.getHandler().scrollPosition > 0) {
                                DspDataManager.getHandler().scrollPosition = scrollViewHorizontal.getScrollX() - 100;
                            } else {
                                DspDataManager.getHandler().scrollPosition = 0;
                            }
                            scrollViewHorizontal.scrollTo(DspDataManager.getHandler().scrollPosition, scrollViewHorizontal.getScrollY());
                        }
                    });
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    scrollViewVertical.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DspDataManager.getHandler().scrollPosition > 0) {
                                DspDataManager.getHandler().scrollPosition = scrollViewVertical.getScrollY() - 100;
                            } else {
                                DspDataManager.getHandler().scrollPosition = 0;
                            }
                            scrollViewVertical.scrollTo(scrollViewVertical.getScrollY(), DspDataManager.getHandler().scrollPosition);
                        }
                    });
                }
                updateScrollArrows();
                break;
            // The user mode buttons re-apply and resend the current mode.
            case R.id.bt_user1:
            case R.id.bt_user2:
            case R.id.bt_user3:
                applyEqMode(DspDataManager.getHandler().getEqMode(), true);
                break;
            case R.id.eq_buttom_balance:
            case R.id.eq_buttom_bass_booster:
            case R.id.eq_buttom_delay:
            case R.id.eq_buttom_dsp:
            case R.id.eq_buttom_reset:
            case R.id.eq_buttom_sound_effect:
            case R.id.eq_buttom_sound_hlpf:
                setEqButtomSelect(view.getId());
                break;
            case R.id.img_equal_loudness_sw:
            case R.id.img_equal_loudness_sw2:
                DspDataManager.getHandler().getSoundEffect().toggleLoudness();
                sendCompressorCommand(false);
                break;
            case R.id.img_equal_sb1_sw:
                DspDataManager.getHandler().getSoundEffect().toggleSb1();
                sendSubBassCommand(false);
                break;
            case R.id.img_equal_sb2_sw:
                DspDataManager.getHandler().getSoundEffect().toggleSb2();
                sendSubBassCommand(false);
                break;
            case R.id.img_hlpf_sw:
                toggleHlpSwitch();
                break;
            case R.id.tv_hlp_hp:
                hlpData = DspDataManager.getHandler().getHlpData();
                Logger.info("is 43way:" + isHlpDialogEnabled() + " :" + DspDataManager.getHandler().getBalanceData().is42Way());
                if (isHlpDialogEnabled()) {
                    hlpDialog.show(hlpData, true);
                } else {
                    hlpPicker.setRange(hlpData.getHpMin(), hlpData.getHpMax());
                    hlpPicker.show(2, hlpData.getHpFreq(), 0);
                }
                break;
            case R.id.tv_hlp_lp:
                hlpData = DspDataManager.getHandler().getHlpData();
                if (isHlpDialogEnabled()) {
                    hlpDialog.show(hlpData, false);
                } else {
                    hlpPicker.setRange(hlpData.getLpMin(), hlpData.getLpMax());
                    hlpPicker.show(3, hlpData.getLpFreq(), 0);
                }
                break;
            default:
                if (!handleHlpFrequencyClick(view.getId()) && !handlePositionClick(view.getId())) {
                    applyHlpKey(view.getId(), 1);
                }
                break;
        }
    }

    /**
     * Rebuilds the layout for the new orientation in place instead of recreating the activity; the
     * picker then refreshes its own layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loadLayout();
        if (hlpPicker != null) {
            hlpPicker.refreshLayout();
        }
    }

    /**
     * Builds and binds the layout before handing this activity to DeviceCommands.setupActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadLayout();
        DeviceCommands.setupActivity(this, false);
    }

    /**
     * Ends the device session only when ModeActivity reports that the app is no longer in the
     * foreground.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!ModeActivity.isAppInForeground(this))
            DeviceCommands.stopSession();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The grid position is the preset index; choosing position 8 also opens the DSP tab on every
     * chip.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setEqPreset(position);
        if (DspDataManager.isLegacyChip() ? position == 8 : position == 8) {
            setEqButtomSelect(R.id.eq_buttom_dsp);
        }
    }

    /**
     * Unregisters from ModeActivity and stops global layout callbacks; onResume registers both
     * again and re-measures the balance area.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ModeActivity.setDataSender(null);
        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("==onResume==");
        DeviceCommands.applyOrientation(rootLayout, getResources().getConfiguration().orientation);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        ModeActivity.setDataSender(this);
        updateCoordinateArea();
    }

    /**
     * Re-measures the balance area only while its panel is visible.
     */
    @Override
    public void onGlobalLayout() {
        if (balancePanel.getVisibility() == View.VISIBLE) {
            updateCoordinateArea();
        }
    }

    /**
     * View holder for one EQ row, filled by initSeekBars from the inflated row layout.
     */
    class SeekBarItem {
        LinearLayout layoutRow;
        TextView showText;
        VerticalSeekBar seekBar;
        TextView nameText;
        TextView serialText;
        TextView nameQText;
        TextView shieldText;
    }

}
