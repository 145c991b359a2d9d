/*
 * Runs an equalizer and speaker-setup screen for a DSP device: band gain rows, a draggable balance
 * thumb, gain and delay bars for four channels, sound-effect switches and high/low-pass controls.
 * Most user changes are written into the model held by DspDataManager.getHandler() and sent
 * through DeviceCommands, using sendDataImmediately while dragging and sendData on release or
 * click. onDataReceived only redraws views from that model. initViews wires a fresh layout in a
 * fixed order, because later steps read views and arrays that earlier ones fill. A rotation reruns
 * it while fields and the model persist, and bottom tabs choose the visible panel.
 */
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
import com.ixvotix.treo.view.HLPView_FY5;
import com.ixvotix.treo.view.HlpDialog;
import com.ixvotix.treo.view.VerticalSeekBar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import app.eq.listener.ImageAdapter;
import app.eq.listener.OnDataListener;
import app.audio.ui.BalanceController;
import app.audio.ui.ChannelModeDialog;
import app.audio.ui.HelpPopup;
import app.audio.ui.SpeakerLinkDialog;
import app.audio.ui.UserModeDialog;
import app.audio.DspDataManager;
import app.log.Logger;
import model.EqModeItem;
import app.eq.model.BalanceData;
import app.eq.model.EqData;
import app.eq.model.HlpData;
import app.eq.table.PacketUtil;
import util.AppLog;

public class FY5_EQActivity extends AppCompatActivity implements OnDataListener, View.OnClickListener,
        VerticalSeekBar.OnSeekChangeListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Views of one inflated equalizer band row. Each holder is kept in bandHolders at its band's
     * index, so bindBandRow and the selection methods reach the views without looking them up
     * again.
     */
    class BandViewHolder {
        LinearLayout layout;
        TextView showText;
        VerticalSeekBar seekBar;
        TextView nameText;
        TextView serialText;
        TextView nameQText;
        TextView shieldText;
    }

    /**
     * Bottom tab currently shown. It is static, so every instance shares it and it is kept when
     * initViews runs again after a rotation, where onBottomTabSelected restores it. A reset press
     * never overwrites it, so a reset always targets the tab that was open.
     */
    public static int selectedBottomButtonId = R.id.eq_buttom_dsp;
    /**
     * Mutable: initLayout overwrites every slot with dspEqIds, so after layout the order is eq_0
     * to eq_8. From then on, index i here, in eqModeButtons and as an EQ mode number all refer to
     * the same button.
     */
    private static int[] dspEqButtonIds = {R.id.ap3768_dsp_eq_0, R.id.ap3768_dsp_eq_5, R.id.ap3768_dsp_eq_4,
            R.id.ap3768_dsp_eq_1, R.id.ap3768_dsp_eq_6, R.id.ap3768_dsp_eq_3, R.id.ap3768_dsp_eq_7,
            R.id.ap3768_dsp_eq_2, R.id.ap3768_dsp_eq_8};
    private static final int[] dspEqIds = {R.id.ap3768_dsp_eq_0, R.id.ap3768_dsp_eq_1, R.id.ap3768_dsp_eq_2,
            R.id.ap3768_dsp_eq_3, R.id.ap3768_dsp_eq_4, R.id.ap3768_dsp_eq_5, R.id.ap3768_dsp_eq_6,
            R.id.ap3768_dsp_eq_7, R.id.ap3768_dsp_eq_8};
    /**
     * The index in this array is the position number passed to BalanceData.setPosition in
     * handlePosition, and the positionButtons slot that updatePositionSelection highlights.
     */
    private static final int[] positionIds = {R.id.position_all, R.id.position_driver, R.id.position_backl,
            R.id.position_driver2, R.id.position_backr};
    /**
     * Indexed by the HLP speak type when the HLPF tab is reset; the entry becomes the value byte
     * of the reset command, so the speak type must be below 12.
     */
    private static final int[] hlpTypeSlopeMap = {0, 1, 2, 16, 3, 4, 5, 17, 6, 7, 8, 18};
    private static final int[] frequencyTableA = {20, 50, 100, 160, 200, 250, 300, 400, 500, 600, 800, 1000, 1500,
            2000, 3000, 4000, 6000, 8000, 10000, 16000, 20000};
    private static final int[] frequencyTableB = {20, 32, 45, 63, 100, 125, 160, 250, 1000, 1600, 2000, 2500, 3000,
            4000, 5000, 6300, 8000, 10000, 12000, 16000, 20000};
    /**
     * Order matters: indexes 0, 1, 4 and 5 are the high- and low-pass frequency step buttons that
     * get the auto-repeat listener in initEqControls. The slope buttons at 2, 3, 6 and 7 step only
     * once per click.
     */
    private static final int[] hlpButtonIds = {R.id.bt_hlp_hp_left, R.id.bt_hlp_hp_right, R.id.bt_hlp_hp_s_left,
            R.id.bt_hlp_hp_s_right, R.id.bt_hlp_lp_left, R.id.bt_hlp_lp_right, R.id.bt_hlp_lp_s_left,
            R.id.bt_hlp_lp_s_right};
    /**
     * High-pass frequency, high-pass slope, low-pass frequency and low-pass slope rows.
     * updateHlpVisibility toggles them in pairs: 0 and 1 by haveHlp, 2 and 3 by haveLow.
     */
    private static final int[] hlpLayoutIds = {R.id.lay_hp_fc, R.id.lay_hp_slop, R.id.lay_lp_fc, R.id.lay_lp_slop};
    /**
     * Title texts per channel mode (row 0 to 2) and title button (column, in titleButtons order:
     * head, middle, tail, center). The channel mode indexes these rows directly, so it must stay
     * between 0 and 2.
     */
    private static final String[][] speakerLabelsPortrait = {new String[]{"RL/RR\nCH3 CH4", "CENTER\nCH5 CH6", "SUB\nCH7 CH8", "FL/FR\nCH1 CH2"}, new String[]{"(Low)\nCH3 CH4", "RL/RR\nCH5 CH6", "SUB\nCH7 CH8", "(Tweeter)\nCH1 CH2"}, new String[]{"(Mid)\nCH3 CH4", "(Low)\nCH5 CH6", "SUB\nCH7 CH8", "(Tweeter)\nCH1 CH2"}};
    /**
     * Same labels as the portrait set, with a space in place of the line break; updateSpeakTitles
     * picks the set by the current orientation.
     */
    private static final String[][] speakerLabelsLandscape = {new String[]{"RL/RR CH3 CH4", "CENTER CH5 CH6", "SUB CH7 CH8", "FL/FR CH1 CH2"}, new String[]{"(Low) CH3 CH4", "RL/RR CH5 CH6", "SUB CH7 CH8", "(Tweeter) CH1 CH2"}, new String[]{"(Mid) CH3 CH4", "(Low) CH5 CH6", "SUB CH7 CH8", "(Tweeter) CH1 CH2"}};
    /**
     * Maps a column (title button index) to a speak type for each channel mode: head 1, middle 3,
     * tail 2, center 0. Each row is the inverse of the matching row of speakTypeIndexMap, so a
     * type set from a button maps back to that same button.
     */
    public static final int[][] speakTypeMap = {new int[]{1, 3, 2, 0}, new int[]{1, 3, 2, 0}, new int[]{1, 3, 2, 0}};
    /**
     * Maps a channel index to a title button index, used by updateHlpSelection: 0 selects center
     * (3), 1 head (0), 2 tail (2), 3 middle (1). All three rows are equal, so the channel mode
     * does not change the mapping.
     */
    public static final int[][] speakTypeIndexMap = {new int[]{3, 0, 2, 1}, new int[]{3, 0, 2, 1}, new int[]{3, 0, 2, 1}};
    public LinearLayout soundEffectLayout;
    public LinearLayout dspLayout;
    private Button positionLeftButton;
    private HLPView_FY5 hlpView;
    public LinearLayout balanceLayout;
    private Button positionCenterButton;
    private int[] activeFrequencies;
    public LinearLayout surroundLayout;
    private Button positionRightButton;
    private LinearLayout hlpBottomLayout;
    public LinearLayout hlpLayout;
    private UserModeDialog userModeDialog;
    public LinearLayout positionContentLayout;
    private ChannelModeDialog channelModeDialog;
    private ConstraintLayout boosterLayout;
    private HlpDialog hlpDialog;
    private TextView hpValueText;
    public TextView resetButtonText;
    /**
     * Set on every band bar change and read only for the timing log line in onDataReceived.
     */
    private long lastProgressTime;
    private TextView hpSlopeText;
    public TextView balanceButton;
    private TextView lpValueText;
    public TextView dspButton;
    private Matrix toCoordMatrix;
    private TextView lpSlopeText;
    public TextView soundEffectButton;
    private Matrix fromCoordMatrix;
    public TextView delayButton;
    public TextView surroundSpaceButton;
    public ImageView[] dspTypeImages;
    private LinearLayout twoWayTitleLayout;
    public TextView hlpfButton;
    public ImageView dspEqImage;
    private TextView twoWayTitleText;
    public TextView bassBoosterButton;
    public ImageView dspGainImage;
    private Button twoWaySwitchButton;
    public VerticalSeekBar topLeftSeekBar1;
    public TextView minScaleText;
    public VerticalSeekBar topLeftSeekBar2;
    public TextView maxScaleText;
    public VerticalSeekBar bottomLeftSeekBar1;
    public ImageView prevImage;
    private BalanceView balanceView;
    public VerticalSeekBar bottomLeftSeekBar2;
    public ImageView nextImage;
    private HelpPopup popupBalanceView;
    public VerticalSeekBar topRightSeekBar1;
    public ScrollView portraitScroll;
    private DspDataManager eqManager;
    public VerticalSeekBar topRightSeekBar2;
    public HorizontalScrollView landscapeScroll;
    private BalanceView.BalanceListener balanceListener;
    public VerticalSeekBar bottomRightSeekBar1;
    public TextView shieldTextView;
    public VerticalSeekBar bottomRightSeekBar2;
    public TextView show7900Text;
    public TextView topLeftValueText1;
    public LinearLayout coordinateArea;
    public TextView topLeftValueText2;
    public LinearLayout thumbArea;
    public TextView bottomLeftValueText1;
    RectF thumbBounds;
    public TextView bottomLeftValueText2;
    public ImageView thumbImage;
    public TextView topRightValueText1;
    public ImageView loudShowImage;
    public TextView topRightValueText2;
    public ConstraintLayout rootLayout;
    public TextView bottomRightValueText;
    public TextView bottomRightValueText2;
    public CheckBox checkBox1;
    public LinearLayout statusLayout1;
    public CheckBox checkBox2;
    public LinearLayout statusLayout2;
    public CheckBox checkBox3;
    public LinearLayout statusLayout3;
    public CheckBox checkBox4;
    public LinearLayout statusLayout4;
    private TextView compressValueText;
    public LinearLayout statusEqLayout;
    private TextView sb1ValueText;
    private ConstraintLayout balancePositionLayout;
    private TextView sb2ValueText;
    public LinearLayout layoutTop;
    private TextView sub2Text;
    public LinearLayout layoutBottom;
    private TextView sub1Text;
    private FrameLayout bdFrame;
    private ImageView surroundSwitch;
    private FrameLayout gainFrame;
    private ImageView compLoudnessSwitch2;
    private ImageView compLoudnessSwitch;
    public LinearLayout loudSwitchLayout;
    private ImageView eqSb1Switch;
    public ImageView leftImage;
    private ImageView eqSb2Switch;
    public ImageView rightImage;
    private VerticalSeekBar compressorSeekBar;
    public ImageView topImage;
    public LinearLayout frequencyDataLayout;
    private VerticalSeekBar subBass1SeekBar;
    public ImageView bottomImage;
    private VerticalSeekBar subBass2SeekBar;
    private Spinner balanceModeSpinner;
    public GridView gridView;
    private BalanceController surroundController;
    private Button centerButton;
    private ImageAdapter gridAdapter;
    private Button headButton;
    private SpeakerLinkDialog speakerLinkDialog;
    private Button middleButton;
    private Button tailButton;
    /**
     * Raw list of BandViewHolder items, one per band row in row order. refreshBandViews compares
     * its size with the model's band count, and entries are cast back to BandViewHolder on every
     * read.
     */
    private List bandHolders = new ArrayList<>();
    /**
     * Grid items for the sound-effect GridView. initModeItems fills it only when it is empty,
     * which keeps it from doubling when initViews runs again after a rotation.
     */
    private List modeItems = new ArrayList<>();
    /**
     * Filled by initEqModeButtons; index 8 is the user-mode button, whose text shows U1 to U3.
     */
    private Button[] eqModeButtons = {null, null, null, null, null, null, null, null, null};
    private String[] hpfSlopeNames = new String[3];
    /**
     * Aligned with positionIds. Slot 0 stays null until initViews fills the array, which
     * updatePositionSelection checks before looping.
     */
    private Button[] positionButtons = new Button[5];
    private Button[] balanceButtons = new Button[3];
    private float[][] presetPoints = {{0.0F, 0.0F}, {-6.0F, -6.0F}, {-6.0F, 6.0F}, {6.0F, -6.0F}, {6.0F, 6.0F}};
    /**
     * Text for the channel mode switch button, one per channel mode, filled in initEqControls and
     * indexed by the mode in refreshChannelMode.
     */
    private String[] channelModeLabels = {null, null, null};
    /**
     * Side in pixels of the balance coordinate area, set by updateCoordinateArea to the smaller of
     * the thumb area's width and height. It stays 0 until measured, which onBottomTabSelected
     * checks.
     */
    public float areaWidth = 0.0F;
    /**
     * Kept only so updateCoordinateArea can tell whether the size changed before it sets new
     * layout params.
     */
    public float areaHeight = 0.0F;
    /**
     * Set in initViews from the orientation; it decides whether band rows fill the width
     * (portrait) or the height (landscape).
     */
    public boolean isPortrait = false;
    /**
     * Only slots 0 to 3 are filled, in the order head, middle, tail, center. That is also the
     * column order used by setSpeakType, speakTypeMap and the label arrays.
     */
    private Button[] titleButtons = new Button[6];
    private ImageButton[] hlpButtons = {null, null, null, null, null, null, null, null};
    private LinearLayout[] hlpLayouts = {null, null, null, null};
    /**
     * Flipped by the img_hlpf_sw click through toggleHlp.
     */
    private boolean hlpEnabled = true;
    private byte[] baseCommand = {90, 70, 3, 0, 0};
    /**
     * Id of the HLP step button last touched; each repeat tick steps the setting of that button.
     */
    private int repeatViewId = 0;
    /**
     * Repeat interval in ms. 500 is the idle value, and adjustHlp also reads 500 as the sign that
     * no auto-repeat is running.
     */
    private int repeatDelay = 500;
    private boolean active = true;
    // Starts auto-repeat of the held HLP step button while it stays pressed
    private View.OnTouchListener repeatTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            repeatViewId = view.getId();
            int action = event.getAction();
            if (action != MotionEvent.ACTION_DOWN) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    repeatHandler.removeMessages(1);
                    repeatDelay = 500;
                }
            } else {
                // Restarts at 500 ms and removes any pending tick first, so only one repeat chain
                // can exist at a time.
                repeatDelay = 500;
                repeatHandler.removeMessages(1);
                repeatHandler.sendEmptyMessageDelayed(1, repeatDelay);
            }
            // Returning false lets the button handle the touch too, so its click still fires on
            // release. That click reaches adjustHlp with count 1 after repeatDelay is back at 500,
            // so the final single step is the one that sends the HLP command.
            return false;
        }
    };
    /**
     * Number of steps applied per repeat tick, from 1 to 10.
     */
    private int repeatStep = 1;
    // Repeats faster while held: the delay halves down to 10 ms, then the step grows up to 10
    private Handler repeatHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // what 1 is the repeat tick; what 0, posted once from initViews, only reaches the
            // arrow refresh below. Trace from the first tick at 500 ms: the delay goes 250, 125,
            // 62, 31, 15, 7 with one step per tick. Once it is 7, each tick adds a step until ten
            // steps go out every 7 ms.
            if (message.what == 1) {
                if (repeatDelay > 10) {
                    repeatDelay = repeatDelay / 2;
                    repeatStep = 1;
                } else {
                    repeatStep++;
                    if (repeatStep > 10) {
                        repeatStep = 10;
                    }
                }
                repeatAdjust(repeatStep);
                // Each tick schedules the next one, so the chain runs until the touch listener
                // removes message 1 on up or cancel.
                sendEmptyMessageDelayed(1, repeatDelay);
            }
            // Runs for every message, including what 0.
            updateScrollArrows();
        }
    };
    int[] soundModeRunIcons = {R.mipmap.sound_standard_run, R.mipmap.sound_jazz_run, R.mipmap.sound_pop_run, R.mipmap.sound_clsaaic_run, R.mipmap.sound_vocal_run, R.mipmap.sound_rock_run, R.mipmap.sound_metal_run, R.mipmap.sound_electric_run, R.mipmap.sound_custom_run};
    int[] soundModeRunIconsAlt = {R.mipmap.sound_standard_run, R.mipmap.sound_rock_run, R.mipmap.sound_vocal_run, R.mipmap.sound_jazz_run, R.mipmap.sound_metal_run, R.mipmap.sound_clsaaic_run, R.mipmap.sound_electric_run, R.mipmap.sound_pop_run, R.mipmap.sound_custom_run};
    int[] soundModePreIcons = {R.mipmap.sound_standard_pre, R.mipmap.sound_rock_pre, R.mipmap.sound_vocal_pre, R.mipmap.sound_jazz_pre, R.mipmap.sound_metal_pre, R.mipmap.sound_clsaaic_pre, R.mipmap.sound_electric_pre, R.mipmap.sound_pop_pre, R.mipmap.sound_custom_pre};
    int[] soundModePreIconsAlt = {R.mipmap.sound_standard_pre, R.mipmap.sound_jazz_pre, R.mipmap.sound_pop_pre, R.mipmap.sound_clsaaic_pre, R.mipmap.sound_vocal_pre, R.mipmap.sound_rock_pre, R.mipmap.sound_metal_pre, R.mipmap.sound_electric_pre, R.mipmap.sound_custom_pre};
    int[] soundModeNames = {R.string.eq_sound_effect_mode_standard_text, R.string.eq_sound_effect_mode_rock_text, R.string.eq_sound_effect_mode_vocal_text, R.string.eq_sound_effect_mode_Jazz_text, R.string.eq_sound_effect_mode_soft_text, R.string.eq_sound_effect_mode_classical_text, R.string.eq_sound_effect_mode_electronic_text, R.string.eq_sound_effect_mode_popular_text, R.string.eq_sound_effect_mode_user_text};
    int[] soundModeNamesAlt = {R.string.eq_sound_effect_mode_standard_text, R.string.eq_sound_effect_mode_Jazz_text, R.string.eq_sound_effect_mode_popular_text, R.string.eq_sound_effect_mode_classical_text, R.string.eq_sound_effect_mode_vocal_text, R.string.eq_sound_effect_mode_rock_text, R.string.eq_sound_effect_mode_heavy_metal_text, R.string.eq_sound_effect_mode_electronic_text, R.string.eq_sound_effect_mode_user_text};
    private int[] bandFrequencies = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    private int lastBandIndex = -1;
    int lastProgress = 0;
    /**
     * Drags the balance thumb. While moving, the thumb follows the finger and rounded coordinates
     * go out with sendDataImmediately. On release, the unrounded centre is stored and sent with
     * sendData.
     */
    View.OnTouchListener thumbTouchListener = new View.OnTouchListener() {
        // Finger position inside the thumb at ACTION_DOWN, in the thumb's own coordinates.
        float downX = 0.0F;
        float downY = 0.0F;
        // Last rounded coordinate stored and sent, in the -7 to 7 balance range; it starts at 0,0.
        float lastX = 0.0F;
        float lastY = 0.0F;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            if (action != MotionEvent.ACTION_DOWN) {
                if (action != MotionEvent.ACTION_UP) {
                    if (action != MotionEvent.ACTION_MOVE) {
                        return false;
                    }
                    // Event coordinates are relative to the thumb, which moves with the finger, so
                    // the difference from the down point is the distance still to move. Example:
                    // down at x 20 and a move event at x 26 shift the thumb 6 pixels right.
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    layoutThumb(view.getLeft() + dx, view.getTop() + dy);
                    // Maps the thumb centre back into the -7 to 7 range through coordToPoint,
                    // after layoutThumb has clamped the thumb inside the area.
                    PointF point = coordToPoint(view.getLeft() + view.getWidth() / 2,
                            view.getTop() + view.getHeight() / 2);
                    // The point is stored and sent only when its
                    // rounded value reaches another whole unit, so small moves within one unit
                    // send nothing. The rounded values are the ones stored.
                    if (lastX != new BigDecimal(point.x).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue()
                            || lastY != new BigDecimal(point.y).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue()) {
                        lastX = new BigDecimal(point.x).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                        lastY = new BigDecimal(point.y).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                        // Stores whole numbers, so while dragging the model only ever holds
                        // integer balance units.
                        DspDataManager.getHandler().getBalanceData().setCoordinate((int) lastX, (int) lastY);
                        refreshPosition();
                        sendBalanceCmd(true);
                    }
                    return true;
                }
                // ACTION_UP: stores the exact centre through moveThumbToPoint and sends it with
                // sendData. refreshPosition then redraws the buttons and thumb from the stored
                // position.
                moveThumbToPoint(thumbImage.getLeft() + thumbImage.getWidth() / 2,
                        thumbImage.getTop() + thumbImage.getHeight() / 2);
                refreshPosition();
                sendBalanceCmd(false);
                return true;
            }
            // Returning true for ACTION_DOWN is what makes the later move and up events arrive
            // here; any other action returns false.
            downX = event.getX();
            downY = event.getY();
            return true;
        }
    };

    /**
     * Redraws the mode switch text, speaker titles and position buttons from BalanceData's channel
     * mode. Mode 0 shows the five position buttons; other modes make them INVISIBLE, keeping their
     * space, and show the left, centre and right buttons. Ends with updateCoordinateArea, which
     * lays out the thumb again.
     */
    private void refreshChannelMode() {
        Logger.info("channel mode:" + DspDataManager.getHandler().getBalanceData().getChannelMode());
        twoWaySwitchButton.setText(channelModeLabels[DspDataManager.getHandler().getBalanceData().getChannelMode()]);
        updateSpeakTitles();
        if (DspDataManager.getHandler().getBalanceData().getChannelMode() == 0) {
            positionRightButton.setVisibility(View.GONE);
            positionLeftButton.setVisibility(View.GONE);
            positionCenterButton.setVisibility(View.GONE);
            for (int i = 0; i < positionButtons.length; i++) {
                positionButtons[i].setVisibility(View.VISIBLE);
            }
        } else {
            for (int i = 0; i < positionButtons.length; i++) {
                positionButtons[i].setVisibility(View.INVISIBLE);
            }
            positionRightButton.setVisibility(View.VISIBLE);
            positionLeftButton.setVisibility(View.VISIBLE);
            positionCenterButton.setVisibility(View.VISIBLE);
        }
        updateCoordinateArea();
    }

    /**
     * Redraws first, then sends the channel mode command only when send is true. Data from the
     * device reaches it with false, so a change the device reported is not sent back to it.
     */
    private void refreshAndSendMode(boolean send) {
        refreshChannelMode();
        if (send) {
            DeviceCommands.sendData(DspDataManager.getHandler().getBalanceData().getChannelModeCommand());
        }
    }

    /**
     * Binds the nine EQ mode buttons in dspEqButtonIds order. It must run after initLayout has
     * rewritten that array, so eqModeButtons[i] is button eq_i.
     */
    private void initEqModeButtons() {
        for (int i = 0; i < dspEqButtonIds.length; i++) {
            eqModeButtons[i] = findViewById(dspEqButtonIds[i]);
            eqModeButtons[i].setOnClickListener(this);
        }
    }

    /**
     * Second half of setup. It reads hlpButtons, the four title buttons and eqModeButtons, so it
     * must run after initHlpControls, as initViews does. One listener serves the band pop-up, the
     * help pop-up and the HLP dialog.
     */
    private void initEqControls() {
        channelModeLabels[0] = getString(R.string.eq_62way);
        channelModeLabels[1] = getString(R.string.eq_2way);
        channelModeLabels[2] = getString(R.string.eq_3way);
        twoWayTitleLayout = findViewById(R.id.lay_2way_title);
        twoWayTitleText = findViewById(R.id.tv_2way_title);
        twoWaySwitchButton = findViewById(R.id.img_2way_sw);
        bassBoosterButton = findViewById(R.id.eq_buttom_bass_booster);
        balanceView = new BalanceView(this);
        popupBalanceView = new HelpPopup(this);
        findViewById(R.id.lay_electr).setVisibility(View.VISIBLE);
        findViewById(R.id.lay_metal).setVisibility(View.VISIBLE);
        balanceListener = new BalanceView.BalanceListener() {
            @Override
            public void onBalanceChanged(int type, int index, int value) {
                Logger.debug(type + "_" + index + "_" + value);
                if (type != 1 && type != 0) {
                    TextView textView;
                    String text;
                    if (type == 2) {
                        // High-pass edits update HlpData, redraw the HLP graph and send before the
                        // label is touched, so a missing label view only skips the text.
                        HlpData hlpData = DspDataManager.getHandler().getHlpData();
                        hlpData.setHzHigh(value);
                        Logger.debug("==hlpData:" + hlpData);
                        hlpView.reload();
                        sendHlpCommand();
                        if (hpValueText == null) {
                            return;
                        }
                        textView = hpValueText;
                        text = hlpData.getHpFreqText();
                    } else {
                        if (type != 3) {
                            return;
                        }
                        HlpData hlpData = DspDataManager.getHandler().getHlpData();
                        hlpData.setHz(value);
                        Logger.debug("==hlpData:" + hlpData);
                        hlpView.reload();
                        sendHlpCommand();
                        if (lpValueText == null) {
                            return;
                        }
                        textView = lpValueText;
                        text = hlpData.getLpFreqText();
                    }
                    textView.setText(text);
                } else {
                    // In preset mode the mode buttons and scale are redrawn without sending,
                    // before the band itself is edited.
                    if (DspDataManager.getHandler().isPresetMode()) {
                        selectEqMode(DspDataManager.getHandler().getEqMode(), false);
                    }
                    // Makes the edited band current, because sendEqBand sends currentBand rather
                    // than index.
                    if (DspDataManager.getHandler().currentBand != index) {
                        DspDataManager.getHandler().currentBand = index;
                        updateFrequencySelection();
                    }
                    if (type == 1) {
                        // Writes straight into the equalizer's FreqData array, which bindBandRow
                        // reads back in refreshBandViews just below.
                        eqManager.getEqualizer().getFreqDatas()[index].setFrequency(value);
                    } else {
                        eqManager.getEqualizer().getFreqDatas()[index].setQValue(value);
                    }
                    refreshBandViews();
                    sendEqBand(false);
                    sendEqBand(false);
                }
            }
        };
        balanceView.setListener(balanceListener);
        popupBalanceView.setListener(balanceListener);
        (hlpDialog = new HlpDialog(this, this)).setListener(balanceListener);
        DspDataManager.getHandler().getBassBooster().setListener(this);
        twoWayTitleLayout.setVisibility(View.VISIBLE);
        twoWaySwitchButton.setOnClickListener(this);
        // Only the frequency step buttons auto-repeat; see hlpButtonIds.
        hlpButtons[0].setOnTouchListener(repeatTouchListener);
        hlpButtons[1].setOnTouchListener(repeatTouchListener);
        hlpButtons[4].setOnTouchListener(repeatTouchListener);
        hlpButtons[5].setOnTouchListener(repeatTouchListener);
        bassBoosterButton.setOnClickListener(this);
        findViewById(R.id.ap2768_name_q_title).setVisibility(View.VISIBLE);
        centerButton.setTextColor(getColor(R.color.color_1));
        headButton.setTextColor(getColor(R.color.color_2));
        middleButton.setTextColor(getColor(R.color.color_3));
        tailButton.setTextColor(getColor(R.color.color_4));
        bassBoosterButton.setVisibility(View.VISIBLE);
        TextView textView;
        String text;
        // User modes 0 to 2 show as U1 to U3, and any higher value falls back to U1. Example: user
        // mode 1 gives U2.
        if (DspDataManager.getHandler().getUserMode() < 3) {
            textView = eqModeButtons[8];
            text = "U" + (DspDataManager.getHandler().getUserMode() + 1);
        } else {
            textView = eqModeButtons[8];
            text = "U1";
        }
        textView.setText(text);
        Logger.info("init currentMode:" + eqModeButtons[8].getText() + " " + DspDataManager.getHandler().getUserMode());
        refreshChannelMode();
    }

    /**
     * Highlights mode and hides the band shields. When send is true, it writes the mode into the
     * shared DeviceCommands.eqModeCommand array before sending it, so the array keeps the last
     * mode written. Ends with refreshScaleLabels, which also rebinds every band row.
     */
    private void selectEqMode(int mode, boolean send) {
        selectModeIndex(mode);
        hideShields();
        if (send) {
            byte[] command = DeviceCommands.eqModeCommand;
            command[3] = (byte) mode;
            // For chips 88 and 89 the user mode 8 goes out as 6; the selection shown stays 8.
            if (DspDataManager.isChip88Or89() && mode == 8) {
                command[3] = 6;
            }
            DeviceCommands.sendData(command);
        }
        refreshScaleLabels();
    }

    /**
     * Returns early while no HlpData exists yet.
     */
    private void updateHlpVisibility() {
        if (DspDataManager.getHandler().getHlpData() == null) {
            return;
        }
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
    }

    private void updateHlpData() {
        if (DspDataManager.getHandler().getHlpData() == null) {
            return;
        }
        updateHlpSelection();
    }

    private void refreshHlpText() {
        updateHlpTexts();
    }

    /**
     * Looks up the HLP views, creates the dialogs, and fills hpfSlopeNames and titleButtons. The
     * label views must be found before refreshHlpText, and titleButtons must be filled before
     * updateSpeakTitles. It also calls initEqModeButtons, so the mode buttons are ready when
     * initViews calls selectModeIndex next.
     */
    private void initHlpControls() {
        hlpView = (HLPView_FY5) findViewById(R.id.hlpview);
        centerButton = findViewById(R.id.bt_hlp_center);
        headButton = findViewById(R.id.bt_hlp_head);
        middleButton = findViewById(R.id.bt_hlp_middle);
        tailButton = findViewById(R.id.bt_hlp_tail);
        activeFrequencies = frequencyTableB;
        hlpBottomLayout = findViewById(R.id.lay_hlp_bottom);
        speakerLinkDialog = new SpeakerLinkDialog(this, this);
        userModeDialog = new UserModeDialog(this, this);
        channelModeDialog = new ChannelModeDialog(this, this);
        hlpBottomLayout.setVisibility(View.VISIBLE);
        hpfSlopeNames[0] = getString(R.string.hpf_through);
        hpfSlopeNames[1] = "-12dB";
        hpfSlopeNames[2] = "-24dB";
        for (int i = 0; i < hlpButtonIds.length; i++) {
            hlpButtons[i] = findViewById(hlpButtonIds[i]);
            hlpButtons[i].setOnClickListener(this);
        }
        for (int i = 0; i < hlpLayoutIds.length; i++) {
            hlpLayouts[i] = findViewById(hlpLayoutIds[i]);
        }
        hpValueText = findViewById(R.id.tv_hlp_hp);
        hpSlopeText = findViewById(R.id.tv_hlp_s_hp);
        lpValueText = findViewById(R.id.tv_hlp_lp);
        lpSlopeText = findViewById(R.id.tv_hlp_s_lp);
        lpValueText.setOnClickListener(this);
        hpValueText.setOnClickListener(this);
        refreshHlpText();
        titleButtons[0] = headButton;
        titleButtons[1] = middleButton;
        titleButtons[2] = tailButton;
        titleButtons[3] = centerButton;
        updateSpeakTitles();
        centerButton.setOnClickListener(this);
        headButton.setOnClickListener(this);
        middleButton.setOnClickListener(this);
        tailButton.setOnClickListener(this);
        updateHlpData();
        initEqModeButtons();
        updateHlpVisibility();
    }

    /**
     * Applies count steps of the setting that viewId controls and returns whether viewId was one
     * of the eight HLP step buttons. An unknown id hits continue on every pass, so changed stays
     * false and nothing is redrawn; onClick uses that result as its last fallback. Example: count
     * 3 on bt_hlp_lp_right raises the low-pass frequency three steps, then redraws once.
     */
    private boolean adjustHlp(int viewId, int count) {
        boolean changed = false;
        for (int i = 0; i < count; i++) {
            switch (viewId) {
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
                default:
                    continue;
            }
            changed = true;
        }
        if (changed) {
            hlpView.reload();
            updateHlpTexts();
            // While auto-repeating the delay is shorter, so the command is sent only for single steps
            if (repeatDelay == 500) {
                sendHlpCommand();
            }
        }
        return changed;
    }

    /**
     * Handles position button ids and returns whether viewId was one. When is42Way is false, the
     * left, all and right buttons map to positions 1, 0 and 2. In any mode, the five positionIds
     * buttons map to their array index. Each match stores the position, redraws and sends the
     * position command.
     */
    private boolean handlePosition(int viewId) {
        boolean is42Way = DspDataManager.getHandler().getBalanceData().is42Way();
        if (!is42Way) {
            if (viewId == R.id.position_left) {
                setPosition(1);
                return true;
            }
            if (viewId == R.id.position_all_3way) {
                setPosition(0);
                return true;
            }
            if (viewId == R.id.position_right) {
                setPosition(2);
                return true;
            }
        }
        for (int i = 0; i < positionIds.length; i++) {
            if (viewId == positionIds[i]) {
                DspDataManager.getHandler().getBalanceData().setPosition(i, true);
                updatePositionSelection(i);
                DeviceCommands.sendData(DspDataManager.getHandler().getBalanceData().getPositionCommand());
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the four title buttons to columns (center 3, head 0, middle 1, tail 2, matching
     * titleButtons) and the EQ mode buttons to mode numbers. Button eq_8 opens the user mode
     * dialog instead of setting a mode. Returns false for any other id, so onClick can try
     * handlePosition next.
     */
    private boolean handleSpeakClick(int viewId) {
        switch (viewId) {
            case R.id.bt_hlp_center:
                setSpeakType(3);
                return true;
            case R.id.bt_hlp_head:
                setSpeakType(0);
                return true;
            case R.id.bt_hlp_middle:
                setSpeakType(1);
                return true;
            case R.id.bt_hlp_tail:
                setSpeakType(2);
                return true;
            default:
                for (int i = 0; i < dspEqButtonIds.length; i++) {
                    if (viewId == dspEqButtonIds[i]) {
                        if (viewId == R.id.ap3768_dsp_eq_8) {
                            userModeDialog.show();
                            return true;
                        }
                        setEqMode(i);
                        return true;
                    }
                }
                return false;
        }
    }

    /**
     * Called after HlpData changes: by the pop-up listener for types 2 and 3, by adjustHlp for
     * single steps, and by applySpeakType when send is true.
     */
    private void sendHlpCommand() {
        Logger.debug("sen hlp cmd");
        DspDataManager.getHandler().prepareHlp();
        DspDataManager.getHandler().sendHlp();
    }

    /**
     * Selects only the button whose index equals mode. Modes 8, 9 and 10 all light button 8 and
     * label it U1, U2 or U3 (mode minus 7); for example, mode 10 shows U3. A mode outside 0 to 10
     * leaves every button unselected.
     */
    private void setModeSelection(int mode) {
        for (int i = 0; i < dspEqButtonIds.length; i++) {
            eqModeButtons[i].setSelected(mode == i);
        }
        Logger.info("===set7604EqSel= currentMode==:" + mode);
        if (mode >= 8 && mode < 11) {
            eqModeButtons[8].setSelected(true);
            eqModeButtons[8].setText("U" + (mode - 7));
            Logger.info("currentMode:" + eqModeButtons[8].getText());
        }
    }

    /**
     * Redraws the filter type highlight from the model through setDspBackground, which translates
     * the stored value with PacketUtil.codeMap.
     */
    private void refreshDspType() {
        setDspBackground(DspDataManager.getHandler().getSoundEffect().getFilterType());
    }

    /**
     * Stores the type, sends the filter command and highlights image index type directly, without
     * the codeMap translation used when redrawing from the model.
     */
    private void setDspType(int type) {
        DspDataManager.getHandler().getSoundEffect().setFilterType(type);
        sendDspCmd();
        setDspImages(type);
    }

    /**
     * Clears the current band to -1, so refreshBandViews leaves no row marked. It then stores the
     * mode on the handler and selects and sends it.
     */
    private void setEqMode(int mode) {
        Logger.debug("set Eqmode:" + mode);
        DspDataManager.getHandler().currentBand = -1;
        DspDataManager.getHandler().setEqMode(mode);
        selectEqMode(mode, true);
    }

    private void selectModeIndex(int mode) {
        Logger.info("setEQSelect:" + mode);
        setModeSelection(mode);
    }

    private void setHlpEnabled(boolean enabled) {
        hlpEnabled = enabled;
    }

    /**
     * Writes both frequency texts and both slope labels from HlpData. Returns early while
     * hpValueText is still null, that is before initHlpControls has run; the other three labels
     * are looked up together with it.
     */
    private void updateHlpTexts() {
        HlpData hlpData = DspDataManager.getHandler().getHlpData();
        Logger.debug("==hlpData:" + hlpData);
        if (hpValueText == null) {
            return;
        }
        hpValueText.setText(hlpData.getHpFreqText());
        lpValueText.setText(hlpData.getLpFreqText());
        hpSlopeText.setText(slopeLabel(hlpData.getHpSlope()));
        lpSlopeText.setText(slopeLabel(hlpData.getLpSlope()));
    }

    /**
     * Clears all four title buttons and refreshes the HLP texts. It then selects the button that
     * speakTypeIndexMap gives for the handler's channel index; example: channel index 1 selects
     * titleButtons[0], the head button.
     */
    private void updateHlpSelection() {
        centerButton.setSelected(false);
        headButton.setSelected(false);
        middleButton.setSelected(false);
        tailButton.setSelected(false);
        int type = DspDataManager.getHandler().getHlpData().getSpeakType();
        Logger.debug("init type status:" + type + DspDataManager.getHandler().getHlpData());
        updateHlpTexts();
        Logger.info("is7604_FY2:" + type + " .. is42Way:" + DspDataManager.getHandler().getBalanceData().is42Way() + ":"
                + DspDataManager.getHandler().getBalanceData().getChannelMode() + " getSpeakTypeIndex()"
                + DspDataManager.getHandler().getChannelIndex());
        int channelMode = DspDataManager.getHandler().getBalanceData().getChannelMode();
        int index = speakTypeIndexMap[channelMode][DspDataManager.getHandler().getChannelIndex()];
        titleButtons[index].setSelected(true);
    }

    /**
     * Title button click: applies the column without sending.
     */
    private void setSpeakType(int column) {
        applySpeakType(column, false);
    }

    /**
     * Turns a title column into a speak type through speakTypeMap for the current channel mode and
     * hands it to the HLP graph. It then redraws the HLP selection and row visibility. Example:
     * column 3 (center) becomes speak type 0.
     */
    private void applySpeakType(int column, boolean send) {
        Logger.info("set speak type:" + column);
        int channelMode = DspDataManager.getHandler().getBalanceData().getChannelMode();
        int speakType = speakTypeMap[channelMode][column];
        hlpView.setSpeakType(speakType);
        if (send) {
            sendHlpCommand();
        }
        updateHlpData();
        updateHlpVisibility();
    }

    /**
     * Sets the layout and rebuilds everything; onCreate and onConfigurationChanged both call it.
     * The id copy runs before initViews, so initEqModeButtons binds eq_0 to eq_8 in order.
     */
    private void initLayout() {
        setContentView(R.layout.activity_fy5_eq);
        for (int i = 0; i < dspEqIds.length; i++) {
            dspEqButtonIds[i] = dspEqIds[i];
        }
        initViews();
    }

    /**
     * Positions 0 to 4 also move the thumb to the stored balance coordinate; other values only
     * change the highlighting. The left, centre and right buttons are updated only when is42Way is
     * false.
     */
    private void updatePositionSelection(int position) {
        Logger.debug("set Position:" + position);
        if (position >= 0 && position < 5) {
            updateThumbPosition();
        }
        if (positionButtons[0] != null) {
            for (int i = 0; i < positionButtons.length; i++) {
                positionButtons[i].setSelected(i == position);
            }
        }
        if (!DspDataManager.getHandler().getBalanceData().is42Way()) {
            positionLeftButton.setSelected(position == 1);
            positionCenterButton.setSelected(position == 0);
            positionRightButton.setSelected(position == 2);
        }
    }

    private void setPosition(int position) {
        DspDataManager.getHandler().getBalanceData().setPosition(position, true);
        updatePositionSelection(position);
        DeviceCommands.sendData(DspDataManager.getHandler().getBalanceData().getPositionCommand());
    }

    /**
     * Places the thumb at the balance coordinate stored in BalanceData.
     */
    private void updateThumbPosition() {
        moveThumbTo(DspDataManager.getHandler().getBalanceData().getX(), DspDataManager.getHandler().getBalanceData().getY());
    }

    private void toggleHlp() {
        setHlpEnabled(!hlpEnabled);
        refreshHlpText();
    }

    private void repeatAdjust(int step) {
        adjustHlp(repeatViewId, step);
    }

    /**
     * Stores the phase in the given BalanceData channel and sends that channel's command with
     * sendData.
     */
    private void setChannelPhase(int channel, int phase) {
        DspDataManager.getHandler().getBalanceData().getChannels()[channel].setPhase(phase);
        sendChannelCommand(channel, false);
    }

    /**
     * Shows each arrow only while the scroll view can still move that way: next for forward, prev
     * for back. Each non-null scroll view sets the same two arrows, so when both are set the
     * portrait block decides.
     */
    private void updateScrollArrows() {
        if (landscapeScroll != null) {
            Logger.info("==eq_sound_effect_scrollciew_land:" + landscapeScroll.canScrollHorizontally(1) + "_" + landscapeScroll.canScrollHorizontally(-1));
            if (landscapeScroll.canScrollHorizontally(1)) {
                nextImage.setVisibility(View.VISIBLE);
            } else {
                nextImage.setVisibility(View.INVISIBLE);
            }
            if (landscapeScroll.canScrollHorizontally(-1)) {
                prevImage.setVisibility(View.VISIBLE);
            } else {
                prevImage.setVisibility(View.INVISIBLE);
            }
        }
        if (portraitScroll != null) {
            Logger.info("==eq_sound_effect_scrollciew:" + portraitScroll.canScrollVertically(1) + "_" + portraitScroll.canScrollVertically(-1));
            if (portraitScroll.canScrollVertically(1)) {
                nextImage.setVisibility(View.VISIBLE);
            } else {
                nextImage.setVisibility(View.INVISIBLE);
            }
            if (portraitScroll.canScrollVertically(-1)) {
                prevImage.setVisibility(View.VISIBLE);
            } else {
                prevImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * immediately chooses sendDataImmediately, used while a bar is dragged, over sendData, used on
     * release and for phase changes.
     */
    private void sendChannelCommand(int channel, boolean immediately) {
        if (immediately) {
            DeviceCommands.sendDataImmediately(DspDataManager.getHandler().getBalanceData().getChannelCommand(channel));
        } else {
            DeviceCommands.sendData(DspDataManager.getHandler().getBalanceData().getChannelCommand(channel));
        }
    }

    private void sendBalanceCmd(boolean immediately) {
        sendBalanceDataFlag(immediately);
    }

    /**
     * When keepLevels is false, sets each channel gain from how close the balance point is to that
     * channel's corner, on the 0 to 24 bar scale: gain = (28 - √2·d)·6/7. At the centre, d is 7√2
     * for every corner, giving 12 (0 dB). With the point in channel 0's corner (-7,-7), that
     * channel gets 24 (+12 dB) and the opposite one 0 (-12 dB). Then all four bars are redrawn.
     */
    private void applyBalance(boolean keepLevels) {
        if (!keepLevels) {
            BalanceData.DeviceConfig[] configs = DspDataManager.getHandler().getBalanceData().getChannels();
            double scale = 0.85714287F;
            // Corners follow the bars: channel 0 is bottom left (-7,-7), 1 bottom right, 2 top
            // left and 3 top right, as in refreshBottomLeftBand and the other refresh methods.
            configs[0].setGain((int) ((28.0 - Math.sqrt(2.0) * distanceToBalance(-7.0, -7.0)) * scale));
            configs[1].setGain((int) ((28.0 - Math.sqrt(2.0) * distanceToBalance(7.0, -7.0)) * scale));
            configs[2].setGain((int) ((28.0 - Math.sqrt(2.0) * distanceToBalance(-7.0, 7.0)) * scale));
            configs[3].setGain((int) ((28.0 - Math.sqrt(2.0) * distanceToBalance(7.0, 7.0)) * scale));
            Logger.debug("blance:" + configs[2] + "_" + configs[3] + ":" + configs[0] + "_" + configs[1]);
        }
        refreshTopLeftBand();
        refreshTopRightBand();
        refreshBottomLeftBand();
        refreshBottomRightBand();
    }

    /**
     * && binds before ||, so this runs for chip 65, or for a group A chip that is not chip 40 or
     * group B. Every call here passes true, so it only redraws the four channel bars.
     */
    private void applyBalanceIfNeeded(boolean keepLevels) {
        if (DspDataManager.isChip65() || DspDataManager.isChipInGroupACurrent() && !DspDataManager.isChip40OrGroupB()) {
            applyBalance(keepLevels);
        }
    }

    /**
     * Redraws the position buttons and thumb from BalanceData's stored position.
     */
    private void refreshPosition() {
        updatePositionSelection(DspDataManager.getHandler().getBalanceData().getPosition());
    }

    /**
     * Speaker layout changed: reloads the HLP graph's speak type, redraws the HLP data, then the
     * channel mode views. send decides whether the channel mode command goes out: the bt_2way,
     * bt_3way and bt_42way buttons pass true, incoming data passes false.
     */
    private void onSpeakChanged(boolean send) {
        hlpView.onSpeakTypeChange();
        updateHlpData();
        refreshAndSendMode(send);
    }

    /**
     * index picks a HlpData slope value. A value of 0 shows the through label; other values are
     * negated, so 24 shows "-24dB".
     */
    private String slopeLabel(int index) {
        Logger.info(" getSlopStr:" + index);
        int slope = DspDataManager.getHandler().getHlpData().getSlopeValues()[index];
        if (slope == 0) {
            return this.hpfSlopeNames[0];
        }
        return -slope + "dB";
    }

    /**
     * Labels the four title buttons from the channel mode row of the label arrays. It uses the
     * landscape set in landscape and the portrait set otherwise.
     */
    private void updateSpeakTitles() {
        Logger.info("===update title");
        int channelMode = DspDataManager.getHandler().getBalanceData().getChannelMode();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleButtons[0].setText(speakerLabelsLandscape[channelMode][0]);
            titleButtons[1].setText(speakerLabelsLandscape[channelMode][1]);
            titleButtons[2].setText(speakerLabelsLandscape[channelMode][2]);
            titleButtons[3].setText(speakerLabelsLandscape[channelMode][3]);
            return;
        }
        titleButtons[0].setText(speakerLabelsPortrait[channelMode][0]);
        titleButtons[1].setText(speakerLabelsPortrait[channelMode][1]);
        titleButtons[2].setText(speakerLabelsPortrait[channelMode][2]);
        titleButtons[3].setText(speakerLabelsPortrait[channelMode][3]);
    }

    /**
     * Maps a balance point in from (thumbBounds, where top 7 lies above bottom -7) to pixels in
     * to. Because from is upside down, y is clamped with the tests reversed, into -7 to 7, and y 7
     * lands on to.top. Example with to spanning 20 to 280: x -7 gives 20, x 0 gives 150, y 7 gives
     * 20 and y -7 gives 280. Returns null when either rect is missing.
     */
    PointF mapPointToCoord(RectF from, RectF to, float x, float y){
        if(from==null||to==null){
            return null;
        }
        PointF pf=new PointF(0,0);
        float left= from.left;
        float top=from.top;
        float right=from.right;
        float bottom=from.bottom;
        if(x<left)
            x=left;
        if(x>right)
            x=right;
        if(y>top)
            y=top;
        if(y<bottom)
            y=bottom;
        pf.x=to.left+((to.right-to.left)*(x-left)/(right-left));
        pf.y=to.top+((to.bottom-to.top)*(y-top)/(bottom-top));
        return pf;
    }

    /**
     * Looks up and wires every view of the new layout and fills them from the handler's model.
     * Steps depend on earlier ones: band rows are built before hideShields and refreshScaleLabels
     * touch them, and initHlpControls fills the mode buttons before selectModeIndex.
     * initEqControls runs last, just before the tab is restored. A rerun after rotation replaces
     * all view references but keeps the model and fields such as modeItems.
     */
    public void initViews() {
        this.eqManager = DspDataManager.getInstance();
        this.areaWidth = 0.0f;
        this.rootLayout = findViewById(R.id.ap3768_layout);
        DeviceCommands.applyOrientation(this.rootLayout, getResources().getConfiguration().orientation);
        this.statusLayout1 = findViewById(R.id.ap3768_status);
        this.statusLayout2 = findViewById(R.id.ap3768_status1);
        this.statusLayout3 = findViewById(R.id.ap3768_status2);
        this.statusLayout4 = findViewById(R.id.ap3768_status3);
        this.balancePositionLayout = findViewById(R.id.eq_balance_position);
        this.statusEqLayout = findViewById(R.id.ap3768_status_eq);
        this.bdFrame = findViewById(R.id.framelay_bd);
        this.gainFrame = findViewById(R.id.framelay_gain);
        this.leftImage = findViewById(R.id.ap3768_left_imageview);
        this.rightImage = findViewById(R.id.ap3768_right_imageview);
        this.topImage = findViewById(R.id.ap3768_top_imageview);
        this.bottomImage = findViewById(R.id.ap3768_bottom_imageview);
        this.leftImage.setOnClickListener(this);
        this.rightImage.setOnClickListener(this);
        this.topImage.setOnClickListener(this);
        this.bottomImage.setOnClickListener(this);
        this.balanceModeSpinner = findViewById(R.id.sp_balance_mode);
        this.balanceModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.statusLayout2.setVisibility(View.VISIBLE);
        this.balanceModeSpinner.setVisibility(View.INVISIBLE);
        this.bdFrame.setVisibility(View.GONE);
        this.gainFrame.setVisibility(View.GONE);
        this.statusLayout1.setVisibility(View.GONE);
        this.statusLayout2.setVisibility(View.GONE);
        // Balance range -7 to 7 on both axes, with top 7 and bottom -7, so y grows upward on
        // screen.
        this.thumbBounds = new RectF(-7.0f, 7.0f, 7.0f, -7.0f);
        findViewById(R.id.ap2768_name_sn).setVisibility(View.GONE);
        this.statusLayout3.setVisibility(View.VISIBLE);
        this.statusLayout4.setVisibility(View.VISIBLE);
        this.leftImage.setVisibility(View.GONE);
        this.rightImage.setVisibility(View.GONE);
        this.topImage.setVisibility(View.GONE);
        this.bottomImage.setVisibility(View.GONE);
        this.statusLayout2.setVisibility(View.GONE);
        this.statusEqLayout.setVisibility(View.VISIBLE);
        this.statusLayout3.setVisibility(View.GONE);
        this.statusLayout4.setVisibility(View.GONE);
        this.balancePositionLayout.setVisibility(View.VISIBLE);
        // positionButtons[i] matches positionIds[i], the position number used in handlePosition.
        for (int i = 0; i < positionIds.length; i++) {
            this.positionButtons[i] = findViewById(positionIds[i]);
            this.positionButtons[i].setOnClickListener(this);
        }
        this.positionLeftButton = findViewById(R.id.position_left);
        this.positionRightButton = findViewById(R.id.position_right);
        this.positionCenterButton = findViewById(R.id.position_all_3way);
        this.balanceButtons[0] = this.positionLeftButton;
        this.balanceButtons[1] = this.positionCenterButton;
        this.balanceButtons[2] = this.positionRightButton;
        this.positionLeftButton.setOnClickListener(this);
        this.positionRightButton.setOnClickListener(this);
        this.positionCenterButton.setOnClickListener(this);
        this.thumbArea = findViewById(R.id.ap3768);
        this.thumbImage = findViewById(R.id.ap3768_thumb);
        this.thumbImage.setOnTouchListener(this.thumbTouchListener);
        this.coordinateArea = findViewById(R.id.ap3768_coordinate_area);
        this.bandHolders.clear();
        this.frequencyDataLayout = findViewById(R.id.frequency_data_layout);
        initSeekBarRows();
        this.shieldTextView = findViewById(R.id.ap3768_imget_shield);
        this.shieldTextView.setOnClickListener(this);
        this.resetButtonText = findViewById(R.id.eq_buttom_reset);
        this.balanceButton = findViewById(R.id.eq_buttom_balance);
        this.dspButton = findViewById(R.id.eq_buttom_dsp);
        this.soundEffectButton = findViewById(R.id.eq_buttom_sound_effect);
        this.hlpfButton = findViewById(R.id.eq_buttom_sound_hlpf);
        this.delayButton = findViewById(R.id.eq_buttom_delay);
        this.positionContentLayout = findViewById(R.id.lay_position_content);
        this.resetButtonText.setText(R.string.eq_buttom_restore_text);
        this.delayButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_delay, 0, 0);
        this.surroundController = new BalanceController(this.positionContentLayout, this);
        this.surroundSpaceButton = findViewById(R.id.eq_buttom_surround_space);
        this.delayButton.setOnClickListener(this);
        this.resetButtonText.setOnClickListener(this);
        this.balanceButton.setOnClickListener(this);
        this.dspButton.setOnClickListener(this);
        this.hlpfButton.setOnClickListener(this);
        this.soundEffectButton.setOnClickListener(this);
        this.soundEffectLayout = findViewById(R.id.eq_sound_effect_layout);
        this.soundEffectLayout.setVisibility(View.GONE);
        this.hlpLayout = findViewById(R.id.eq_dsp_hlp_layout);
        this.dspLayout = findViewById(R.id.eq_dsp_layout);
        this.balanceLayout = findViewById(R.id.eq_balance_layout);
        this.surroundLayout = findViewById(R.id.eq_sourround_layout);
        this.boosterLayout = findViewById(R.id.lay_booster);
        this.topLeftValueText1 = findViewById(R.id.eq_top_left_1);
        this.topLeftValueText2 = findViewById(R.id.eq_top_left_2);
        this.bottomLeftValueText1 = findViewById(R.id.eq_bottom_left_1);
        this.bottomLeftValueText2 = findViewById(R.id.eq_bottom_left_2);
        this.topRightValueText1 = findViewById(R.id.eq_top_right_1);
        this.topRightValueText2 = findViewById(R.id.eq_top_right_2);
        this.bottomRightValueText = findViewById(R.id.eq_bottom_right_1);
        this.bottomRightValueText2 = findViewById(R.id.eq_bottom_right_2);
        this.topLeftSeekBar1 = findViewById(R.id.eq_top_left_progressbar1);
        this.topLeftSeekBar2 = findViewById(R.id.eq_top_left_progressbar2);
        this.bottomLeftSeekBar1 = findViewById(R.id.eq_bottom_left_progressbar1);
        this.bottomLeftSeekBar2 = findViewById(R.id.eq_bottom_left_progressbar2);
        this.topRightSeekBar1 = findViewById(R.id.eq_top_right_progressbar1);
        this.topRightSeekBar2 = findViewById(R.id.eq_top_right_progressbar2);
        this.bottomRightSeekBar1 = findViewById(R.id.eq_bottom_right_progressbar1);
        this.bottomRightSeekBar2 = findViewById(R.id.eq_bottom_right_progressbar2);
        this.surroundSpaceButton.setVisibility(View.VISIBLE);
        // Gain bars run 0 to 24 and delay bars 0 to 18, the ranges that updateBandValue and
        // applyBalance rely on.
        this.topLeftSeekBar1.setMax(24);
        this.topLeftSeekBar2.setMax(18);
        this.bottomLeftSeekBar1.setMax(24);
        this.bottomLeftSeekBar2.setMax(18);
        this.topRightSeekBar1.setMax(24);
        this.topRightSeekBar2.setMax(18);
        this.bottomRightSeekBar1.setMax(24);
        this.bottomRightSeekBar2.setMax(18);
        this.hlpfButton.setVisibility(View.VISIBLE);
        Logger.debug("show hlpf");
        this.topLeftSeekBar1.setOnSeekBarChangeListener(this);
        this.topLeftSeekBar2.setOnSeekBarChangeListener(this);
        this.bottomLeftSeekBar1.setOnSeekBarChangeListener(this);
        this.bottomLeftSeekBar2.setOnSeekBarChangeListener(this);
        this.topRightSeekBar1.setOnSeekBarChangeListener(this);
        this.topRightSeekBar2.setOnSeekBarChangeListener(this);
        this.bottomRightSeekBar1.setOnSeekBarChangeListener(this);
        this.bottomRightSeekBar2.setOnSeekBarChangeListener(this);
        this.compressValueText = findViewById(R.id.tv_compress_value);
        this.sb1ValueText = findViewById(R.id.tv_sb1_value);
        this.sb2ValueText = findViewById(R.id.tv_sb2_value);
        this.compLoudnessSwitch = findViewById(R.id.img_equal_loudness_sw);
        this.compLoudnessSwitch2 = findViewById(R.id.img_equal_loudness_sw2);
        this.surroundSwitch = findViewById(R.id.img_sourround_sw);
        this.eqSb1Switch = findViewById(R.id.img_equal_sb1_sw);
        this.eqSb2Switch = findViewById(R.id.img_equal_sb2_sw);
        this.compressorSeekBar = findViewById(R.id.eq_dynamic_comp);
        this.sub2Text = findViewById(R.id.tv_sub2);
        this.sub1Text = findViewById(R.id.tv_sub1);
        // The listener is set before setProgress, and that call reports fromUser false, so
        // onProgressChanged sends nothing during setup.
        this.compressorSeekBar.setOnSeekBarChangeListener(this);
        this.compressorSeekBar.setProgress(DspDataManager.getHandler().getSoundEffect().getCompression());
        this.subBass1SeekBar = findViewById(R.id.eq_sb1);
        this.subBass1SeekBar.setOnSeekBarChangeListener(this);
        this.subBass1SeekBar.setProgress(DspDataManager.getHandler().getSoundEffect().getSb1());
        this.subBass2SeekBar = findViewById(R.id.eq_sb2);
        this.subBass2SeekBar.setOnSeekBarChangeListener(this);
        this.subBass2SeekBar.setProgress(DspDataManager.getHandler().getSoundEffect().getSb2());
        this.compLoudnessSwitch.setOnClickListener(this);
        this.compLoudnessSwitch2.setOnClickListener(this);
        this.surroundSwitch.setOnClickListener(this);
        this.eqSb1Switch.setOnClickListener(this);
        this.eqSb2Switch.setOnClickListener(this);
        DspDataManager.getHandler().getSoundEffect().setListener(this);
        DspDataManager.getHandler().getSoundEffect().bindCompressor(this.compressValueText, this.surroundSwitch, this.compLoudnessSwitch);
        findViewById(R.id.lay_loudness_sw2).setVisibility(View.GONE);
        DspDataManager.getHandler().getSoundEffect().bindSubBass(this.sb1ValueText, this.sb2ValueText, this.eqSb1Switch, this.eqSb2Switch, this.subBass1SeekBar, this.subBass2SeekBar);
        this.checkBox1 = findViewById(R.id.eq_checbox_1);
        this.checkBox2 = findViewById(R.id.eq_checbox_2);
        this.checkBox3 = findViewById(R.id.eq_checbox_3);
        this.checkBox4 = findViewById(R.id.eq_checbox_4);
        this.checkBox1.setVisibility(View.INVISIBLE);
        this.checkBox2.setVisibility(View.INVISIBLE);
        this.checkBox3.setVisibility(View.INVISIBLE);
        this.checkBox4.setVisibility(View.INVISIBLE);
        // true keeps the stored gains and only redraws the four channel bars.
        applyBalanceIfNeeded(true);
        initModeItems();
        this.gridView = findViewById(R.id.ap3768_grisview);
        this.gridAdapter = new ImageAdapter(this, this.modeItems, null);
        this.gridView.setAdapter(this.gridAdapter);
        this.gridView.setOnItemClickListener(this);
        // Nine slots indexed by filter type. Slots 5 and 6 stay null and are skipped by the null
        // checks here and in setDspImages.
        this.dspTypeImages = new ImageView[9];
        this.dspTypeImages[0] = findViewById(R.id.ap3768_dsp_imget_ls);
        this.dspTypeImages[1] = findViewById(R.id.ap3768_dsp_imget_perk);
        this.dspTypeImages[2] = findViewById(R.id.ap3768_dsp_imget_hs);
        this.dspTypeImages[3] = findViewById(R.id.ap3768_dsp_imget_blpf);
        this.dspTypeImages[4] = findViewById(R.id.ap3768_dsp_imget_bhpf);
        this.dspTypeImages[7] = findViewById(R.id.ap3768_dsp_imget_hc);
        this.dspTypeImages[8] = findViewById(R.id.ap3768_dsp_imget_lc);
        int i = 0;
        while (true) {
            ImageView[] images = this.dspTypeImages;
            if (i >= images.length) {
                break;
            }
            if (images[i] != null) {
                images[i].setOnClickListener(this);
            }
            i++;
        }
        this.dspEqImage = findViewById(R.id.ap3768_dsp_imget_eq);
        this.dspGainImage = findViewById(R.id.ap3768_dsp_imget_gain);
        this.dspEqImage.setOnClickListener(this);
        this.dspGainImage.setOnClickListener(this);
        this.minScaleText = findViewById(R.id.min_scale);
        this.maxScaleText = findViewById(R.id.max_scale);
        this.prevImage = findViewById(R.id.ap3768_pre);
        this.nextImage = findViewById(R.id.ap3768_next);
        this.prevImage.setOnClickListener(this);
        this.nextImage.setOnClickListener(this);
        this.layoutTop = findViewById(R.id.ap3768_layout_top);
        this.layoutBottom = findViewById(R.id.ap3768_layout_bottom);
        this.loudSwitchLayout = findViewById(R.id.eq3_loud_switch);
        this.loudShowImage = findViewById(R.id.eq3_loud_show);
        this.loudShowImage.setOnClickListener(this);
        // Only the scroll view of the current orientation is looked up.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.show7900Text = findViewById(R.id.show_7900);
            this.isPortrait = false;
            this.landscapeScroll = findViewById(R.id.eq_sound_effect_scrollciew_land);
            this.portraitScroll = null;
            Logger.info("eq_sound_effect_scrollciew_land:" + this.landscapeScroll.canScrollHorizontally(4) + "_" + this.landscapeScroll.canScrollHorizontally(8));
            this.loudSwitchLayout.setVisibility(View.GONE);
            this.show7900Text.setVisibility(View.GONE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.isPortrait = true;
            this.portraitScroll = findViewById(R.id.eq_sound_effect_scrollciew);
            Logger.info("eq_sound_effect_scrollciew:" + this.portraitScroll.canScrollVertically(2) + "_" + this.portraitScroll.canScrollVertically(1));
            this.loudSwitchLayout.setVisibility(View.INVISIBLE);
        }
        // Loudness 1 shows the on switch; any other value shows off.
        this.loudShowImage.setImageResource(DspDataManager.getHandler().getLoudness() == 1 ? R.mipmap.switch_on : R.mipmap.switch_off);
        hideShields();
        initHlpControls();
        selectModeIndex(DspDataManager.getHandler().getEqMode());
        refreshScaleLabels();
        updateCoordinateArea();
        // what 0 only triggers updateScrollArrows once, half a second after setup.
        this.repeatHandler.sendEmptyMessageDelayed(0, 500L);
        initEqControls();
        // Restores the tab kept in the static field, DSP by default.
        onBottomTabSelected(selectedBottomButtonId);
    }

    /**
     * Rebuilds one row per equalizer band. It clears the holders and views, inflates the row
     * layout for the chip, binds it from the model, and adds listeners that capture the band
     * index. A bar drag sends the band at currentBand, so onStartTrackingTouch makes this band
     * current first.
     */
    public void initSeekBarRows() {
        int length = this.eqManager.getEqualizerBands().length;
        Logger.info("==============init  initSeekBar len:" + length + " data len:" + this.bandHolders.size());
        this.bandHolders.clear();
        this.frequencyDataLayout.removeAllViews();
        for (int i = 0; i < length; i++) {
            LayoutInflater inflater;
            int layoutId;
            // Chip 104 or dual uses a different row layout; both layouts are read through the same
            // view ids below.
            if (DspDataManager.isChip104OrDual()) {
                inflater = LayoutInflater.from(this);
                layoutId = R.layout.dsp5301_seekbar;
            } else {
                inflater = LayoutInflater.from(this);
                layoutId = R.layout.ap3768_seekbar;
            }
            final View rowView = inflater.inflate(layoutId, null);
            // The row is inflated with no parent, so it has no layout params until addView at the
            // end of this iteration; the posted runnable runs after that. Rows fill the width in
            // portrait and the height in landscape.
            rowView.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rowView.getLayoutParams();
                    if (FY5_EQActivity.this.isPortrait) {
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    rowView.setLayoutParams(layoutParams);
                }
            });
            final BandViewHolder bandViewHolder = new BandViewHolder();
            bandViewHolder.seekBar = rowView.findViewById(R.id.ap3768_seekbar);
            bandViewHolder.nameText = rowView.findViewById(R.id.ap2768_name);
            bandViewHolder.serialText = rowView.findViewById(R.id.ap2768_serialnumber);
            bandViewHolder.showText = rowView.findViewById(R.id.ap2768_show);
            bandViewHolder.shieldText = rowView.findViewById(R.id.ap3768_shield);
            bandViewHolder.layout = rowView.findViewById(R.id.ap3768_layout1);
            bandViewHolder.nameQText = rowView.findViewById(R.id.ap2768_name_q);
            this.bandHolders.add(bandViewHolder);
            bindBandRow(i, bandViewHolder);
            // One-element array, so the anonymous listener can update it. It holds this row's last
            // sent progress, separate from every other row.
            final int[] lastSent = {0};
            final int band = i;
            bandViewHolder.seekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekChangeListener() {
                @Override
                public void onProgressChanged(VerticalSeekBar verticalSeekBar, int progress, boolean fromUser) {
                    lastProgressTime = System.currentTimeMillis();
                    if (fromUser && lastSent[0] != progress) {
                        lastSent[0] = progress;
                        Logger.debug(" progress max:" + verticalSeekBar.getMax() + " :" + progress);
                        if (DspDataManager.getHandler().isPresetMode()) {
                            selectEqMode(DspDataManager.getHandler().getEqMode(), false);
                        }
                        eqManager.getEqualizer().getFreqDatas()[band].setGain(progress);
                        // Shows the gain centred on zero: with a range of 24, progress 6 shows -6.
                        bandViewHolder.showText.setText("" + (progress - EqData.gainRange / 2));
                        sendEqBand(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(VerticalSeekBar verticalSeekBar) {
                    // Release resends the final value with sendData, even when it matches the last
                    // value sent.
                    lastSent[0] = verticalSeekBar.getProgress();
                    bandViewHolder.showText.setText("" + (lastSent[0] - EqData.gainRange / 2));
                    eqManager.getEqualizer().getFreqDatas()[band].setGain(lastSent[0]);
                    sendEqBand(false);
                }

                @Override
                public void onStartTrackingTouch(VerticalSeekBar verticalSeekBar) {
                    if (DspDataManager.getHandler().currentBand != band) {
                        DspDataManager.getHandler().currentBand = band;
                        FY5_EQActivity.this.updateFrequencySelection();
                    }
                }
            });
            bandViewHolder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the pop-up for this band's frequency (type 1); the result comes back
                    // through balanceListener.
                    balanceView.show(1, eqManager.getEqualizer().getFreqDatas()[band].getFrequency(), band);
                }
            });
            bandViewHolder.nameQText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    balanceView.show(0, eqManager.getEqualizer().getFreqDatas()[band].getQValue(), band);
                }
            });
            bandViewHolder.shieldText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            this.frequencyDataLayout.addView(rowView);
        }
    }

    /**
     * The name array and the two icon arrays used here share one order: standard, jazz, pop,
     * classical, vocal, rock, metal, electronic, user. So grid position 8 is the user mode that
     * onItemClick treats specially.
     */
    public void initModeItems() {
        if (this.modeItems.size() == 0) {
            for (int i = 0; i < this.soundModeNamesAlt.length; i++) {
                this.modeItems.add(new EqModeItem(this.soundModeNamesAlt[i], this.soundModePreIconsAlt[i], this.soundModeRunIcons[i]));
            }
        }
    }

    public void sendDspCmd() {
        DeviceCommands.sendData(DspDataManager.getHandler().getSoundEffect().getFilterCommand());
    }

    /**
     * Writes the stored balance point into bytes 3 and 4, shifted by 7 so -7 to 7 becomes 0 to 14;
     * example: x -3 and y 5 give 4 and 12. The value is truncated toward zero before the shift, so
     * x -2.6 sends 5.
     */
    public void sendBalanceData(boolean immediately) {
        BalanceData balanceData = DspDataManager.getHandler().getBalanceData();
        // Writes into the array held by DeviceCommands.balanceFadeCommand, so each call overwrites the
        // bytes set by the previous one.
        byte[] cmd = DeviceCommands.balanceFadeCommand;
        cmd[3] = (byte) ((byte) (int) balanceData.getX() + 7);
        cmd[4] = (byte) ((byte) (int) balanceData.getY() + 7);
        Logger.debug("Blance Fad:" + cmd[3] + "_" + cmd[4]);
        if (immediately) {
            DeviceCommands.sendDataImmediately(cmd);
        } else {
            DeviceCommands.sendData(cmd);
        }
    }

    public void sendBalanceDataFlag(boolean immediately) {
        sendBalanceData(immediately);
    }

    /**
     * Sends the band at the handler's currentBand, which callers set before calling. immediately
     * picks sendDataImmediately over sendData.
     */
    public void sendEqBand(boolean immediately) {
        EqData.FreqData freqData = eqManager.getEqualizerBand(DspDataManager.getHandler().currentBand);
        Logger.debug("cmd eq:" + freqData);
        if (immediately) {
            DeviceCommands.sendDataImmediately(freqData.buildFrame());
        } else {
            DeviceCommands.sendData(freqData.buildFrame());
        }
    }

    /**
     * Redraws every panel from the model, for example after a reset. The thumb is first centred,
     * then refreshPosition moves it to the stored coordinate when the stored position is 0 to 4.
     */
    public void refreshAll() {
        Logger.info("Initialization:" + DspDataManager.getChipId());
        selectModeIndex(DspDataManager.getHandler().getEqMode());
        this.compressorSeekBar.setProgress(DspDataManager.getHandler().soundEffect.getCompression());
        this.subBass1SeekBar.setProgress(DspDataManager.getHandler().soundEffect.getSb1());
        this.subBass2SeekBar.setProgress(DspDataManager.getHandler().soundEffect.getSb2());
        this.hlpView.reload();
        updateHlpData();
        this.surroundController.refresh();
        hideShields();
        refreshBandViews();
        moveThumbTo(0.0f, 0.0f);
        applyBalanceIfNeeded(true);
        refreshPosition();
        refreshChannelMode();
    }

    /**
     * Marks the frequency and Q labels of the current band and records that band in lastBandIndex,
     * so refreshBandViews later sees no change. A currentBand of -1 marks nothing.
     */
    public void updateFrequencySelection() {
        Logger.info("===setCurrentOperatingFrequency====");
        this.lastBandIndex = DspDataManager.getHandler().currentBand;
        Logger.info("FrequencyBand:" + DspDataManager.getHandler().currentBand);
        for (int i = 0; i < this.bandHolders.size(); i++) {
            ((BandViewHolder) this.bandHolders.get(i)).nameText.setSelected(i == DspDataManager.getHandler().currentBand);
            ((BandViewHolder) this.bandHolders.get(i)).nameQText.setSelected(i == DspDataManager.getHandler().currentBand);
        }
    }

    /**
     * Rebuilds the rows when the model's band count differs from the holder count, then rebinds
     * each row. If lastBandIndex differs from currentBand, it moves the frequency label highlight
     * from one to the other. Indexes out of range, such as -1 after setEqMode, are skipped.
     */
    public void refreshBandViews() {
        if (this.eqManager.getEqualizerBands().length != this.bandHolders.size()) {
            initSeekBarRows();
        }
        for (int i = 0; i < this.bandHolders.size(); i++) {
            bindBandRow(i, (BandViewHolder) this.bandHolders.get(i));
            refreshDspType();
        }
        if (this.lastBandIndex != DspDataManager.getHandler().currentBand) {
            int previous = this.lastBandIndex;
            if (previous != -1 && previous >= 0 && previous < this.bandHolders.size()) {
                Logger.info("=========unselect=============:" + this.lastBandIndex);
                ((BandViewHolder) this.bandHolders.get(this.lastBandIndex)).nameText.setSelected(false);
            }
            this.lastBandIndex = DspDataManager.getHandler().currentBand;
            int current = this.lastBandIndex;
            if (current >= 0 && current < this.bandHolders.size()) {
                Logger.info("=========select=============" + this.lastBandIndex);
                ((BandViewHolder) this.bandHolders.get(this.lastBandIndex)).nameText.setSelected(true);
            }
        }
    }

    /**
     * Gives image index selected the selected background and every other image the normal one; an
     * index with no image leaves none selected.
     */
    public void setDspImages(int selected) {
        for (int i = 0; i < this.dspTypeImages.length; i++) {
            ImageView imageView = this.dspTypeImages[i];
            if (imageView != null) {
                imageView.setImageResource(selected == i ? R.mipmap.dsp_type_backgroud_pre : R.mipmap.dsp_type_backgroud_run);
            }
        }
    }

    /**
     * A stored filter type inside codeMap's range is translated to an image index; any other value
     * is used as it is.
     */
    public void setDspBackground(int type) {
        if (type >= 0 && type < PacketUtil.codeMap.length) {
            type = PacketUtil.codeMap[type];
        }
        setDspImages(type);
    }

    /**
     * For any button but reset: records the tab, restores every tab's icon and text colour, and
     * hides every panel; the switch then highlights and shows the chosen one. Reset skips that and
     * acts on the tab already selected. An unknown id is still recorded and only clears the
     * screen.
     */
    public void onBottomTabSelected(int buttonId) {
        if (buttonId != R.id.eq_buttom_reset) {
            selectedBottomButtonId = buttonId;
            this.balanceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_balance, 0, 0);
            this.dspButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_dsp, 0, 0);
            this.soundEffectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_sound_effect, 0, 0);
            this.delayButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_delay, 0, 0);
            this.bassBoosterButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.bass_booster_n, 0, 0);
            this.bassBoosterButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            this.hlpfButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_hlpf, 0, 0);
            this.delayButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            this.balanceButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            this.dspButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            this.hlpfButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            this.soundEffectButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            this.soundEffectLayout.setVisibility(View.GONE);
            this.dspLayout.setVisibility(View.GONE);
            this.balanceLayout.setVisibility(View.GONE);
            this.surroundLayout.setVisibility(View.GONE);
            this.hlpLayout.setVisibility(View.GONE);
            this.positionContentLayout.setVisibility(View.GONE);
            this.boosterLayout.setVisibility(View.GONE);
        }
        Logger.debug(selectedBottomButtonId + " setEQButtomSelect:" + buttonId);
        switch (buttonId) {
            case R.id.eq_buttom_balance:
                this.balanceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_balance_pre, 0, 0);
                this.balanceButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                this.balanceLayout.setVisibility(View.VISIBLE);
                // areaWidth is 0 until measured. The thumb is placed in a posted runnable, so it
                // runs after the now-visible panel has its sizes.
                if (this.areaWidth == 0.0f) {
                    updateCoordinateArea();
                }
                this.thumbImage.post(new Runnable() {
                    @Override
                    public void run() {
                        FY5_EQActivity.this.updateThumbPosition();
                    }
                });
                return;
            case R.id.eq_buttom_bass_booster:
                this.boosterLayout.setVisibility(View.VISIBLE);
                DspDataManager.getHandler().getBassBooster().refresh();
                this.bassBoosterButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.bass_booster_s, 0, 0);
                this.bassBoosterButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                return;
            case R.id.eq_buttom_delay:
                this.delayButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.sourround_p, 0, 0);
                this.delayButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                this.positionContentLayout.setVisibility(View.VISIBLE);
                this.surroundController.refresh();
                return;
            case R.id.eq_buttom_dsp:
                this.dspButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_dsp_pre, 0, 0);
                this.dspButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                this.dspLayout.setVisibility(View.VISIBLE);
                return;
            case R.id.eq_buttom_reset: {
                int type;
                int value;
                // Picks the section (type) and value bytes of the reset command from the open tab.
                // Balance, bass booster and delay reset their model first and send the channel
                // mode as the value.
                switch (selectedBottomButtonId) {
                    case R.id.eq_buttom_balance:
                        DspDataManager.getHandler().getBalanceData().reset();
                        value = DspDataManager.getHandler().getBalanceData().getChannelMode();
                        type = 3;
                        break;
                    case R.id.eq_buttom_bass_booster:
                        DspDataManager.getHandler().getBassBooster().reset();
                        value = DspDataManager.getHandler().getBalanceData().getChannelMode();
                        type = 1;
                        break;
                    case R.id.eq_buttom_delay:
                        DspDataManager.getHandler().resetDelay();
                        value = DspDataManager.getHandler().getBalanceData().getChannelMode();
                        type = 4;
                        break;
                    case R.id.eq_buttom_dsp:
                        DspDataManager.getHandler().reset();
                        // falls through
                    default:
                        type = 0;
                        value = 0;
                        break;
                    case R.id.eq_buttom_sound_hlpf: {
                        int hlpType = DspDataManager.getHandler().getHlpData().getSpeakType();
                        value = hlpTypeSlopeMap[hlpType];
                        AppLog.log("type:" + hlpType + " map:" + value);
                        type = 2;
                        break;
                    }
                }
                // Reset request for the current tab: header, command 10, section, value
                byte[] command = {90, 70, 10, (byte) type, (byte) value, 0};
                DeviceCommands.clearQueue();
                DeviceCommands.sendData(command);
                DeviceCommands.sendData(command);
                // Redraws all panels from the model, including the sections that were just reset.
                refreshAll();
                return;
            }
            case R.id.eq_buttom_sound_effect:
                this.soundEffectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_sound_pre, 0, 0);
                this.soundEffectButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                this.soundEffectLayout.setVisibility(View.VISIBLE);
                return;
            case R.id.eq_buttom_sound_hlpf:
                this.hlpfButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.hlpf_d, 0, 0);
                this.hlpfButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                this.hlpLayout.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
    }

    /**
     * Labels the bar ends as minus and plus gainRange/2 (for example -12 and 12 for a range of 24)
     * and rebinds the rows, whose bars use gainRange as their max.
     */
    public void refreshScaleLabels() {
        this.minScaleText.setText("" + -EqData.gainRange / 2);
        this.maxScaleText.setText("" + EqData.gainRange / 2);
        refreshBandViews();
    }

    @Override
    public void onProgressChanged(VerticalSeekBar verticalSeekBar, int progress, boolean fromUser) {
        // Only user changes with a new value are sent. setProgress calls from the refresh methods
        // arrive with fromUser false.
        if (fromUser && this.lastProgress != progress) {
            // One field shared by every bar that uses this listener. On release it is set to the
            // released bar's own progress, which is resent.
            this.lastProgress = progress;
            updateBandValue(verticalSeekBar.getId(), progress, true);
        }
    }

    @Override
    public void onDataReceived(byte[] data, int what) {
        Logger.debug("==on data:" + what + " type:" + data[4]);
        if (what == 6) {
            int type = DeviceCommands.toUnsigned(data[4]);
            if (type == 0) {
                for (int i = 0; i < data.length; i++) {
                    byte value = data[i];
                }
                if (this.gridAdapter != null) {
                    selectModeIndex(DspDataManager.getHandler().getEqMode());
                    hideShields();
                    refreshScaleLabels();
                }
            } else if (type == 1) {
                Logger.info("disdance:" + (System.currentTimeMillis() - this.lastProgressTime));
                refreshBandViews();
            } else if (type == 2) {
                this.surroundController.refresh();
            } else if (type == 3) {
                updatePositionSelection(DspDataManager.getHandler().getBalanceData().getPosition());
            } else if (type == 4 || type == 5) {
                updateThumbPosition();
            } else if (type == 7) {
                onSpeakChanged(false);
            }
        }
    }

    /**
     * Gain bars run 0..24 and show progress - 12 dB (-12..12). Delay bars run 0..18 and show the
     * progress as ms. immediately picks sendNow (while dragging) over send (release). Both sub-bass
     * bars go out in one command from SoundSettings.
     */
    public void updateBandValue(int seekBarId, int progress, boolean immediately) {
        TextView textView;
        StringBuilder sb;
        Logger.debug("setProgressChanged:" + progress);
        switch (seekBarId) {
            // Channel index per bar: bottom left 0, bottom right 1, top left 2, top right 3, the
            // same corners applyBalance uses.
            case R.id.eq_bottom_left_progressbar1:
                DspDataManager.getHandler().getBalanceData().getChannels()[0].setGain(progress);
                sendChannelCommand(0, immediately);
                textView = this.bottomLeftValueText1;
                sb = new StringBuilder();
                sb.append("");
                sb.append(progress - 12);
                sb.append("dB");
                break;
            case R.id.eq_bottom_left_progressbar2:
                DspDataManager.getHandler().getBalanceData().getChannels()[0].setDelay(progress);
                sendChannelCommand(0, immediately);
                textView = this.bottomLeftValueText2;
                sb = new StringBuilder();
                sb.append("");
                sb.append(progress);
                sb.append("ms");
                break;
            case R.id.eq_bottom_right_progressbar1:
                DspDataManager.getHandler().getBalanceData().getChannels()[1].setGain(progress);
                sendChannelCommand(1, immediately);
                textView = this.bottomRightValueText;
                sb = new StringBuilder();
                sb.append("");
                sb.append(progress - 12);
                sb.append("dB");
                break;
            case R.id.eq_bottom_right_progressbar2:
                DspDataManager.getHandler().getBalanceData().getChannels()[1].setDelay(progress);
                sendChannelCommand(1, immediately);
                textView = this.bottomRightValueText2;
                sb = new StringBuilder();
                sb.append("");
                sb.append(progress);
                sb.append("ms");
                break;
            // Sound-effect bars store the value and send without setting a label here; their
            // labels were handed to SoundEffect in initViews.
            case R.id.eq_dynamic_comp:
                DspDataManager.getHandler().getSoundEffect().setCompression(progress);
                sendCompressor(immediately);
                return;
            case R.id.eq_sb1:
                DspDataManager.getHandler().getSoundEffect().setSb1(progress);
                sendSubBassCommand(immediately);
                return;
            case R.id.eq_sb2:
                DspDataManager.getHandler().getSoundEffect().setSb2(progress);
                sendSubBassCommand(immediately);
                return;
            case R.id.eq_top_left_progressbar1:
                DspDataManager.getHandler().getBalanceData().getChannels()[2].setGain(progress);
                sendChannelCommand(2, immediately);
                textView = this.topLeftValueText1;
                sb = new StringBuilder();
                sb.append("");
                sb.append(progress - 12);
                sb.append("dB");
                break;
            case R.id.eq_top_left_progressbar2:
                DspDataManager.getHandler().getBalanceData().getChannels()[2].setDelay(progress);
                sendChannelCommand(2, immediately);
                textView = this.topLeftValueText2;
                sb = new StringBuilder();
                sb.append("");
                sb.append(progress);
                sb.append("ms");
                break;
            case R.id.eq_top_right_progressbar1:
                DspDataManager.getHandler().getBalanceData().getChannels()[3].setGain(progress);
                sendChannelCommand(3, immediately);
                textView = this.topRightValueText1;
                sb = new StringBuilder();
                sb.append("");
                sb.append(progress - 12);
                sb.append("dB");
                break;
            case R.id.eq_top_right_progressbar2:
                DspDataManager.getHandler().getBalanceData().getChannels()[3].setDelay(progress);
                sendChannelCommand(3, immediately);
                textView = this.topRightValueText2;
                sb = new StringBuilder();
                sb.append("");
                sb.append(progress);
                sb.append("ms");
                break;
            default:
                return;
        }
        textView.setText(sb.toString());
    }

    /**
     * Moves the thumb one balance unit per arrow press. The pixel size of one unit comes from
     * mapping (1,1) and (2,2); its y part is negative because balance y grows upward, so the top
     * arrow adds it (moving up) and the bottom arrow subtracts it. Example: a 260-pixel span gives
     * about 18.6 pixels per unit. The new centre is then stored and sent.
     */
    public void moveThumb(int viewId) {
        PointF coord00 = thumbToCoord(1.0f, 1.0f);
        PointF coord11 = thumbToCoord(2.0f, 2.0f);
        if (coord00 == null || coord11 == null) {
            return;
        }
        PointF pointF = new PointF(coord11.x - coord00.x, coord11.y - coord00.y);
        switch (viewId) {
            case R.id.ap3768_bottom_imageview:
                layoutThumb(this.thumbImage.getLeft(), this.thumbImage.getTop() - pointF.y);
                break;
            case R.id.ap3768_left_imageview:
                layoutThumb(this.thumbImage.getLeft() - pointF.x, this.thumbImage.getTop());
                break;
            case R.id.ap3768_right_imageview:
                layoutThumb(this.thumbImage.getLeft() + pointF.x, this.thumbImage.getTop());
                break;
            case R.id.ap3768_top_imageview:
                layoutThumb(this.thumbImage.getLeft(), this.thumbImage.getTop() + pointF.y);
                break;
            default:
                break;
        }
        moveThumbToPoint(this.thumbImage.getLeft() + (this.thumbImage.getWidth() / 2), this.thumbImage.getTop() + (this.thumbImage.getHeight() / 2));
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar verticalSeekBar) {
        this.lastProgress = verticalSeekBar.getProgress();
        updateBandValue(verticalSeekBar.getId(), this.lastProgress, false);
    }

    /**
     * The max is set before the progress, so the bar's range is already gainRange when the stored
     * gain is applied.
     */
    public void bindBandRow(int band, BandViewHolder bandViewHolder) {
        EqData.FreqData freqData = eqManager.getEqualizerBands()[band];
        bandViewHolder.nameText.setText(freqData.getFreqText());
        bandViewHolder.nameQText.setVisibility(View.VISIBLE);
        bandViewHolder.seekBar.setMax(EqData.gainRange);
        bandViewHolder.showText.setText(freqData.getGainText());
        bandViewHolder.nameQText.setText(freqData.getQText());
        bandViewHolder.seekBar.setProgress(freqData.getGain());
    }

    /**
     * Hides the shield label of every existing band row.
     */
    public void hideShields() {
        for (int i = 0; i < this.bandHolders.size(); i++) {
            ((BandViewHolder) this.bandHolders.get(i)).shieldText.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a balance point to a pixel centre. The target rect is the area inset by half the thumb
     * on each side, so a point at the edge of the range still keeps the whole thumb inside. Both
     * axes use areaWidth, the side of the square area.
     */
    PointF thumbToCoord(float x, float y) {
        RectF from=thumbBounds;
        RectF to=new RectF(thumbImage.getWidth()/2,thumbImage.getHeight()/2,
                areaWidth-thumbImage.getWidth()/2,areaWidth-thumbImage.getHeight()/2);
        return mapPointToCoord(from,to,x,y);
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar verticalSeekBar) {
    }

    /**
     * Converts the mapped centre to the thumb's top-left corner before layout; nothing moves when
     * the mapping returns null.
     */
    void moveThumbTo(float x,float y){
        Logger.debug("transmitThumbToCoord:" + x + "_" + y);
        PointF pf=thumbToCoord(x,y);
        if(pf!=null){
            layoutThumb(pf.x-thumbImage.getWidth()/2,pf.y-thumbImage.getHeight()/2);
        }
    }

    /**
     * Clamps the top-left corner so the thumb stays inside the square of side areaWidth, then lays
     * the thumb out directly. Example: areaWidth 300 and a 40-pixel thumb keep left and top within
     * 0 to 260.
     */
    void layoutThumb(float left,float top){
        if(thumbImage!=null){
            if(left<0){
                left=0;
            }
            if(left>areaWidth-thumbImage.getWidth()){
                left=areaWidth-thumbImage.getWidth();
            }
            if(top<0){
                top=0;
            }
            if(top>areaWidth-thumbImage.getHeight()){
                top=areaWidth-thumbImage.getHeight();
            }
            thumbImage.layout((int)left,(int)top,(int)left+thumbImage.getWidth(),(int)top+thumbImage.getHeight());
        }
    }

    /**
     * Stores the balance point under pixel (x, y) without rounding and sends it with sendData.
     */
    void moveThumbToPoint(int x,int y){
        PointF pf=coordToPoint(x,y);
        if(pf!=null){
            DspDataManager.getHandler().getBalanceData().setCoordinate(pf.x,pf.y);
            sendBalanceDataFlag(false);
        }
    }

    /**
     * Top-left bars show channel 2; the other three refresh methods use channels 3, 0 and 1.
     */
    public void refreshTopLeftBand() {
        BalanceData.DeviceConfig config = DspDataManager.getHandler().getBalanceData().getChannels()[2];
        this.topLeftValueText1.setText(config.getGainText());
        this.topLeftSeekBar1.setProgress(config.getGain());
        this.topLeftValueText2.setText("" + config.getDelayMs());
        this.topLeftSeekBar2.setProgress(config.getDelay());
    }

    public void refreshTopRightBand() {
        BalanceData.DeviceConfig config = DspDataManager.getHandler().getBalanceData().getChannels()[3];
        this.topRightValueText1.setText(config.getGainText());
        this.topRightSeekBar1.setProgress(config.getGain());
        this.topRightValueText2.setText("" + config.getDelayMs());
        this.topRightSeekBar2.setProgress(config.getDelay());
    }

    public void refreshBottomLeftBand() {
        BalanceData.DeviceConfig config = DspDataManager.getHandler().getBalanceData().getChannels()[0];
        this.bottomLeftValueText1.setText(config.getGainText());
        this.bottomLeftSeekBar1.setProgress(config.getGain());
        this.bottomLeftValueText2.setText("" + config.getDelayMs());
        this.bottomLeftSeekBar2.setProgress(config.getDelay());
    }

    public void refreshBottomRightBand() {
        BalanceData.DeviceConfig config = DspDataManager.getHandler().getBalanceData().getChannels()[1];
        this.bottomRightValueText.setText(config.getGainText());
        this.bottomRightSeekBar1.setProgress(config.getGain());
        this.bottomRightValueText2.setText("" + config.getDelayMs());
        this.bottomRightSeekBar2.setProgress(config.getDelay());
    }

    public void sendSubBassCommand(boolean immediately) {
        if (immediately) {
            DeviceCommands.sendDataImmediately(DspDataManager.getHandler().getSoundEffect().getSubBassCommand());
        } else {
            DeviceCommands.sendData(DspDataManager.getHandler().getSoundEffect().getSubBassCommand());
        }
    }

    /**
     * Width becomes the smaller of the thumb area's width and height, height its full height, and
     * areaWidth follows; example: 400×300 gives width 300. Layout params are set only when the
     * size changed, since setting them requests another layout, which calls back here through
     * onGlobalLayout. Finally the thumb and position buttons are redrawn.
     */
    public void updateCoordinateArea() {
        Logger.info("updataCoordinateArea widht:" + this.areaWidth + "_" + this.thumbArea.getWidth() + "_" + this.thumbArea.getHeight());
        ViewGroup.LayoutParams layoutParams = this.coordinateArea.getLayoutParams();
        layoutParams.width = this.thumbArea.getWidth() > this.thumbArea.getHeight() ? this.thumbArea.getHeight() : this.thumbArea.getWidth();
        layoutParams.height = this.thumbArea.getHeight();
        if (this.areaWidth != layoutParams.width || this.areaHeight != layoutParams.height) {
            this.areaWidth = layoutParams.width;
            this.areaHeight = layoutParams.height;
            Logger.info("update  thumb layout:" + this.areaWidth + "_" + this.areaHeight);
            this.coordinateArea.setLayoutParams(layoutParams);
        }
        // Rect of allowed thumb centres: the square inset by half the thumb on each side.
        RectF rectF = new RectF(this.thumbImage.getWidth() / 2, this.thumbImage.getHeight() / 2, this.areaWidth - (this.thumbImage.getWidth() / 2), this.areaWidth - (this.thumbImage.getHeight() / 2));
        this.toCoordMatrix = new Matrix();
        this.toCoordMatrix.setRectToRect(this.thumbBounds, rectF, Matrix.ScaleToFit.FILL);
        this.fromCoordMatrix = new Matrix();
        this.fromCoordMatrix.setRectToRect(rectF, this.thumbBounds, Matrix.ScaleToFit.FILL);
        updateThumbPosition();
        refreshPosition();
    }

    /**
     * The same command carries the loudness and surround switches, so their clicks in onClick send
     * it too.
     */
    public void sendCompressor(boolean immediately) {
        if (immediately) {
            DeviceCommands.sendDataImmediately(DspDataManager.getHandler().getSoundEffect().getCompressorCommand());
        } else {
            DeviceCommands.sendData(DspDataManager.getHandler().getSoundEffect().getCompressorCommand());
        }
    }

    /**
     * Euclidean distance between the stored balance point and (x, y). From the centre to any
     * corner it is 7√2, about 9.9.
     */
    public double distanceToBalance(double x, double y) {
        double dx = DspDataManager.getHandler().getBalanceData().getX() - x;
        double dy = DspDataManager.getHandler().getBalanceData().getY() - y;
        double distance = Math.sqrt(dx * dx + dy * dy);
        Logger.debug(DspDataManager.getHandler().getBalanceData().getX() + "_" + DspDataManager.getHandler().getBalanceData().getY() + ":" + x + "_" + y + "=" + distance);
        return distance;
    }

    /**
     * Inverse of mapPointToCoord: clamps a pixel into from, then scales it into to. With to =
     * thumbBounds, the pixel top maps to 7 and the bottom to -7. Example with from spanning 20 to
     * 280: x 280 gives 7, and y 85 gives 7 - 14·65/260 = 3.5. Returns null when a rect is missing.
     */
    PointF mapCoordToPoint(RectF from, RectF to, float x, float y){
        if (from == null || to == null) {
            return null;
        }
        PointF pointF = new PointF(0.0f, 0.0f);
        float left = from.left;
        float top = from.top;
        float right = from.right;
        float bottom = from.bottom;
        if (x < left) {
            x = left;
        }
        if (x > right) {
            x = right;
        }
        if (y < top) {
            y = top;
        }
        if (y > bottom) {
            y = bottom;
        }
        pointF.x = to.left + (((to.right - to.left) * (x - left)) / (right - left));
        pointF.y = to.top + (((to.bottom - to.top) * (y - top)) / (bottom - top));
        return pointF;
    }

    /**
     * Maps a pixel centre to a balance point, using the same inset rect as thumbToCoord.
     */
    PointF coordToPoint(float x, float y) {
        RectF from = new RectF(thumbImage.getWidth() / 2, thumbImage.getHeight() / 2, areaWidth - (thumbImage.getWidth() / 2), areaWidth - (thumbImage.getHeight() / 2));
        RectF to = thumbBounds;
        return mapCoordToPoint(from, to, x, y);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int id = compoundButton.getId();
        int channel = 4;
        if (id != R.id.eq_checbox_1) {
            if (id != R.id.eq_checbox_2) {
                if (id == R.id.eq_checbox_3) {
                    channel = 2;
                } else if (id != R.id.eq_checbox_4) {
                    return;
                } else {
                    channel = 3;
                }
            } else {
                channel = 5;
            }
        }
        setChannelPhase(channel, isChecked ? 1 : 0);
    }

    @Override
    public void onClick(View view) {
        Logger.info("v click:" + view);
        int id = view.getId();
        if (id == 0) {
            return;
        }
        switch (id) {
            case R.id.ap3768_bottom_imageview:
            case R.id.ap3768_left_imageview:
            case R.id.ap3768_right_imageview:
            case R.id.ap3768_top_imageview:
                moveThumb(view.getId());
                return;
            case R.id.img_equal_loudness_sw:
            case R.id.img_equal_loudness_sw2:
                DspDataManager.getHandler().getSoundEffect().toggleLoudness();
                sendCompressor(false);
                return;
            case R.id.img_equal_sb1_sw:
                DspDataManager.getHandler().getSoundEffect().toggleSb1();
                sendSubBassCommand(false);
                return;
            case R.id.img_equal_sb2_sw:
                DspDataManager.getHandler().getSoundEffect().toggleSb2();
                sendSubBassCommand(false);
                return;
            case R.id.img_sourround_sw:
                DspDataManager.getHandler().getSoundEffect().toggleSurround();
                sendCompressor(false);
                return;
            case R.id.img_hlpf_sw:
                toggleHlp();
                return;
            case R.id.ap3768_dsp_imget_bhpf:
                setDspType(4);
                return;
            case R.id.ap3768_dsp_imget_blpf:
                setDspType(3);
                return;
            case R.id.ap3768_dsp_imget_hc:
                setDspType(7);
                return;
            case R.id.ap3768_dsp_imget_hs:
                setDspType(2);
                return;
            case R.id.ap3768_dsp_imget_lc:
                setDspType(8);
                return;
            case R.id.ap3768_dsp_imget_ls:
                setDspType(0);
                return;
            case R.id.ap3768_dsp_imget_perk:
                setDspType(1);
                return;
            case R.id.ap3768_dsp_imget_eq:
                // Sets the handler's valueMode to 0 here and to 1 for the gain image, then
                // relabels and rebinds the band rows.
                DspDataManager.getHandler().valueMode = 0;
                refreshScaleLabels();
                return;
            case R.id.ap3768_dsp_imget_gain:
                DspDataManager.getHandler().valueMode = 1;
                refreshScaleLabels();
                return;
            // Scrolls 100 pixels forward after layout. The position is kept on the handler in
            // scrollPosition and set to the band layout's size once it reaches that size.
            case R.id.ap3768_next:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    this.landscapeScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DspDataManager.getHandler().scrollPosition < FY5_EQActivity.this.frequencyDataLayout.getWidth()) {
                                DspDataManager.getHandler().scrollPosition = FY5_EQActivity.this.landscapeScroll.getScrollX() + 100;
                            } else {
                                DspDataManager.getHandler().scrollPosition = FY5_EQActivity.this.frequencyDataLayout.getWidth();
                            }
                            FY5_EQActivity.this.landscapeScroll.scrollTo(DspDataManager.getHandler().scrollPosition, FY5_EQActivity.this.landscapeScroll.getScrollY());
                        }
                    });
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.portraitScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DspDataManager.getHandler().scrollPosition < FY5_EQActivity.this.frequencyDataLayout.getHeight()) {
                                DspDataManager.getHandler().scrollPosition = FY5_EQActivity.this.portraitScroll.getScrollY() + 100;
                            } else {
                                DspDataManager.getHandler().scrollPosition = FY5_EQActivity.this.frequencyDataLayout.getHeight();
                            }
                            FY5_EQActivity.this.portraitScroll.scrollTo(FY5_EQActivity.this.portraitScroll.getScrollY(), DspDataManager.getHandler().scrollPosition);
                        }
                    });
                }
                updateScrollArrows();
                return;
            // Scrolls 100 pixels back while the stored position is above 0; otherwise it sets the
            // position to 0.
            case R.id.ap3768_pre:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    this.landscapeScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DspDataManager.getHandler().scrollPosition > 0) {
                                DspDataManager.getHandler().scrollPosition = FY5_EQActivity.this.landscapeScroll.getScrollX() - 100;
                            } else {
                                DspDataManager.getHandler().scrollPosition = 0;
                            }
                            FY5_EQActivity.this.landscapeScroll.scrollTo(DspDataManager.getHandler().scrollPosition, FY5_EQActivity.this.landscapeScroll.getScrollY());
                        }
                    });
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.portraitScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            if (DspDataManager.getHandler().scrollPosition > 0) {
                                DspDataManager.getHandler().scrollPosition = FY5_EQActivity.this.portraitScroll.getScrollY() - 100;
                            } else {
                                DspDataManager.getHandler().scrollPosition = 0;
                            }
                            FY5_EQActivity.this.portraitScroll.scrollTo(FY5_EQActivity.this.portraitScroll.getScrollY(), DspDataManager.getHandler().scrollPosition);
                        }
                    });
                }
                updateScrollArrows();
                return;
            case R.id.bt_2way:
            case R.id.bt_3way:
            case R.id.bt_42way:
                Logger.info("click:");
                onSpeakChanged(true);
                return;
            case R.id.bt_ok:
                Logger.info("bt_okClick");
                return;
            case R.id.eq3_loud_show:
                // Flips loudness between 0 and 1 and updates the icon. It then writes bytes 2 and
                // 3 of the shared DeviceCommands.loudnessCommand array before sending it.
                if (DspDataManager.getHandler().getLoudness() == 0) {
                    this.loudShowImage.setImageResource(R.mipmap.switch_on);
                    DspDataManager.getHandler().setLoudness(1);
                } else {
                    this.loudShowImage.setImageResource(R.mipmap.switch_off);
                    DspDataManager.getHandler().setLoudness(0);
                }
                byte[] command = DeviceCommands.loudnessCommand;
                command[2] = 3;
                command[3] = (byte) DspDataManager.getHandler().getLoudness();
                DeviceCommands.sendData(command);
                return;
            case R.id.eq_buttom_balance:
            case R.id.eq_buttom_bass_booster:
            case R.id.eq_buttom_delay:
            case R.id.eq_buttom_dsp:
            case R.id.eq_buttom_reset:
            case R.id.eq_buttom_sound_effect:
            case R.id.eq_buttom_sound_hlpf:
                onBottomTabSelected(view.getId());
                return;
            case R.id.img_2way_sw:
                this.channelModeDialog.show();
                return;
            case R.id.tv_hlp_hp:
                this.hlpDialog.show(DspDataManager.getHandler().getHlpData(), true);
                return;
            case R.id.tv_hlp_lp:
                this.hlpDialog.show(DspDataManager.getHandler().getHlpData(), false);
                return;
            // The user buttons resend the handler's current EQ mode.
            case R.id.bt_user1:
            case R.id.bt_user2:
            case R.id.bt_user3:
                selectEqMode(DspDataManager.getHandler().getEqMode(), true);
                return;
            default:
                if (!handleSpeakClick(view.getId()) && !handlePosition(view.getId())) {
                    adjustHlp(view.getId(), 1);
                }
                return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        initLayout();
        if (this.popupBalanceView != null) {
            this.popupBalanceView.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initLayout();
        DeviceCommands.setupActivity(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onGlobalLayout() {
        if (this.balanceLayout.getVisibility() == View.VISIBLE) {
            updateCoordinateArea();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        setEqMode(position);
        if (position == 8) {
            onBottomTabSelected(R.id.eq_buttom_dsp);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ModeActivity.setDataSender(null);
        this.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("==onResume==");
        DeviceCommands.applyOrientation(this.rootLayout, getResources().getConfiguration().orientation);
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        ModeActivity.setDataSender(this);
        updateCoordinateArea();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!ModeActivity.isAppInForeground(this)) {
            DeviceCommands.stopSession();
        }
    }
}
