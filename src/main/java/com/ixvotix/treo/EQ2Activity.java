/*
 * Runs an equalizer screen with two pages. One page has three band sliders, ten preset buttons and
 * a loudness toggle. The other is a balance page, where a draggable thumb inside a square area
 * sets a coordinate. Every change is written to the EqSettings handler taken from DspDataManager.
 * Pixel positions and balance values are converted by mapPoint, between the rectangle the thumb
 * centre can reach and valueBounds. The square's side, areaSize, is measured in a posted runnable,
 * so thumb placement depends on when layout has happened. initViews needs setContentView first and
 * is run again after each configuration change.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixvotix.troe.R;
import com.ixvotix.treo.view.VerticalSeekBar;

import app.audio.DspDataManager;
import app.audio.EqSettings;
import app.eq.listener.OnDataListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class EQ2Activity extends AppCompatActivity implements OnDataListener, View.OnClickListener, VerticalSeekBar.OnSeekChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Static, so the selected page outlives the view rebuild in onConfigurationChanged; initViews
     * restores it through selectTab.
     */
    public static int currentTab = R.id.eq_buttom_sound_effect;
    /**
     * The order here must match the order in which initViews adds views to presetViews.
     */
    private static final int[] PRESET_IDS = {R.id.eq2_standard, R.id.eq2_user, R.id.eq2_gentle, R.id.eq2_classical, R.id.eq2_Jazz, R.id.eq2_popular, R.id.eq2_club, R.id.eq2_rock, R.id.eq2_on_site, R.id.eq2_disco};
    /**
     * Static like currentTab; initViews reapplies it through selectPreset.
     */
    public static int currentPreset = R.id.eq2_standard;
    public TextView soundEffectButton;
    public TextView balanceButton;
    public TextView resetButton;
    public ImageView leftArrow;
    public ImageView rightArrow;
    public ImageView topArrow;
    public ImageView bottomArrow;
    /**
     * Balance value range, set by initViews to -10..10 on both axes.
     */
    RectF valueBounds;
    public VerticalSeekBar trebleSeekBar;
    public VerticalSeekBar midrangeSeekBar;
    public VerticalSeekBar bassSeekBar;
    public TextView trebleText;
    public TextView midrangeText;
    public TextView bassText;
    public TextView presetStandard;
    public TextView presetUser;
    public TextView presetGentle;
    public TextView presetClassical;
    public TextView presetJazz;
    public TextView presetPopular;
    public TextView presetClub;
    public TextView presetRock;
    public TextView presetOnSite;
    public TextView presetDisco;
    public ConstraintLayout rootLayout;
    public LinearLayout coordinateArea;
    public LinearLayout soundEffectLayout;
    public LinearLayout balanceLayout;
    public LinearLayout eqLayout;
    public ImageView thumb;
    public ImageView loudnessButton;
    private EqSettings eqSettings;
    /**
     * Raw list filled by initViews in PRESET_IDS order; entries are cast back to TextView when
     * read.
     */
    public List presetViews = new ArrayList<>();
    /**
     * Side of the square balance area in pixels. It is 0 until the runnable posted by updateLayout
     * reads eqLayout's height, and initViews resets it to 0.
     */
    public float areaSize = 0.0f;
    /**
     * Drag handler for the thumb: down records where the finger touched inside the thumb, move
     * shifts the thumb and sends the rounded value, and up sends the exact value of the final
     * position.
     */
    View.OnTouchListener thumbTouchListener = new View.OnTouchListener() {
        float downX = 0.0f;
        float downY = 0.0f;
        float lastX = 0.0f;
        float lastY = 0.0f;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            // Any action other than down, up and move, such as cancel, is not consumed.
            if (action != MotionEvent.ACTION_DOWN) {
                if (action != MotionEvent.ACTION_UP) {
                    if (action != MotionEvent.ACTION_MOVE) {
                        return false;
                    }
                    // Event coordinates are relative to the thumb, which moves with the finger, so
                    // the offset from the down point is the movement since the last event.
                    // Example: down at x=20, then a move at x=25 gives dx=5, and the thumb shifts
                    // 5 px right so the finger is again 20 px inside it.
                    float dx = motionEvent.getX() - this.downX;
                    float dy = motionEvent.getY() - this.downY;
                    EQ2Activity.this.moveThumb(view.getLeft() + dx, view.getTop() + dy);
                    // Maps the thumb centre after the move, which moveThumb may have clamped, not
                    // the raw finger position.
                    PointF value = EQ2Activity.this.viewToValue(view.getLeft() + (view.getWidth() / 2), view.getTop() + (view.getHeight() / 2));
                    // only push the position when the rounded value actually changes
                    if (this.lastX != new BigDecimal(value.x).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue() || this.lastY != new BigDecimal(value.y).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue()) {
                        this.lastX = new BigDecimal(value.x).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                        this.lastY = new BigDecimal(value.y).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                        // The check and the push both use the value rounded half-up: 2.6 is sent
                        // as 3. Because lastX and lastY start at 0, a first move that rounds to
                        // (0,0) sends nothing.
                        EQ2Activity.this.eqSettings.getBalanceData().setCoordinate((int) this.lastX, (int) this.lastY);
                    }
                    return true;
                }
                // On release the unrounded mapped value of the thumb centre is sent through
                // applyThumbPosition.
                EQ2Activity.this.applyThumbPosition(EQ2Activity.this.thumb.getLeft() + (EQ2Activity.this.thumb.getWidth() / 2), EQ2Activity.this.thumb.getTop() + (EQ2Activity.this.thumb.getHeight() / 2));
                return true;
            }
            // Only the touch point inside the thumb is stored; nothing is sent on down.
            this.downX = motionEvent.getX();
            this.downY = motionEvent.getY();
            return true;
        }
    };

    /**
     * The source rectangle is where the thumb centre can be, half a thumb in from each edge of the
     * square. Example: areaSize 200 and a 40x40 thumb give (20,20,180,180), so a centre of 100
     * maps to 0 and a centre of 180 maps to 10.
     */
    PointF viewToValue(float x, float y) {
        return mapPoint(new RectF(this.thumb.getWidth() / 2, this.thumb.getHeight() / 2, this.areaSize - (this.thumb.getWidth() / 2), this.areaSize - (this.thumb.getHeight() / 2)), this.valueBounds, x, y);
    }

    // Clamps the point into the source rectangle and maps it linearly into the target rectangle.
    PointF mapPoint(RectF from, RectF to, float x, float y) {
        if (from == null || to == null) {
            return null;
        }
        PointF result = new PointF(0.0f, 0.0f);
        float left = from.left;
        if (x < left) {
            x = left;
        }
        float right = from.right;
        if (x > right) {
            x = right;
        }
        float top = from.top;
        if (y < top) {
            y = top;
        }
        float bottom = from.bottom;
        float clampedY = y > bottom ? bottom : y;
        float toLeft = to.left;
        // Linear interpolation. With from.left=20, from.right=180, to.left=-10 and to.right=10, an
        // x of 60 gives -10 + 20*40/160 = -5.
        result.x = toLeft + (((to.right - toLeft) * (x - left)) / (right - left));
        float toTop = to.top;
        // View y grows downward and to.top is the lower value bound, so with valueBounds the top
        // edge of the area maps to -10 and the bottom edge to 10.
        result.y = toTop + (((to.bottom - toTop) * (clampedY - top)) / (bottom - top));
        return result;
    }

    /**
     * Inverse of viewToValue. With the same sizes, the value (0,0) gives the view centre
     * (100,100).
     */
    PointF valueToView(float x, float y) {
        return mapPoint(this.valueBounds, new RectF(this.thumb.getWidth() / 2, this.thumb.getHeight() / 2, this.areaSize - (this.thumb.getWidth() / 2), this.areaSize - (this.thumb.getHeight() / 2)), x, y);
    }

    /**
     * Looks up and wires every view. The order matters: eqSettings is fetched first because
     * updateLayout and selectPreset read it.
     */
    public void initViews() {
        DspDataManager.getInstance();
        this.eqSettings = DspDataManager.getHandler();
        // Cleared because this runs again on configuration change, and the list would otherwise
        // grow past ten entries and no longer line up with PRESET_IDS.
        this.presetViews.clear();
        this.areaSize = 0.0f;
        this.valueBounds = new RectF(-10.0f, -10.0f, 10.0f, 10.0f);
        this.rootLayout = findViewById(R.id.eq_layou);
        DeviceCommands.applyOrientation(this.rootLayout, getResources().getConfiguration().orientation);
        this.eqLayout = findViewById(R.id.eq2);
        this.coordinateArea = findViewById(R.id.eq2_coordinate_area);
        this.soundEffectLayout = findViewById(R.id.eq2_sound_effect_layout);
        this.balanceLayout = findViewById(R.id.eq2_balance_layout);
        this.soundEffectButton = findViewById(R.id.eq_buttom_sound_effect);
        this.balanceButton = findViewById(R.id.eq_buttom_balance);
        this.resetButton = findViewById(R.id.eq_buttom_reset);
        this.soundEffectButton.setOnClickListener(this);
        this.balanceButton.setOnClickListener(this);
        this.resetButton.setOnClickListener(this);
        this.thumb = findViewById(R.id.eq2_thumb);
        this.thumb.setOnTouchListener(this.thumbTouchListener);
        this.leftArrow = findViewById(R.id.eq2_left_imageview);
        this.rightArrow = findViewById(R.id.eq2_right_imageview);
        this.topArrow = findViewById(R.id.eq2_top_imageview);
        this.bottomArrow = findViewById(R.id.eq2_bottom_imageview);
        // Needs eqLayout, coordinateArea and thumb, which are found above.
        updateLayout();
        this.leftArrow.setOnClickListener(this);
        this.rightArrow.setOnClickListener(this);
        this.topArrow.setOnClickListener(this);
        this.bottomArrow.setOnClickListener(this);
        // selectTab uses only the tab buttons, the two pages and the thumb, all found before this
        // point.
        selectTab(currentTab);
        this.trebleSeekBar = findViewById(R.id.eq2_treble_seekbar);
        this.midrangeSeekBar = findViewById(R.id.eq2_midrange_seekbar);
        this.bassSeekBar = findViewById(R.id.eq2_bass_seekbar);
        this.trebleSeekBar.setOnSeekBarChangeListener(this);
        this.midrangeSeekBar.setOnSeekBarChangeListener(this);
        this.bassSeekBar.setOnSeekBarChangeListener(this);
        this.trebleText = findViewById(R.id.eq2_treble_show);
        this.midrangeText = findViewById(R.id.eq2_midrange_show);
        this.bassText = findViewById(R.id.eq2_bass_show);
        this.presetStandard = findViewById(R.id.eq2_standard);
        this.presetUser = findViewById(R.id.eq2_user);
        this.presetGentle = findViewById(R.id.eq2_gentle);
        this.presetClassical = findViewById(R.id.eq2_classical);
        this.presetJazz = findViewById(R.id.eq2_Jazz);
        this.presetPopular = findViewById(R.id.eq2_popular);
        this.presetClub = findViewById(R.id.eq2_club);
        this.presetRock = findViewById(R.id.eq2_rock);
        this.presetOnSite = findViewById(R.id.eq2_on_site);
        this.presetDisco = findViewById(R.id.eq2_disco);
        this.presetStandard.setOnClickListener(this);
        this.presetUser.setOnClickListener(this);
        this.presetGentle.setOnClickListener(this);
        this.presetClassical.setOnClickListener(this);
        this.presetJazz.setOnClickListener(this);
        this.presetPopular.setOnClickListener(this);
        this.presetClub.setOnClickListener(this);
        this.presetRock.setOnClickListener(this);
        this.presetOnSite.setOnClickListener(this);
        this.presetDisco.setOnClickListener(this);
        this.presetViews.add(this.presetStandard);
        this.presetViews.add(this.presetUser);
        this.presetViews.add(this.presetGentle);
        this.presetViews.add(this.presetClassical);
        this.presetViews.add(this.presetJazz);
        this.presetViews.add(this.presetPopular);
        this.presetViews.add(this.presetClub);
        this.presetViews.add(this.presetRock);
        this.presetViews.add(this.presetOnSite);
        this.presetViews.add(this.presetDisco);
        this.loudnessButton = findViewById(R.id.eq2_equal_loudness);
        this.loudnessButton.setOnClickListener(this);
        // Must come last: it indexes presetViews, and refreshBands reads the band texts and seek
        // bars found above.
        selectPreset(currentPreset);
    }

    /**
     * Band index 0 is treble, 1 midrange and 2 bass, the same mapping onProgressChanged uses when
     * writing.
     */
    public void refreshBands() {
        this.trebleText.setText("" + this.eqSettings.getBandValue(0));
        this.midrangeText.setText("" + this.eqSettings.getBandValue(1));
        this.bassText.setText("" + this.eqSettings.getBandValue(2));
        this.trebleSeekBar.setProgress(this.eqSettings.getBandValue(0));
        this.midrangeSeekBar.setProgress(this.eqSettings.getBandValue(1));
        this.bassSeekBar.setProgress(this.eqSettings.getBandValue(2));
    }

    /**
     * Position i in PRESET_IDS is both the preset index sent to setPreset and the index into
     * presetViews, so the two orders must match. An id not in PRESET_IDS matches nothing: setPreset
     * is not called and every preset is shown unselected.
     */
    public void selectPreset(int presetId) {
        currentPreset = presetId;
        for (int i = 0; i < PRESET_IDS.length; i++) {
            TextView presetView;
            if (presetId == PRESET_IDS[i]) {
                // The band values are read only after the preset index has been set, so the
                // sliders show what the handler reports for the new preset.
                this.eqSettings.setPresetIndex(i);
                refreshBands();
                presetView = (TextView) this.presetViews.get(i);
                presetView.setBackgroundResource(R.mipmap.btn_blue_pre);
            } else {
                presetView = (TextView) this.presetViews.get(i);
                presetView.setBackgroundResource(R.drawable.eq2_reset);
            }
        }
    }

    /**
     * For any id except reset, both tab buttons are first drawn unselected and both pages hidden.
     * Then balance or sound effect highlights itself and shows its page. Reset leaves currentTab
     * and the pages alone. Any other id hides both pages and shows nothing.
     */
    public void selectTab(int tabId) {
        if (tabId != R.id.eq_buttom_reset) {
            currentTab = tabId;
            this.balanceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_balance, 0, 0);
            this.soundEffectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.eq_buttom_sound_effect, 0, 0);
            this.balanceButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            this.soundEffectButton.setTextColor(getResources().getColor(R.color.eq_buttom_color));
            // The balance page stays INVISIBLE, so it keeps its space in layout.
            this.soundEffectLayout.setVisibility(View.GONE);
            this.balanceLayout.setVisibility(View.INVISIBLE);
        }
        if (tabId == R.id.eq_buttom_balance) {
            this.balanceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_balance_pre, 0, 0);
            this.balanceButton.setTextColor(getResources().getColor(R.color.colorPrimary));
            this.balanceLayout.setVisibility(View.VISIBLE);
            // A size of 0 means the area has not yet been measured since initViews.
            if (this.areaSize == 0.0f) {
                updateLayout();
            }
            // Posted rather than run now, so the thumb is placed on a later pass of the main
            // thread after the page has been made visible.
            this.thumb.post(new Runnable() {
                @Override
                public void run() {
                    EQ2Activity.this.placeThumb(EQ2Activity.this.eqSettings.getBalanceData().getX(), EQ2Activity.this.eqSettings.getBalanceData().getY());
                }
            });
            return;
        }
        if (tabId != R.id.eq_buttom_reset) {
            if (tabId != R.id.eq_buttom_sound_effect) {
                return;
            }
            this.soundEffectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.eq_sound_pre, 0, 0);
            this.soundEffectButton.setTextColor(getResources().getColor(R.color.colorPrimary));
            this.soundEffectLayout.setVisibility(View.VISIBLE);
            return;
        }
        // Reset only sends key 36 through DeviceCommands; it changes no page and no stored setting
        // here.
        DeviceCommands.sendKey(36);
    }

    /**
     * Moves the thumb one value unit toward the pressed arrow and sends the resulting value.
     */
    public void nudgeThumb(int arrowId) {
        PointF first = valueToView(1.0f, 1.0f);
        PointF second = valueToView(2.0f, 2.0f);
        if (first == null || second == null) {
            return;
        }
        // view distance of one value unit on each axis
        PointF step = new PointF(second.x - first.x, second.y - first.y);
        float left = this.thumb.getLeft();
        if (arrowId == R.id.eq2_bottom_imageview) {
            // Down adds to top because larger value y is lower on screen, as mapPoint maps it.
            moveThumb(left, this.thumb.getTop() + step.y);
        } else if (arrowId == R.id.eq2_left_imageview) {
            moveThumb(left - step.x, this.thumb.getTop());
        } else if (arrowId == R.id.eq2_right_imageview) {
            moveThumb(left + step.x, this.thumb.getTop());
        } else if (arrowId == R.id.eq2_top_imageview) {
            moveThumb(left, this.thumb.getTop() - step.y);
        }
        // The thumb's position after clamping is what gets sent, so an arrow press at the edge
        // sends the edge value again.
        applyThumbPosition(this.thumb.getLeft() + (this.thumb.getWidth() / 2), this.thumb.getTop() + (this.thumb.getHeight() / 2));
    }

    /**
     * Keeps the whole thumb inside the square: left and top are clamped to 0..areaSize minus the
     * thumb size, then truncated to whole pixels.
     */
    void moveThumb(float left, float top) {
        if (this.thumb != null) {
            if (left < 0.0f) {
                left = 0.0f;
            }
            if (left > this.areaSize - this.thumb.getWidth()) {
                left = this.areaSize - this.thumb.getWidth();
            }
            if (top < 0.0f) {
                top = 0.0f;
            }
            if (top > this.areaSize - this.thumb.getHeight()) {
                top = this.areaSize - this.thumb.getHeight();
            }
            int newLeft = (int) left;
            int newTop = (int) top;
            // Placed with layout() directly rather than through layout params, so a later layout
            // pass of the parent can override it; updateLayout, called from onGlobalLayout while
            // the balance page is visible, places the thumb again from the stored coordinate.
            this.thumb.layout(newLeft, newTop, this.thumb.getWidth() + newLeft, this.thumb.getHeight() + newTop);
        }
    }

    /**
     * Takes the thumb centre in pixels. If mapping yields null, nothing is sent.
     */
    void applyThumbPosition(int centerX, int centerY) {
        PointF value = viewToValue(centerX, centerY);
        if (value != null) {
            this.eqSettings.getBalanceData().setCoordinate(value.x, value.y);
        }
    }

    void placeThumb(float valueX, float valueY) {
        PointF position = valueToView(valueX, valueY);
        if (position != null) {
            // valueToView gives the centre, so half the thumb size is subtracted to get its
            // top-left corner.
            moveThumb(position.x - (this.thumb.getWidth() / 2), position.y - (this.thumb.getHeight() / 2));
        }
    }

    /**
     * Sizes the square and places the thumb from the stored balance. The sizing runs later in a
     * posted runnable, but the placement below runs now with the current areaSize, which may still
     * be 0 or an older size.
     */
    public void updateLayout() {
        this.eqLayout.post(new Runnable() {
            @Override
            public void run() {
                // Resizing only when the height has changed matters because setLayoutParams
                // triggers another layout. That fires onGlobalLayout and calls this method again,
                // so without the check the two would keep triggering each other.
                if (EQ2Activity.this.areaSize != EQ2Activity.this.eqLayout.getHeight()) {
                    EQ2Activity.this.areaSize = EQ2Activity.this.eqLayout.getHeight();
                    // keep the coordinate area square
                    ViewGroup.LayoutParams layoutParams = EQ2Activity.this.coordinateArea.getLayoutParams();
                    layoutParams.height = (int) EQ2Activity.this.areaSize;
                    layoutParams.width = (int) EQ2Activity.this.areaSize;
                    EQ2Activity.this.coordinateArea.setLayoutParams(layoutParams);
                }
            }
        });
        placeThumb(this.eqSettings.getBalanceData().getX(), this.eqSettings.getBalanceData().getY());
    }

    /**
     * Only changes marked as coming from the user are written back. The shown text and the band
     * index are chosen from the bar's id, and a bar with any other id is ignored.
     */
    @Override
    public void onProgressChanged(VerticalSeekBar verticalSeekBar, int progress, boolean fromUser) {
        if (fromUser) {
            int id = verticalSeekBar.getId();
            int band;
            if (id != R.id.eq2_bass_seekbar) {
                if (id != R.id.eq2_midrange_seekbar) {
                    if (id != R.id.eq2_treble_seekbar) {
                        return;
                    }
                    this.trebleText.setText("" + progress);
                    band = 0;
                } else {
                    this.midrangeText.setText("" + progress);
                    band = 1;
                }
            } else {
                this.bassText.setText("" + progress);
                band = 2;
            }
            this.eqSettings.setBandValue(band, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar verticalSeekBar) {
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar verticalSeekBar) {
    }

    /**
     * Routes each click by view id to the preset, arrow, loudness or tab handling; unknown ids are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.eq2_Jazz:
            case R.id.eq2_classical:
            case R.id.eq2_club:
            case R.id.eq2_disco:
            case R.id.eq2_gentle:
            case R.id.eq2_on_site:
            case R.id.eq2_popular:
            case R.id.eq2_rock:
            case R.id.eq2_standard:
            case R.id.eq2_user:
                selectPreset(view.getId());
                return;
            case R.id.eq2_bottom_imageview:
            case R.id.eq2_left_imageview:
            case R.id.eq2_right_imageview:
            case R.id.eq2_top_imageview:
                nudgeThumb(view.getId());
                return;
            case R.id.eq2_equal_loudness:
                // Any loudness value other than 1, including 0, is set to 1 with the off image. A
                // value of 1 is set to 0 with the on image.
                if (this.eqSettings.getLoudness() != 1) {
                    this.eqSettings.setLoudness(1);
                    this.loudnessButton.setImageResource(R.mipmap.equal_loudness_off);
                    return;
                } else {
                    this.eqSettings.setLoudness(0);
                    this.loudnessButton.setImageResource(R.mipmap.equal_loudness_on);
                    return;
                }
            case R.id.eq_buttom_balance:
            case R.id.eq_buttom_reset:
            case R.id.eq_buttom_sound_effect:
                selectTab(view.getId());
                return;
            default:
                return;
        }
    }

    /**
     * Inflates the layout again and reruns initViews, so every view field and listener is
     * replaced. The static currentTab and currentPreset bring back the selected page and preset.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        setContentView(R.layout.activity_eq2);
        initViews();
    }

    /**
     * setContentView must come before initViews, which looks up views from this layout.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_eq2);
        DeviceCommands.setupActivity(this, false);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Re-measures only while the balance page is visible, since the square and thumb matter only
     * there.
     */
    @Override
    public void onGlobalLayout() {
        if (this.balanceLayout.getVisibility() == View.VISIBLE) {
            updateLayout();
        }
    }

    /**
     * Removed here to pair with the registration in onResume, so the listener is only active while
     * the screen is resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume and removed in onPause.
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        DeviceCommands.applyOrientation(this.rootLayout, getResources().getConfiguration().orientation);
        updateLayout();
        // Hands this activity to ModeActivity as its data sender; its onDataReceived callback does
        // nothing.
        ModeActivity.setDataSender(this);
    }

    /**
     * The session is stopped only when ModeActivity reports that the app is no longer in the
     * foreground.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (ModeActivity.isAppInForeground(this)) {
            return;
        }
        DeviceCommands.stopSession();
    }

    /**
     * Incoming data is ignored on this screen.
     */
    @Override
    public void onDataReceived(byte[] data, int length) {
    }
}
