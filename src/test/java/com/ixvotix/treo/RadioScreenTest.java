package com.ixvotix.treo;

import static com.ixvotix.treo.AppStart.connect;
import static com.ixvotix.treo.AppStart.openMainScreen;
import static com.ixvotix.treo.AppStart.waitFor;
import static com.ixvotix.treo.Frames.drawable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvotix.troe.R;

import java.util.Collections;

import app.audio.DspDataManager;
import app.audio.ui.EqualizerModeDialog;
import app.eq.model.RadioTuner;
import headunit.HeadUnitStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The radio screen (and the PTY list it opens) as the app opens it: a ZS report of source 1 on
 * the main screen, with the head-unit stand-in as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    /**
     * Device end of the link: send hands report bytes to the app, and nextFrame or
     * Frames.expectAmong read what the app wrote back.
     */
    private HeadUnitStandIn headUnit;
    private ModeActivity main;
    private ActivityController<RadioActivity> controller;
    /**
     * Replaced each time openRadio runs, so a test that closes and reopens the screen keeps
     * asserting on the live instance.
     */
    private RadioActivity radio;

    @Before
    public void setUp() throws Exception {
        headUnit = new HeadUnitStandIn(AppStart.ADDRESS, AppStart.NAME);
        main = connect(openMainScreen());
        openRadio();
    }

    /** A ZS report of source 1 opens the radio screen. */
    private void openRadio() throws InterruptedException {
        // ZS: source 1 current, main source flag 1, chip 0x10, sources 0 and 1 enabled.
        headUnit.send(new byte[]{'Z', 'S', 1, 1, 0, 0x10, 0, 0, 0x03, 0, 0});
        // Picks up the RadioActivity that the main screen started in answer to the ZS report.
        controller = Frames.open(main, RadioActivity.class);
        radio = controller.get();
    }

    @After
    public void tearDown() {
        // Some tests end with the screen already destroyed, so lifecycle calls are made only on a
        // live one.
        if (!radio.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        Frames.close(main);
    }

    private void send(int... payload) {
        // Payloads are given as ints so that chars such as 'Z' and hex values can mix;
        // Frames.bytes builds the byte array that is sent.
        headUnit.send(Frames.bytes(payload));
    }

    /** ZD 0: one AM band (522..1620 kHz, step 9) and one FM band (87.50..108.00 MHz, step 5). */
    private void sendBands() {
        send('Z', 'D', 0, 0x11, 9, 5, 0x22, 0x2E, 0x2A, 0x30, 0x02, 0x0A, 0x06, 0x54, 0, 0);
    }

    /** ZD 1: preset (1-based) of band nibbles (AM high, FM low) with Q and frequency. */
    private void sendPreset(int bands, int preset, int q, int frequency) {
        // Frequency goes high byte first: 9810 gives 9810 >> 8 = 38 and 9810 & 0xFF = 82.
        send('Z', 'D', 1, bands, preset, q, frequency >> 8, frequency & 0xFF);
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private void waitForText(int id, String expected) throws InterruptedException {
        waitFor(() -> expected.equals(text(id)));
    }

    private static int background(View view) {
        // Yields the drawable resource id the background was inflated from, so it can be compared
        // with R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Waits for the frame among those the app writes to the head unit. */
    private void expectFrame(int... bytes) throws InterruptedException {
        // Other frames may be written in between; this waits for a matching one rather than the
        // very next frame.
        Frames.expectAmong(headUnit, Frames.bytes(bytes));
    }

    private void expectKey(int code) throws InterruptedException {
        // Key frames carry header 0xFF 0xAA, then a length of 3 counting 'Z', 'M' and the code.
        expectFrame(0xFF, 0xAA, 3, 'Z', 'M', code);
    }

    @Test
    public void theTunerStateFromTheDeviceIsShown() throws Exception {
        sendBands();
        sendPreset(0x01, 2, 1, 9810);
        // ZD 2 sets the current frequency, ZD 4 the stereo flag and ZD 5 the local flag, each to
        // the value after the sub code.
        send('Z', 'D', 2, 9810 >> 8, 9810 & 0xFF);
        send('Z', 'D', 4, 1);
        send('Z', 'D', 5, 1);
        // Local mode is the last report sent, so once it reads 1 all earlier reports have been
        // handled.
        waitFor(() -> DspDataManager.getHandler().localMode == 1);
        // Closed with its back button and opened again by the next report, the screen draws it
        // all from the handler.
        radio.findViewById(R.id.block_btn).performClick();
        // The back button finishes the screen; the controller then completes the teardown before
        // the next report reopens it.
        assertTrue(radio.isFinishing());
        controller.pause().stop().destroy();
        openRadio();

        assertEquals("FM-1", text(R.id.radio_current_band));
        assertEquals("98.10", text(R.id.radio_current_frequency));
        assertEquals("MHz", text(R.id.radio_current_unit));
        assertEquals("98.10", text(R.id.radio_frequency_show_2));
        // Preset 2 of the ZD 1 report is the highlighted (_d) slot; the others keep the _n
        // background.
        assertEquals(R.drawable.radio_pty_bj_d, background(radio.findViewById(R.id.radio_frequency_bottom_2)));
        assertEquals(R.drawable.radio_pty_bj_n, background(radio.findViewById(R.id.radio_frequency_bottom_1)));
        // Scale labels are the low end, the midpoint and the high end: (8750 + 10800) / 2 = 9775,
        // shown as 97.75.
        assertEquals("87.50", text(R.id.tv_frequency_item1));
        assertEquals("97.75", text(R.id.tv_frequency_item2));
        assertEquals("108.00", text(R.id.tv_frequency_item3));
        SeekBar bar = radio.findViewById(R.id.radio_seekbar);
        // One step per 5 units of the FM band: (10800 - 8750) / 5 = 410, and 98.10 sits at (9810 -
        // 8750) / 5 = 212.
        assertEquals(410, bar.getMax());
        assertEquals((9810 - 8750) / 5, bar.getProgress());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.radio_buttom_st).getVisibility());
        assertEquals(R.drawable.radio_bottom_mono, drawable(radio.findViewById(R.id.radio_buttom_st)));
        assertEquals(R.drawable.radio_bottom_loc, drawable(radio.findViewById(R.id.radio_buttom_loc)));
    }

    @Test
    public void frequenciesAreFormattedPerBand() throws Exception {
        sendBands();
        // A preset of the AM band makes AM current: kHz as whole numbers, no ST button.
        sendPreset(0x10, 1, 0, 999);
        send('Z', 'D', 2, 999 >> 8, 999 & 0xFF);
        waitForText(R.id.radio_current_frequency, "999");
        assertEquals("KHz", text(R.id.radio_current_unit));
        assertEquals("AM-1", text(R.id.radio_current_band));
        assertEquals("999", text(R.id.radio_frequency_show_1));
        assertEquals("522", text(R.id.tv_frequency_item1));
        assertEquals("1620", text(R.id.tv_frequency_item3));
        assertEquals(View.INVISIBLE, radio.findViewById(R.id.radio_buttom_st).getVisibility());

        // FM is in 10 kHz steps, shown in MHz with two decimals.
        sendPreset(0x01, 1, 0, 10170);
        send('Z', 'D', 2, 10170 >> 8, 10170 & 0xFF);
        waitForText(R.id.radio_current_frequency, "101.70");
        assertEquals("MHz", text(R.id.radio_current_unit));
        assertEquals("FM-1", text(R.id.radio_current_band));
        assertEquals("101.70", text(R.id.radio_frequency_show_1));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.radio_buttom_st).getVisibility());
    }

    @Test
    public void theRdsFlagsSetTheIndicatorsAndTheRdsRow() throws Exception {
        View row = radio.findViewById(R.id.radio_rds);
        // ZD 3: TA, AF, PTY, RDS flag.
        RadioTuner tuner = DspDataManager.getHandler().getRadioTuner();
        // Each waitFor keys on the PTY value, which differs per report, to know the newest report
        // has been handled.
        send('Z', 'D', 3, 1, 0, 5, 1);
        waitFor(() -> tuner.getTunerTone() == 5);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(R.drawable.radio_pty_bj_d, background(radio.findViewById(R.id.radio_rds_ta)));
        assertEquals(R.drawable.radio_pty_bj_n, background(radio.findViewById(R.id.radio_rds_af)));

        // TA off, AF on, PTY 6, RDS off: the backgrounds swap and the row hides.
        send('Z', 'D', 3, 0, 1, 6, 0);
        waitFor(() -> tuner.getTunerTone() == 6);
        assertEquals(View.INVISIBLE, row.getVisibility());
        assertEquals(R.drawable.radio_pty_bj_d, background(radio.findViewById(R.id.radio_rds_af)));
        assertEquals(R.drawable.radio_pty_bj_n, background(radio.findViewById(R.id.radio_rds_ta)));

        // With RDS on (mode 1), an AM band hides the row when the screen is redrawn.
        send('Z', 'D', 3, 0, 1, 7, 1);
        waitFor(() -> tuner.getTunerTone() == 7);
        assertEquals(View.VISIBLE, row.getVisibility());
        sendBands();
        sendPreset(0x10, 1, 0, 999);
        // The row is hidden only when the screen redraws for the new AM band, so the test polls
        // rather than checking once.
        waitFor(() -> row.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void theKeysSendTheirKeyCodes() throws Exception {
        // Pairs of view id and the key code its click must send in a ZM frame.
        int[][] keys = {{R.id.radio_center_pre, 8}, {R.id.radio_center_next, 10}, {R.id.radio_buttom_search, 12},
                {R.id.radio_buttom_pre, 28}, {R.id.radio_buttom_next, 27}, {R.id.radio_current_band, 11},
                {R.id.radio_buttom_st, 13}, {R.id.radio_buttom_loc, 38}, {R.id.radio_frequency_bottom_1, 15},
                {R.id.radio_frequency_bottom_6, 20}};
        // Each click's frame is awaited before the next click, so codes are matched one key at a
        // time.
        for (int[] key : keys) {
            radio.findViewById(key[0]).performClick();
            expectKey(key[1]);
        }
    }

    @Test
    public void aLongPressStoresThePresetOrSearches() throws Exception {
        // The long press on the tuning arrows is taken but sends nothing; the next frame is the preset's.
        assertTrue(radio.findViewById(R.id.radio_center_next).performLongClick());
        radio.findViewById(R.id.radio_frequency_bottom_3).performLongClick();
        byte[] next = null;
        // Reads up to 100 frames with a 50 ms wait each, skipping any whose bytes 3 and 4 after
        // the header are not 'Z' 'M'; byte 5 is then the key code.
        for (int i = 0; i < 100 && (next == null || next[3] != 'Z' || next[4] != 'M'); i++) {
            next = headUnit.nextFrame(50);
        }
        // A long press on preset slot 3 sends key 32.
        assertEquals(32, next[5]);
        radio.findViewById(R.id.radio_buttom_search).performLongClick();
        expectKey(37);
        radio.findViewById(R.id.radio_buttom_stereoscopic).performLongClick();
        expectKey(2);
    }

    @Test
    public void theMuteButtonSendsMuteAndTogglesTheVolumePanel() throws Exception {
        // ZE: volume 10, not muted.
        send('Z', 'E', 10, 1);
        waitFor(() -> DspDataManager.getHandler().getMuteStatus() == 1);
        // The shown flag is static on ModeActivity, so it is cleared here to make the first click
        // show the panel.
        ModeActivity.volumePanelShown = false;
        View panel = radio.findViewById(R.id.volume_lay_vol);
        View mute = radio.findViewById(R.id.radio_buttom_stereoscopic);

        // Each click sends key 2 and flips the volume panel between visible and invisible.
        mute.performClick();
        expectKey(2);
        assertEquals(View.VISIBLE, panel.getVisibility());

        mute.performClick();
        expectKey(2);
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void aVolumeReportSetsTheMuteIcon() throws Exception {
        ImageView mute = radio.findViewById(R.id.radio_buttom_stereoscopic);
        // Mute status 0 draws the muted icon; 1 brings the plain one back.
        send('Z', 'E', 10, 0);
        waitFor(() -> drawable(mute) == R.drawable.radio_bottom_stereoscopic_mute);
        send('Z', 'E', 10, 1);
        waitFor(() -> drawable(mute) == R.drawable.radio_bottom_stereoscopic);
    }

    @Test
    public void afAndTaToggleAndSendTheRdsFrame() throws Exception {
        // Starting state: TA off, AF off, PTY 7, RDS on.
        send('Z', 'D', 3, 0, 0, 7, 1);
        RadioTuner tuner = DspDataManager.getHandler().getRadioTuner();
        waitFor(() -> tuner.getTunerTone() == 7);

        // Each toggle sends the current TA, AF and PTY without the RDS flag, hence length 6; the
        // button background follows the new value.
        radio.findViewById(R.id.radio_rds_af).performClick();
        // ZD 3: TA, AF, PTY.
        expectFrame(0xFF, 0xAA, 6, 'Z', 'D', 3, 0, 1, 7);
        assertEquals(R.drawable.radio_pty_bj_d, background(radio.findViewById(R.id.radio_rds_af)));

        radio.findViewById(R.id.radio_rds_ta).performClick();
        expectFrame(0xFF, 0xAA, 6, 'Z', 'D', 3, 1, 1, 7);
        assertEquals(R.drawable.radio_pty_bj_d, background(radio.findViewById(R.id.radio_rds_ta)));

        radio.findViewById(R.id.radio_rds_af).performClick();
        expectFrame(0xFF, 0xAA, 6, 'Z', 'D', 3, 1, 0, 7);
        assertEquals(R.drawable.radio_pty_bj_n, background(radio.findViewById(R.id.radio_rds_af)));
    }

    @Test
    public void thePtyListMarksTheCurrentTypeAndAPickSendsIt() throws Exception {
        send('Z', 'D', 3, 1, 0, 10, 1);
        RadioTuner tuner = DspDataManager.getHandler().getRadioTuner();
        waitFor(() -> tuner.getTunerTone() == 10);

        radio.findViewById(R.id.radio_rds_pty).performClick();
        Intent intent = shadowOf(radio).getNextStartedActivity();
        assertEquals(PtyListActivity.class.getName(), intent.getComponent().getClassName());
        PtyListActivity pty = (PtyListActivity) AppStart.launch(intent);
        ListView list = pty.findViewById(R.id.pty_list);
        // One row per PTY code, and the row position is the code: row 10 is the current type in
        // blue, row 24 another type in color_ap3768.
        assertEquals(32, list.getAdapter().getCount());
        int blue = pty.getResources().getColor(R.color.colorBlue);
        TextView current = (TextView) list.getAdapter().getView(10, null, list);
        assertEquals("POP M", current.getText().toString());
        assertEquals(blue, ((ColorDrawable) current.getBackground()).getColor());
        TextView other = (TextView) list.getAdapter().getView(24, null, list);
        assertEquals("JAZZ", other.getText().toString());
        assertEquals(pty.getResources().getColor(R.color.color_ap3768), ((ColorDrawable) other.getBackground()).getColor());

        // Picking row 24 sends ZD 3 with TA 1, AF 0 and PTY 24, stores 24 in the tuner and
        // finishes the list.
        list.performItemClick(other, 24, 24);

        expectFrame(0xFF, 0xAA, 6, 'Z', 'D', 3, 1, 0, 24);
        assertEquals(24, tuner.getTunerTone());
        assertTrue(pty.isFinishing());
        // Launched outside a controller, so it is destroyed through AppStart.
        AppStart.destroy(pty);
    }

    /** The PTY list is a floating popup, all of it inside its window on a small phone held sideways. */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void thePtyListIsAPopupThatFits() throws Exception {
        radio.findViewById(R.id.radio_rds_pty).performClick();
        PtyListActivity pty = (PtyListActivity) AppStart.launch(shadowOf(radio).getNextStartedActivity());
        assertTrue(pty.getWindow().isFloating());
        ViewGroup window = (ViewGroup) pty.getWindow().getDecorView();
        View list = pty.findViewById(R.id.pty_list);
        // The list's bounds are moved into decor view coordinates; they must be non-empty and lie
        // wholly inside the window.
        Rect bounds = new Rect(0, 0, list.getWidth(), list.getHeight());
        window.offsetDescendantRectToMyCoords(list, bounds);
        assertTrue(bounds.height() > 0 && new Rect(0, 0, window.getWidth(), window.getHeight()).contains(bounds));
        AppStart.destroy(pty);
    }

    @Test
    public void theEqButtonOpensTheEqScreenAndTheLabelFollowsTheMode() throws Exception {
        Button listButton = radio.findViewById(R.id.yx_btn_list);
        // Label ids indexed by EQ mode number.
        int[] labels = new EqualizerModeDialog(radio).modeTextIds;
        radio.findViewById(R.id.yx_btn_list).performClick();
        Intent intent = shadowOf(radio).getNextStartedActivity();
        assertEquals(AP3768EQActivity_FY6.class.getName(), intent.getComponent().getClassName());

        // The EQ screen sets the mode; coming back shows its label.
        DspDataManager.getHandler().setEqMode(3);
        shadowOf(radio).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(radio.getString(labels[3]), listButton.getText().toString());

        // ZF of chip 0x10, sub 0: the device changed the mode.
        send('Z', 'F', 0x10, 0, 5);
        waitFor(() -> radio.getString(labels[5]).equals(listButton.getText().toString()));
    }

    @Test
    public void draggingTheSeekBarTunesAndSendsTheFrequency() throws Exception {
        sendBands();
        sendPreset(0x01, 1, 0, 8750);
        waitForText(R.id.radio_current_band, "FM-1");
        SeekBar bar = radio.findViewById(R.id.radio_seekbar);
        // The touch coordinates below come from the laid-out size, so a zero width would make them
        // meaningless.
        assertTrue(bar.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Middle of the track between the paddings, then a 1 pixel move so the bar registers a
        // drag.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 1, y, 0));
        int progress = bar.getProgress();
        assertTrue(progress > 0);
        // FM low end 8750 plus 5 units per step of progress.
        int frequency = 8750 + 5 * progress;
        assertEquals(DeviceCommands.formatFrequency(frequency, true), text(R.id.radio_current_frequency));
        // While dragging it goes out at once, and again queued when the drag ends.
        expectFrame(0xFF, 0xAA, 5, 'Z', 'D', 2, frequency >> 8, frequency & 0xFF);
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 1, y, 0));
        expectFrame(0xFF, 0xAA, 5, 'Z', 'D', 2, frequency >> 8, frequency & 0xFF);
        assertEquals(frequency, DspDataManager.getHandler().getRadioTuner().getCurrentFreq());

        // The device moves the thumb to the end; a touch there that leaves it in place sends that.
        send('Z', 'D', 2, 10800 >> 8, 10800 & 0xFF);
        waitFor(() -> bar.getProgress() == 410);
        // A touch at the right edge leaves progress at 410, yet the release still sends 10800.
        Frames.touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth(), y);
        Frames.touch(bar, MotionEvent.ACTION_UP, bar.getWidth(), y);
        expectFrame(0xFF, 0xAA, 5, 'Z', 'D', 2, 10800 >> 8, 10800 & 0xFF);
    }

    @Test
    public void stereoAndLocalReportsSetTheirIcons() throws Exception {
        ImageView st = radio.findViewById(R.id.radio_buttom_st);
        ImageView loc = radio.findViewById(R.id.radio_buttom_loc);
        // ZD 4 value 1 draws mono and 0 draws stereo; ZD 5 value 1 draws local and 0 draws
        // distant.
        send('Z', 'D', 4, 1);
        waitFor(() -> drawable(st) == R.drawable.radio_bottom_mono);
        send('Z', 'D', 5, 1);
        waitFor(() -> drawable(loc) == R.drawable.radio_bottom_loc);
        send('Z', 'D', 4, 0);
        waitFor(() -> drawable(st) == R.drawable.radio_bottom_st);
        send('Z', 'D', 5, 0);
        waitFor(() -> drawable(loc) == R.drawable.radio_bottom_dx);
    }

    @Test
    public void rotationRebuildsTheScreenInTheLandscapeLayout() throws Exception {
        sendBands();
        sendPreset(0x01, 1, 0, 9000);
        send('Z', 'D', 2, 9000 >> 8, 9000 & 0xFF);
        waitForText(R.id.radio_current_frequency, "90.00");
        View before = radio.findViewById(R.id.radio_current_frequency);

        // "+land" adds landscape to the current qualifiers, and configurationChange applies it to
        // the running screen.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        // The activity instance is kept, but its views are rebuilt: the old view differs and the
        // text is redrawn from the handler.
        assertSame(radio, controller.get());
        assertFalse(before == radio.findViewById(R.id.radio_current_frequency));
        assertEquals("90.00", text(R.id.radio_current_frequency));
        // The landscape background is the one picked by the current background index.
        assertEquals(DspDataManager.getModeImageLand(DeviceCommands.getBackgroundIndex()),
                background(radio.findViewById(R.id.radio_layout)));
        // Clicks on the rebuilt views still send their key codes.
        radio.findViewById(R.id.radio_center_next).performClick();
        expectKey(10);
    }

    /**
     * A live thread named "DeviceCommands" is taken as the device session still running.
     */
    static boolean sessionRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("DeviceCommands") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void leavingTheAppEndsTheSessionAndClosingReopensTheSource() throws Exception {
        // While the radio screen is open, source 1 is not marked active.
        assertFalse(DeviceCommands.sourceActive[1]);
        assertTrue(sessionRunning());
        // Stopped while the app stays in front (another of its screens): the session goes on.
        controller.pause().stop();
        assertTrue(sessionRunning());

        controller.restart().resume();
        // A single process entry with IMPORTANCE_CACHED makes the app look left when the screen
        // next stops, so the session thread ends; waitFor allows for it to exit.
        ActivityManager manager = (ActivityManager) radio.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                radio.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        controller.pause().stop();
        waitFor(() -> !sessionRunning());

        controller.destroy();
        // Once the screen is destroyed, source 1 is marked active again.
        assertTrue(DeviceCommands.sourceActive[1]);
    }
}
