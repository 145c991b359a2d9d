/*
 * Robolectric tests drive EQActivity for chip 6, with a Chip6AudioHandler, through ChipEqScreen
 * across its sound-effect, DSP and balance tabs. Tests act through clicks, bar taps, raw touch
 * events on the EQView chart and on shielded parents, and injected ZF reports. They then check
 * views, the static EQActivity and EqSettings fields, handler state from
 * DspDataManager.getHandler() and the frames expected to be sent. Each control family sends its
 * own 5A 46 sub-frame: 00 mode, 01 band, 02 DSP, 03 speaker rows, 04 reset, 05 3D. Some tests
 * write the static selectedTabId and currentMode before opening, and the screen starts from
 * whatever those hold.
 */
package com.ixvotix.treo;

import static com.ixvotix.treo.AppStart.idle;
import static com.ixvotix.treo.AppStart.waitFor;
import static com.ixvotix.treo.Frames.drawable;
import static com.ixvotix.treo.Frames.tapBar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.easyway.eqview.EQView;
import com.ixvotix.troe.R;
import com.ixvotix.treo.view.VerticalSeekBar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.audio.Chip6AudioHandler;
import app.audio.DspDataManager;
import app.audio.EqSettings;
import app.eq.listener.ImageSlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * EQActivity (chip 6) opened from the EQ tile: tabs, reset, sound modes, the filter type and Q of
 * the current band, picking and dragging a point of the EQ chart, DSP and 3D switches and
 * parameters, the speaker rows, the effect row arrows, the shields, ZF reports and the lifecycle.
 * Its band frame is 5A 46 01 band freq-high freq-low gain-code type Q; band 0 starts at 25 Hz,
 * flat (gain 12, code 120) with Q 10.
 */
@RunWith(RobolectricTestRunner.class)
public class EqScreenTest extends ChipEqScreen<EQActivity> {

    private EQActivity openEq() throws Exception {
        // Passes the handler as a constructor reference, so the base builds the Chip6AudioHandler
        // itself for chip 6.
        return open(EQActivity.class, 6, Chip6AudioHandler::new);
    }

    private String text(int id) {
        // The cast throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) view(id)).getText().toString();
    }

    private static int selected() {
        // The images a chosen key shows in both the mode row and the filter row; unselected gives
        // the image of every other key.
        return R.mipmap.sound_eq_bj_pre;
    }

    private static int unselected() {
        return R.drawable.eq_sound_effect_mode;
    }

    /** Where point band of the chart sits: at its band's frequency on a log axis of 20 Hz..20 kHz. */
    private float[] point(EQView chart, int band) {
        // The chart keeps an 8 dp margin at each side. Since 20 Hz to 20 kHz spans three decades,
        // a frequency lands at margin + usable width × log10(f / 20) / 3. For example, 250 Hz
        // gives log10(12.5) ≈ 1.10, about 37% across, and y is the middle, where the gain is flat.
        float margin = 8 * chart.getResources().getDisplayMetrics().density;
        double f = DspDataManager.getHandler().getBandFrequency(band);
        return new float[]{margin + (chart.getWidth() - 2 * margin) * (float) Math.log10(f / 20) / 3, chart.getHeight() / 2f};
    }

    /** A tap on a parent at the centre of one of its descendants, as a finger gives it. */
    private static void tapThrough(ViewGroup parent, View target) {
        // the screen has been laid out since its last change
        idle(100);
        // Both locations are window coordinates. Their difference plus half the target's size is
        // the target's centre in the parent's own coordinates, which is what the parent's
        // dispatchTouchEvent takes.
        int[] p = new int[2];
        int[] t = new int[2];
        parent.getLocationInWindow(p);
        target.getLocationInWindow(t);
        float x = t[0] - p[0] + target.getWidth() / 2f;
        float y = t[1] - p[1] + target.getHeight() / 2f;
        // A down and an up at the same spot, 10 ms apart, form a tap. Sending them to the parent
        // lets any shield lying over the target take them first.
        long now = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // The idle lets the click the tap caused be handled before the test checks.
        idle(100);
    }

    @Test
    public void theScreenOpensOnTheStoredTabAndModeWithTheDeviceState() throws Exception {
        // Both statics are set before opening, so the screen must start on the DSP tab with mode
        // 2, the classical key.
        EQActivity.selectedTabId = R.id.eq_buttom_dsp;
        EqSettings.currentMode = 2;
        openEq();

        assertEquals(View.VISIBLE, view(R.id.eq_dsp_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.eq_sound_effect_layout).getVisibility());
        assertEquals(selected(), drawable(view(R.id.eq_sound_effect_mode_classical)));
        assertEquals(unselected(), drawable(view(R.id.eq_sound_effect_mode_user)));
        assertEquals(2, DspDataManager.getHandler().getMode());
        // band 0's filter type 0 and Q 10; DSP off, shielded; parameters and rows at 0
        assertEquals(selected(), drawable(view(R.id.eq_sound_effect_eq_bottom_scaffolding)));
        assertEquals("10", text(R.id.eq_sound_effect_q_show));
        assertEquals(R.mipmap.dsp_off, drawable(view(R.id.eq_dsp_press_switch)));
        assertEquals(View.VISIBLE, view(R.id.dsp_shield).getVisibility());
        // Each label offsets its raw 0. Level reads raw - 80, giving -80dB; proportion reads raw +
        // 1, giving 1; row gain reads raw - 10, giving -10dB; delay shows raw ms, giving 0ms.
        assertEquals("-80dB", text(R.id.eq_dsp_level_show));
        assertEquals("1", text(R.id.eq_dsp_proportion_show));
        assertEquals("-10dB", text(R.id.eq_top_left_1));
        assertEquals("0ms", text(R.id.eq_top_left_2));
    }

    @Test
    public void aTabShowsItsPageOnlyAndHighlightsItself() throws Exception {
        openEq();

        view(R.id.eq_buttom_balance).performClick();

        assertEquals(View.VISIBLE, view(R.id.eq_balance_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.eq_sound_effect_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.eq_dsp_layout).getVisibility());
        assertEquals(activity.getColor(R.color.colorPrimary), ((TextView) view(R.id.eq_buttom_balance)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.eq_buttom_color), ((TextView) view(R.id.eq_buttom_sound_effect)).getCurrentTextColor());
        // The static selectedTabId records the tab, so it outlasts the activity instance.
        assertEquals(R.id.eq_buttom_balance, EQActivity.selectedTabId);
    }

    @Test
    public void eachKeyShowsItsOwnWordAndResetItsOwnIcon() throws Exception {
        openEq();
        Set<String> words = new HashSet<>();

        // Each ImageSlot's image sits in a parent whose second child is the key's label. Fourteen
        // distinct words mean no two keys of the mode and filter rows share a label.
        for (List<?> keys : Arrays.asList(activity.modeButtons, activity.eqButtons)) {
            for (Object key : keys) {
                words.add(Frames.text(((ViewGroup) ((ImageSlot) key).getImage().getParent()).getChildAt(1)));
            }
        }

        assertEquals(14, words.size());
        // Index 1 of the compound drawables is the top one. The reset key must not reuse the
        // sound-effect tab's icon.
        Drawable reset = ((TextView) view(R.id.eq_buttom_reset)).getCompoundDrawables()[1];
        assertNotEquals(R.drawable.eq_buttom_sound_effect, shadowOf(reset).getCreatedFromResId());
    }

    @Test
    public void resetSendsTheResetFrameAndKeepsTheTab() throws Exception {
        openEq();

        view(R.id.eq_buttom_reset).performClick();

        // Reset is the 04 sub-frame. Both the visible page and the static selectedTabId stay on
        // the sound-effect tab.
        expectSent(0x5A, 0x46, 0x04, 0x00);
        assertEquals(View.VISIBLE, view(R.id.eq_sound_effect_layout).getVisibility());
        assertEquals(R.id.eq_buttom_sound_effect, EQActivity.selectedTabId);
    }

    @Test
    public void aSoundModeIsSentShownAndBringsItsOwnBands() throws Exception {
        openEq();
        // the user's own Q for band 0
        DspDataManager.getHandler().setBandQ(0, 30);

        // Soft is mode 1: it is sent as 00 01 and stored in currentMode.
        view(R.id.eq_sound_effect_mode_soft).performClick();

        expectSent(0x5A, 0x46, 0x00, 1);
        assertEquals(selected(), drawable(view(R.id.eq_sound_effect_mode_soft)));
        assertEquals(unselected(), drawable(view(R.id.eq_sound_effect_mode_user)));
        assertEquals(1, EqSettings.currentMode);
        // a preset mode shields the band controls and shows its own band values
        assertEquals(View.VISIBLE, view(R.id.sound_shielding_1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.sound_shielding_2).getVisibility());
        assertEquals("10", text(R.id.eq_sound_effect_q_show));

        // Mode 0 is user. It lifts the shield and shows the Q of 30 set before, so the user's band
        // values were kept through the preset.
        view(R.id.eq_sound_effect_mode_user).performClick();

        expectSent(0x5A, 0x46, 0x00, 0);
        assertEquals(View.GONE, view(R.id.sound_shielding_1).getVisibility());
        assertEquals("30", text(R.id.eq_sound_effect_q_show));
    }

    @Test
    public void aFilterTypeIsStoredForTheCurrentBandAndSent() throws Exception {
        openEq();

        view(R.id.eq_sound_effect_eq_lowpass).performClick();

        // The band frame for band 0: frequency 25 split as high 0 and low 25, gain code 120 for
        // flat, type 3 for lowpass, and Q 10.
        expectSent(0x5A, 0x46, 0x01, 0, 0, 25, 120, 3, 10);
        assertEquals(selected(), drawable(view(R.id.eq_sound_effect_eq_lowpass)));
        assertEquals(unselected(), drawable(view(R.id.eq_sound_effect_eq_bottom_scaffolding)));
        assertEquals(3, DspDataManager.getHandler().getBandFilterType(0));
    }

    @Test
    public void theQBarSetsTheCurrentBandsQAndSendsIt() throws Exception {
        openEq();

        // Only the Q changes, so the frame keeps band 0's other fields and carries the tapped
        // value in its last byte. The label and the handler's band Q show the same value.
        int q = tapBar((VerticalSeekBar) view(R.id.eq_sound_effect_q_progressbar), 0.25f);

        assertTrue(q > 10);
        expectSent(0x5A, 0x46, 0x01, 0, 0, 25, 120, 0, q);
        assertEquals("" + q, text(R.id.eq_sound_effect_q_show));
        assertEquals(q, DspDataManager.getHandler().getBandQ(0));
    }

    @Test
    public void pickingAChartPointMakesItTheCurrentBandAndSendsIt() throws Exception {
        openEq();
        EQView chart = (EQView) view(R.id.eq_sound_effect_charview);
        float[] p = point(chart, 5);
        long t = SystemClock.uptimeMillis();

        // A single ACTION_DOWN at band 5's point picks that point; no move or up is needed.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));

        assertEquals(5, EQActivity.currentBand);
        // the point starts at its band: 250 Hz, flat, type 0, Q 10; a tap alone changes none of it
        assertEquals(250, DspDataManager.getHandler().getBandFrequency(5));
        // 250 fits in the low byte, so the high frequency byte is 0.
        expectSent(0x5A, 0x46, 0x01, 5, 0, 250, 120, 0, 10);
        assertEquals(selected(), drawable(view(R.id.eq_sound_effect_eq_bottom_scaffolding)));
        assertEquals("10", text(R.id.eq_sound_effect_q_show));
    }

    @Test
    public void draggingThePickedPointToTheTopSendsFullGain() throws Exception {
        openEq();
        EQView chart = (EQView) view(R.id.eq_sound_effect_charview);
        float[] p = point(chart, 5);
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));

        // A move to y = 0, the chart's top, drags the picked point to the highest gain.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, p[0], 0, 0));

        // +12 dB on the chart is stored as 24 and sent as 240
        assertEquals(24f, DspDataManager.getHandler().getBandGain(5), 0);
        // The frequency is split big-endian as f >> 8 and f & 0xFF. The stored gain is dB + 12 and
        // the code is ten times that, so flat 0 dB gives 12 and 120, and +12 dB gives 24 and 240.
        int f = DspDataManager.getHandler().getBandFrequency(5);
        expectSent(0x5A, 0x46, 0x01, 5, f >> 8, f & 0xFF, 240, 0, 10);
    }

    @Test
    public void theDspSwitchTurnsOnAndOffAndSendsTheDspFrame() throws Exception {
        openEq();
        view(R.id.eq_buttom_dsp).performClick();

        view(R.id.eq_dsp_press_switch).performClick();
        // The switch is the DSP frame's last byte. The shield hides while DSP is on and covers the
        // parameters again once it is off.
        expectSent(0x5A, 0x46, 0x02, 0, 0, 0, 0, 1);
        assertEquals(R.mipmap.dsp_open, drawable(view(R.id.eq_dsp_press_switch)));
        assertEquals(View.GONE, view(R.id.dsp_shield).getVisibility());

        view(R.id.eq_dsp_press_switch).performClick();
        expectSent(0x5A, 0x46, 0x02, 0, 0, 0, 0, 0);
        assertEquals(R.mipmap.dsp_off, drawable(view(R.id.eq_dsp_press_switch)));
        assertEquals(View.VISIBLE, view(R.id.dsp_shield).getVisibility());
    }

    @Test
    public void the3dSwitchSendsItsNewState() throws Exception {
        openEq();
        view(R.id.eq_buttom_dsp).performClick();

        view(R.id.eq_dsp_press_switch_3d).performClick();

        // The 05 sub-frame carries only the new 3D state, and the handler stores it.
        expectSent(0x5A, 0x46, 0x05, 1);
        assertEquals(R.mipmap.dsp_open, drawable(view(R.id.eq_dsp_press_switch_3d)));
        assertEquals(1, DspDataManager.getHandler().get3dSwitch());
    }

    @Test
    public void aDspBarSendsTheParametersAndShowsItsValue() throws Exception {
        openEq();
        view(R.id.eq_buttom_dsp).performClick();

        // Both bars feed one DSP frame, with level first and release time fourth. The frame after
        // the second tap therefore still carries the level from the first.
        int level = tapBar((VerticalSeekBar) view(R.id.eq_dsp_level_progressbar), 0.25f);
        int release = tapBar((VerticalSeekBar) view(R.id.eq_dsp_release_time_progressbar), 0.5f);

        expectSent(0x5A, 0x46, 0x02, level, 0, 0, release, 0);
        // The level label reads raw - 80, and the release time shows raw ms.
        assertEquals((level - 80) + "dB", text(R.id.eq_dsp_level_show));
        assertEquals(release + "ms", text(R.id.eq_dsp_release_time_show));
    }

    @Test
    public void speakerBarsSendTheRowsWithGainAndDelay() throws Exception {
        openEq();
        view(R.id.eq_buttom_balance).performClick();

        // Bottom left's gain is the third row's first byte, and top right's delay is the second
        // row's second byte. All other bytes stay 0.
        int gain = tapBar((VerticalSeekBar) view(R.id.eq_bottom_left_progressbar1), 0.25f);
        int delay = tapBar((VerticalSeekBar) view(R.id.eq_top_right_progressbar2), 0.5f);

        // rows: top left, top right, bottom left, bottom right; each gain, delay, enabled
        expectSent(0x5A, 0x46, 0x03, 0, 0, 0, 0, delay, 0, gain, 0, 0, 0, 0, 0);
        // The gain label reads raw - 10.
        assertEquals((gain - 10) + "dB", text(R.id.eq_bottom_left_1));
        assertEquals(delay + "ms", text(R.id.eq_top_right_2));
    }

    @Test
    public void aTapOnAnotherBarsThumbKeepsThatBarsValue() throws Exception {
        openEq();
        view(R.id.eq_buttom_balance).performClick();
        idle(100);
        // The test first gives one bar a nonzero gain, to see whether that value leaks into the
        // bar tapped next.
        int gain = tapBar((VerticalSeekBar) view(R.id.eq_bottom_left_progressbar1), 0.25f);
        assertTrue(gain > 0);

        // at the bottom of the delay bar, where its thumb sits at 0
        tapBar((VerticalSeekBar) view(R.id.eq_top_right_progressbar2), 1f);

        assertEquals("0ms", text(R.id.eq_top_right_2));
        // bandValues is indexed by row and then field, so [1][1] is top right's delay. The frame
        // where that delay took the other bar's gain must never be sent.
        assertEquals(0, EqSettings.bandValues[1][1]);
        expectNotSent(0x5A, 0x46, 0x03, 0, 0, 0, 0, gain, 0, gain, 0, 0, 0, 0, 0);
    }

    @Test
    public void aSpeakerBoxEnablesItsRowAndSendsTheRows() throws Exception {
        openEq();
        view(R.id.eq_buttom_balance).performClick();

        // Box 3 belongs to the third row, bottom left. Its enabled flag is the row's third byte,
        // and bandValues[2][2] holds it.
        view(R.id.eq_checbox_3).performClick();

        expectSent(0x5A, 0x46, 0x03, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
        assertEquals(1, EqSettings.bandValues[2][2]);
    }

    @Test
    public void inLandscapeTheArrowsScrollTheModeRow() throws Exception {
        // The qualifier is set before opening, so the activity starts in landscape, where the
        // arrows scroll the mode row.
        RuntimeEnvironment.setQualifiers("+land");
        openEq();
        HorizontalScrollView row = (HorizontalScrollView) view(R.id.eq_sound_effect_scrollciew);

        // Next scrolls right, and pre brings the row back to 0.
        view(R.id.eq_sound_effect_next).performClick();
        assertTrue(row.getScrollX() > 0);

        view(R.id.eq_sound_effect_pre).performClick();
        assertEquals(0, row.getScrollX());
    }

    @Test
    public void theShieldsSwallowTouchesOnBlockedControls() throws Exception {
        openEq();
        // Soft, a preset mode, raises the shields. The filter keys share the shield's parent, so a
        // tap sent through that parent meets the shield first.
        view(R.id.eq_sound_effect_mode_soft).performClick();
        expectSent(0x5A, 0x46, 0x00, 1);
        ViewGroup filters = (ViewGroup) view(R.id.sound_shielding_1).getParent();

        tapThrough(filters, view(R.id.eq_sound_effect_eq_lowpass));
        // Neither the lowpass band frame nor the stored type changes while shielded, and band 0
        // stays type 0.
        expectNotSent(0x5A, 0x46, 0x01, 0, 0, 25, 120, 3, 10);
        assertEquals(0, DspDataManager.getHandler().getBandFilterType(0));

        // the user mode lifts the shield: the same touch reaches the filter key
        view(R.id.eq_sound_effect_mode_user).performClick();
        tapThrough(filters, view(R.id.eq_sound_effect_eq_lowpass));
        expectSent(0x5A, 0x46, 0x01, 0, 0, 25, 120, 3, 10);
    }

    @Test
    public void zfReportsRefreshModeBandDspRowsAnd3d() throws Exception {
        openEq();

        // Sub 0 carries the mode. Mode 3 is dance music, a preset, so the shield shows.
        report("ZF", 6, 0, 3);
        waitFor(() -> drawable(view(R.id.eq_sound_effect_mode_dance_music)) == selected());
        assertEquals(View.VISIBLE, view(R.id.sound_shielding_1).getVisibility());
        // band 0 of mode 3: 40 Hz, gain code 150, type 4, Q 22
        report("ZF", 6, 1, 0, 0, 40, 150, 4, 22);
        waitFor(() -> "22".equals(text(R.id.eq_sound_effect_q_show)));
        // Type 4 is the bandpass key.
        assertEquals(selected(), drawable(view(R.id.eq_sound_effect_eq_bandpass)));
        // Sub 2: level 50 shows 50 - 80 = -30dB, proportion 3 shows 3 + 1 = 4, and the last byte 1
        // turns the DSP switch on.
        report("ZF", 6, 2, 50, 3, 20, 40, 1);
        waitFor(() -> "-30dB".equals(text(R.id.eq_dsp_level_show)));
        assertEquals("4", text(R.id.eq_dsp_proportion_show));
        assertEquals(R.mipmap.dsp_open, drawable(view(R.id.eq_dsp_press_switch)));
        // Sub 3 starts with the top-left row: gain 12 shows 12 - 10 = 2dB, delay 5 shows 5ms, and
        // enabled 1 checks box 1.
        report("ZF", 6, 3, 12, 5, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        waitFor(() -> "2dB".equals(text(R.id.eq_top_left_1)));
        assertEquals("5ms", text(R.id.eq_top_left_2));
        assertTrue(((android.widget.CheckBox) view(R.id.eq_checbox_1)).isChecked());
        // Sub 5 carries the 3D state, here on.
        report("ZF", 6, 5, 1);
        waitFor(() -> drawable(view(R.id.eq_dsp_press_switch_3d)) == R.mipmap.dsp_open);
    }

    @Test
    public void pausingAndResumingKeepsOneLayoutListener() throws Exception {
        openEq();

        screen.pause().resume();

        // Frames.layoutListeners must still count one after a pause and resume, so resuming
        // registers no second listener on the eq_layou root.
        assertEquals(1, Frames.layoutListeners(view(R.id.eq_layou), activity));
    }

    @Test
    public void rotationRebuildsTheScreenAndLeavingTheAppEndsTheSession() throws Exception {
        openEq();
        view(R.id.eq_buttom_dsp).performClick();
        view(R.id.eq_sound_effect_mode_popular).performClick();
        View before = view(R.id.eq_dsp_press_switch);

        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();

        assertSame(activity, screen.get());
        assertNotSame(before, view(R.id.eq_dsp_press_switch));
        assertEquals(View.VISIBLE, view(R.id.eq_dsp_layout).getVisibility());
        assertEquals(selected(), drawable(view(R.id.eq_sound_effect_mode_popular)));
        // In landscape the root takes DspDataManager's landscape image for DeviceCommands' current
        // background index.
        assertEquals(DspDataManager.getModeImageLand(DeviceCommands.getBackgroundIndex()), backgroundOf(view(R.id.eq_layou)));
        // the rebuilt screen still takes the reports
        report("ZF", 6, 5, 1);
        waitFor(() -> drawable(view(R.id.eq_dsp_press_switch_3d)) == R.mipmap.dsp_open);

        leaveApp();
        // waitFor polls, so the session may end after leaveApp returns.
        waitFor(() -> !RadioScreenTest.sessionRunning());
    }
}
