/*
 * Drives the FY6 EQ screen through Robolectric the way a user reaches it: a HeadUnitStandIn device
 * is connected, the main screen's EQ tile is tapped and the layout is left to settle. A control
 * used makes expectSent wait for the matching frame to reach the device. In the other direction,
 * report makes the device send a ZF frame and waitFor polls until the view shows it.
 * DspDataManager keeps the chip id, the handler and the user mode in static state, so setUp and
 * tearDown put back chip 0x10 with no handler and DSP on. The tests after the divider swap in
 * other chips' handlers through openEq(chipId, handler).
 */
package com.ixvotix.treo;

import static com.ixvotix.treo.AppStart.connect;
import static com.ixvotix.treo.AppStart.idle;
import static com.ixvotix.treo.AppStart.openMainScreen;
import static com.ixvotix.treo.AppStart.waitFor;
import static com.ixvotix.treo.Frames.drawable;
import static com.ixvotix.treo.Frames.key;
import static com.ixvotix.treo.Frames.setStatic;
import static com.ixvotix.treo.Frames.tap;
import static com.ixvotix.treo.Frames.tapBar;
import static com.ixvotix.treo.Frames.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.ixvotix.troe.R;
import com.ixvotix.treo.view.VerticalSeekBar;

import java.util.function.Supplier;

import android.app.Dialog;

import app.audio.Chip24AudioHandler;
import app.audio.Chip40AudioHandler;
import app.audio.Chip5AudioHandler;
import app.audio.DspDataManager;
import app.audio.TriZoneEqController;
import app.eq.model.HlpData;
import app.audio.EqSettings;
import headunit.HeadUnitStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * The AP3768 EQ screen's jobs, opened from the main screen's EQ tile with the head-unit stand-in
 * as the device: a control used gives the frame the stand-in receives, a frame the stand-in sends
 * changes the view. The app runs locked to chip 0x10; the other chips' paths are opened with their
 * handler built here and put behind the lock.
 */
@RunWith(RobolectricTestRunner.class)
public class Ap3768EqScreenTest {
    private HeadUnitStandIn headUnit;
    private ModeActivity main;
    /**
     * Controller of the EQ screen opened from the tile; tearDown destroys its activity if a test
     * left it running.
     */
    private ActivityController<AP3768EQActivity_FY6> screen;
    private AP3768EQActivity_FY6 eq;

    @Before
    public void setUp() throws Exception {
        headUnit = new HeadUnitStandIn(AppStart.ADDRESS, AppStart.NAME);
        // the device state is static: each test starts from a fresh 0x10 handler with DSP on
        setStatic("chipId", 0x10);
        setStatic("handler", null);
        // userMode is a private field of the shared manager. Setting it through reflection gives
        // the DSP layout without a status frame and clears whatever an earlier test left.
        java.lang.reflect.Field userMode = DspDataManager.class.getDeclaredField("userMode");
        userMode.setAccessible(true);
        userMode.set(DspDataManager.getInstance(), true);
        // currentEqTab is static, so every screen is set to open on the DSP tab.
        AP3768EQActivity_FY6.currentEqTab = R.id.eq_buttom_dsp;
    }

    @After
    public void tearDown() throws Exception {
        // Only a screen whose activity is still alive is paused, stopped and destroyed.
        if (eq != null && !eq.isDestroyed()) {
            screen.pause().stop().destroy();
        }
        Frames.close(main);
        // the next tests find the app's own chip again
        setStatic("chipId", 0x10);
        setStatic("handler", null);
    }

    /** Connects, then opens the EQ screen from the main screen's EQ tile. */
    private AP3768EQActivity_FY6 openEq() throws Exception {
        main = connect(openMainScreen());
        return openEqFromTile();
    }

    private AP3768EQActivity_FY6 openEqFromTile() throws InterruptedException {
        tap(main, R.string.mode_eq_eq);
        screen = Frames.open(main, AP3768EQActivity_FY6.class);
        eq = screen.get();
        // rows are sized and the scroll arrows set once the first layout has settled
        idle(600);
        return eq;
    }

    /**
     * Connects, then puts the handler of another chip behind the lock (built once the chip id is
     * set, as the handlers read it while they are built) and opens the EQ screen.
     */
    private AP3768EQActivity_FY6 openEq(int chipId, Supplier<EqSettings> handler) throws Exception {
        main = connect(openMainScreen());
        setStatic("chipId", chipId);
        setStatic("handler", handler.get());
        return openEqFromTile();
    }

    /** A group-B controller whose device reports a source: before that its main screen opens nothing. */
    private static EqSettings groupB() {
        EqSettings handler = new TriZoneEqController();
        handler.setSourceMode(1);
        return handler;
    }

    /** A ZF report from the head unit: chip, sub-type, arguments. */
    private void report(int... args) {
        headUnit.send(Frames.report("ZF", args));
    }

    /** Waits for the payload among the frames the app writes to the head unit. */
    private void expectSent(int... payload) throws InterruptedException {
        Frames.expectSent(headUnit, Frames.bytes(payload));
    }

    private View view(int id) {
        return eq.findViewById(id);
    }

    private View row(int band) {
        // Band rows are the band layout's children in order, so row(n) is band n.
        return ((ViewGroup) view(R.id.frequency_data_layout)).getChildAt(band);
    }

    @Test
    public void theEqTileBuildsTheLegacyScreenWithOneRowPerBand() throws Exception {
        openEq();
        // The chip id the screen reads is still 0x10, the app's own chip.
        assertEquals(0x10, DspDataManager.getChipId());
        // DSP enabled (no status frame yet): the DSP panel shows, the sound-effect tab does not
        assertEquals(View.VISIBLE, view(R.id.eq_dsp_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.eq_buttom_sound_effect).getVisibility());
        // the HLP, surround and position controls belong to group A: not shown on this chip
        assertEquals(View.GONE, view(R.id.eq_buttom_sound_hlpf).getVisibility());
        assertEquals(View.GONE, view(R.id.eq_buttom_delay).getVisibility());
        assertEquals(View.GONE, view(R.id.eq_balance_position).getVisibility());
        // Ten band rows. Row 5 is the 1 kHz band, the band the bar test below sends as 0x03 0xE8.
        assertEquals(10, ((ViewGroup) view(R.id.frequency_data_layout)).getChildCount());
        assertEquals("1k", text(row(5).findViewById(R.id.ap2768_name)));
        assertEquals("-12", text(view(R.id.min_scale)));
        // legacy order: preset 1 (rock) is the eq_5 button
        assertEquals(eq.getString(R.string.eq_sound_effect_mode_standard_text), text(view(R.id.ap3768_dsp_eq_0)));
        // With no mode reported, the standard preset is selected when the screen opens.
        assertTrue(view(R.id.ap3768_dsp_eq_0).isSelected());
    }

    @Test
    public void rotatingRebuildsTheScreenInLandscapeKeepingThePreset() throws Exception {
        openEq();
        // A preset is chosen before rotating, so the test can see the choice survive.
        view(R.id.ap3768_dsp_eq_5).performClick();

        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange passes the landscape configuration to the running activity.
        screen.configurationChange(eq.getResources().getConfiguration());

        // handled by the screen itself, not by a new activity
        assertSame(eq, screen.get());
        // the legacy chip reopens its DSP tab, now with the bands side by side
        assertEquals(View.VISIBLE, view(R.id.eq_dsp_layout).getVisibility());
        // Only the landscape layout has a horizontal scroll view under this id.
        assertTrue(view(R.id.eq_sound_effect_scrollciew_land) instanceof HorizontalScrollView);
        assertEquals(10, ((ViewGroup) view(R.id.frequency_data_layout)).getChildCount());
        assertTrue(view(R.id.ap3768_dsp_eq_5).isSelected());
    }

    @Test
    public void aTabShowsItsPanelAndHighlightsItself() throws Exception {
        openEq();
        view(R.id.eq_buttom_balance).performClick();

        assertEquals(View.VISIBLE, view(R.id.eq_balance_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.eq_dsp_layout).getVisibility());
        // The chosen tab's text turns colorPrimary, and the tab that was current goes back to
        // eq_buttom_color.
        assertEquals(eq.getColor(R.color.colorPrimary), ((TextView) view(R.id.eq_buttom_balance)).getCurrentTextColor());
        assertEquals(eq.getColor(R.color.eq_buttom_color), ((TextView) view(R.id.eq_buttom_dsp)).getCurrentTextColor());
    }

    @Test
    public void resetSendsTheResetKeyTwiceAndReturnsToTheStandardPreset() throws Exception {
        openEq();
        view(R.id.ap3768_dsp_eq_5).performClick();
        // Preset eq_5 goes out as mode 1, in sub 0x00 with the mode byte last.
        expectSent(0x5A, 0x46, 0x00, 1);

        view(R.id.eq_buttom_reset).performClick();

        // The same reset frame is expected two times in a row, and the selection then moves back
        // to eq_0.
        expectSent(0x5A, 0x4D, 0x24);
        expectSent(0x5A, 0x4D, 0x24);
        assertTrue(view(R.id.ap3768_dsp_eq_0).isSelected());
        assertFalse(view(R.id.ap3768_dsp_eq_5).isSelected());
    }

    @Test
    public void aPresetButtonSendsItsModeInTheLegacyOrder() throws Exception {
        openEq();
        // legacy order: the vocal button (eq_4) is preset 4, the metal button (eq_6) preset 2
        view(R.id.ap3768_dsp_eq_6).performClick();

        // The eq_6 button goes out as mode 2 in sub 0x00.
        expectSent(0x5A, 0x46, 0x00, 2);
        assertTrue(view(R.id.ap3768_dsp_eq_6).isSelected());
    }

    @Test
    public void withoutDspThePresetGridSendsThePickedMode() throws Exception {
        main = connect(openMainScreen());
        // platform type 3: no user mode, the grid of eight presets instead of the DSP tab
        headUnit.send(new byte[]{'A', 'S', 0, 0, 3, 0});
        // The AS frame's effect is waited for before the tile is tapped, so the screen opens
        // without user mode.
        waitFor(() -> !DspDataManager.getInstance().getUserMode());
        openEqFromTile();
        GridView grid = (GridView) view(R.id.ap3768_grisview);
        assertEquals(View.VISIBLE, view(R.id.eq_sound_effect_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.eq_buttom_dsp).getVisibility());
        assertEquals(8, grid.getAdapter().getCount());

        // Grid position 3 sends mode 3 but lights the eq_1 button, as the buttons follow the
        // legacy order and not the grid's.
        grid.performItemClick(null, 3, 3);

        expectSent(0x5A, 0x46, 0x00, 3);
        assertTrue(view(R.id.ap3768_dsp_eq_1).isSelected());
    }

    @Test
    public void aBandBarSendsTheBandFrameAndShowsItsGain() throws Exception {
        openEq();
        VerticalSeekBar bar = row(5).findViewById(R.id.ap3768_seekbar);
        // Bar max 24 puts flat at 12, matching the -12 bottom of the scale.
        assertEquals(24, bar.getMax());

        int gain = tapBar(bar, 0.25f);

        // The tap at 0.25 lands above the middle of the vertical bar, so the gain is past flat 12.
        assertTrue(gain > 12);
        // band 5: 1000 Hz as 0x03 0xE8, then the gain
        expectSent(0x5A, 0x46, 0x01, 5, 0x03, 0xE8, gain);
        // The shown value is gain - 12, and the tapped band's name becomes the selected one.
        assertEquals("" + (gain - 12), text(row(5).findViewById(R.id.ap2768_show)));
        assertTrue(row(5).findViewById(R.id.ap2768_name).isSelected());
    }

    @Test
    public void tappingABandNameSelectsTheBandTheFilterKeysSend() throws Exception {
        openEq();
        // Tapping a name marks band 2 as selected and unmarks band 5.
        row(2).findViewById(R.id.ap2768_name).performClick();
        assertTrue(row(2).findViewById(R.id.ap2768_name).isSelected());
        assertFalse(row(5).findViewById(R.id.ap2768_name).isSelected());

        // The HS filter key acts on the selected band.
        view(R.id.ap3768_dsp_imget_hs).performClick();

        // the legacy band frame (125 Hz, flat) goes out again for the selected band
        expectSent(0x5A, 0x46, 0x01, 2, 0, 125, 12);
        // The pressed filter key shows the _pre background; the others, such as LS, show _run.
        assertEquals(R.mipmap.dsp_type_backgroud_pre, drawable(view(R.id.ap3768_dsp_imget_hs)));
        assertEquals(R.mipmap.dsp_type_backgroud_run, drawable(view(R.id.ap3768_dsp_imget_ls)));
    }

    @Test
    public void theArrowsScrollTheBandList() throws Exception {
        openEq();
        ScrollView list = (ScrollView) view(R.id.eq_sound_effect_scrollciew);
        // At the top of the list only the down arrow shows.
        assertEquals(View.INVISIBLE, view(R.id.ap3768_pre).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ap3768_next).getVisibility());

        view(R.id.ap3768_next).performClick();
        idle(10);

        // One press scrolls 100 px; idle(10) lets the scroll run before it is read.
        assertEquals(100, list.getScrollY());
    }

    @Test
    public void theBalanceArrowsAndThumbMoveThePointAndSendIt() throws Exception {
        openEq();
        view(R.id.eq_buttom_balance).performClick();
        // Lets the balance panel lay out, since the thumb's position is read below.
        idle(100);

        view(R.id.ap3768_right_imageview).performClick();
        // The point is sent as two bytes centred at 7: the right arrow raises x from 7 to 8, and
        // the top arrow then raises y to 8.
        expectSent(0x5A, 0x46, 0x02, 8, 7);
        view(R.id.ap3768_top_imageview).performClick();
        expectSent(0x5A, 0x46, 0x02, 8, 8);

        // dragged far to the left the point stops at the edge, -7
        View thumb = view(R.id.ap3768_thumb);
        long t = SystemClock.uptimeMillis();
        // A drag far past the left edge is clamped: x goes out as 0, which is 7 below the centre,
        // and y keeps 8.
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, -2000, 5, 0));
        expectSent(0x5A, 0x46, 0x02, 0, 8);
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, -2000, 5, 0));
        assertEquals(0, thumb.getLeft());
    }

    @Test
    public void aChannelBarSendsTheChannelItShows() throws Exception {
        openEq();
        view(R.id.eq_buttom_balance).performClick();
        idle(100);
        VerticalSeekBar bar = (VerticalSeekBar) view(R.id.eq_bottom_left_progressbar1);

        int gain = tapBar(bar, 0.25f);

        // the bottom-left bar shows channel 2 on this chip (with phase box 3)
        expectSent(0x5A, 0x46, 0x02, 2, gain, 0, 0, 0);
        // The label shows gain - 50 in dB: 50 is 0 dB on the channel bars.
        assertEquals((gain - 50) + "dB", text(view(R.id.eq_bottom_left_1)));
    }

    /** At a phone's size, where every corner bar has a height to touch. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    public void chip5BarsTouchedAndReleasedWithoutMovingKeepAndSendTheirOwnValue() throws Exception {
        openEq(0x05, Chip5AudioHandler::new);
        // the gain scale: band 3 stands at 24, flat
        view(R.id.ap3768_dsp_imget_gain).performClick();
        // The band's frame is built and copied before the tap. A tap at the middle of the 48-step
        // gain bar gives 24, flat, so the frame sent must equal the copy.
        byte[] flat = DspDataManager.getHandler().getEqData().getFreqDatas()[3].buildFrame().clone();
        assertEquals(24, tapBar((VerticalSeekBar) row(3).findViewById(R.id.ap3768_seekbar), 0.5f));
        expectSent(flat);
        assertEquals("0", text(row(3).findViewById(R.id.ap2768_show)));

        view(R.id.eq_buttom_balance).performClick();
        idle(100);
        // The left bar is moved first, so the right bar's value can be told apart from it.
        tapBar((VerticalSeekBar) view(R.id.eq_bottom_left_progressbar1), 0.25f);
        // 0.5 is the middle of the bar: 50, or 0 dB.
        assertEquals(50, tapBar((VerticalSeekBar) view(R.id.eq_bottom_right_progressbar1), 0.5f));
        // the bottom-right bar's channel 3 keeps its own gain
        expectSent(0x5A, 0x46, 0x02, 3, 50, 0, 0, 0);
        assertEquals("0dB", text(view(R.id.eq_bottom_right_1)));
    }

    @Test
    public void aChipSwitchRebuildsTheBandRowsInPlaceOfTheOldOnes() throws Exception {
        openEq();
        assertEquals(10, ((ViewGroup) view(R.id.frequency_data_layout)).getChildCount());

        // the device now reports chip 0x38 with its 32 bands, then one of them
        setStatic("chipId", 0x38);
        // The chip and handler are swapped behind the running screen; the report that follows
        // makes the screen rebuild its rows from the new handler.
        setStatic("handler", groupB());
        report(0x38, 1, 0, 0);

        // Waits for the count to change from 10, then checks it exactly.
        waitFor(() -> ((ViewGroup) view(R.id.frequency_data_layout)).getChildCount() != 10);
        assertEquals(32, ((ViewGroup) view(R.id.frequency_data_layout)).getChildCount());
    }

    @Test
    public void aPhaseBoxSendsItsChannelInverted() throws Exception {
        openEq();
        view(R.id.eq_buttom_balance).performClick();

        view(R.id.eq_checbox_1).performClick();
        // Box 1 sends channel 4 at the default gain 50, with the last byte set to 1.
        expectSent(0x5A, 0x46, 0x02, 4, 50, 0, 0, 1);

        // box 3 is the bottom-left bar's channel 2
        view(R.id.eq_checbox_3).performClick();
        expectSent(0x5A, 0x46, 0x02, 2, 50, 0, 0, 1);
    }

    @Test
    public void chip5ChannelBarsOpenMoveAndReportOnOneGainReference() throws Exception {
        openEq(0x05, Chip5AudioHandler::new);
        view(R.id.eq_buttom_balance).performClick();
        idle(100);
        VerticalSeekBar bar = (VerticalSeekBar) view(R.id.eq_bottom_left_progressbar1);
        // The channel bars open at 50, which reads as 0 dB.
        assertEquals(50, bar.getProgress());
        assertEquals("0dB", text(view(R.id.eq_bottom_left_1)));

        int gain = tapBar(bar, 0.25f);
        assertEquals((gain - 50) + "dB", text(view(R.id.eq_bottom_left_1)));

        // the device reports the bar's channel back, then a mode the test can wait for
        report(0x05, 2, 0);
        report(0x05, 0, 3);
        // Waiting for the mode's selection lets the earlier channel report be handled first. The
        // label must still show the tapped gain on the same 50 reference.
        waitFor(() -> view(R.id.ap3768_dsp_eq_3).isSelected());
        assertEquals((gain - 50) + "dB", text(view(R.id.eq_bottom_left_1)));
    }

    @Test
    public void theLoudnessSwitchSendsItsStateAndAReportTurnsItBack() throws Exception {
        main = connect(openMainScreen());
        headUnit.send(new byte[]{'A', 'S', 0, 0, 3, 0});
        // As in the preset grid test, user mode is cleared before the screen opens.
        waitFor(() -> !DspDataManager.getInstance().getUserMode());
        openEqFromTile();
        assertEquals(R.mipmap.switch_off, drawable(view(R.id.eq3_loud_show)));

        view(R.id.eq3_loud_show).performClick();

        // Sub 0x03 with 1 turns loudness on, and the switch image changes at once, before any
        // report.
        expectSent(0x5A, 0x46, 0x03, 1);
        assertEquals(R.mipmap.switch_on, drawable(view(R.id.eq3_loud_show)));
        // The device's sub 3 report with 0 overrides the local state.
        report(0x10, 3, 0);
        waitFor(() -> drawable(view(R.id.eq3_loud_show)) == R.mipmap.switch_off);
    }

    @Test
    public void legacyReportsRefreshPresetBandAndPoint() throws Exception {
        openEq();
        // Mode 7 from the device lights eq_2 in the legacy order.
        report(0x10, 0, 7);
        waitFor(() -> view(R.id.ap3768_dsp_eq_2).isSelected());

        // Band 3 at 0 << 8 | 250 = 250 Hz with gain 20: the bar moves to 20 and shows 20 - 12 = 8.
        report(0x10, 1, 3, 0, 250, 20);
        VerticalSeekBar bar = row(3).findViewById(R.id.ap3768_seekbar);
        waitFor(() -> bar.getProgress() == 20);
        assertEquals("8", text(row(3).findViewById(R.id.ap2768_show)));

        view(R.id.eq_buttom_balance).performClick();
        idle(100);
        View thumb = view(R.id.ap3768_thumb);
        // The thumb's left edge before the report is the centre; the point 14, 7 puts x at 14 - 7
        // = 7, to the right of it.
        int centre = thumb.getLeft();
        report(0x10, 2, 14, 7);
        waitFor(() -> thumb.getLeft() > centre);

        // sub 4: the device was reset, the screen goes back to the standard preset
        report(0x10, 4, 0);
        waitFor(() -> view(R.id.ap3768_dsp_eq_0).isSelected());
    }

    @Test
    public void theBalanceAreaIsKeptSquare() throws Exception {
        openEq();
        view(R.id.eq_buttom_balance).performClick();
        idle(100);

        View area = view(R.id.ap3768_coordinate_area);
        View container = view(R.id.ap3768);
        // The area's width is the shorter side of its container, and its height is the container's
        // full height.
        assertEquals(Math.min(container.getWidth(), container.getHeight()), area.getLayoutParams().width);
        assertEquals(container.getHeight(), area.getLayoutParams().height);
    }

    /**
     * Overload for frames the test builds from the app's own models.
     */
    private void expectSent(byte[] payload) throws InterruptedException {
        Frames.expectSent(headUnit, payload);
    }

    @Test
    public void eachTabsControlsFitThePhones() throws Exception {
        openEq();
        ChipEqScreen.assertEachTabFits(screen);
        // eq is read again from the controller, so tearDown acts on the activity it holds after
        // the check.
        eq = screen.get();
    }

    // ---- the other chips' paths, each handler built behind the lock

    @Test
    public void groupBTabsFitThePhonesAndTheirKeysShowTheirState() throws Exception {
        openEq(0x38, Ap3768EqScreenTest::groupB);
        ChipEqScreen.assertEachTabFits(screen);
        eq = screen.get();
        // the HLP switch does nothing on this chip: it stays hidden with its title row
        assertFalse(view(R.id.img_hlpf_sw).isShown());

        // The preset, head, pass, position and car keys show selection through their background;
        // the four switches below show it through their image.
        for (int id : new int[]{R.id.ap3768_dsp_eq_0, R.id.bt_hlp_head, R.id.ap3768_dsp_pass, R.id.position_all, R.id.car_big}) {
            ChipEqScreen.assertShowsSelected(view(id), view(id).getBackground());
        }
        for (int id : new int[]{R.id.img_sourround_sw, R.id.img_equal_loudness_sw, R.id.img_equal_sb1_sw, R.id.img_equal_sb2_sw}) {
            ChipEqScreen.assertShowsSelected(view(id), ((android.widget.ImageView) view(id)).getDrawable());
        }
        view(R.id.eq_buttom_delay).performClick();
        // On the delay tab, choosing FR unmarks FL.
        view(R.id.spk_fr).performClick();
        assertTrue(view(R.id.spk_fr).isSelected());
        assertFalse(view(R.id.spk_fl).isSelected());
        ChipEqScreen.assertShowsSelected(view(R.id.spk_fr), view(R.id.spk_fr).getBackground());
    }

    @Test
    public void chip5ValueModeKeysSwitchTheBandScale() throws Exception {
        openEq(0x05, Chip5AudioHandler::new);
        assertEquals("1", text(view(R.id.min_scale)));
        // Chip 5 opens on its value scale: bottom 1 and 119 steps.
        assertEquals(119, ((VerticalSeekBar) row(0).findViewById(R.id.ap3768_seekbar)).getMax());

        view(R.id.ap3768_dsp_imget_gain).performClick();

        assertEquals("-24", text(view(R.id.min_scale)));
        assertEquals("24", text(view(R.id.max_scale)));
        // The gain key switches the bars to -24..24, 48 steps, and shows itself pressed.
        assertEquals(48, ((VerticalSeekBar) row(0).findViewById(R.id.ap3768_seekbar)).getMax());
        assertEquals(R.mipmap.dsp_type_backgroud_pre, drawable(view(R.id.ap3768_dsp_imget_gain)));
    }

    @Test
    public void groupBBandNameOpensTheFrequencyEditorWhichSendsTheBand() throws Exception {
        openEq(0x38, Ap3768EqScreenTest::groupB);
        // On group B a band name opens the frequency editor for that band.
        row(4).findViewById(R.id.ap2768_name).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor.isShowing());

        // One step up of the band's frequency.
        key(editor, "+").performClick();

        EqSettings handler = DspDataManager.getHandler();
        assertEquals(4, handler.currentBand);
        // The sent frame is the band's frame after the change, and the row's name shows its new
        // frequency text.
        expectSent(handler.getEqData().getFreqDatas()[4].buildFrame().clone());
        assertEquals(handler.getEqData().getFreqDatas()[4].getFreqText(), text(row(4).findViewById(R.id.ap2768_name)));
    }

    @Test
    public void groupBUserKeyOpensTheUserModesWhosePickIsSent() throws Exception {
        openEq(0x38, Ap3768EqScreenTest::groupB);
        // The user key opens a dialog of user modes.
        view(R.id.ap3768_dsp_eq_8).performClick();
        Dialog users = ShadowDialog.getLatestDialog();
        assertTrue(users.isShowing());

        users.findViewById(R.id.bt_user2).performClick();

        // User 2 goes out as mode 9; the key takes the label U2 and the dialog closes.
        expectSent(0x5A, 0x46, 0x00, 9);
        assertEquals("U2", text(view(R.id.ap3768_dsp_eq_8)));
        assertTrue(view(R.id.ap3768_dsp_eq_8).isSelected());
        assertFalse(users.isShowing());
    }

    @Test
    public void groupBHlpStepKeysSendTheStepAndShowIt() throws Exception {
        openEq(0x38, Ap3768EqScreenTest::groupB);
        view(R.id.eq_buttom_sound_hlpf).performClick();
        HlpData hlp = DspDataManager.getHandler().getHlpData();
        int before = hlp.getLpFreq();

        // One step down the low-pass table; the whole crossover model goes out through toBytes.
        view(R.id.bt_hlp_lp_left).performClick();

        assertTrue(hlp.getLpFreq() < before);
        expectSent(hlp.toBytes());
        assertEquals(hlp.getLpFreqText(), text(view(R.id.tv_hlp_lp)));
    }

    @Test
    public void groupBHlpValuePickerSendsThePickedFrequency() throws Exception {
        openEq(0x38, Ap3768EqScreenTest::groupB);
        view(R.id.eq_buttom_sound_hlpf).performClick();
        HlpData hlp = DspDataManager.getHandler().getHlpData();
        int before = hlp.getLpFreq();

        view(R.id.tv_hlp_lp).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // The picker steps by 1 Hz, so one press of - lowers the low-pass by exactly 1.
        key(picker, "-").performClick();

        assertEquals(before - 1, hlp.getLpFreq());
        expectSent(hlp.toBytes());
        assertEquals(hlp.getLpFreqText(), text(view(R.id.tv_hlp_lp)));
    }

    @Test
    public void groupBChannelModeDialogSendsTheModeAndRelabels() throws Exception {
        openEq(0x38, Ap3768EqScreenTest::groupB);
        view(R.id.eq_buttom_sound_hlpf).performClick();
        // The 2-way switch opens the channel mode dialog.
        view(R.id.img_2way_sw).performClick();
        Dialog modes = ShadowDialog.getLatestDialog();

        modes.findViewById(R.id.bt_3way).performClick();

        expectSent(0x5A, 0x46, 0x04, 2, 0, 7, 7);
        assertEquals(eq.getString(R.string.eq_3way), text(view(R.id.img_2way_sw)));
        // In 3-way mode the head key names the tweeter pair and the position keys change: left
        // shows and driver hides.
        assertEquals("FL/FR\n(Tweeter)", text(view(R.id.bt_hlp_head)));
        assertEquals(View.VISIBLE, view(R.id.position_left).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.position_driver).getVisibility());
    }

    @Test
    public void groupBBassBoosterTabShowsItsPanelAndResetsIt() throws Exception {
        openEq(0x38, Ap3768EqScreenTest::groupB);
        assertEquals(View.VISIBLE, view(R.id.eq_buttom_bass_booster).getVisibility());

        view(R.id.eq_buttom_bass_booster).performClick();
        assertEquals(View.VISIBLE, view(R.id.lay_booster).getVisibility());
        // Here reset sends sub 0x0A frames, not the 0x4D 0x24 frame the legacy DSP tab sent.
        view(R.id.eq_buttom_reset).performClick();

        // reset option 1 (booster) for channel mode 0, twice
        expectSent(0x5A, 0x46, 0x0A, 1, 0, 0);
        expectSent(0x5A, 0x46, 0x0A, 1, 0, 0);
    }

    @Test
    public void groupBDelayPanelSendsTheSpeakerLevel() throws Exception {
        openEq(0x38, Ap3768EqScreenTest::groupB);
        view(R.id.eq_buttom_delay).performClick();
        assertEquals(View.VISIBLE, view(R.id.lay_position_content).getVisibility());

        view(R.id.spk_fr).performClick();
        // With FR picked, the volume key changes that speaker, and the frame the handler builds
        // for speaker 1 goes out.
        view(R.id.bt_vol_right).performClick();

        EqSettings handler = DspDataManager.getHandler();
        // clone() keeps the expected bytes as built at this point.
        expectSent(handler.buildSpeakerCommand(1).clone());
        assertEquals(View.VISIBLE, view(R.id.lay_blance_set_item).getVisibility());
    }

    @Test
    public void groupBPositionAndBalanceReportsReachTheScreen() throws Exception {
        openEq(0x38, Ap3768EqScreenTest::groupB);
        view(R.id.eq_buttom_balance).performClick();
        idle(100);

        // Sub 3 with position 4 lights the back-right key.
        report(0x38, 3, 4);
        waitFor(() -> view(R.id.position_backr).isSelected());
        View thumb = view(R.id.ap3768_thumb);
        int centre = thumb.getLeft();
        // Sub 5 carries the point; x is 14 - 7 = 7.
        report(0x38, 5, 14, 7);
        waitFor(() -> thumb.getLeft() > centre);
        assertEquals(7f, DspDataManager.getHandler().getBalanceData().getX(), 0.01f);
    }

    @Test
    public void chip40PositionKeysSendThePosition() throws Exception {
        openEq(0x28, Chip40AudioHandler::new);
        view(R.id.eq_buttom_balance).performClick();
        idle(100);

        // Chip 0x28's driver key sends sub 0x03 with 1, and the selection moves to it from the all
        // key.
        view(R.id.position_driver).performClick();

        expectSent(0x5A, 0x46, 0x03, 1, 0);
        assertTrue(view(R.id.position_driver).isSelected());
        assertFalse(view(R.id.position_all).isSelected());
    }

    @Test
    public void chip40LinkDialogStoresTheLinkedSpeakers() throws Exception {
        openEq(0x28, Chip40AudioHandler::new);
        view(R.id.eq_buttom_sound_hlpf).performClick();

        view(R.id.bt_link).performClick();
        Dialog links = ShadowDialog.getLatestDialog();
        // Ticking FL and confirming stores link 2 in the handler; the dialog built on the next
        // press reads it back as checked.
        links.findViewById(R.id.cb_fl).performClick();
        links.findViewById(R.id.bt_ok).performClick();

        assertFalse(links.isShowing());
        assertTrue(DspDataManager.getHandler().getSpeakerLinks()[2]);
        view(R.id.bt_link).performClick();
        assertTrue(((android.widget.CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.cb_fl)).isChecked());
    }

    @Test
    public void groupASoundEffectSwitchesAndBarsSendTheirFrames() throws Exception {
        openEq(0x18, Chip24AudioHandler::new);
        // Chip 0x18 labels its first sub channel SUB.
        assertEquals("SUB", text(view(R.id.tv_sub1)));
        view(R.id.eq_buttom_delay).performClick();
        assertEquals(View.VISIBLE, view(R.id.eq_sourround_layout).getVisibility());

        view(R.id.img_sourround_sw).performClick();
        // The surround switch sends sub 0x0B with its on state in the middle byte.
        expectSent(0x5A, 0x46, 0x0B, 0, 1, 0);
        view(R.id.img_equal_sb1_sw).performClick();
        // Turning the SB1 switch on sends sub 0x0C.
        expectSent(0x5A, 0x46, 0x0C, 0, 1, 0, 0);
        int level = tapBar((VerticalSeekBar) view(R.id.eq_dynamic_comp), 0.5f);
        // The compression bar sends the same sub 0x0B with its level first and the surround state
        // kept at 1.
        expectSent(0x5A, 0x46, 0x0B, level, 1, 0);
        assertEquals("" + level, text(view(R.id.tv_compress_value)));
    }

    @Test
    public void groupAHlpFrequencySlopeAndSpeakerKeysSendTheCrossover() throws Exception {
        openEq(0x18, Chip24AudioHandler::new);
        view(R.id.eq_buttom_sound_hlpf).performClick();
        assertEquals(View.VISIBLE, view(R.id.eq_dsp_hlp_layout).getVisibility());
        // The 160 Hz key, like the tail key, is shown on this chip.
        assertEquals("160Hz", text(view(R.id.bthz3)));
        assertTrue(view(R.id.bthz3).isShown());
        assertTrue(view(R.id.bt_hlp_tail).isShown());

        // The tail key selects module 1, and the crossover model is sent as it stands.
        view(R.id.bt_hlp_tail).performClick();
        HlpData hlp = DspDataManager.getHandler().getHlpData();
        assertEquals(DspDataManager.getHandler().getModule(1), hlp);
        expectSent(hlp.toBytes());
        assertTrue(view(R.id.bt_hlp_tail).isSelected());

        // A frequency key sets the low-pass corner of the selected module.
        view(R.id.bthz3).performClick();
        assertEquals(160, hlp.getLpFreq());
        expectSent(hlp.toBytes());
        assertTrue(view(R.id.bthz3).isSelected());

        // This slope key sets the low-pass slope index to 2.
        view(R.id.ap3768_dsp_pass_hpf12).performClick();
        assertEquals(2, hlp.getLpSlope());
        expectSent(hlp.toBytes());
        assertTrue(view(R.id.ap3768_dsp_pass_hpf12).isSelected());
    }

    @Test
    public void groupAFilterKeySendsTheDeviceCodeThatTheNextRefreshLights() throws Exception {
        openEq(0x18, Chip24AudioHandler::new);
        view(R.id.ap3768_dsp_imget_perk).performClick();
        // Peak is device code 0 (PacketUtil.codeMap[0] = 1, the Peak key)
        expectSent(0x5A, 0x46, 0x0D, 0);

        // a mode report refreshes the presets, rows and filter keys
        report(0x18, 0, 3);
        // The mode report is the refresh point: after it, Peak shows pressed and LS unpressed.
        waitFor(() -> view(R.id.ap3768_dsp_eq_3).isSelected());
        assertEquals(R.mipmap.dsp_type_backgroud_pre, drawable(view(R.id.ap3768_dsp_imget_perk)));
        assertEquals(R.mipmap.dsp_type_backgroud_run, drawable(view(R.id.ap3768_dsp_imget_ls)));
    }

    @Test
    public void groupAHlpSwitchTogglesTheFilterTitleWithoutSending() throws Exception {
        openEq(0x18, Chip24AudioHandler::new);
        view(R.id.eq_buttom_sound_hlpf).performClick();
        assertTrue(view(R.id.img_hlpf_sw).isShown());
        assertEquals(R.mipmap.switch_on, drawable(view(R.id.img_hlpf_sw)));

        // The switch flips its image and turns the title to the low-pass text.
        view(R.id.img_hlpf_sw).performClick();

        assertEquals(R.mipmap.switch_off, drawable(view(R.id.img_hlpf_sw)));
        assertEquals(eq.getString(R.string.eq_sound_effect_eq_lowpass_text), text(view(R.id.tv_hlpf_title)));
        // Nothing arrives within 300 ms, so the switch sent no frame.
        assertNull(headUnit.nextFrame(300));
    }

    @Test
    @Config(shadows = Fy5EqScreenTest.DrawnSurface.class)
    public void groupAHlpGraphDrawsAnOpenFilterOnTheZeroDbLine() throws Exception {
        openEq(0x18, Chip24AudioHandler::new);
        view(R.id.eq_buttom_sound_hlpf).performClick();
        view(R.id.ap3768_dsp_pass).performClick();
        // The shadow records what is drawn on the HLP view's surface.
        Fy5EqScreenTest.DrawnSurface surface = Shadow.extract(view(R.id.hlpview));

        // Announcing an 800 × 400 surface makes the view draw.
        surface.holder.emitSurfaceChanged(PixelFormat.TRANSLUCENT, 800, 400);

        // 800 x 400: ten 28.5 px rows of 5 dB under the 65 px top margin; 0 dB is the fifth line
        RectF line = surface.curveBounds.get(surface.curveBounds.size() - 1);
        assertEquals(65 + 4 * 28.5f, line.top, 0.01f);
        // Top equal to bottom means the last curve has no height: the open filter is drawn as a
        // flat line.
        assertEquals(line.top, line.bottom, 0.01f);
    }
}
