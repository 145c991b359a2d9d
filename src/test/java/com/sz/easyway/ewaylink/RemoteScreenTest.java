package com.sz.easyway.ewaylink;

import static com.ixvotix.treo.Frames.expect;
import static com.ixvotix.treo.Frames.expectNone;
import static com.ixvotix.treo.Frames.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvotix.troe.R;
import com.ixvotix.treo.AppStart;
import com.ixvotix.treo.Frames;
import com.ixvotix.treo.ModeActivity;
import com.sz.easyway.ewaylink.view.MusicDanceView;
import com.sz.easyway.ewaylink.view.VerticalSeekBar;

import java.util.Arrays;

import headunit.HeadUnitStandIn;
import remote.RemoteKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The remote screen, opened by the main screen when the stand-in answers as a remote-type device.
 * The spectrum is read from the drawing calls Robolectric's legacy canvas records.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class RemoteScreenTest {
    private HeadUnitStandIn headUnit;
    private RemoteActivity remote;

    @Before
    public void setUp() throws Exception {
        headUnit = new HeadUnitStandIn(AppStart.ADDRESS, AppStart.NAME);
        // Set before the main screen connects, so once connected the main screen starts
        // RemoteActivity.
        headUnit.setRemoteType(true);
        ModeActivity main = AppStart.openMainScreen();
        // Idles so the main screen has started its device list before that intent is read.
        AppStart.idle(100);
        ListView devices = AppStart.launch(shadowOf(main).getNextStartedActivity()).findViewById(R.id.lv_devices);
        devices.performItemClick(null, 0, 0);
        AppStart.waitFor(main::isDeviceConnected);
        // Idles after connecting, then waits for the main screen to finish once it has started the
        // remote screen.
        AppStart.idle(1000);
        AppStart.waitFor(main::isFinishing);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RemoteActivity.class.getName(), intent.getComponent().getClassName());
        remote = (RemoteActivity) AppStart.launch(intent);
        // After the remote screen is up, only it stays alive; the main screen is destroyed.
        AppStart.destroy(main);
        // Drains the connection traffic so that tests start with nothing pending.
        Frames.drain(headUnit);
    }

    @After
    public void tearDown() {
        AppStart.destroy(remote);
        // Passes null because setUp already destroyed the main screen.
        Frames.close(null);
    }

    private void click(int id) {
        remote.findViewById(id).performClick();
    }

    /** Sends a frame of the remote protocol (FF cmd len payload) from the device. */
    private void report(char cmd, int... payload) {
        // Frames.frame builds the FF, command, length, payload frame, and sendRaw sends it
        // unchanged.
        headUnit.sendRaw(Frames.frame(cmd, Frames.bytes(payload)));
    }

    private void reportText(char cmd, String text) {
        // Each char becomes one payload value, its char code.
        int[] payload = new int[text.length()];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = text.charAt(i);
        }
        report(cmd, payload);
    }

    /** The text rows the screen's base adds under its first row. */
    private ViewGroup textPanel() {
        // The content view's first child is the screen's root, and the root's second child is the
        // text panel.
        ViewGroup root = (ViewGroup) ((ViewGroup) remote.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewGroup) root.getChildAt(1);
    }

    private TextView row(int index) {
        return (TextView) textPanel().getChildAt(index);
    }

    /** The sound panel: the bass column stands for the bar columns and the panel's keys. */
    private View soundPanel() {
        View bassColumn = (View) remote.findViewById(R.id.bas_next).getParent();
        // Checks that the OK key shares the bass column's visibility, so one view stands for the
        // whole panel.
        assertEquals(bassColumn.getVisibility(), remote.findViewById(R.id.sel_ok).getVisibility());
        return bassColumn;
    }

    private int progress(int id) {
        return ((VerticalSeekBar) remote.findViewById(id)).getProgress();
    }

    private String text(int id) {
        return ((TextView) remote.findViewById(id)).getText().toString();
    }

    /** Fader mode, balance/fader max, tone mode, tone max; waits until the bars took the maxima. */
    private void reportAudio(int faderMode, int balanceFaderMax, int toneMode, int toneMax) throws InterruptedException {
        report('A', faderMode, balanceFaderMax, toneMode, toneMax);
        // The report is handled off the test thread, so this waits until bass has taken the tone
        // max and fader has taken the balance/fader max.
        AppStart.waitFor(() -> ((VerticalSeekBar) remote.findViewById(R.id.bas_progressbar)).getMax() == toneMax
                && ((VerticalSeekBar) remote.findViewById(R.id.fad_progressbar)).getMax() == balanceFaderMax);
    }

    @Test
    public void everyKeySendsItsCode() throws Exception {
        // Both power buttons send POWER; every other key sends its own code.
        int[][] keys = {{R.id.btn_power, RemoteKeys.POWER}, {R.id.bt_power, RemoteKeys.POWER}, {R.id.btn_eq, RemoteKeys.EQ},
                {R.id.iv_next, RemoteKeys.NEXT}, {R.id.iv_pre, RemoteKeys.PREV}, {R.id.iv_play, RemoteKeys.PLAY},
                {R.id.btn_mode, RemoteKeys.MODE}, {R.id.btn_band, RemoteKeys.BAND}, {R.id.btn_mute, RemoteKeys.MUTE}};
        for (int[] key : keys) {
            click(key[0]);
            // A key frame is FF, 'K', length 1, then the code.
            expect(headUnit, 0xFF, 'K', 1, key[1]);
        }

        // Loud only in fader mode 1.
        reportAudio(0, 14, 0, 14);
        // In fader mode 0, the loud key sends nothing.
        click(R.id.image_loud);
        expectNone(headUnit);
        reportAudio(1, 13, 0, 13);
        click(R.id.image_loud);
        expect(headUnit, 0xFF, 'K', 1, RemoteKeys.LOUD);
    }

    @Test
    public void volumeKeysStepOnceAndRepeatWhileHeld() throws Exception {
        click(R.id.iv_add);
        // Volume up and down are frames with no payload: FF, 'U' or 'D', length 0.
        expect(headUnit, 0xFF, 'U', 0);
        click(R.id.iv_subtract);
        expect(headUnit, 0xFF, 'D', 0);

        View add = remote.findViewById(R.id.iv_add);
        // Timed from the press: nothing has been sent by 490 ms, the first repeat arrives by 510
        // ms, and another arrives 250 ms later.
        long pressed = SystemClock.uptimeMillis();
        touch(add, MotionEvent.ACTION_DOWN, 5, 5);
        AppStart.idle(pressed + 490 - SystemClock.uptimeMillis());
        expectNone(headUnit);
        AppStart.idle(20);
        expect(headUnit, 0xFF, 'U', 0);
        AppStart.idle(250);
        expect(headUnit, 0xFF, 'U', 0);
        // Lifting the finger ends the repeat; the release itself is the key's click.
        touch(add, MotionEvent.ACTION_UP, 5, 5);
        AppStart.idle(10);
        expect(headUnit, 0xFF, 'U', 0);
        // After the release, two seconds pass with no frames.
        AppStart.idle(2000);
        expectNone(headUnit);
    }

    @Test
    public void theSoundPanelStepsSendsAndResetsTheSettings() throws Exception {
        reportAudio(1, 14, 0, 14);
        click(R.id.btn_sel);
        assertEquals(View.VISIBLE, soundPanel().getVisibility());

        click(R.id.bas_next);
        // The settings frame is FF, 'S', length 4, then bass, treble, balance and fader. Each next
        // key raises its own value by one, and a pre key lowers it.
        expect(headUnit, 0xFF, 'S', 4, 1, 0, 0, 0);
        click(R.id.tre_next);
        expect(headUnit, 0xFF, 'S', 4, 1, 1, 0, 0);
        click(R.id.bal_next);
        expect(headUnit, 0xFF, 'S', 4, 1, 1, 1, 0);
        click(R.id.fad_next);
        expect(headUnit, 0xFF, 'S', 4, 1, 1, 1, 1);
        click(R.id.bas_pre);
        expect(headUnit, 0xFF, 'S', 4, 0, 1, 1, 1);
        // At 0 a step down stays at 0, the settings still go out.
        click(R.id.bas_pre);
        expect(headUnit, 0xFF, 'S', 4, 0, 1, 1, 1);

        // Reset sets all four values to 7 with the reported max of 14, sends them, and moves the
        // bars to match.
        click(R.id.sel_reset);
        expect(headUnit, 0xFF, 'S', 4, 7, 7, 7, 7);
        assertEquals(7, progress(R.id.bal_progressbar));

        // OK sends the settings again and closes the panel; exit closes it without sending.
        click(R.id.sel_ok);
        expect(headUnit, 0xFF, 'S', 4, 7, 7, 7, 7);
        assertEquals(View.GONE, soundPanel().getVisibility());
        click(R.id.btn_sel);
        click(R.id.sel_exit);
        assertEquals(View.GONE, soundPanel().getVisibility());
        expectNone(headUnit);
    }

    @Test
    public void draggedBarsSendTheSettingsAndTheModesLockTheirSteps() throws Exception {
        // Fader mode 0 and tone mode 1, both with max 14.
        reportAudio(0, 14, 1, 14);
        click(R.id.btn_sel);
        AppStart.idle(100);
        VerticalSeekBar bass = remote.findViewById(R.id.bas_progressbar);
        // y 0 is the top of the vertical bar, so bass goes to 14, and the settings go out after
        // the release.
        touch(bass, MotionEvent.ACTION_DOWN, 5, 0);
        touch(bass, MotionEvent.ACTION_UP, 5, 0);
        expect(headUnit, 0xFF, 'S', 4, 14, 0, 0, 0);

        // Tone mode 1: bass does not step but the settings go out; fader mode 0: the fader keys do nothing.
        click(R.id.bas_pre);
        expect(headUnit, 0xFF, 'S', 4, 14, 0, 0, 0);
        click(R.id.fad_next);
        expectNone(headUnit);
        assertEquals(0, progress(R.id.fad_progressbar));
    }

    @Test
    public void theVolumeBarShowsTheDevicesVolumeAndSendsADraggedOne() throws Exception {
        // The 'V' report gives volume 5 of max 30; showing it sends nothing back.
        report('V', 5, 30);
        SeekBar bar = remote.findViewById(R.id.main_time_seekbar);
        AppStart.waitFor(() -> bar.getMax() == 30 && bar.getProgress() == 5);
        expectNone(headUnit);

        // Idles so the bar has been laid out before its size is read.
        AppStart.idle(100);
        float y = bar.getHeight() / 2f;
        // Pressing the middle moves the bar above 5 and sends 'V' with that value at once; lifting
        // at the same spot sends nothing more.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y);
        int dragged = bar.getProgress();
        assertTrue(dragged > 5);
        expect(headUnit, 0xFF, 'V', 1, dragged);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y);
        expectNone(headUnit);

        // The device's volume changed: the same drag sends again.
        report('V', 5, 30);
        AppStart.waitFor(() -> bar.getProgress() == 5);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y);
        AppStart.idle(200);
        expect(headUnit, 0xFF, 'V', 1, dragged);
    }

    @Test
    public void framesSplitAcrossReadsAreShown() throws Exception {
        // The '1' frame of five bytes arrives split: FF '1' 5 'H' 'e', then 'llo', which also
        // begins the '2' frame, whose length and 'W' come in a third write. The sleeps keep the
        // pieces in separate reads.
        headUnit.sendRaw(new byte[]{(byte) 0xFF, '1', 5, 'H', 'e'});
        Thread.sleep(200);
        headUnit.sendRaw(new byte[]{'l', 'l', 'o', (byte) 0xFF, '2'});
        Thread.sleep(200);
        headUnit.sendRaw(new byte[]{1, 'W'});
        AppStart.waitFor(() -> row(1).getText().toString().equals("W"));
        assertEquals("Hello", row(0).getText().toString());
    }

    @Test
    public void onAPhoneTheSoundPanelStartsClosedAndEveryKeyIsInTheWindow() {
        int[] keys = {R.id.btn_quit, R.id.main_time_seekbar, R.id.btn_power, R.id.bt_power, R.id.btn_mode, R.id.btn_band,
                R.id.btn_eq, R.id.btn_mute, R.id.btn_setting, R.id.btn_setting2, R.id.bt_navi, R.id.iv_add, R.id.iv_subtract,
                R.id.iv_pre, R.id.iv_next, R.id.iv_play, R.id.btn_sel, R.id.sel_ok, R.id.sel_reset, R.id.sel_exit,
                R.id.image_loud, R.id.bas_next, R.id.bas_progressbar, R.id.bas_graduation, R.id.bas_pre, R.id.tre_next,
                R.id.tre_progressbar, R.id.tre_graduation, R.id.tre_pre, R.id.bal_next, R.id.bal_progressbar,
                R.id.bal_graduation, R.id.bal_pre, R.id.fad_next, R.id.fad_progressbar, R.id.fad_graduation, R.id.fad_pre};
        // Relaunches the screen under each phone qualifier in Frames.PHONES. The sound panel must
        // start closed, and once it is opened every key must lie inside the window.
        for (String phone : Frames.PHONES) {
            AppStart.destroy(remote);
            RuntimeEnvironment.setQualifiers(phone);
            remote = (RemoteActivity) AppStart.launch(new Intent(remote, RemoteActivity.class));
            assertEquals(View.GONE, soundPanel().getVisibility());
            click(R.id.btn_sel);
            AppStart.idle(100);
            for (int id : keys) {
                Frames.assertInWindow(remote.findViewById(id));
            }
        }
    }

    @Test
    public void settingsQuitAndNavigationOpenTheirScreens() {
        click(R.id.btn_setting);
        // Both settings buttons open the Bluetooth settings, quit starts the home screen, and
        // navigation opens a geo: view.
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(remote).getNextStartedActivity().getAction());
        click(R.id.btn_setting2);
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(remote).getNextStartedActivity().getAction());

        click(R.id.btn_quit);
        Intent home = shadowOf(remote).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        click(R.id.bt_navi);
        Intent map = shadowOf(remote).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo", map.getData().getScheme());
    }

    @Test
    public void theDeviceStateIsShown() throws Exception {
        reportText('1', "Hello");
        reportText('2', "World");
        reportText('C', "Scrolling");
        reportText('N', "Title");
        // 65 s played of 200 s.
        report('T', 0, 0, 0, 65, 0, 0, 0, 200);
        // The two four-byte values, 65 then 200, show as total/elapsed: 200 s is 03:20 and 65 s is
        // 01:05.
        AppStart.waitFor(() -> text(R.id.text_title_show_2).equals("03:20/01:05"));
        assertEquals("Hello", row(0).getText().toString());
        assertEquals("World", row(1).getText().toString());
        assertEquals("Scrolling", row(2).getText().toString());
        // The 'C' row is left selected, and the panel shows while there is text.
        assertTrue(row(2).isSelected());
        assertEquals(View.VISIBLE, textPanel().getVisibility());
        assertEquals("Title", text(R.id.text_title_show_1));

        // Mode 1 shows the AUX label in the title and hides the time.
        report('M', 1);
        AppStart.waitFor(() -> text(R.id.text_title_show_1).equals(remote.getString(R.string.mode_aux)));
        assertEquals(View.GONE, remote.findViewById(R.id.text_title_show_2).getVisibility());

        // Mode 12 empties the rows and hides the text panel.
        report('M', 12);
        AppStart.waitFor(() -> row(0).getText().toString().isEmpty());
        assertEquals(View.GONE, textPanel().getVisibility());

        // After 'S', 'L' 1 and 'O' 1, the bass graduation image shows and the bass and fader bars
        // are hidden. The hidden bars still hold the reported values, for example fader 6 and
        // treble 4.
        report('S', 3, 4, 5, 6);
        report('L', 1);
        report('O', 1);
        AppStart.waitFor(() -> remote.findViewById(R.id.bas_graduation_image).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, remote.findViewById(R.id.bas_progressbar).getVisibility());
        assertEquals(View.GONE, remote.findViewById(R.id.fad_progressbar).getVisibility());
        assertEquals(6, progress(R.id.fad_progressbar));
        assertEquals(4, progress(R.id.tre_progressbar));
    }

    private Bitmap scale(int id) {
        // Returns the bitmap behind a graduation view so the tests can compare sizes and identity.
        return ((BitmapDrawable) ((ImageView) remote.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void eachBarPairShowsTheScaleOfItsRange() throws Exception {
        // A tone range of 10 and a balance/fader range of 14 give two different scales.
        reportAudio(1, 14, 0, 10);

        Bitmap template = BitmapFactory.decodeResource(remote.getResources(), R.drawable.graduation);
        // Scales are drawn at the graduation drawable's size.
        assertEquals(template.getHeight(), scale(R.id.bas_graduation).getHeight());
        assertEquals(template.getWidth(), scale(R.id.fad_graduation).getWidth());
        // The bars of one pair share one bitmap.
        assertSame(scale(R.id.bas_graduation), scale(R.id.tre_graduation));
        assertSame(scale(R.id.bal_graduation), scale(R.id.fad_graduation));
        assertNotSame(scale(R.id.bas_graduation), scale(R.id.bal_graduation));

        // A new range is drawn on a new scale, one range for all four bars on one scale.
        Bitmap tone = scale(R.id.bas_graduation);
        // With both ranges at 12, a fresh bitmap is drawn and all four bars share it.
        reportAudio(1, 12, 0, 12);
        assertNotSame(tone, scale(R.id.bas_graduation));
        assertSame(scale(R.id.bas_graduation), scale(R.id.fad_graduation));
    }

    /** Heights of the spectrum's bars as drawn now. */
    private float[] bars() {
        MusicDanceView spectrum = remote.findViewById(R.id.frequency_spectrum);
        // Draws the spectrum into a fresh canvas and reads back each rect the legacy shadow
        // recorded, one per bar.
        Canvas canvas = new Canvas(Bitmap.createBitmap(spectrum.getWidth(), spectrum.getHeight(), Bitmap.Config.ARGB_8888));
        spectrum.draw(canvas);
        float[] heights = new float[shadowOf(canvas).getRectPaintHistoryCount()];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = shadowOf(canvas).getDrawnRect(i).rect.height();
        }
        return heights;
    }

    @Test
    public void theSpectrumDancesWithTheVolumeWhileSwitchedOn() throws Exception {
        SeekBar volume = remote.findViewById(R.id.main_time_seekbar);
        // 'P' 1 switches the spectrum on, and volume is set to 30 of 30.
        report('P', 1);
        report('V', 30, 30);
        AppStart.waitFor(() -> volume.getProgress() == 30);
        AppStart.idle(100);
        float full = remote.findViewById(R.id.frequency_spectrum).getHeight();
        float[] loud = bars();
        // There are 16 bars, each at least 30% of the view's height, less 1 px, at full volume.
        assertEquals(16, loud.length);
        for (float h : loud) {
            assertTrue(h >= full * 0.3f - 1);
        }
        AppStart.idle(80);
        // 80 ms later the heights differ, so the bars move over time.
        assertFalse(Arrays.equals(loud, bars()));

        // At volume 0, every bar is 2 px high.
        report('V', 0, 30);
        AppStart.waitFor(() -> volume.getProgress() == 0);
        for (float h : bars()) {
            assertEquals(2f, h, 0.01f);
        }

        // Once 'P' 0 switches the spectrum off, the bars stay at 2 px even at full volume.
        report('V', 30, 30);
        report('P', 0);
        AppStart.waitFor(() -> volume.getProgress() == 30);
        AppStart.idle(100);
        for (float h : bars()) {
            assertEquals(2f, h, 0.01f);
        }
    }
}
