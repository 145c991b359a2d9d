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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.ixvotix.troe.R;
import com.ixvotix.treo.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;

import app.audio.DspDataManager;
import app.audio.EqSettings;
import app.audio.QuadZoneEqController;
import headunit.HeadUnitStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowDialog;

/**
 * The FY5 EQ screen (chip 0x41) opened from the main screen's EQ tile with the head-unit stand-in
 * as the device. The app runs locked to chip 0x10, so the chip-65 handler is built here and put
 * behind the lock before the tile is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class Fy5EqScreenTest {
    /**
     * Made fresh for each test. The frames the app writes queue in it until the expect helpers
     * take them.
     */
    private HeadUnitStandIn headUnit;
    private ModeActivity main;
    /**
     * screen, eq and main stay null when a test fails before openEq sets them, which tearDown
     * allows for.
     */
    private ActivityController<FY5_EQActivity> screen;
    private FY5_EQActivity eq;

    @Before
    public void setUp() throws Exception {
        headUnit = new HeadUnitStandIn(AppStart.ADDRESS, AppStart.NAME);
        setStatic("chipId", 0x10);
        setStatic("handler", null);
        // A static, so without this reset the tab one test left selected would open the next
        // test's screen.
        FY5_EQActivity.selectedBottomButtonId = R.id.eq_buttom_dsp;
    }

    @After
    public void tearDown() throws Exception {
        if (eq != null && !eq.isDestroyed()) {
            // Destroys the EQ screen before Frames.close ends the main screen and the connection.
            screen.pause().stop().destroy();
        }
        Frames.close(main);
        setStatic("chipId", 0x10);
        setStatic("handler", null);
    }

    /** Connects, puts the chip-65 handler behind the lock and opens the EQ screen from its tile. */
    private FY5_EQActivity openEq() throws Exception {
        // The connection is made while the chip id is still 0x10. The switch to 0x41 comes after
        // it and before the tap, so the tile opens the FY5 screen with the new handler.
        main = connect(openMainScreen());
        setStatic("chipId", 0x41);
        setStatic("handler", new QuadZoneEqController());
        tap(main, R.string.mode_eq_eq);
        screen = Frames.open(main, FY5_EQActivity.class);
        eq = screen.get();
        // Gives the screen's start-up work time to run before the test acts or reads views.
        idle(600);
        return eq;
    }

    private static EqSettings handler() {
        // Returns whatever handler DspDataManager holds at the moment of the call. In
        // aBandCountChangeRebuildsTheRowsInPlaceOfTheOldOnes that is the TriZoneEqController
        // swapped in mid-test.
        return DspDataManager.getHandler();
    }

    /** A ZF report from the head unit: chip, sub-type, arguments. */
    private void report(int... args) {
        headUnit.send(Frames.report("ZF", args));
    }

    /** Waits for the payload among the frames the app writes to the head unit. */
    private void expectSent(int... payload) throws InterruptedException {
        // Each int is truncated to a byte before being framed with FF AA and the length.
        Frames.expectSent(headUnit, Frames.bytes(payload));
    }

    private void expectSent(byte[] payload) throws InterruptedException {
        // For expected frames built by the model, which are compared byte for byte.
        Frames.expectSent(headUnit, payload);
    }

    private View view(int id) {
        return eq.findViewById(id);
    }

    private View row(int band) {
        // Band n is the nth child of the rows layout, which must hold only the band rows, in band
        // order.
        return ((ViewGroup) view(R.id.frequency_data_layout)).getChildAt(band);
    }

    @Test
    public void eachTabsControlsFitThePhonesAndShowTheirState() throws Exception {
        openEq();
        // Also checks that the controls fit the phone sizes.
        ChipEqScreen.assertEachTabFits(screen);
        // Read again from the controller, so later lookups use the activity it now holds.
        eq = screen.get();

        for (int id : new int[]{R.id.ap3768_dsp_eq_8, R.id.bt_hlp_center, R.id.position_backr}) {
            ChipEqScreen.assertShowsSelected(view(id), view(id).getBackground());
        }
        ChipEqScreen.assertShowsSelected(view(R.id.img_sourround_sw), ((android.widget.ImageView) view(R.id.img_sourround_sw)).getDrawable());
        // The speaker keys live on the delay tab, so it must be opened before spk_rl is clicked.
        view(R.id.eq_buttom_delay).performClick();
        view(R.id.spk_rl).performClick();
        assertTrue(view(R.id.spk_rl).isSelected());
        ChipEqScreen.assertShowsSelected(view(R.id.spk_rl), view(R.id.spk_rl).getBackground());
    }

    @Test
    public void theEqTileOpensTheDspTabWithOneRowPerBand() throws Exception {
        openEq();
        assertEquals(0x41, DspDataManager.getChipId());
        assertEquals(View.VISIBLE, view(R.id.eq_dsp_layout).getVisibility());
        // 28 rows, one per band of the 0x41 handler. Band 15 is the row labelled 1000, and the
        // scale starts at -6.
        assertEquals(28, ((ViewGroup) view(R.id.frequency_data_layout)).getChildCount());
        assertEquals("1000", text(row(15).findViewById(R.id.ap2768_name)));
        assertEquals("-6", text(view(R.id.min_scale)));
        assertEquals("U1", text(view(R.id.ap3768_dsp_eq_8)));
        assertTrue(view(R.id.ap3768_dsp_eq_0).isSelected());
        // no band is being edited yet
        assertEquals(-1, handler().currentBand);
        assertFalse(row(0).findViewById(R.id.ap2768_name).isSelected());
    }

    @Test
    public void rotatingRebuildsTheScreenInLandscapeOnTheSameTab() throws Exception {
        openEq();
        view(R.id.eq_buttom_sound_hlpf).performClick();
        view(R.id.ap3768_dsp_eq_5).performClick();

        // "+land" adds landscape to the current qualifiers, and the resulting configuration is
        // handed to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange(eq.getResources().getConfiguration());

        // handled by the screen itself, not by a new activity
        assertSame(eq, screen.get());
        assertEquals(View.VISIBLE, view(R.id.eq_dsp_hlp_layout).getVisibility());
        // The landscape layout puts a HorizontalScrollView under this id.
        assertTrue(view(R.id.eq_sound_effect_scrollciew_land) instanceof HorizontalScrollView);
        assertEquals(28, ((ViewGroup) view(R.id.frequency_data_layout)).getChildCount());
        assertTrue(view(R.id.ap3768_dsp_eq_5).isSelected());
        assertEquals("FL/FR CH1 CH2", text(view(R.id.bt_hlp_center)));
    }

    @Test
    public void aTabShowsItsPanelAndHighlightsItself() throws Exception {
        openEq();
        view(R.id.eq_buttom_sound_hlpf).performClick();

        assertEquals(View.VISIBLE, view(R.id.eq_dsp_hlp_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.eq_dsp_layout).getVisibility());
        // The chosen tab takes the primary colour, and the others keep eq_buttom_color.
        assertEquals(eq.getColor(R.color.colorPrimary), ((TextView) view(R.id.eq_buttom_sound_hlpf)).getCurrentTextColor());
        assertEquals(eq.getColor(R.color.eq_buttom_color), ((TextView) view(R.id.eq_buttom_dsp)).getCurrentTextColor());
    }

    @Test
    public void resetOnTheDspTabSendsSectionZeroTwiceAndReturnsToTheStandardPreset() throws Exception {
        openEq();
        // A preset other than 0 is chosen first, so the reset has a visible effect to undo.
        view(R.id.ap3768_dsp_eq_5).performClick();
        expectSent(0x5A, 0x46, 0x00, 5);

        view(R.id.eq_buttom_reset).performClick();

        // The reset frame is written twice. Each expectSent consumes one copy, so a single send
        // fails the second wait.
        expectSent(0x5A, 0x46, 0x0A, 0, 0, 0);
        expectSent(0x5A, 0x46, 0x0A, 0, 0, 0);
        assertTrue(view(R.id.ap3768_dsp_eq_0).isSelected());
        assertFalse(view(R.id.ap3768_dsp_eq_5).isSelected());
    }

    @Test
    public void aPresetButtonSendsItsIndexAsTheMode() throws Exception {
        openEq();
        view(R.id.ap3768_dsp_eq_6).performClick();

        // The payload is 0x00 and then the preset's index, here 6, which the handler also stores
        // as its mode.
        expectSent(0x5A, 0x46, 0x00, 6);
        assertEquals(6, handler().getEqMode());
        assertTrue(view(R.id.ap3768_dsp_eq_6).isSelected());
    }

    @Test
    public void theUserKeyOpensTheUserModesWhosePickIsSent() throws Exception {
        openEq();
        view(R.id.ap3768_dsp_eq_8).performClick();
        Dialog users = ShadowDialog.getLatestDialog();
        assertTrue(users.isShowing());

        // The user key's own index is 8, shown as U1. Picking U2 sends 9 and relabels the key.
        users.findViewById(R.id.bt_user2).performClick();

        expectSent(0x5A, 0x46, 0x00, 9);
        assertEquals("U2", text(view(R.id.ap3768_dsp_eq_8)));
        assertTrue(view(R.id.ap3768_dsp_eq_8).isSelected());
        assertFalse(users.isShowing());
    }

    @Test
    public void theSoundEffectGridSendsThePickedMode() throws Exception {
        openEq();
        view(R.id.eq_buttom_sound_effect).performClick();
        GridView grid = (GridView) view(R.id.ap3768_grisview);
        assertEquals(View.VISIBLE, view(R.id.eq_sound_effect_layout).getVisibility());
        // Nine modes. Position 8, the last one, is the user entry.
        assertEquals(9, grid.getAdapter().getCount());

        grid.performItemClick(null, 8, 8);

        expectSent(0x5A, 0x46, 0x00, 8);
        // the user entry takes the screen to the DSP tab, its key lit
        assertEquals(View.VISIBLE, view(R.id.eq_dsp_layout).getVisibility());
        assertTrue(view(R.id.ap3768_dsp_eq_8).isSelected());
    }

    @Test
    public void aBandBarSendsTheBandFrameAndShowsItsGain() throws Exception {
        openEq();
        VerticalSeekBar bar = row(15).findViewById(R.id.ap3768_seekbar);
        // Max 12 with the midpoint 6 as zero gain, so the row shows progress - 6; for example,
        // progress 9 shows "3".
        assertEquals(12, bar.getMax());

        // A quarter of the way down from the top lands above the midpoint, hence gain > 6.
        int gain = tapBar(bar, 0.25f);

        assertTrue(gain > 6);
        assertEquals(15, handler().currentBand);
        // The expected frame is built from band 15's model after the tap, so it carries the new
        // gain.
        expectSent(handler().getEqData().getFreqDatas()[15].buildFrame().clone());
        assertEquals("" + (gain - 6), text(row(15).findViewById(R.id.ap2768_show)));
        assertTrue(row(15).findViewById(R.id.ap2768_name).isSelected());
    }

    @Test
    public void theBandEditorsSetFrequencyAndQAndSendTheBand() throws Exception {
        openEq();
        // The same FreqData object the screen edits, so the checks below read the values after
        // each key.
        app.eq.model.EqData.FreqData band = handler().getEqData().getFreqDatas()[4];
        int frequency = band.getFrequency();
        int q = band.getQValue();

        row(4).findViewById(R.id.ap2768_name).performClick();
        // The "+" key of the frequency editor that the click opened raises the band's frequency.
        key(ShadowDialog.getLatestDialog(), "+").performClick();

        assertTrue(row(4).findViewById(R.id.ap2768_name).isSelected());
        assertTrue(band.getFrequency() > frequency);
        expectSent(band.buildFrame().clone());
        assertEquals(band.getFreqText(), text(row(4).findViewById(R.id.ap2768_name)));

        row(4).findViewById(R.id.ap2768_name_q).performClick();
        // "-" in the Q editor lowers the Q value by exactly 1.
        key(ShadowDialog.getLatestDialog(), "-").performClick();

        assertEquals(q - 1, band.getQValue());
        expectSent(band.buildFrame().clone());
        assertEquals(band.getQText(), text(row(4).findViewById(R.id.ap2768_name_q)));
    }

    @Test
    public void aFilterTypeKeySendsTheTypeAndLightsItself() throws Exception {
        openEq();
        view(R.id.ap3768_dsp_imget_hc).performClick();

        // the device code of the HC key (PacketUtil.codeMap[5] = 7)
        expectSent(0x5A, 0x46, 0x0D, 5);
        // The pressed drawable marks the chosen type, and the other type keys keep the run
        // drawable.
        assertEquals(R.mipmap.dsp_type_backgroud_pre, drawable(view(R.id.ap3768_dsp_imget_hc)));
        assertEquals(R.mipmap.dsp_type_backgroud_run, drawable(view(R.id.ap3768_dsp_imget_ls)));
    }

    /**
     * The compressor, sub-bass and loudness switches: FY5 binds them but shows none of their
     * panels (no tab opens eq_sourround_layout, the loudness row is hidden), so they are clicked
     * as the views they are.
     */
    @Test
    public void theSoundSettingSwitchesSendTheirFrames() throws Exception {
        openEq();
        view(R.id.img_sourround_sw).performClick();
        // The compressor switch sends 0x0B with its state and turns itself selected.
        expectSent(0x5A, 0x46, 0x0B, 0, 1, 0);
        assertTrue(view(R.id.img_sourround_sw).isSelected());

        view(R.id.img_equal_sb2_sw).performClick();
        // The sub-bass switch sends 0x0C, and loudness sends 0x03 1 and shows the switch_on image.
        expectSent(0x5A, 0x46, 0x0C, 0, 0, 0, 1);

        view(R.id.eq3_loud_show).performClick();
        expectSent(0x5A, 0x46, 0x03, 1);
        assertEquals(R.mipmap.switch_on, drawable(view(R.id.eq3_loud_show)));
    }

    @Test
    public void theScaleKeysAndArrowsWorkTheBandList() throws Exception {
        openEq();
        view(R.id.ap3768_dsp_imget_gain).performClick();
        // The gain scale key sets the handler's value mode to 1 and puts +6 at the top of the
        // scale.
        assertEquals(1, handler().valueMode);
        assertEquals("6", text(view(R.id.max_scale)));

        android.widget.ScrollView list = (android.widget.ScrollView) view(R.id.eq_sound_effect_scrollciew);
        assertEquals(View.VISIBLE, view(R.id.ap3768_next).getVisibility());
        view(R.id.ap3768_next).performClick();
        // The scroll is posted, so the looper must run before getScrollY shows the 100 px step.
        idle(10);

        assertEquals(100, list.getScrollY());
    }

    @Test
    public void draggingTheBalanceThumbSendsThePointWhileMoving() throws Exception {
        openEq();
        view(R.id.eq_buttom_balance).performClick();
        idle(100);
        View thumb = view(R.id.ap3768_thumb);
        // The right-hand image stays hidden on the balance tab of this chip.
        assertEquals(View.GONE, view(R.id.ap3768_right_imageview).getVisibility());

        long t = SystemClock.uptimeMillis();
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A move 2000 px to the left drives the point past its limit while the finger is still
        // down.
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, -2000, 5, 0));

        // dragged far to the left the point stops at the edge, -7
        expectSent(0x5A, 0x46, 0x05, 0, 7);
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, -2000, 5, 0));
        // The same frame again on release. The stored x is -7 while the frame carries 7, and the
        // thumb sits at the left edge (left 0).
        expectSent(0x5A, 0x46, 0x05, 0, 7);
        assertEquals(-7f, handler().getBalanceData().getX(), 0.01f);
        assertEquals(0, thumb.getLeft());
    }

    @Test
    public void aPositionKeySendsThePositionAndLightsItself() throws Exception {
        openEq();
        view(R.id.eq_buttom_balance).performClick();
        idle(100);

        view(R.id.position_backl).performClick();

        // Frame 0x03 2 0 for the back-left key, which turns selected while position_all turns off.
        expectSent(0x5A, 0x46, 0x03, 2, 0);
        assertTrue(view(R.id.position_backl).isSelected());
        assertFalse(view(R.id.position_all).isSelected());
    }

    @Test
    public void aChannelBarSendsItsChannelsGainOrDelay() throws Exception {
        openEq();
        view(R.id.eq_buttom_balance).performClick();
        idle(100);

        int gain = tapBar((VerticalSeekBar) view(R.id.eq_bottom_right_progressbar1), 0.25f);
        // Frame layout: 0x02, channel, gain, 0, delay, 0. The bottom-right bar's channel is 1, and
        // its label shows gain - 12 dB, e.g. progress 18 shows "6dB".
        expectSent(0x5A, 0x46, 0x02, 1, gain, 0, 0, 0);
        assertEquals((gain - 12) + "dB", text(view(R.id.eq_bottom_right_1)));

        int delay = tapBar((VerticalSeekBar) view(R.id.eq_top_left_progressbar2), 0.5f);
        // The top-left delay bar sends channel 2 with its stored gain of 12 and the new delay,
        // shown in ms.
        expectSent(0x5A, 0x46, 0x02, 2, 12, 0, delay, 0);
        assertEquals(delay + "ms", text(view(R.id.eq_top_left_2)));
    }

    /** At a phone's size, where every corner bar has a height to touch. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    public void barsTouchedAndReleasedWithoutMovingKeepAndSendTheirOwnValue() throws Exception {
        openEq();
        VerticalSeekBar band = row(15).findViewById(R.id.ap3768_seekbar);
        byte[] flat = handler().getEqData().getFreqDatas()[15].buildFrame().clone();
        // Tapping the middle of a band bar leaves it at 6, zero gain, and sends the band's
        // unchanged frame.
        assertEquals(6, tapBar(band, 0.5f));
        expectSent(flat);
        assertEquals("0", text(row(15).findViewById(R.id.ap2768_show)));

        view(R.id.eq_buttom_balance).performClick();
        idle(100);
        // Another channel's gain is changed first, so the check below would catch a bar sending a
        // value that isn't its own.
        tapBar((VerticalSeekBar) view(R.id.eq_bottom_right_progressbar1), 0.25f);
        assertEquals(12, tapBar((VerticalSeekBar) view(R.id.eq_top_left_progressbar1), 0.5f));
        // the top-left bar's channel 2 keeps its own gain
        expectSent(0x5A, 0x46, 0x02, 2, 12, 0, 0, 0);
        assertEquals("0dB", text(view(R.id.eq_top_left_1)));
    }

    @Test
    public void aBandCountChangeRebuildsTheRowsInPlaceOfTheOldOnes() throws Exception {
        openEq();
        assertEquals(28, ((ViewGroup) view(R.id.frequency_data_layout)).getChildCount());

        // the device data now holds 32 bands (chip 0x38), then reports one of them
        setStatic("chipId", 0x38);
        // The handler is swapped behind the open screen. A report tagged 0x38 then makes the
        // screen reread the band count.
        setStatic("handler", new app.audio.TriZoneEqController());
        report(0x38, 1, 0, 0);

        // Waits for any change from 28 first, so a slow rebuild doesn't fail the exact count
        // check.
        waitFor(() -> ((ViewGroup) view(R.id.frequency_data_layout)).getChildCount() != 28);
        assertEquals(32, ((ViewGroup) view(R.id.frequency_data_layout)).getChildCount());
    }

    @Test
    public void theCornerGainBarsOpenAndResetAtTheStoredGain() throws Exception {
        openEq();
        view(R.id.eq_buttom_balance).performClick();
        VerticalSeekBar bar = (VerticalSeekBar) view(R.id.eq_top_left_progressbar1);
        // The corner gain bar opens at 12, its zero point, and reset brings it back there after
        // the tap.
        assertEquals(12, bar.getProgress());
        assertEquals("0dB", text(view(R.id.eq_top_left_1)));

        tapBar(bar, 0.25f);
        view(R.id.eq_buttom_reset).performClick();

        assertEquals(12, bar.getProgress());
        assertEquals("0dB", text(view(R.id.eq_top_left_1)));
    }

    @Test
    public void aCarSizeKeySendsItsOwnFrameAndItsReportSetsTheCar() throws Exception {
        openEq();
        view(R.id.eq_buttom_delay).performClick();

        view(R.id.car_mid).performClick();
        // The mid car key sends 0x0E 1 0, and a report carrying type 2 sets the handler's car
        // type.
        expectSent(0x5A, 0x46, 0x0E, 1, 0);
        assertTrue(view(R.id.car_mid).isSelected());

        report(0x41, 0x0E, 2);
        waitFor(() -> handler().getCarType() == 2);
        // the listening position stays where it was
        assertEquals(0, handler().getBalanceData().getPosition());
    }

    @Test
    public void hlpStepKeysSendTheCrossoverAndShowIt() throws Exception {
        openEq();
        view(R.id.eq_buttom_sound_hlpf).performClick();
        app.eq.model.HlpData hlp = handler().getHlpData();
        // The low-pass frequency before the step, so the step's direction can be checked.
        int before = hlp.getLpFreq();

        // The left step key lowers the low-pass frequency. The frame sent is the model's own
        // toBytes.
        view(R.id.bt_hlp_lp_left).performClick();

        assertTrue(hlp.getLpFreq() < before);
        expectSent(hlp.toBytes());
        assertEquals(hlp.getLpFreqText(), text(view(R.id.tv_hlp_lp)));
    }

    @Test
    public void theHlpFrequencyPickerSendsThePickedFrequency() throws Exception {
        openEq();
        view(R.id.eq_buttom_sound_hlpf).performClick();
        app.eq.model.HlpData hlp = handler().getHlpData();
        int before = hlp.getLpFreq();

        view(R.id.tv_hlp_lp).performClick();
        // The "-" key of the frequency picker lowers the low-pass frequency by exactly 1.
        key(ShadowDialog.getLatestDialog(), "-").performClick();

        assertEquals(before - 1, hlp.getLpFreq());
        expectSent(hlp.toBytes());
        assertEquals(hlp.getLpFreqText(), text(view(R.id.tv_hlp_lp)));
    }

    @Test
    public void aSpeakerKeySelectsItsCrossoverWithoutSending() throws Exception {
        openEq();
        view(R.id.eq_buttom_sound_hlpf).performClick();
        // Drains with 100 ms polls, without idling the looper, so the final null check sees only
        // frames sent by this click.
        while (headUnit.nextFrame(100) != null) {
            // what the app sent before
        }

        view(R.id.bt_hlp_middle).performClick();

        // the middle key is speak type 3 of the first car
        assertEquals(3, handler().getChannelIndex());
        assertEquals(handler().getModule(3), handler().getHlpData());
        assertTrue(view(R.id.bt_hlp_middle).isSelected());
        assertFalse(view(R.id.bt_hlp_center).isSelected());
        assertEquals(handler().getHlpData().getLpFreqText(), text(view(R.id.tv_hlp_lp)));
        // A speaker key only switches which module is edited. Nothing reaches the head unit within
        // 300 ms.
        assertEquals(null, headUnit.nextFrame(300));
    }

    @Test
    public void theChannelModeDialogSendsTheModeAndRelabels() throws Exception {
        openEq();
        view(R.id.eq_buttom_sound_hlpf).performClick();
        view(R.id.img_2way_sw).performClick();
        Dialog modes = ShadowDialog.getLatestDialog();
        assertEquals("6.2CH.", text(modes.findViewById(R.id.bt_42way)));

        modes.findViewById(R.id.bt_3way).performClick();

        // Choosing 3-way sends 0x04 2 0 7 7, relabels the keys, and swaps which position keys are
        // visible.
        expectSent(0x5A, 0x46, 0x04, 2, 0, 7, 7);
        assertEquals(eq.getString(R.string.eq_3way), text(view(R.id.img_2way_sw)));
        assertEquals("(Mid)\nCH3 CH4", text(view(R.id.bt_hlp_head)));
        assertEquals(View.VISIBLE, view(R.id.position_left).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.position_driver).getVisibility());
        // the third car's modules are the ones the crossover keys now edit
        assertEquals(handler().getModule(0), handler().getHlpData());
        // Module 0 is now the edited one, with speaker type 8.
        assertEquals(8, handler().getHlpData().getSpeakType());
    }

    @Test
    public void theBassBoosterTabShowsItsPanelAndResetsIt() throws Exception {
        openEq();
        assertEquals(View.VISIBLE, view(R.id.eq_buttom_bass_booster).getVisibility());

        view(R.id.eq_buttom_bass_booster).performClick();
        assertEquals(View.VISIBLE, view(R.id.lay_booster).getVisibility());
        view(R.id.eq_buttom_reset).performClick();

        // The booster reset frame, sent twice like the DSP tab's reset.
        expectSent(0x5A, 0x46, 0x0A, 1, 0, 0);
        expectSent(0x5A, 0x46, 0x0A, 1, 0, 0);
    }

    @Test
    public void theDelayPanelSendsTheSpeakerLevel() throws Exception {
        openEq();
        view(R.id.eq_buttom_delay).performClick();
        assertEquals(View.VISIBLE, view(R.id.lay_position_content).getVisibility());

        view(R.id.spk_fr).performClick();
        // Speaker FR is picked first. The right volume key then raises its level to 1, sending the
        // handler's speaker command for level 1.
        view(R.id.bt_vol_right).performClick();

        expectSent(handler().buildSpeakerCommand(1).clone());
        assertEquals(View.VISIBLE, view(R.id.lay_blance_set_item).getVisibility());
        assertEquals("1", text(view(R.id.et_vol)));
    }

    @Test
    public void reportsRefreshPresetBandPositionAndPoint() throws Exception {
        openEq();
        // Report sub-types used here: 0 picks a preset, 1 sets a band, 3 sets the position, and 5
        // and 4 move the balance point.
        report(0x41, 0, 3);
        waitFor(() -> view(R.id.ap3768_dsp_eq_3).isSelected());

        // Sets band 2's progress to 10, which shows as 10 - 6 = "4".
        report(0x41, 1, 3, 2, 0, 50, 20, 10);
        VerticalSeekBar bar = row(2).findViewById(R.id.ap3768_seekbar);
        waitFor(() -> bar.getProgress() == 10);
        assertEquals("4", text(row(2).findViewById(R.id.ap2768_show)));

        view(R.id.eq_buttom_balance).performClick();
        idle(100);
        report(0x41, 3, 4);
        waitFor(() -> view(R.id.position_backr).isSelected());

        View thumb = view(R.id.ap3768_thumb);
        // The thumb's starting left edge. The two point reports must move it to the right and then
        // back to the left of it.
        int centre = thumb.getLeft();
        report(0x41, 5, 14, 7);
        waitFor(() -> thumb.getLeft() > centre);
        report(0x41, 4, 0, 0, 0, 7);
        waitFor(() -> thumb.getLeft() < centre);
    }

    @Test
    public void aCrossoverReportSelectsItsSpeakerAndShowsItsValues() throws Exception {
        openEq();
        view(R.id.eq_buttom_sound_hlpf).performClick();
        app.eq.model.HlpData module = handler().getModule(2);

        // car 0, module 2 with its low-pass corner at 0x0096 = 150 Hz
        report(0x41, 7, 0, 2, 0x00, 0x96, module.getLpSlope(), module.getHpFreq() >> 8, module.getHpFreq() & 0xFF, module.getHpSlope());

        // Module 2 of car 0 belongs to the tail key, which the report selects along with channel
        // index 2.
        waitFor(() -> view(R.id.bt_hlp_tail).isSelected());
        assertEquals(2, handler().getChannelIndex());
        assertEquals(150, module.getLpFreq());
        assertEquals(module.getLpFreqText(), text(view(R.id.tv_hlp_lp)));
    }

    /**
     * A surface that hands out a canvas, where Robolectric's gives none, so the crossover graph
     * draws: the canvas keeps the colour and the bounds of each curve drawn.
     */
    @Implements(SurfaceView.class)
    public static class DrawnSurface extends ShadowSurfaceView {
        /**
         * Both lists outlive each lock, so they gather every curve drawn since the shadow was
         * made.
         */
        final List<Integer> curveColours = new ArrayList<>();
        final List<RectF> curveBounds = new ArrayList<>();
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // Each lock gets a fresh 800x400 canvas whose drawPath records instead of
                // painting. Other draw calls paint onto the bitmap as usual.
                return new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)) {
                    @Override
                    public void drawPath(Path path, Paint paint) {
                        curveColours.add(paint.getColor());
                        RectF bounds = new RectF();
                        // exact = true computes the bounds from the path's curve, not just its
                        // control points.
                        path.computeBounds(bounds, true);
                        curveBounds.add(bounds);
                    }
                };
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // The same holder on every call, so the test can fire surfaceChanged on the view's
            // registered callbacks.
            return holder;
        }
    }

    @Test
    @Config(shadows = DrawnSurface.class)
    public void theCrossoverGraphDrawsTheChosenSpeakerOnTopInItsKeyColour() throws Exception {
        openEq();
        view(R.id.eq_buttom_sound_hlpf).performClick();
        view(R.id.bt_hlp_middle).performClick();
        DrawnSurface surface = Shadow.extract(view(R.id.hlpview));

        // Fires surfaceChanged on the holder's callbacks, which is what makes the graph draw.
        surface.holder.emitSurfaceChanged(PixelFormat.TRANSLUCENT, 800, 400);

        // the car's four crossovers, the chosen one last
        assertEquals(4, surface.curveColours.size());
        // The last curve drawn, which lands on top, takes the middle key's text colour, which none
        // of the other three curves use.
        assertEquals(((TextView) view(R.id.bt_hlp_middle)).getCurrentTextColor(), (int) surface.curveColours.get(3));
        assertFalse(surface.curveColours.subList(0, 3).contains(surface.curveColours.get(3)));
    }
}
