package com.ixvotix.treo;

import static com.ixvotix.treo.AppStart.connect;
import static com.ixvotix.treo.AppStart.idle;
import static com.ixvotix.treo.AppStart.launch;
import static com.ixvotix.treo.AppStart.openMainScreen;
import static com.ixvotix.treo.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.ixvotix.troe.R;
import com.ixvotix.treo.view.VerticalSeekBar;

import java.util.Arrays;

import app.audio.DspDataManager;
import app.audio.EqSettings;
import bluetooth.BtController;
import headunit.HeadUnitStandIn;
import model.EqModeItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    private AP3768EQActivity_FY6 eq;

    @Before
    public void setUp() throws Exception {
        headUnit = new HeadUnitStandIn(AppStart.ADDRESS, AppStart.NAME);
        // the device state is static: each test starts from a fresh 0x10 handler with DSP on
        setStatic("chipId", 0x10);
        setStatic("handler", null);
        java.lang.reflect.Field userMode = DspDataManager.class.getDeclaredField("userMode");
        userMode.setAccessible(true);
        userMode.set(DspDataManager.getInstance(), true);
        AP3768EQActivity_FY6.currentEqTab = R.id.eq_buttom_dsp;
    }

    @After
    public void tearDown() {
        if (eq != null && !eq.isDestroyed()) {
            AppStart.destroy(eq);
        }
        if (main != null && !main.isDestroyed()) {
            AppStart.destroy(main);
        }
        if (BtController.getInstance().getConnectedDevice() != null) {
            BtController.getInstance().getConnectedDevice().disconnect();
        }
    }

    /** Connects, then opens the EQ screen from the main screen's EQ tile. */
    private AP3768EQActivity_FY6 openEq() throws Exception {
        main = connect(openMainScreen(), headUnit);
        return openEqFromTile();
    }

    private AP3768EQActivity_FY6 openEqFromTile() {
        GridView grid = main.findViewById(R.id.mode_grisview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((EqModeItem) grid.getAdapter().getItem(i)).getNameRes() == R.string.mode_eq_eq) {
                grid.performItemClick(null, i, i);
            }
        }
        eq = (AP3768EQActivity_FY6) launch(shadowOf(main).getNextStartedActivity());
        // rows are sized and the scroll arrows set once the first layout has settled
        idle(600);
        return eq;
    }

    /** Connects, puts a handler of another chip behind the lock, then opens the EQ screen. */
    private AP3768EQActivity_FY6 openEq(int chipId, EqSettings handler) throws Exception {
        main = connect(openMainScreen(), headUnit);
        setStatic("chipId", chipId);
        setStatic("handler", handler);
        return openEqFromTile();
    }

    private static void setStatic(String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field field = DspDataManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A ZF report from the head unit: chip, sub-type, arguments. */
    private void report(int... args) {
        byte[] payload = new byte[args.length + 2];
        payload[0] = 'Z';
        payload[1] = 'F';
        for (int i = 0; i < args.length; i++) {
            payload[i + 2] = (byte) args[i];
        }
        headUnit.send(payload);
    }

    /** Waits for the payload among the frames the app writes to the head unit. */
    private void expectSent(int... payload) throws InterruptedException {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 3] = (byte) payload[i];
        }
        StringBuilder seen = new StringBuilder();
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            byte[] next = headUnit.nextFrame(50);
            if (next != null && Arrays.equals(frame, next)) {
                return;
            }
            if (next != null) {
                seen.append(' ').append(Arrays.toString(next));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("frame not sent: " + Arrays.toString(frame) + ", sent:" + seen);
    }

    private View view(int id) {
        return eq.findViewById(id);
    }

    private View row(int band) {
        return ((ViewGroup) view(R.id.frequency_data_layout)).getChildAt(band);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void theEqTileBuildsTheLegacyScreenWithOneRowPerBand() throws Exception {
        openEq();
        assertEquals(0x10, DspDataManager.getChipId());
        // DSP enabled (no status frame yet): the DSP panel shows, the sound-effect tab does not
        assertEquals(View.VISIBLE, view(R.id.eq_dsp_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.eq_buttom_sound_effect).getVisibility());
        assertEquals(View.GONE, view(R.id.eq_buttom_sound_hlpf).getVisibility());
        assertEquals(10, ((ViewGroup) view(R.id.frequency_data_layout)).getChildCount());
        assertEquals("1k", text(row(5).findViewById(R.id.ap2768_name)));
        assertEquals("-12", text(view(R.id.min_scale)));
        // legacy order: preset 1 (rock) is the eq_5 button
        assertEquals(eq.getString(R.string.eq_sound_effect_mode_standard_text), text(view(R.id.ap3768_dsp_eq_0)));
        assertTrue(view(R.id.ap3768_dsp_eq_0).isSelected());
    }

    /** A touch pressed and released at one height of a bar, as a finger tap on it. */
    private static int tapBar(VerticalSeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() * fraction;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, y, 0));
        return bar.getProgress();
    }

    private static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rotatingRebuildsTheScreenInLandscapeKeepingThePreset() throws Exception {
        openEq();
        view(R.id.ap3768_dsp_eq_5).performClick();

        RuntimeEnvironment.setQualifiers("+land");
        eq.onConfigurationChanged(eq.getResources().getConfiguration());

        // the legacy chip reopens its DSP tab, now with the bands side by side
        assertEquals(View.VISIBLE, view(R.id.eq_dsp_layout).getVisibility());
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
        assertEquals(eq.getColor(R.color.colorPrimary), ((TextView) view(R.id.eq_buttom_balance)).getCurrentTextColor());
        assertEquals(eq.getColor(R.color.eq_buttom_color), ((TextView) view(R.id.eq_buttom_dsp)).getCurrentTextColor());
    }

    @Test
    public void resetSendsTheResetKeyTwiceAndReturnsToTheStandardPreset() throws Exception {
        openEq();
        view(R.id.ap3768_dsp_eq_5).performClick();
        expectSent(0x5A, 0x46, 0x00, 1);

        view(R.id.eq_buttom_reset).performClick();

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

        expectSent(0x5A, 0x46, 0x00, 2);
        assertTrue(view(R.id.ap3768_dsp_eq_6).isSelected());
    }

    @Test
    public void withoutDspThePresetGridSendsThePickedMode() throws Exception {
        main = connect(openMainScreen(), headUnit);
        // platform type 3: no user mode, the grid of eight presets instead of the DSP tab
        headUnit.send(new byte[]{'A', 'S', 0, 0, 3, 0});
        waitFor(() -> !DspDataManager.getInstance().getUserMode());
        openEqFromTile();
        GridView grid = (GridView) view(R.id.ap3768_grisview);
        assertEquals(View.VISIBLE, view(R.id.eq_sound_effect_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.eq_buttom_dsp).getVisibility());
        assertEquals(8, grid.getAdapter().getCount());

        grid.performItemClick(null, 3, 3);

        expectSent(0x5A, 0x46, 0x00, 3);
        assertTrue(view(R.id.ap3768_dsp_eq_1).isSelected());
    }

    @Test
    public void aBandBarSendsTheBandFrameAndShowsItsGain() throws Exception {
        openEq();
        VerticalSeekBar bar = row(5).findViewById(R.id.ap3768_seekbar);
        assertEquals(24, bar.getMax());

        int gain = tapBar(bar, 0.25f);

        assertTrue(gain > 12);
        // band 5: 1000 Hz as 0x03 0xE8, then the gain
        expectSent(0x5A, 0x46, 0x01, 5, 0x03, 0xE8, gain);
        assertEquals("" + (gain - 12), text(row(5).findViewById(R.id.ap2768_show)));
        assertTrue(row(5).findViewById(R.id.ap2768_name).isSelected());
    }

    @Test
    public void tappingABandNameSelectsTheBandTheFilterKeysSend() throws Exception {
        openEq();
        row(2).findViewById(R.id.ap2768_name).performClick();
        assertTrue(row(2).findViewById(R.id.ap2768_name).isSelected());
        assertFalse(row(5).findViewById(R.id.ap2768_name).isSelected());

        view(R.id.ap3768_dsp_imget_hs).performClick();

        // the legacy band frame (125 Hz, flat) goes out again for the selected band
        expectSent(0x5A, 0x46, 0x01, 2, 0, 125, 12);
        assertEquals(R.mipmap.dsp_type_backgroud_pre, imageOf(view(R.id.ap3768_dsp_imget_hs)));
        assertEquals(R.mipmap.dsp_type_backgroud_run, imageOf(view(R.id.ap3768_dsp_imget_ls)));
    }

    @Test
    public void theArrowsScrollTheBandList() throws Exception {
        openEq();
        ScrollView list = (ScrollView) view(R.id.eq_sound_effect_scrollciew);
        assertEquals(View.INVISIBLE, view(R.id.ap3768_pre).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ap3768_next).getVisibility());

        view(R.id.ap3768_next).performClick();
        idle(10);

        assertEquals(100, list.getScrollY());
    }

    @Test
    public void theBalanceArrowsMoveThePointAndSendIt() throws Exception {
        openEq();
        view(R.id.eq_buttom_balance).performClick();
        idle(100);

        view(R.id.ap3768_right_imageview).performClick();
        expectSent(0x5A, 0x46, 0x02, 8, 7);
        view(R.id.ap3768_top_imageview).performClick();
        expectSent(0x5A, 0x46, 0x02, 8, 8);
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
        assertEquals((gain - 50) + "dB", text(view(R.id.eq_bottom_left_1)));
    }

    @Test
    public void aPhaseBoxSendsItsChannelInverted() throws Exception {
        openEq();
        view(R.id.eq_buttom_balance).performClick();

        view(R.id.eq_checbox_1).performClick();

        expectSent(0x5A, 0x46, 0x02, 4, 12, 0, 0, 1);
    }

    @Test
    public void theLoudnessSwitchSendsItsStateAndAReportTurnsItBack() throws Exception {
        main = connect(openMainScreen(), headUnit);
        headUnit.send(new byte[]{'A', 'S', 0, 0, 3, 0});
        waitFor(() -> !DspDataManager.getInstance().getUserMode());
        openEqFromTile();
        assertEquals(R.mipmap.switch_off, imageOf(view(R.id.eq3_loud_show)));

        view(R.id.eq3_loud_show).performClick();

        expectSent(0x5A, 0x43, 0x03, 1);
        assertEquals(R.mipmap.switch_on, imageOf(view(R.id.eq3_loud_show)));
        report(0x10, 3, 0);
        waitFor(() -> imageOf(view(R.id.eq3_loud_show)) == R.mipmap.switch_off);
    }

    @Test
    public void legacyReportsRefreshPresetBandAndPoint() throws Exception {
        openEq();
        report(0x10, 0, 7);
        waitFor(() -> view(R.id.ap3768_dsp_eq_2).isSelected());

        report(0x10, 1, 3, 0, 250, 20);
        VerticalSeekBar bar = row(3).findViewById(R.id.ap3768_seekbar);
        waitFor(() -> bar.getProgress() == 20);
        assertEquals("8", text(row(3).findViewById(R.id.ap2768_show)));

        view(R.id.eq_buttom_balance).performClick();
        idle(100);
        View thumb = view(R.id.ap3768_thumb);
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
        assertEquals(Math.min(container.getWidth(), container.getHeight()), area.getLayoutParams().width);
        assertEquals(container.getHeight(), area.getLayoutParams().height);
    }
}
