/*
 * Shows an equalizer screen with a presets-and-sliders panel and a square balance pad, and sends
 * each change to the device as a byte packet. All state lives in the shared EqSettings and
 * BalanceData objects from DspDataManager, and the views only mirror it: initViews and refreshView
 * rebuild the display from that state, and sendSettings packs it into DeviceCommands.eqPacket. The
 * pad converts between screen pixels and model coordinates through mapPoint and mapPointInverted,
 * and the model y axis points up. Views must be bound by initViews before refreshView or any send
 * runs, so initViews runs from onCreate and again from onConfigurationChanged.
 */
package com.ixvotix.treo;

import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.audio.DspDataManager;
import app.audio.EqSettings;
import app.eq.listener.OnDataListener;
import app.eq.model.BalanceData;

import com.ixvotix.troe.R;
import com.ixvotix.treo.view.VerticalSeekBar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class EQ3Activity extends AppCompatActivity implements OnDataListener, View.OnClickListener, VerticalSeekBar.OnSeekChangeListener, ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemSelectedListener {

    /**
     * 六个按钮 依次为标准 流行 古典 摇滚 爵士 迪斯科
     */
    private static final int[] presetButtonIds = {R.id.eq3_standard, R.id.eq3_popular,
                                                  R.id.eq3_classical, R.id.eq3_rock,
                                                  R.id.eq3_Jazz, R.id.eq3_club};

    public LinearLayout chipLayout;
    public LinearLayout loudLayout;
    public LinearLayout bassLayout;
    public LinearLayout trebleLayout;
    public LinearLayout midLayout;
    public LinearLayout bottomModeLayout;
    public Spinner cutOffSpinner;
    public LinearLayout loudSwitchLayout;
    public TextView standardButton;
    public TextView classicalButton;
    public TextView jazzButton;
    public TextView popularButton;
    public TextView clubButton;
    public TextView rockButton;
    public VerticalSeekBar seekBar150;
    public VerticalSeekBar seekBar250;
    public VerticalSeekBar seekBar500;
    public VerticalSeekBar seekBar1k;
    public TextView label150;
    public TextView label250;
    public TextView label500;
    public TextView label1k;

    public TextView soundEffectButton;
    public TextView balanceButton;
    /**
     * Static, so the chosen tab outlives this activity instance, and initViews reopens it through
     * switchPanel after recreation or rotation. The reset button's id is never stored here.
     */
    public static int selectedTab = R.id.eq_buttom_sound_effect;

    public TextView resetButton;
    public LinearLayout soundEffectLayout;
    public LinearLayout balanceLayout;

    /**
     * Holds the six preset TextViews in the same order as presetButtonIds, because highlightPreset
     * treats position i as the view for presetButtonIds[i].
     */
    public List presetButtons = new ArrayList();
    public ImageView leftArrow;
    public ImageView rightArrow;
    public ImageView topArrow;
    public ImageView bottomArrow;

    public ImageView loudSwitch;
    public LinearLayout eqPanel;
    public LinearLayout coordinateArea;
    public LinearLayout frequencyLayout;
    public ImageView thumbView;
    public ConstraintLayout rootLayout;

    /**
     * Model frame with left at -xRange/2, right at +xRange/2, top at +yRange/2 and bottom at
     * -yRange/2, so top is numerically greater than bottom. With both ranges at 20 it is (-10, 10,
     * 10, -10). Integer halving means a range of 21 also gives 10.
     */
    RectF modelBounds;
    private BalanceData balanceData;
    private EqSettings settings;

    /**
     * These are the cut-off spinner entries. The selected position is stored as the cut-off index
     * and sent in packet[5] on chips 2 and 3.
     */
    String[] cutOffFrequencies = {"80Hz", "120Hz", "160Hz"};
    /**
     * Side length in pixels of the square coordinate area, taken from eqPanel's height. It stays 0
     * until the runnable posted by updateAreaSize runs. initViews sets it back to 0 so that a new
     * layout is measured again.
     */
    public float areaSize = 0;
    /**
     * Four BandRow entries, where index i matches band value i in settings, bandMaxima[i] and
     * packet[6 + i].
     */
    public List bandRows = new ArrayList();
    /**
     * Progress of the seek bar being dragged, used by onProgressChanged to drop repeated callbacks
     * that carry the same value.
     */
    public int lastProgress = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eq3);
        DeviceCommands.setupActivity(this, false);
        // The handler returned by DspDataManager is shared state, and balanceData is read from it
        // once here. initViews and every later method depend on both fields being set before they
        // run.
        settings = DspDataManager.getHandler();
        balanceData = settings.getBalanceData();
        initViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating replaces every view, so initViews must run again to rebind the view fields
        // and listeners and to refill the lists it clears first.
        setContentView(R.layout.activity_eq3);
        initViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The session stops only when the whole app has left the foreground. Moving to another
        // screen of the app keeps it open.
        if (!ModeActivity.isAppInForeground(this)) {
            DeviceCommands.stopSession();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation is applied again on every resume. The global layout listener is added here
        // and removed in onPause, so layout callbacks reach onGlobalLayout only while the screen
        // is visible.
        DeviceCommands.applyOrientation(rootLayout, getResources().getConfiguration().orientation);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Passes this activity to ModeActivity.setDataSender. refreshView then redraws everything
        // from the shared settings, which may have changed while the screen was paused.
        ModeActivity.setDataSender(this);
        refreshView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * onResume and onDataReceived will call it
     */

    public void refreshView() {
        // The model frame is rebuilt before the thumb is placed, because the X and Y ranges in
        // balanceData may have changed since initViews. placeThumb maps the stored coordinate
        // through this new frame.
        int x = balanceData.getXRange() / 2;
        int y = balanceData.getYRange() / 2;
        modelBounds = new RectF(-x, y, x, -y);
        highlightPreset(presetButtonIds[settings.getPresetIndex()], false);
        updateFrequencyVisibility();
        updateBandRows();
        placeThumb(balanceData.getX(), balanceData.getY());
    }

    public void sendSettings(boolean immediately) {
        // Fills the shared packet array in place. Bytes 0 and 1 are left as they are, so later
        // sends reuse whatever is already there.
        byte[] packet = DeviceCommands.eqPacket;
        // Shifts the rounded model coordinate by half the range so it is never negative. For
        // example, x = -3 with an X range of 20 gives 7, and x = 10 gives 20.
        packet[2] = (byte) (Math.round(balanceData.getX()) +
                            balanceData.getXRange() / 2);

        packet[3] = (byte) (Math.round(balanceData.getY()) +
                            balanceData.getYRange() / 2);

        packet[4] = (byte) settings.getLoudness();

        // Byte 5 depends on the chip. Chips 0 and 1 get the fixed value -18, chips 2 and 3 get the
        // cut-off spinner index (0 to 2), and any other chip leaves the previous byte unchanged.
        if (DspDataManager.isChip0() || DspDataManager.isChip1()) {
            packet[5] = -18;
        } else if (DspDataManager.isChip2() || DspDataManager.isChip3()) {
            packet[5] = (byte) settings.getCutOffIndex();
        }

        // Bytes 6 to 9 carry the raw seek bar progress of bands 0 to 3, not the centred value
        // shown in the labels.
        packet[6] = (byte) settings.getBandValue(0);
        packet[7] = (byte) settings.getBandValue(1);
        packet[8] = (byte) settings.getBandValue(2);
        packet[9] = (byte) settings.getBandValue(3);

        // The preset index is sent only when the mode is 0. Every other mode sends -18 in byte 10.
        if (settings.getMode() == 0) {
            packet[10] = (byte) settings.getPresetIndex();
        } else {
            packet[10] = -18;
        }
        // A true flag goes through sendDataImmediately and is used for live drag updates. A false
        // flag goes through DeviceCommands.sendData.
        if (immediately) {
            DeviceCommands.sendDataImmediately(packet);
        } else {
            DeviceCommands.sendData(packet);
        }
    }


    /**
     * ensure highlight behave as expected
     * @param id the id of button which was clicked
     * @param send true to send the preset to the device.
     */
    private void highlightPreset(int id, boolean send) {
        // The preset index must be between 0 and 5, because the callers at refreshView and
        // initViews index presetButtonIds with it. If the id matches no entry, every button gets
        // the plain background and no index is stored.
        for (int i = 0; i < presetButtonIds.length; i++) {
            // presetButtons must be filled in the same order as presetButtonIds. Index i is both
            // the stored preset index and the byte sent in eqModeCommand[3].
            if (id == presetButtonIds[i]) {
                settings.setPresetIndex(i);//record current preset index in handler.
                ((TextView) presetButtons.get(i)).setBackgroundResource(R.mipmap.eq3_btn_blue_pre);
                if (send) {
                    DeviceCommands.eqModeCommand[3] = (byte) i;
                    DeviceCommands.sendData(DeviceCommands.eqModeCommand);             //upload sound-effect settings which is the result of preset
                }
            } else {
                ((TextView) presetButtons.get(i)).setBackgroundResource(R.drawable.eq3_reset);
            }
        }

    }

    private void updateBandRows() {
        for (int i = 0; i < bandRows.size(); i++) {
            // Row 0, the 150 Hz bar, is shown only for chips 2 and 3. For other chips it is hidden
            // without reading its maximum or value.
            if (i == 0 && DspDataManager.getChipId() != 2 &&
                           DspDataManager.getChipId() != 3) {
                ((BandRow) bandRows.get(i)).getLayout().setVisibility(View.GONE);
            } else {
                updateBand(i);
            }
        }
    }

    public void updateFrequencyVisibility() {

        // The cut-off frequency row appears only for chips 2 and 3, the same chips whose byte 5
        // carries the cut-off index in sendSettings.
        if (DspDataManager.getChipId() == 2 || DspDataManager.getChipId() == 3) {
            frequencyLayout.setVisibility(View.VISIBLE);
        } else {
            frequencyLayout.setVisibility(View.GONE);
        }

        updateLoudSwitch();
        // A mode of 238 hides the bottom preset row. Any other mode shows it.
        if (settings.getMode() == 238) {
            bottomModeLayout.setVisibility(View.GONE);
        } else {
            bottomModeLayout.setVisibility(View.VISIBLE);
        }

    }

    public void updateLoudSwitch() {
        // Setting the spinner from settings can fire onItemSelected. That handler compares the
        // position with the stored index first, so this sync does not send a packet.
        cutOffSpinner.setSelection(settings.getCutOffIndex());
        if (settings.getLoudness() == 238) {
            loudSwitchLayout.setVisibility(View.GONE);
        }
        // Only a loudness of 1 shows the on image. 0, 238 or any other value shows the off image.
        if (settings.getLoudness() == 1) {
            loudSwitch.setImageResource(R.mipmap.switch_on);

        } else {
            loudSwitch.setImageResource(R.mipmap.switch_off);
        }
    }

    public void switchPanel(int id) {
        // The reset button leaves the tab state and both panels untouched and only sends a key.
        // Any other id first clears both tab highlights and hides both panels before the matching
        // case below restores one of them.
        if (id != R.id.eq_buttom_reset) {
            selectedTab = id;
            balanceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_balance, 0, 0);
            soundEffectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_sound_effect, 0, 0);
            balanceButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            soundEffectButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            soundEffectLayout.setVisibility(View.GONE);
            balanceLayout.setVisibility(View.INVISIBLE);
        }

        switch (id) {
            case R.id.eq_buttom_balance:
                balanceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_balance_pre, 0, 0);
                balanceButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                balanceLayout.setVisibility(View.VISIBLE);
                // areaSize is measured here only if it is still 0. The thumb is placed in a posted
                // runnable, so it runs after the newly visible balance layout has been laid out
                // and the thumb has a real width and height.
                if (areaSize == 0) {
                    updateAreaSize();
                }
                thumbView.post(new Runnable() {
                    @Override
                    public void run() {
                        placeThumb(balanceData.getX(), balanceData.getY());
                    }
                });
                break;
            case R.id.eq_buttom_sound_effect:
                soundEffectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_sound_pre, 0, 0);
                soundEffectButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                soundEffectLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.eq_buttom_reset:
                // Sends key code 36 through DeviceCommands.sendKey. No local settings change.
                DeviceCommands.sendKey(36);
                break;
        }

    }

    public void nudgeThumb(int id) {
        // One model unit in screen pixels is measured as the distance between model points (1,1)
        // and (2,2). Because model y is inverted, step.y is negative. For example, 20 units over 260
        // px gives step.x = 13 and step.y = -13, so the top arrow adds step.y and moves the thumb up.
        PointF oneOne = modelToScreen(1, 1);
        PointF twoTwo = modelToScreen(2, 2);

        // mapPointInverted returns null only when a frame is null. This return therefore guards
        // the case where modelBounds has not been set.
        if (oneOne == null || twoTwo == null) {
            return;
        }
        PointF step = new PointF(twoTwo.x - oneOne.x, twoTwo.y - oneOne.y);
        switch (id) {
            case R.id.eq3_left_imageview:
                moveThumb(thumbView.getLeft() - step.x, thumbView.getTop());
                break;
            case R.id.eq3_right_imageview:
                moveThumb(thumbView.getLeft() + step.x, thumbView.getTop());
                break;
            case R.id.eq3_top_imageview:
                moveThumb(thumbView.getLeft(), thumbView.getTop() + step.y);
                break;
            case R.id.eq3_bottom_imageview:
                moveThumb(thumbView.getLeft(), thumbView.getTop() - step.y);
                break;
            default:
                break;
        }
        // The thumb's new centre is mapped back to model units, stored, and queued through
        // applyThumbPosition. This keeps the stored coordinate tied to where the thumb was
        // clamped.
        applyThumbPosition(thumbView.getLeft() + thumbView.getWidth() / 2, thumbView.getTop() + thumbView.getHeight() / 2);

    }

    public void updateBand(int row) {
        // A maximum of 238 hides the row. Otherwise the bar's maximum is synced first, so that
        // setProgress below is not limited by a smaller old maximum.
        if (settings.getBandMaxima()[row] != 238) {
            ((BandRow) bandRows.get(row)).getLayout().setVisibility(View.VISIBLE);

            if (((BandRow) bandRows.get(row)).getSeekBar().getMax() != settings.getBandMaxima()[row]) {
                ((BandRow) bandRows.get(row)).getSeekBar().setMax(settings.getBandMaxima()[row]);//sync max
            }

            // The label shows the value centred on half the maximum. For example, a maximum of 20
            // with a value of 14 shows "4", and a value of 0 shows "-10". A value of 238 leaves
            // both the bar and the label as they were.
            if (settings.getBandValue(row) != 238) {
                ((BandRow) bandRows.get(row)).getSeekBar().setProgress(settings.getBandValue(row));//sync progress
                ((BandRow) bandRows.get(row)).getLabel().setText(settings.getBandValue(row) -
                                                     settings.getBandMaxima()[row] / 2 + "");
            }
        } else {

            ((BandRow) bandRows.get(row)).getLayout().setVisibility(View.GONE);
        }
    }

    /**
     * Groups one band's seek bar, value label and container. seekBarId is the seek bar's view id,
     * which onProgressChanged uses to find the row.
     */
    class BandRow {
        private int seekBarId;
        private VerticalSeekBar seekBar;
        private TextView label;
        private LinearLayout layout;

        //hide while settings.getBandMaxima()[bandIndex] equals to 238
        public LinearLayout getLayout() {
            return layout;
        }

        //get the seek bar's view id
        public int getSeekBarId() {
            return seekBarId;
        }


        public VerticalSeekBar getSeekBar() {
            return seekBar;
        }

        public TextView getLabel() {
            return label;
        }


        public BandRow(int seekBarId, VerticalSeekBar seekBar, TextView label, LinearLayout layout) {
            this.seekBarId = seekBarId;
            this.seekBar = seekBar;
            this.label = label;
            this.layout = layout;
        }
    }


    /**
     * Drags the thumb across the pad. Each move sends a live packet once the rounded model
     * position changes, and releasing stores the exact position and queues one more send.
     */
    View.OnTouchListener thumbTouchListener = new View.OnTouchListener() {
        float downX, downY, lastX, lastY;


        {
            downX = 0;
            downY = 0;
            lastX = 0;
            lastY = 0;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // The down point is taken in the thumb's own coordinates. It is the grab
                    // offset that later moves are measured from.
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    // calculate move distance
                    float dX = event.getX() - downX;
                    float dY = event.getY() - downY;

                    // Because the thumb moves with the finger, the touch offset minus the grab
                    // offset is how far the finger slipped from its grab point. Adding that to the
                    // thumb's left and top keeps the same spot under the finger, and moveThumb
                    // clamps the result to the pad.
                    moveThumb(dX + v.getLeft(), dY + v.getTop());

                    // The thumb's centre, not its corner, is converted to model coordinates. lastX
                    // and lastY are not reset on ACTION_DOWN, so a new drag sends nothing until
                    // its rounded position differs from the last one sent.
                    PointF modelPoint = screenToModel(v.getLeft() + v.getWidth() / 2, v.getTop() + v.getHeight() / 2);

                    // Only when the half-up rounded model position changes is a realtime packet
                    // sent. This keeps small pixel moves from flooding the device. The rounded
                    // position is the one stored.
                    if (lastX != new BigDecimal(modelPoint.x).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue() ||
                        lastY != new BigDecimal(modelPoint.y).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue()) {
                        lastX = new BigDecimal(modelPoint.x).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                        lastY = new BigDecimal(modelPoint.y).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                        balanceData.setCoordinate((int) lastX, (int) lastY);

                        sendSettings(true);
                    }
                    return true;
                }
                // After a 250 ms pause on the calling thread, the centre is converted again and
                // stored unrounded through applyThumbPosition, followed by a queued send.
                case MotionEvent.ACTION_UP: {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    applyThumbPosition(thumbView.getLeft() + thumbView.getWidth() / 2, thumbView.getTop() + thumbView.getHeight() / 2);
                    return true;
                }
                default:
                    //do nothing
            }
            return false;
        }
    };


    /**
     * Mapping Screen coordinates to model coordinates using the screen coordinate (x,y)
     * Note that y-axis direction.
     * Screen coordinates' y axis start from up to down,
     * model coordinates' y axis start from down to up.
     *
     * @param x the one of the Screen coordinates (x,y)
     * @param y the another of the Screen coordinates (x,y)
     */
    PointF screenToModel(float x, float y) {
        // The source frame is the pad inset by half the thumb size, so only centre positions map
        // onto the model range. For example, with areaSize 300, a 40 px thumb and ranges of 20,
        // the frame is (20, 20, 280, 280). The centre (150, 150) maps to (0, 0), and (20, 20) maps
        // to (-10, 10), the top-left corner.
        return mapPoint(
                new RectF(thumbView.getWidth() / 2, thumbView.getHeight() / 2, areaSize - thumbView.getWidth() / 2, areaSize - thumbView.getHeight() / 2),
                modelBounds, (int) x, (int) y);
    }

    /**
     * Same linear mapping as mapPoint, but the clamp assumes the source's top is greater than its
     * bottom, which holds for modelBounds. Points outside the source are pulled to its edge before
     * they are scaled.
     */
    PointF mapPointInverted(RectF frameSource, RectF frameDest, float x, float y) {
        if (frameSource == null || frameDest == null) {
            return null;
        }
        PointF result = new PointF(0, 0);
        if (x < frameSource.left) x = frameSource.left;
        if (x > frameSource.right) x = frameSource.right;
        // The y clamp is reversed compared with mapPoint, because in the model frame the top edge
        // has the larger value.
        if (y > frameSource.top) y = frameSource.top;
        if (y < frameSource.bottom) y = frameSource.bottom;
        result.x = frameDest.left + (frameDest.right - frameDest.left) * (x - frameSource.left) / (frameSource.right - frameSource.left);
        result.y = frameDest.top + (frameDest.bottom - frameDest.top) * (y - frameSource.top) / (frameSource.bottom - frameSource.top);
        return result;
    }


    /**
     * Mapping point (x,y) from coordinates frameSource to coordinates frameDest
     *
     * @param frameSource frame of source coordinates
     * @param frameDest   frame of target coordinates
     * @param x           the x-coordinate of the source point
     * @param y           the y-cooridnate of the source point
     * @return the point(x', y') in frameDest when the point(x,y) map to
     */
    PointF mapPoint(RectF frameSource, RectF frameDest, float x, float y) {
        // Clamps the point into frameSource, which must have left below right and top below
        // bottom, then scales each axis linearly. A destination whose top is greater than its
        // bottom flips the y axis.
        if (frameSource == null || frameDest == null) {
            return null;
        }
        PointF result = new PointF(0, 0);
        if (x < frameSource.left) {
            x = frameSource.left;
        }
        if (x > frameSource.right) {
            x = frameSource.right;
        }
        if (y < frameSource.top) {
            y = frameSource.top;
        }
        if (y > frameSource.bottom) {
            y = frameSource.bottom;
        }
        // If the source width or height is 0, for example before areaSize has been measured, float
        // division yields NaN or infinity rather than throwing.
        result.x = frameDest.left + (frameDest.right - frameDest.left) * (x - frameSource.left) /
                                    (frameSource.right - frameSource.left);

        result.y = frameDest.top + (frameDest.bottom - frameDest.top) * (y - frameSource.top) /
                                   (frameSource.bottom - frameSource.top);
        return result;
    }


    /**
     * Inverse of screenToModel. For example, with areaSize 300, a 40 px thumb and ranges of 20,
     * model (1, 1) maps to the screen centre (163, 137).
     */
    PointF modelToScreen(float x, float y) {
        return mapPointInverted(modelBounds,
                new RectF(thumbView.getWidth() / 2, thumbView.getHeight() / 2,
                          areaSize - thumbView.getWidth() / 2, areaSize - thumbView.getHeight() / 2), x, y);
    }


    public void initViews() {
        // initViews can run again after a configuration change. Clearing areaSize and both lists
        // keeps a second call from adding the old views again and forces a new measurement.
        areaSize = 0;
        presetButtons.clear();
        bandRows.clear();
        int x = balanceData.getXRange() / 2;
        int y = balanceData.getYRange() / 2;
        // The model frame has to exist before updateAreaSize and switchPanel below call
        // placeThumb, which maps through it.
        modelBounds = new RectF(-x, y, x, -y);
        rootLayout = findViewById(R.id.eq_layou);
        DeviceCommands.applyOrientation(rootLayout, getResources().getConfiguration().orientation);

        soundEffectButton = findViewById(R.id.eq_buttom_sound_effect);
        balanceButton = findViewById(R.id.eq_buttom_balance);
        resetButton = findViewById(R.id.eq_buttom_reset);
        soundEffectButton.setOnClickListener(this);
        balanceButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);


        leftArrow = findViewById(R.id.eq3_left_imageview);
        rightArrow = findViewById(R.id.eq3_right_imageview);
        topArrow = findViewById(R.id.eq3_top_imageview);
        bottomArrow = findViewById(R.id.eq3_bottom_imageview);
        thumbView = findViewById(R.id.eq3_thumb);
        thumbView.setOnTouchListener(thumbTouchListener);

        eqPanel = findViewById(R.id.eq3);
        coordinateArea = findViewById(R.id.eq3_coordinate_area);
        soundEffectLayout = findViewById(R.id.eq3_sound_effect_layout);
        balanceLayout = findViewById(R.id.eq3_balance_layout);
        chipLayout = findViewById(R.id.chip2483);
        loudSwitch = findViewById(R.id.eq3_loud_show);
        loudSwitch.setOnClickListener(this);
        cutOffSpinner = findViewById(R.id.cut_off_frequency_show);

        // The spinner shows the three cut-off labels, and the selected position is the index
        // stored in settings.
        ArrayAdapter adapter = new ArrayAdapter<>(
                this, R.layout.adapter_mytopactionbar_spinner, cutOffFrequencies);
        cutOffSpinner.setAdapter(adapter);
        cutOffSpinner.setOnItemSelectedListener(this);

        // Posts the pad measurement and places the thumb with the current areaSize, which is still
        // 0 at this point. The thumb is placed again once onGlobalLayout or the balance tab
        // triggers another updateAreaSize.
        updateAreaSize();


        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
        topArrow.setOnClickListener(this);
        bottomArrow.setOnClickListener(this);

        // Restores the last tab before the preset and band views are bound. switchPanel only uses
        // the tab buttons and the two panel layouts bound above.
        switchPanel(selectedTab);

        standardButton = findViewById(R.id.eq3_standard);
        classicalButton = findViewById(R.id.eq3_classical);
        jazzButton = findViewById(R.id.eq3_Jazz);
        popularButton = findViewById(R.id.eq3_popular);
        clubButton = findViewById(R.id.eq3_club);
        rockButton = findViewById(R.id.eq3_rock);

        standardButton.setOnClickListener(this);
        classicalButton.setOnClickListener(this);
        jazzButton.setOnClickListener(this);
        popularButton.setOnClickListener(this);
        clubButton.setOnClickListener(this);
        rockButton.setOnClickListener(this);

        // The order must match presetButtonIds: standard, popular, classical, rock, jazz, club.
        presetButtons.add(standardButton);
        presetButtons.add(popularButton);
        presetButtons.add(classicalButton);
        presetButtons.add(rockButton);
        presetButtons.add(jazzButton);
        presetButtons.add(clubButton);

        label150 = findViewById(R.id.eq3_seekbar_150_show);
        label250 = findViewById(R.id.eq3_seekbar_250_show);
        label500 = findViewById(R.id.eq3_seekbar_500_show);
        label1k = findViewById(R.id.eq3_seekbar_1k_show);

        seekBar150 = findViewById(R.id.eq3_seekbar_150);
        seekBar250 = findViewById(R.id.eq3_seekbar_250);
        seekBar500 = findViewById(R.id.eq3_seekbar_500);
        seekBar1k = findViewById(R.id.eq3_seekbar_1k);

        seekBar150.setOnSeekBarChangeListener(this);
        seekBar250.setOnSeekBarChangeListener(this);
        seekBar500.setOnSeekBarChangeListener(this);
        seekBar1k.setOnSeekBarChangeListener(this);

        loudLayout = findViewById(R.id.eq3_loud);
        bassLayout = findViewById(R.id.eq3_bass);
        trebleLayout = findViewById(R.id.eq3_treble);
        midLayout = findViewById(R.id.eq3_mid);
        bottomModeLayout = findViewById(R.id.eq3_bottom_mode);
        // Row order sets the band index: 150 Hz, 250 Hz, 500 Hz and 1 kHz map to band values 0 to
        // 3.
        bandRows.add(new BandRow(R.id.eq3_seekbar_150, seekBar150, label150, loudLayout));
        bandRows.add(new BandRow(R.id.eq3_seekbar_250, seekBar250, label250, bassLayout));
        bandRows.add(new BandRow(R.id.eq3_seekbar_500, seekBar500, label500, trebleLayout));
        bandRows.add(new BandRow(R.id.eq3_seekbar_1k, seekBar1k, label1k, midLayout));
        frequencyLayout = findViewById(R.id.eq3_frequency);
        loudSwitchLayout = findViewById(R.id.eq3_loud_switch);

        // Presets, band rows and visibility are synced last, after every view they touch has been
        // bound.
        highlightPreset(presetButtonIds[settings.getPresetIndex()], false);

        updateBandRows();

        updateFrequencyVisibility();

    }

    public void updateAreaSize() {
        // Posting delays the measurement until eqPanel has been laid out. The coordinate area is
        // resized only when the height has changed, which stops the layout pass it triggers from
        // resizing it again through onGlobalLayout.
        eqPanel.post(new Runnable() {
            @Override
            public void run() {
                if (areaSize != eqPanel.getHeight()) {
                    areaSize = eqPanel.getHeight();
                    ViewGroup.LayoutParams params = coordinateArea.getLayoutParams();
                    params.height = (int) areaSize;
                    params.width = (int) areaSize;
                    coordinateArea.setLayoutParams(params);
                }
            }
        });

        // Runs right away with the current areaSize, before the posted measurement. A later
        // onGlobalLayout call places the thumb again with the new size.
        placeThumb(balanceData.getX(), balanceData.getY());
    }


    void moveThumb(float x, float y) {
        if (thumbView != null) {
            if (x < 0) {
                x = 0;
            }
            // Clamps the top-left corner to the range 0 to areaSize minus the thumb size, so the
            // whole thumb stays inside the pad.
            if (x > areaSize - thumbView.getWidth()) {
                x = areaSize - thumbView.getWidth();
            }
            if (y < 0) {
                y = 0;
            }
            if (y > areaSize - thumbView.getHeight()) {
                y = areaSize - thumbView.getHeight();
            }
            // Positions the thumb directly with layout() and leaves its layout params unchanged.
            thumbView.layout((int) x, (int) y, (int) x + thumbView.getWidth(), (int) y + thumbView.getHeight());
        }
    }

    /**
     * Takes a screen centre point, converts it to model coordinates, stores the float result and
     * queues a packet through sendSettings(false).
     */
    void applyThumbPosition(int x, int y) {
        PointF p = screenToModel(x, y);
        if (p != null) {
            balanceData.setCoordinate(p.x, p.y);
            sendSettings(false);
        }
    }

    //model to screen
    void placeThumb(float x, float y) {
        PointF p = modelToScreen(x, y);
        if (p != null) {
            // The mapped point is the thumb's centre, so half the thumb size is subtracted to get
            // the top-left corner that moveThumb expects.
            moveThumb(p.x - thumbView.getWidth() / 2, p.y - thumbView.getHeight() / 2);
        }
    }

    @Override
    public void onDataReceived(byte[] data, int index) {
        // Only index 3 refreshes the screen. Data for any other index is ignored here.
        switch (index) {
            case 3:
                refreshView();
                break;
            default:
                break;

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.eq_buttom_sound_effect:
            case R.id.eq_buttom_balance:
            case R.id.eq_buttom_reset:
                switchPanel(view.getId());
                break;

            case R.id.eq3_loud_show:
                // The switch toggles between 0 and 1. Any value other than 0, including 238, turns
                // loudness off.
                if (settings.getLoudness() == 0) {
                    loudSwitch.setImageResource(R.mipmap.switch_on);
                    settings.setLoudness(1);
                } else {
                    loudSwitch.setImageResource(R.mipmap.switch_off);
                    settings.setLoudness(0);
                }
                // Sends the full packet, because loudness is byte 4 of the same packet that
                // carries balance and bands.
                sendSettings(false);
                break;
            case R.id.eq3_left_imageview:
            case R.id.eq3_right_imageview:
            case R.id.eq3_top_imageview:
            case R.id.eq3_bottom_imageview:
                nudgeThumb(view.getId());
                break;
            case R.id.eq3_Jazz:
            case R.id.eq3_classical:
            case R.id.eq3_club:
            case R.id.eq3_popular:
            case R.id.eq3_rock:
            case R.id.eq3_standard:
                // Highlights the preset and sends it through eqModeCommand, then redraws the band
                // rows from settings.
                highlightPreset(view.getId(), true);
                updateBandRows();
                break;


            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves that differ from the last handled progress are applied and sent.
        // lastProgress starts at the touched bar's own progress (onStartTrackingTouch).
        if (fromUser && lastProgress != progress) {
            lastProgress = progress;
            // The matching row's index i decides which band value is stored and which label is
            // updated. The label uses the same centring as updateBand.
            switch (seekBar.getId()) {
                case R.id.eq3_seekbar_150:
                case R.id.eq3_seekbar_250:
                case R.id.eq3_seekbar_500:
                case R.id.eq3_seekbar_1k:
                    for (int i = 0; i < bandRows.size(); i++) {
                        if (seekBar.getId() == ((BandRow) bandRows.get(i)).getSeekBarId()) {
                            ((BandRow) bandRows.get(i)).getLabel().setText(progress - settings.getBandMaxima()[i] / 2 + "");
                            settings.setBandValue(i, progress);
                            // Each step of a drag is sent right away. onStopTrackingTouch follows
                            // with a queued send of the final state.
                            sendSettings(true);
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {
        // Seeding lastProgress with the bar's current value means the first callback that repeats
        // that value is ignored.
        lastProgress = seekBar.getProgress();
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar) {
        // Queues one send after the drag ends, so the device gets the final state even after the
        // live sends.
        sendSettings(false);
    }

    @Override
    public void onGlobalLayout() {
        //ensure balance layout is runing
        if (balanceLayout.getVisibility() == View.VISIBLE) {
            updateAreaSize();
        }
    }

    @Override
    public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        // Only a position that differs from the stored index is saved and sent, so setSelection
        // from updateLoudSwitch does not cause an echo send.
        if (position != settings.getCutOffIndex()) {
            settings.setCutOffIndex(position);//send the settings while click the spinner
            sendSettings(false);
        }
    }

    @Override
    public void onNothingSelected(AdapterView adapterView) {
    }
}
