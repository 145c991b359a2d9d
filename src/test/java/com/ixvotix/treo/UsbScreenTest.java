package com.ixvotix.treo;

import static com.ixvotix.treo.AppStart.connect;
import static com.ixvotix.treo.AppStart.openMainScreen;
import static com.ixvotix.treo.AppStart.waitFor;
import static com.ixvotix.treo.Frames.drawable;
import static com.ixvotix.treo.Frames.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvotix.troe.R;

import app.audio.Chip9AudioHandler;
import app.audio.DspDataManager;
import app.audio.ui.EqualizerModeDialog;
import headunit.HeadUnitStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The disc/USB/SD/local/cloud player screen as the app opens it on a ZS source report (sources 2,
 * 5, 6, 11, 12, each with its "MODE" label), with the head-unit stand-in as the device, and the
 * track list behind its list button. Chip 9's go-to-track field is tried with a chip 9 handler put
 * behind the customer lock.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbScreenTest {
    /**
     * Created in setUp before the main screen is opened and connected; every frame a test sends or
     * expects goes through it.
     */
    private HeadUnitStandIn headUnit;
    private ModeActivity main;
    /**
     * Set by open or by the tests that launch the screen themselves; it stays null in a test that
     * never launches it, which tearDown checks.
     */
    private USBandSDActivity player;

    @Before
    public void setUp() throws Exception {
        // Resets both statics on every run, because the chip 9 test changes both of them.
        setStatic("chipId", 0x10);
        setStatic("handler", null);
        headUnit = new HeadUnitStandIn(AppStart.ADDRESS, AppStart.NAME);
        main = connect(openMainScreen());
    }

    @After
    public void tearDown() {
        // Some tests destroy the player themselves before relaunching it, so it is destroyed here
        // only if it is still alive.
        if (player != null && !player.isDestroyed()) {
            AppStart.destroy(player);
        }
        Frames.close(main);
    }

    /** The ZS report of the source (it alone enabled besides 0) and the screen it opens. */
    private Intent reportSource(int source) throws InterruptedException {
        // Three bytes form a bit set with one bit per source, at byte source/8, bit source%8, and
        // source 0 always set. For source 5, byte 0 becomes 1 | 0x20 = 0x21; for source 12, byte 1
        // becomes 1 << 4 = 0x10.
        int[] enabled = new int[3];
        enabled[0] = 1;
        enabled[source / 8] |= 1 << (source % 8);
        // The ZS frame carries the source, then fixed bytes including the chip id 0x10, and ends
        // with the three mask bytes.
        send('Z', 'S', source, 1, 0, 0x10, 0, 0, enabled[0], enabled[1], enabled[2]);
        // Returns the intent the main screen started for USBandSDActivity, so callers can check
        // its MODE extra before launching it.
        return Frames.started(main, USBandSDActivity.class);
    }

    private USBandSDActivity open(int source) throws InterruptedException {
        // Launches the intent the main screen produced rather than a hand-built one, so the screen
        // gets the MODE extra chosen for the source.
        player = (USBandSDActivity) AppStart.launch(reportSource(source));
        return player;
    }

    private void send(int... payload) {
        // Frames.bytes turns the int list into the payload bytes; a char such as 'Z' goes in as
        // its code.
        headUnit.send(Frames.bytes(payload));
    }

    /** ZA: device, track count, current track, total and elapsed seconds, play status, cycle mode. */
    private void sendPlayer(int device, int tracks, int track, int total, int elapsed, int status, int cycle) {
        // Sixteen-bit values go high byte first: 3725 is sent as 14, 141, because 14*256 + 141 =
        // 3725.
        send('Z', 'A', device, tracks >> 8, tracks & 0xFF, track >> 8, track & 0xFF, total >> 8, total & 0xFF,
                elapsed >> 8, elapsed & 0xFF, status, cycle);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theZaReportShowsTheUsbPlayersState() throws Exception {
        open(5);
        assertEquals("USB", text(player, R.id.music_mode_file));
        // Device 2 is the USB player this screen follows: track 3 of 12, 3725 s total, 65 s
        // elapsed, status 1, cycle 1.
        sendPlayer(2, 12, 3, 3725, 65, 1, 1);
        waitFor(() -> "3/12".equals(text(player, R.id.music_track_display)));
        // 3725 s is 1 h 2 min 5 s, so both times take the hour form; with the 200 s total below,
        // they drop to mm:ss.
        assertEquals("01:02:05", text(player, R.id.music_total_time));
        assertEquals("00:01:05", text(player, R.id.music_current_time));
        SeekBar bar = player.findViewById(R.id.music_seekbar);
        // The seek bar counts seconds: its max is the total and its progress is the elapsed time.
        assertEquals(3725, bar.getMax());
        assertEquals(65, bar.getProgress());
        // Status 1 shows the pause icon and tilts the image to -10 degrees; status 0 below shows
        // the play icon and -25 degrees.
        assertEquals(R.drawable.music_pause, drawable(player.findViewById(R.id.music_buttom_play)));
        assertEquals(-10f, player.findViewById(R.id.music_z_image).getRotation(), 0f);
        assertEquals(View.VISIBLE, player.findViewById(R.id.music_album_image2).getVisibility());
        // Cycle 1 shows single-track repeat with shuffle off. Below, cycle 2 gives folder repeat,
        // and 4 turns shuffle on while the repeat icon stays at folder.
        assertEquals(R.drawable.music_cycle_single, drawable(player.findViewById(R.id.music_buttom_cycle_mode)));
        assertEquals(R.drawable.music_cycle_sj_off, drawable(player.findViewById(R.id.music_buttom_cycle_mode2)));

        // Folder repeat, then shuffle (which leaves the repeat icon), paused.
        sendPlayer(2, 12, 4, 200, 10, 0, 2);
        waitFor(() -> "4/12".equals(text(player, R.id.music_track_display)));
        assertEquals("00:10", text(player, R.id.music_current_time));
        assertEquals(R.drawable.music_cycle_folder, drawable(player.findViewById(R.id.music_buttom_cycle_mode)));
        assertEquals(R.drawable.music_play, drawable(player.findViewById(R.id.music_buttom_play)));
        assertEquals(-25f, player.findViewById(R.id.music_z_image).getRotation(), 0f);
        sendPlayer(2, 12, 4, 200, 11, 0, 4);
        waitFor(() -> drawable(player.findViewById(R.id.music_buttom_cycle_mode2)) == R.drawable.music_cycle_sj_on);
        assertEquals(R.drawable.music_cycle_folder, drawable(player.findViewById(R.id.music_buttom_cycle_mode)));

        // The SD player's report is not this screen's.
        sendPlayer(1, 30, 9, 100, 5, 1, 0);
        // Waits until the report has reached the shared media info, then idles so that any redraw
        // would already have happened before the display is checked to still read 4/12.
        waitFor(() -> DspDataManager.getHandler().getMediaInfo().getDevice() == 1);
        AppStart.idle(100);
        assertEquals("4/12", text(player, R.id.music_track_display));
    }

    /** ZT: device, 0, charset (0 GB2312, 1 UTF-16LE), field (0 title, 1 artist, 2 album, 3 genre), text, end. */
    private void sendText(int charset, int field, byte[] text) {
        // The payload is seven bytes longer than the text: 'Z', 'T', device 2, a zero byte,
        // charset, field, the text, and a final zero end byte left by the array's default value.
        byte[] payload = new byte[text.length + 7];
        payload[0] = 'Z';
        payload[1] = 'T';
        payload[2] = 2;
        payload[4] = (byte) charset;
        payload[5] = (byte) field;
        System.arraycopy(text, 0, payload, 6, text.length);
        headUnit.send(payload);
    }

    @Test
    public void theZtTextsShowAsTheTracksTagsWithTheNextPlayerReport() throws Exception {
        open(5);
        sendText(0, 0, "Night Drive".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        // The artist is sent as UTF-16LE under charset 1; the other tags are sent as ASCII bytes
        // under charset 0.
        sendText(1, 1, "The Band".getBytes(java.nio.charset.StandardCharsets.UTF_16LE));
        sendText(0, 2, "Roads".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        sendText(0, 3, "Rock".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        // Waits on the SongInfo singleton's genre, the last tag sent, so all four texts have been
        // parsed before the ZA report goes out.
        waitFor(() -> "Rock".equals(app.eq.listener.SongInfo.getInstance().getGenre()));
        // Written once more than a second has played; the album and genre rows are crossed.
        sendPlayer(2, 12, 3, 300, 2, 1, 0);
        waitFor(() -> "Night Drive".equals(text(player, R.id.music_song_name)));
        assertEquals("The Band", text(player, R.id.music_song_title));
        assertEquals("Rock", text(player, R.id.music_album));
        assertEquals("Roads", text(player, R.id.music_singer));
    }

    @Test
    public void eachSourceOpensWithItsLabelAndFollowsItsOwnDevice() throws Exception {
        // source, label, device id in the ZA report
        Object[][] sources = {{2, R.string.mode_disc, 3}, {6, R.string.mode_sd, 1}, {11, R.string.mode_local, 4},
                {12, R.string.mode_cloud, 5}};
        // Each row gives the source, the label resource expected in both the MODE extra and the
        // screen, and the device id the screen follows. Using the source as the track number makes
        // every pass's display distinct, for example 11/20 for local.
        for (Object[] s : sources) {
            int source = (Integer) s[0];
            Intent intent = reportSource(source);
            assertEquals(main.getString((Integer) s[1]), intent.getStringExtra("MODE"));
            player = (USBandSDActivity) AppStart.launch(intent);
            sendPlayer((Integer) s[2], 20, source, 300, 1, 1, 0);
            waitFor(() -> (source + "/20").equals(text(player, R.id.music_track_display)));
            assertEquals(main.getString((Integer) s[1]), text(player, R.id.music_mode_file));

            // Back returns to the main screen; once closed, the source may open its screen again.
            assertFalse(DeviceCommands.sourceActive[source]);
            player.findViewById(R.id.block_btn).performClick();
            assertTrue(player.isFinishing());
            // Back finishes the screen with RESULT_OK for the main screen.
            assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
            AppStart.destroy(player);
            assertTrue(DeviceCommands.sourceActive[source]);
        }
    }

    @Test
    public void theKeysSendTheirKeyCodes() throws Exception {
        open(6);
        // Drains first so the frames sent while opening are not taken for key frames.
        Frames.drain(headUnit);
        int[][] keys = {{R.id.music_buttom_cycle_mode, 17}, {R.id.music_buttom_cycle_mode2, 18},
                {R.id.music_buttom_per, 8}, {R.id.music_buttom_play, 9}, {R.id.music_buttom_next, 10}};
        for (int[] key : keys) {
            player.findViewById(key[0]).performClick();
            // Each key goes out as FF AA, length 3, 'Z', 'M' and its code: cycle 17, shuffle 18,
            // previous 8, play 9, next 10.
            Frames.expect(headUnit, 0xFF, 0xAA, 3, 'Z', 'M', key[1]);
        }
    }

    @Test
    public void chip9GoesToTheTrackTypedWrappedIntoTheTrackCount() throws Exception {
        // On the 0x10 chip the app runs with, there is no track field.
        open(5);
        assertEquals(View.GONE, player.findViewById(R.id.editTextNumber).getVisibility());
        AppStart.destroy(player);

        // The ZS report is sent with the chip 9 handler already set and the chip id still 0x10.
        // The chip id becomes 9 just before the launch, and it is the launched screen that shows
        // the field.
        setStatic("handler", new Chip9AudioHandler());
        Intent intent = reportSource(5);
        setStatic("chipId", 9);
        player = (USBandSDActivity) AppStart.launch(intent);
        sendPlayer(2, 12, 1, 300, 2, 1, 0);
        waitFor(() -> "1/12".equals(text(player, R.id.music_track_display)));
        // Clears the frames from opening so that only the go-to-track frame is checked.
        Frames.drain(headUnit);
        EditText field = player.findViewById(R.id.editTextNumber);
        assertEquals(View.VISIBLE, field.getVisibility());

        field.setText("27");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 27 wraps to 15, then to 3: "ZA" 2, track high, low.
        Frames.expect(headUnit, 0xFF, 0xAA, 5, 'Z', 'A', 2, 0, 3);
        assertEquals("Go to track 3", ShadowToast.getTextOfLatestToast());

        // Neither 0 nor an empty field sends a frame.
        field.setText("0");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Frames.expectNone(headUnit);
    }

    @Test
    public void theEqButtonOpensTheEqScreenAndAnEqReportRelabelsIt() throws Exception {
        open(5);
        Button eqButton = player.findViewById(R.id.yx_btn_list);
        // A fresh dialog's modeTextIds maps each EQ mode index to its label resource.
        int[] labels = new EqualizerModeDialog(player).modeTextIds;
        eqButton.performClick();
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(AP3768EQActivity_FY6.class.getName(), intent.getComponent().getClassName());
        // The mode is stored on the shared handler before the EQ screen's result arrives; the
        // label shown after the result is the one for that stored mode.
        DspDataManager.getHandler().setEqMode(3);
        shadowOf(player).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(player.getString(labels[3]), eqButton.getText().toString());
        // ZF of chip 0x10, sub 0: the device changed the mode.
        send('Z', 'F', 0x10, 0, 6);
        // The mode 6 in the ZF report relabels the button without the EQ screen being opened.
        waitFor(() -> player.getString(labels[6]).equals(eqButton.getText().toString()));
    }

    @Test
    public void theListButtonShowsAndListsTheSourcesTracks() throws Exception {
        open(5);
        // A ZA report first gives the list a track count and a current track.
        sendPlayer(2, 12, 3, 300, 2, 1, 0);
        waitFor(() -> "3/12".equals(text(player, R.id.music_track_display)));
        View listIcon = player.findViewById(R.id.music_buttom_list);
        assertEquals(View.VISIBLE, listIcon.getVisibility());
        listIcon.performClick();
        ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(USBandSDListActivity.class.getName(), started.intent.getComponent().getClassName());
        // The list opens for result with request code 1, and the MODE label is passed along.
        assertEquals(1, started.requestCode);
        assertEquals("USB", started.intent.getStringExtra("MODE"));

        USBandSDListActivity list = (USBandSDListActivity) AppStart.launch(started.intent);
        assertEquals("USB", text(list, R.id.music_mode_file));
        ListView rows = list.findViewById(R.id.music_list);
        // There is one row per track, labelled from "1".
        assertEquals(12, rows.getAdapter().getCount());
        assertEquals("1", rows.getAdapter().getItem(0));
        MusicScreenTest.assertReadable((TextView) rows.getAdapter().getView(0, null, rows), rows);
        // Rows are zero-based, so track 3 is checked at position 2; track 7 below moves the check
        // to 6.
        assertEquals(2, rows.getCheckedItemPosition());

        // It follows the player; another device's report leaves nothing of this source to list.
        sendPlayer(2, 12, 7, 300, 2, 1, 0);
        waitFor(() -> rows.getCheckedItemPosition() == 6);
        sendPlayer(1, 30, 2, 300, 2, 1, 0);
        // A report from device 1 leaves the USB list empty.
        waitFor(() -> rows.getAdapter().getCount() == 0);

        list.findViewById(R.id.block_btn).performClick();
        assertTrue(list.isFinishing());
        AppStart.destroy(list);
    }
}
