/*
 * Holds the static state that the screens and the device link share: the payload buffers, the
 * connected DeviceState, a send thread started when first needed, the attached screen and app
 * context, the stored background, and a local MediaPlayer with its song index. Screens fill a
 * buffer and call sendData, which frames the payload at once and queues the write on the
 * HandlerThread, or sendDataImmediately, which writes on their own thread. Both drop the payload
 * when no device is connected. startSession and stopSession bracket the time in the foreground.
 * setupActivity or refreshMediaList must run before stored preferences or audio focus are used,
 * since both need appContext.
 */
package com.ixvotix.treo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import app.audio.DspDataManager;
import app.eq.listener.PlayerState;
import app.eq.listener.SongInfo;
import app.eq.table.PacketUtil;
import app.log.Logger;
import bluetooth.DeviceState;

/**
 * Static link to the device: command buffers, sends, screen helpers, the local music player and
 * the number and byte formatting the models and screens use.
 * <p>
 * Every payload starts with two command letters, the same letters the device uses for its reports
 * ("ZS" source, "ZE" volume, "ZF" EQ/DSP, "ZD" radio, "ZL" lights, "AS" status...). A send frames
 * the payload as {@code FF AA len payload} (PacketUtil.wrapFrame) and writes it to the connected
 * device; with none connected it does nothing. The buffers are shared: callers write their values
 * into them and send them.
 */
public class DeviceCommands {

    /** "ZS" and a source number: switch the device to that source. */
    public static byte[] jumpCommand = {0x5A, 0x53, 0x00};
    /** "ZS" alone: report the current source. */
    private static final byte[] sourceQuery = {0x5A, 0x53};
    /** "AS" alone: report the status; sent once the device's name is known. */
    public static byte[] connectCommand = {0x41, 0x53};
    /** "AS" and a power state (0 on). */
    private static final byte[] powerCommand = {0x41, 0x53, 0x00};
    /** "ZM" and a key code (8 prev, 9 play/pause, 10 next, 2 mute, 0x24 EQ reset...). */
    private static final byte[] keyCommand = {0x5A, 0x4D, 0x00};
    /** "ZE": main volume, mute. */
    public static byte[] volumeBuffer = {0x5A, 0x45, 0x00, 0x00};
    /** "ZE" with three bands: main, low, high, mute. */
    public static byte[] volumeLevelsBuffer = {0x5A, 0x45, 0x00, 0x00, 0x00, 0x00};
    /** "ZG": band (3 high, 4 low), level. */
    public static byte[] bandLevelBuffer = {0x5A, 0x47, 0x00, 0x00};
    /** "ZF" 00: EQ mode/preset. */
    public static byte[] eqModeCommand = {0x5A, 0x46, 0x00, 0x00};
    /** "ZF" 01: band index, frequency high, low, gain, filter type, Q. */
    public static byte[] bandParamBuffer = {0x5A, 0x46, 0x01, 0, 0, 0, 0, 0, 0};
    /** "ZF" 02: four DSP parameters and the DSP switch. */
    public static byte[] dspBuffer = {0x5A, 0x46, 0x02, 0, 0, 0, 0, 0};
    /** "ZF" 03: four band rows of three values. */
    public static byte[] bandBuffer = {0x5A, 0x46, 0x03, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** "ZF" 04 00: reset. */
    public static byte[] resetBuffer = {0x5A, 0x46, 0x04, 0x00};
    /** "ZF" 04: gains of channels 0..3. */
    public static byte[] frontLevelCommand = {0x5A, 0x46, 0x04, 0, 0, 0, 0};
    /** "ZF" 05: balance and fader, each offset by 7. */
    public static byte[] balanceFadeCommand = {0x5A, 0x46, 0x05, 0x07, 0x07};
    /** "ZF" 05: 3D switch. */
    public static byte[] dsp3dBuffer = {0x5A, 0x46, 0x05, 0x00};
    /** "ZF" 06: gains of channels 2..5. */
    public static byte[] rearLevelCommand = {0x5A, 0x46, 0x06, 0, 0, 0, 0};
    /** "ZC": coordinate x, y, loudness, cut-off, four band values, preset. */
    public static byte[] eqPacket = {0x5A, 0x43, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** "ZF" 03: loudness on/off, as the legacy chips report it (ZF sub 3) to the AP3768/FY5 screens. */
    public static byte[] loudnessCommand = {0x5A, 0x46, 0x03, 0x00};
    /** "ZL" 01: red, green, blue. */
    public static byte[] colorCommand = {0x5A, 0x4C, 0x01, 0x00, 0x00, 0x00};
    /** "ZL": sub-command (0 preset, 2 automatic mode) and its value. */
    public static byte[] lightsBuffer = {0x5A, 0x4C, 0x00, 0x00};
    /** "ZD" 02: frequency high, low. */
    public static byte[] frequencyData = {0x5A, 0x44, 0x02, 0x00, 0x00};
    /** "ZD" 03: TA, AF, PTY. */
    public static byte[] rdsData = {0x5A, 0x44, 0x03, 0x00, 0x00, 0x00};

    /**
     * Per source number (0..17): true while that source's screen may be opened. ModeActivity
     * clears it when it opens the screen; the screen sets it again when it is destroyed.
     */
    public static boolean[] sourceActive = new boolean[18];
    /** The screens attached with setupActivity that are still alive. */
    public static Set<Activity> modeActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    /** Local music: the player, the song index in SongInfo.allItems, the resume position in ms. */
    public static MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Index into SongInfo.allItems; refreshMediaList, playSong and the completion listener keep it
     * on the playing song.
     */
    public static int currentIndex = 0;
    /**
     * playSong seeks here, pausePlayback stores into it, and the completion listener sets it back
     * to 0 for the next song.
     */
    public static int playPosition = 0;
    /** Set when a call (a transient loss of audio focus) paused local playback. */
    public static boolean pausedByCall = false;

    /** Told when the song list or the current song changes. */
    public interface PlayerListener {
        void onListChanged();
    }

    /**
     * Also read inside queued runnables, so a device removed after a frame was queued gets
     * nothing.
     */
    private static DeviceState connectedDevice;
    /**
     * Both are null between stopSession and the next startSession; they change only under the
     * class lock.
     */
    private static HandlerThread sendThread;
    private static Handler sendHandler;
    /**
     * Cleared by stopSession, so requestOverlayPermission does nothing until a screen attaches
     * again.
     */
    private static Activity currentActivity;
    private static Context appContext;
    private static PlayerListener playerListener;
    /**
     * -1 means not yet loaded from preferences.
     */
    private static int backgroundIndex = -1;

    private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");
    private static final DecimalFormat decimalFormatZeros = new DecimalFormat("0.0");
    private static final DecimalFormat numberFormat = new DecimalFormat("0.00");

    /**
     * A transient loss such as a call pauses playback and sets pausedByCall, but only if something
     * was playing; a permanent loss pauses without setting the flag.
     */
    private static final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && mediaPlayer.isPlaying()) {
            pausePlayback();
            pausedByCall = true;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pausePlayback();
        }
    };

    static {
        // Every source starts openable.
        Arrays.fill(sourceActive, true);
        mediaPlayer.setOnCompletionListener(mp -> {
            List items = SongInfo.getInstance().allItems;
            if (!items.isEmpty()) {
                // Wraps to the start: with 3 songs and index 2, (2 + 1) % 3 gives 0.
                currentIndex = (currentIndex + 1) % items.size();
                playPosition = 0;
                // currentIndex already points at the next entry, so playSong plays that entry even
                // if an earlier song has the same name.
                playSong(((PlayerState) items.get(currentIndex)).getName());
            }
        });
    }

    /** The link all sends write to; null when none is connected. */
    public static void setConnectedDevice(DeviceState device) {
        connectedDevice = device;
    }

    /** Frames the payload and writes it at once, on the caller's thread (used while dragging). */
    public static void sendDataImmediately(byte[] payload) {
        DeviceState device = connectedDevice;
        if (device != null) {
            // Written on the caller's thread, so it can go out ahead of frames still waiting in
            // the queue.
            device.write(PacketUtil.wrapFrame(payload));
        }
    }

    /**
     * Frames the payload now (the shared buffer may change afterwards) and writes it in turn on
     * the session's send thread.
     */
    public static void sendData(byte[] payload) {
        if (connectedDevice == null) {
            return;
        }
        // Framed before queueing, so later writes into the shared buffer do not change what goes
        // out; sendKey(8) then sendKey(9) queue two different frames.
        byte[] frame = PacketUtil.wrapFrame(payload);
        // Restarts the send thread if stopSession ended it.
        startSession();
        sendHandler.post(() -> {
            // Read again when the runnable runs, so a device disconnected in the meantime is
            // skipped.
            DeviceState device = connectedDevice;
            if (device != null) {
                device.write(frame);
            }
        });
    }

    /** Writes the bytes as they are, unframed (the handshake probes). */
    public static void sendRaw(byte[] data) {
        DeviceState device = connectedDevice;
        if (device != null) {
            // No FF AA len header is added.
            device.write(data);
        }
    }

    /** Sends a key code. */
    public static void sendKey(int code) {
        // Only the low 8 bits of the code are sent.
        keyCommand[2] = (byte) code;
        sendData(keyCommand);
    }

    /** Sends the command, or with null the source query; queued or at once. */
    public static void sendSourceCommand(byte[] command, boolean queued) {
        byte[] payload = command != null ? command : sourceQuery;
        if (queued) {
            sendData(payload);
        } else {
            sendDataImmediately(payload);
        }
    }

    public static void sendPowerCommand(int state) {
        // Written into the shared buffer, which sendData frames at once, so a later call cannot
        // change this frame.
        powerCommand[2] = (byte) state;
        sendData(powerCommand);
    }

    /** Drops the queued frames that have not gone out yet. */
    public static void clearQueue() {
        if (sendHandler != null) {
            // Removes every pending runnable, including frames already queued for the device.
            sendHandler.removeCallbacksAndMessages(null);
        }
    }

    /** Hands an incoming frame ({len, letter, letter, ...}) to the models. */
    public static void storePacket(int type, byte[] frame) {
        DspDataManager.getInstance().handlePacket(type, frame);
    }

    /** Starts the send thread; does nothing while it runs. */
    public static synchronized void startSession() {
        // Shares the class lock with stopSession, so a start and a stop cannot interleave.
        if (sendThread == null) {
            sendThread = new HandlerThread("DeviceCommands");
            sendThread.start();
            sendHandler = new Handler(sendThread.getLooper());
        }
    }

    /**
     * The app has left the foreground: the send thread ends once the queued frames are out, and
     * the attached screen is let go.
     */
    public static synchronized void stopSession() {
        if (sendThread != null) {
            // Messages already due are still delivered before the looper ends; the next sendData
            // starts a new thread.
            sendThread.quitSafely();
            sendThread = null;
            sendHandler = null;
        }
        currentActivity = null;
    }

    /** Attaches a screen once its layout is set; keepScreenOn keeps the display on while it shows. */
    public static void setupActivity(Activity activity, boolean keepScreenOn) {
        currentActivity = activity;
        // The application context is kept because it outlives the screen; preferences and audio
        // focus use it.
        appContext = activity.getApplicationContext();
        // A weak-keyed set: an activity drops out once it is garbage-collected, with no removal
        // call needed.
        modeActivities.add(activity);
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Sets the chosen background on the screen's root, in its landscape form when landscape. */
    public static void applyOrientation(View root, int orientation) {
        int index = getBackgroundIndex();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            root.setBackgroundResource(DspDataManager.getModeImageLand(index));
        } else {
            root.setBackgroundResource(DspDataManager.getModeImage(index));
        }
    }

    /** The background chosen in BackgroundActivity (an index into DspDataManager.modeImages). */
    public static int getBackgroundIndex() {
        if (backgroundIndex < 0) {
            // Without a context it answers 0 and caches nothing, so a later call still reads the
            // stored value.
            if (appContext == null) {
                return 0;
            }
            backgroundIndex = preferences().getInt("background", 0);
        }
        return backgroundIndex;
    }

    public static void setBackgroundIndex(int index) {
        backgroundIndex = index;
        if (appContext != null) {
            // With no context yet, the choice is kept in memory only for this process.
            preferences().edit().putInt("background", index).apply();
        }
    }

    private static SharedPreferences preferences() {
        return appContext.getSharedPreferences("device_commands", Context.MODE_PRIVATE);
    }

    /** Asks the user, on the attached screen, to let the app draw over other apps. */
    public static void requestOverlayPermission() {
        Activity activity = currentActivity;
        if (activity != null) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            // The settings screen's result goes back to that activity with request code 0.
            activity.startActivityForResult(intent, 0);
        }
    }

    /** Reads the phone's music from the media store into SongInfo.allItems. */
    public static void refreshMediaList(Context context) {
        // Stored so preferences and audio focus work from here on.
        appContext = context.getApplicationContext();
        List items = SongInfo.getInstance().allItems;
        // The playing song's path is kept so it can be found after the reload. If it sat at index
        // 4 and is now at 2, currentIndex becomes 2; if it is gone, currentIndex stays 0.
        String playing = currentIndex < items.size() ? ((PlayerState) items.get(currentIndex)).getPath() : null;
        items.clear();
        currentIndex = 0;
        String[] columns = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
        // Only rows whose IS_MUSIC is not 0, sorted by title. The column order fixes the indices 0
        // to 3 read below.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"}, MediaStore.Audio.Media.TITLE);
        // With no cursor the list stays empty, but the listener is still told.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PlayerState song = new PlayerState();
                song.setName(cursor.getString(0));
                song.setArtist(cursor.getString(1));
                song.setPath(cursor.getString(2));
                song.setDuration(cursor.getLong(3));
                // The folder is the parent directory of the file path.
                song.setFolder(new File(cursor.getString(2)).getParent());
                if (song.getPath().equals(playing)) {
                    currentIndex = items.size();
                }
                items.add(song);
            }
            cursor.close();
        }
        notifyListChanged();
    }

    public static void registerListener(PlayerListener listener) {
        playerListener = listener;
    }

    private static void notifyListChanged() {
        if (playerListener != null) {
            playerListener.onListChanged();
        }
    }

    /** Plays the song of that name from playPosition (the one at currentIndex if it has the name). */
    public static void playSong(String name) {
        List items = SongInfo.getInstance().allItems;
        // The name lookup is skipped when the current entry already has the name; otherwise the
        // first match wins.
        if (currentIndex >= items.size() || !((PlayerState) items.get(currentIndex)).getName().equals(name)) {
            int found = -1;
            for (int i = 0; i < items.size() && found < 0; i++) {
                if (((PlayerState) items.get(i)).getName().equals(name)) {
                    found = i;
                }
            }
            if (found < 0) {
                // An unknown name leaves the player and currentIndex as they were and notifies no
                // one.
                return;
            }
            currentIndex = found;
        }
        PlayerState song = (PlayerState) items.get(currentIndex);
        try {
            // reset() returns the player to its idle state, which setDataSource needs whatever
            // state it was in.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(song.getPath());
            // prepare() is synchronous and blocks the calling thread until the file is ready.
            mediaPlayer.prepare();
            // Callers that switch songs must set playPosition to 0 first, or the new song starts
            // at the old position.
            mediaPlayer.seekTo(playPosition);
            if (appContext != null) {
                AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            mediaPlayer.start();
        } catch (IOException e) {
            // On failure the player is left unstarted; the listener below is still told.
            Logger.warn("play " + song.getPath() + ": " + e.getMessage());
        }
        notifyListChanged();
    }

    /** Pauses local playback and keeps its position in playPosition. */
    public static void pausePlayback() {
        // When nothing is playing, playPosition keeps its earlier value.
        if (mediaPlayer.isPlaying()) {
            playPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
        }
    }

    /** FM frequencies are in 10 kHz steps (8750 -> "87.50"), AM in kHz. */
    public static String formatFrequency(int frequency, boolean fm) {
        if (fm) {
            // Float division: 10170 gives 101.7, printed "101.70".
            return decimalFormat.format(frequency / 100f);
        }
        // AM is printed as it is: 1008 gives "1008".
        return String.valueOf(frequency);
    }

    // Frequencies that are not whole hundreds, e.g. 2550 Hz -> "2.55"
    public static DecimalFormat getDecimalFormat() {
        return decimalFormat;
    }

    // Frequencies that are whole hundreds, e.g. 2500 Hz -> "2.5"
    public static DecimalFormat getDecimalFormatZeros() {
        return decimalFormatZeros;
    }

    // Delay times and distances
    public static NumberFormat getNumberFormat() {
        return numberFormat;
    }

    public static int toUnsigned(byte b) {
        // Masking turns a negative byte into 0..255: (byte) 0xF0 is -16 and gives 240.
        return b & 0xFF;
    }

    // Text in the given charset; an unknown charset gives "" (SongInfo logs with " utf-16")
    public static String bytesToString(byte[] data, String charset) {
        try {
            // Any exception, including an unsupported charset name or null data, gives "".
            return new String(data, charset);
        } catch (Exception e) {
            return "";
        }
    }

    // Hex dump of the first len bytes, e.g. "5A 46 02"
    public static String toHexString(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        // len must not be larger than data.length.
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // The mask keeps negative bytes to two digits: -1 prints "FF", not a sign-extended
            // value.
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
