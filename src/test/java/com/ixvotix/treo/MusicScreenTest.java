package com.ixvotix.treo;

import static com.ixvotix.treo.AppStart.connect;
import static com.ixvotix.treo.AppStart.idle;
import static com.ixvotix.treo.AppStart.openMainScreen;
import static com.ixvotix.treo.AppStart.waitFor;
import static com.ixvotix.treo.Frames.drawable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.ixvotix.troe.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import app.audio.DspDataManager;
import app.audio.ui.EqualizerModeDialog;
import app.eq.listener.SongInfo;
import headunit.HeadUnitStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The BT music screen (source 4) as the app opens it from the main screen with the head-unit
 * stand-in, and the phone's song list behind its list button: songs the test writes to a temp
 * folder and puts in the media store play through Android's MediaPlayer (Robolectric's).
 */
@RunWith(RobolectricTestRunner.class)
public class MusicScreenTest {
    /**
     * Gives each test a new folder for its WAV files, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Rows of the media store's audio table: title, artist, path, duration in ms. */
    static final List<Object[]> SONGS = new ArrayList<>();

    /** The phone's media store as far as the app reads it: the audio table. */
    public static class AudioStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The columns are exactly those asked for, so a null projection would fail at
            // projection.length. Any column other than the four known ones is left null in each
            // row.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] song : SONGS) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.Audio.Media.TITLE: row[i] = song[0]; break;
                        case MediaStore.Audio.Media.ARTIST: row[i] = song[1]; break;
                        case MediaStore.Audio.Media.DATA: row[i] = song[2]; break;
                        case MediaStore.Audio.Media.DURATION: row[i] = song[3]; break;
                        default: break;
                    }
                }
                // Rows come out in list order. Tests that need the store's title order rearrange
                // SONGS themselves.
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The store only serves queries. Writes and type lookups return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private HeadUnitStandIn headUnit;
    private ModeActivity main;
    private MusicActivity music;

    @Before
    public void setUp() throws Exception {
        // These fields are static and outlive a single test, so they are reset before the app
        // starts again. Otherwise a song list, play index or call-pause flag from an earlier test
        // would be carried over.
        SONGS.clear();
        SongInfo.getInstance().allItems.clear();
        DeviceCommands.mediaPlayer.reset();
        DeviceCommands.currentIndex = 0;
        DeviceCommands.playPosition = 0;
        DeviceCommands.pausedByCall = false;
        // The private static handler field is reached by reflection and set to null, so no handler
        // left by an earlier test is reused.
        java.lang.reflect.Field handler = DspDataManager.class.getDeclaredField("handler");
        handler.setAccessible(true);
        handler.set(null, null);
        Robolectric.setupContentProvider(AudioStore.class, MediaStore.AUTHORITY);
        headUnit = new HeadUnitStandIn(AppStart.ADDRESS, AppStart.NAME);
        main = connect(openMainScreen());
        // Connect must come first: the music screen opens only in answer to a source report over
        // the live link.
        music = openMusic();
    }

    @After
    public void tearDown() {
        // Some tests destroy the music screen themselves, so it is destroyed here only when still
        // alive.
        if (music != null && !music.isDestroyed()) {
            AppStart.destroy(music);
        }
        Frames.close(main);
    }

    /** A ZS report of source 4 (sources 0 and 4 enabled) opens the BT music screen. */
    private MusicActivity openMusic() throws InterruptedException {
        // Current source 4. Byte 8 = 0x11 sets bits 0 and 4, the two enabled sources.
        headUnit.send(new byte[]{'Z', 'S', 4, 1, 0, 0x10, 0, 0, 0x11, 0, 0});
        return (MusicActivity) AppStart.launch(Frames.started(main, MusicActivity.class));
    }

    private void send(int... payload) {
        headUnit.send(Frames.bytes(payload));
    }

    private void sendText(int kind, String text) {
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Three header bytes, 'I', 'D' and the kind, are followed by the text as UTF-8 with no
        // terminator. Kinds 1, 2 and 3 carry title, artist and album in the test that uses them.
        byte[] payload = new byte[bytes.length + 3];
        payload[0] = 'I';
        payload[1] = 'D';
        payload[2] = (byte) kind;
        System.arraycopy(bytes, 0, payload, 3, bytes.length);
        headUnit.send(payload);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A small WAV file in the temp folder, put in the media store and known to the player. */
    private String addSong(String title, String artist, int millis) throws IOException {
        File file = folder.newFile(title + ".wav");
        // At 8000 one-byte samples a second, 4000 ms gives 32000 samples and a file of 32044
        // bytes.
        int samples = 8000 * millis / 1000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // A standard 44-byte WAV header: the RIFF size is 36 plus the data size, then PCM format
        // 1, mono, 8000 Hz, 8000 bytes/s, block align 1, 8 bits per sample.
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes()).putInt(samples);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        SONGS.add(new Object[]{title, artist, file.getPath(), (long) millis});
        // The shadow player does not decode the file. It takes the duration from this entry, so
        // end-of-song timing follows millis.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return file.getPath();
    }

    /** The media scanner has finished: the main screen reloads the song list. */
    private void mediaScanned() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(folder.getRoot())));
        // The broadcast is handled on the main looper, so idling runs the reload before the caller
        // goes on.
        idle(0);
    }

    /** The list button opens the song list. */
    private MusicListActivity openList() {
        music.findViewById(R.id.music_buttom_list).performClick();
        // The list is opened for a result, so it is read from the for-result queue, not the plain
        // started queue.
        Intent intent = shadowOf(music).getNextStartedActivityForResult().intent;
        assertEquals(MusicListActivity.class.getName(), intent.getComponent().getClassName());
        return (MusicListActivity) AppStart.launch(intent);
    }

    /** The media scan ends, the song list opens, the song at that row is tapped and the list closes. */
    private void playFromList(int position) {
        mediaScanned();
        MusicListActivity list = openList();
        ListView rows = list.findViewById(R.id.music_list);
        // The clicked view is built by the adapter for that row, as a real tap would pass it.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        AppStart.destroy(list);
    }

    private static DataSource playing() {
        // Robolectric records the data source set on the shared player, so tests compare it with
        // the song's path.
        return shadowOf(DeviceCommands.mediaPlayer).getDataSource();
    }

    @Test
    public void theIdFramesShowWhatIsPlaying() throws Exception {
        sendText(1, "Night Drive");
        sendText(2, "The Band");
        sendText(3, "Roads");
        // ID 0: playing, 3725 s long, at 65 s.
        send('I', 'D', 0, 1, 3725 >> 8, 3725 & 0xFF, 0, 65);
        waitFor(() -> drawable(music.findViewById(R.id.music_buttom_play)) == R.drawable.music_pause);
        assertEquals("Night Drive", text(music, R.id.music_name));
        assertEquals("Night Drive", text(music, R.id.music_song_name));
        assertEquals("The Band", text(music, R.id.music_singer));
        assertEquals("Roads", text(music, R.id.music_album));
        // 3725 s is 1 h 2 min 5 s, shown as hours when over an hour. The 65 s position shows as
        // 01:05.
        assertEquals("01:02:05", text(music, R.id.music_total_time));
        assertEquals("01:05", text(music, R.id.music_current_time));
        SeekBar bar = music.findViewById(R.id.music_seekbar);
        assertEquals(3725, bar.getMax());
        assertEquals(65, bar.getProgress());
        assertEquals(0f, music.findViewById(R.id.music_z_image).getRotation(), 0f);
        assertEquals(View.VISIBLE, music.findViewById(R.id.music_album_image2).getVisibility());

        // State 0 (paused) and a length of 200 s, shown as 03:20. The paused state swaps the play
        // icon back, tilts the arm image to -25 degrees and hides album image 2.
        send('I', 'D', 0, 0, 0, 200, 0, 70);
        waitFor(() -> drawable(music.findViewById(R.id.music_buttom_play)) == R.drawable.music_play);
        assertEquals("03:20", text(music, R.id.music_total_time));
        assertEquals(-25f, music.findViewById(R.id.music_z_image).getRotation(), 0f);
        assertEquals(View.GONE, music.findViewById(R.id.music_album_image2).getVisibility());
    }

    @Test
    public void theKeysSendTheirCodesAndPlayFlipsTheIcon() throws Exception {
        // Drops frames queued by connecting and opening the screen, so each expect below matches
        // only its own key.
        Frames.drain(headUnit);
        music.findViewById(R.id.music_buttom_per).performClick();
        Frames.expect(headUnit, 0xFF, 0xAA, 3, 'Z', 'M', 8);
        music.findViewById(R.id.music_buttom_next).performClick();
        Frames.expect(headUnit, 0xFF, 0xAA, 3, 'Z', 'M', 10);
        ImageView play = music.findViewById(R.id.music_buttom_play);
        play.performClick();
        assertEquals(R.drawable.music_pause, drawable(play));
        Frames.expect(headUnit, 0xFF, 0xAA, 3, 'Z', 'M', 9);
        play.performClick();
        assertEquals(R.drawable.music_play, drawable(play));
        // Play and pause send the same code 9; only the icon tells the two states apart.
        Frames.expect(headUnit, 0xFF, 0xAA, 3, 'Z', 'M', 9);
        // The cycle button and the seek bar's shield send nothing.
        music.findViewById(R.id.music_buttom_cycle_mode).performClick();
        music.findViewById(R.id.Progress_shield).performClick();
        Frames.expectNone(headUnit);
    }

    @Test
    public void theEqButtonOpensTheEqScreenAndTheLabelFollowsTheMode() throws Exception {
        Button eqButton = music.findViewById(R.id.yx_btn_list);
        // Mode labels are indexed by EQ mode number: after mode 2 is set the button reads
        // labels[2], and after the ZF report it reads labels[4].
        int[] labels = new EqualizerModeDialog(music).modeTextIds;
        eqButton.performClick();
        Intent intent = shadowOf(music).getNextStartedActivity();
        assertEquals(AP3768EQActivity_FY6.class.getName(), intent.getComponent().getClassName());
        DspDataManager.getHandler().setEqMode(2);
        // The label changes when the EQ screen's result comes back, not when the mode is set.
        shadowOf(music).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(music.getString(labels[2]), eqButton.getText().toString());
        // ZF of chip 0x10, sub 0: the device changed the mode.
        send('Z', 'F', 0x10, 0, 4);
        waitFor(() -> music.getString(labels[4]).equals(eqButton.getText().toString()));
    }

    @Test
    public void backReturnsToTheMainScreenAndTheSourceCanOpenAgain() throws Exception {
        assertFalse(DeviceCommands.sourceActive[4]);
        music.findViewById(R.id.block_btn).performClick();
        assertTrue(music.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(music).getResultCode());
        // The back button returns RESULT_OK with this extra to the main screen that opened the
        // music screen.
        assertEquals("result_value", shadowOf(music).getResultIntent().getStringExtra("result_key"));
        AppStart.destroy(music);
        assertTrue(DeviceCommands.sourceActive[4]);
    }

    @Test
    public void theSongListShowsThePhonesMusicAndPlaysTheTappedSong() throws Exception {
        addSong("Alpha", "Artist A", 4000);
        String beta = addSong("Beta", "Artist B", 4000);
        mediaScanned();
        MusicListActivity list = openList();
        ListView rows = list.findViewById(R.id.music_list);
        // Two songs give two rows, and row 1 is the second added, Beta.
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Beta", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Artist B", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        assertReadable(row.findViewById(android.R.id.text1), rows);
        assertReadable(row.findViewById(android.R.id.text2), rows);

        // Tapping a row closes the list, stores the row as currentIndex and starts playing that
        // file.
        rows.performItemClick(row, 1, 1);

        assertTrue(list.isFinishing());
        assertEquals(1, DeviceCommands.currentIndex);
        assertTrue(DeviceCommands.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(beta), playing());
    }

    @Test
    public void rescanReadsTheMediaStoreAgain() throws Exception {
        addSong("Alpha", "Artist A", 4000);
        mediaScanned();
        MusicListActivity list = openList();
        ListView rows = list.findViewById(R.id.music_list);
        assertEquals(1, rows.getAdapter().getCount());
        addSong("Gamma", "Artist C", 4000);
        // Refresh queries the store again, so a song added after the list opened appears without
        // another scan.
        list.findViewById(R.id.refresh).performClick();
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Gamma", ((TextView) rows.getAdapter().getView(1, null, rows)
                .findViewById(android.R.id.text1)).getText().toString());
        // Back (the layout's onClick) closes the list.
        list.findViewById(R.id.blue_return_btn).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void aFinishedSongPlaysTheNextAndTheOpenListFollows() throws Exception {
        addSong("Alpha", "Artist A", 1000);
        String beta = addSong("Beta", "Artist B", 1000);
        playFromList(0);
        MusicListActivity list = openList();
        ListView rows = list.findViewById(R.id.music_list);
        // The playing row is marked light grey; other rows are transparent.
        assertEquals(Color.LTGRAY, background(rows, 0));

        // The first song runs out: the next plays and the open list marks it (onListChanged).
        idle(1000);

        assertEquals(1, DeviceCommands.currentIndex);
        assertTrue(DeviceCommands.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(beta), playing());
        assertEquals(Color.LTGRAY, background(rows, 1));
        assertEquals(Color.TRANSPARENT, background(rows, 0));
    }

    @Test
    public void aRescanKeepsTheMarkOnThePlayingSongOrMovesItToTheFirst() throws Exception {
        addSong("Alpha", "Artist A", 60000);
        addSong("Gamma", "Artist C", 60000);
        playFromList(1);
        MusicListActivity list = openList();
        ListView rows = list.findViewById(R.id.music_list);
        // Beta comes in before the playing Gamma (the store lists by title).
        addSong("Beta", "Artist B", 60000);
        // Addition order puts Beta at index 2; moving it to index 1 gives Alpha, Beta, Gamma, so
        // the playing Gamma shifts to row 2.
        SONGS.add(1, SONGS.remove(2));
        list.findViewById(R.id.refresh).performClick();
        assertEquals(Color.LTGRAY, background(rows, 2));
        // Gamma is gone: the mark goes to the first song.
        SONGS.remove(2);
        mediaScanned();
        assertEquals(Color.LTGRAY, background(rows, 0));
    }

    /** A row's text reads on the list: the list has a colour of its own, in contrast 4.5:1 or more. */
    static void assertReadable(TextView text, ListView list) {
        assertTrue(list.getBackground() instanceof ColorDrawable);
        int back = ((ColorDrawable) list.getBackground()).getColor();
        // 4.5:1 is the WCAG contrast minimum for normal text.
        assertTrue(ColorUtils.calculateContrast(text.getCurrentTextColor(), back) >= 4.5);
    }

    private static int background(ListView rows, int position) {
        return ((ColorDrawable) rows.getAdapter().getView(position, null, rows).getBackground()).getColor();
    }

    @Test
    public void aCallPausesTheSongAndItResumesWhenTheCallEnds() throws Exception {
        addSong("Alpha", "Artist A", 60000);
        playFromList(0);
        // Five seconds of play, so the saved position below is at least 5000 ms.
        idle(5000);

        // A call rings: the phone takes the audio focus for a while.
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle(0);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A transient loss while the phone rings counts as a call pause, so pausedByCall is set.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(DeviceCommands.mediaPlayer.isPlaying());
        assertTrue(DeviceCommands.pausedByCall);
        int position = DeviceCommands.playPosition;
        assertTrue(position >= 5000);

        // The call ends: MediaButtonReceiver plays the song on from where it stopped.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(0);
        assertTrue(DeviceCommands.mediaPlayer.isPlaying());
        assertFalse(DeviceCommands.pausedByCall);
        // The player resumes from the position saved at the pause, not from the start.
        assertEquals(position, DeviceCommands.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void aPauseThatNoCallCausedIsNotResumed() throws Exception {
        addSong("Alpha", "Artist A", 60000);
        playFromList(0);
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle(0);
        // Another app takes the focus for good: paused, but not by a call.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A permanent loss pauses without marking a call, so the idle call state that follows does
        // not restart playback.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(DeviceCommands.pausedByCall);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(0);
        assertFalse(DeviceCommands.mediaPlayer.isPlaying());
    }
}
