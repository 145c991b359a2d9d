/*
 * Bytes from the link reach the main thread as handler message 100. onBytes joins them to any
 * leftover partial frame and splits them at each FF start byte, and onFrame and onValues route
 * each frame by its command to the abstract setters. Every outgoing command goes through write,
 * which does nothing when no device was connected at construction. The handler also runs the timed
 * work: volume steps that speed up while a key is held, throttled volume sends during a drag, and
 * sending the sound settings. Subclasses must call setContentLayout with a layout that holds the
 * sound-panel ids, because initView looks them up and adds the text rows to that layout's root.
 */
package com.sz.easyway.ewaylink.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvotix.troe.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import bluetooth.BtController;
import bluetooth.DeviceState;
import util.AppLog;

/**
 * Base of the remote screen for a remote-type device: it takes up the Bluetooth link that
 * BtController holds, turns the screen's keys, volume and sound settings into frames, and shows
 * what the device reports through the setters the screen overrides.
 * <p>
 * Frames both ways: {@code FF cmd len payload}. The app sends 'K' [key] (a RemoteKeys code),
 * 'U' volume up, 'D' volume down, 'V' [volume], 'S' [bass treble balance fader]. The device sends
 * '1' / '2' / 'C' text (UTF-8) for the first, second and scrolling row; 'N' text for the title
 * (through decodeText, which the screen overrides); 'M' [mode]; 'L' [loud 0/1];
 * 'O' [tone shown as scale 0/1]; 'X' [mute 0/1]; 'T' [time(4) total(4)] big-endian seconds;
 * 'A' [fader mode, balance/fader max, tone mode, tone max]; 'S' [bass treble balance fader];
 * 'V' [volume, max]; 'P' [spectrum 0/1]; 'I' album, artist and title separated by '\n'.
 * <p>
 * The constructor binds no views: the subclass's fields exist only after it returns, so views are
 * bound by initView(), which setContentLayout calls.
 */
public abstract class BaseRemoteView {

    /** Sound capabilities the device reports ('A'). */
    public static class AudioSettings {
        private int faderMode;
        private int balanceFaderMax;
        private int toneMode;
        private int toneMax;

        public int getFaderMode() {
            return faderMode;
        }

        public int getBalanceFaderMax() {
            return balanceFaderMax;
        }

        public int getToneMode() {
            return toneMode;
        }

        public int getToneMax() {
            return toneMax;
        }
    }

    protected Activity activity;
    protected DeviceState device;
    protected final AudioSettings audioSettings = new AudioSettings();
    /**
     * Gap in ms between held-key volume repeats; each repeat shortens it by 50, down to 100, and
     * this class only ever shortens it.
     */
    protected int volumeRepeatDelay = 300;
    /**
     * Latest volume from the drag, which message 13 sends.
     */
    protected int seekProgress;
    protected int seekRepeatDelay = 100;
    protected View textPanel;
    protected TextView line1Text;
    protected TextView line2Text;
    protected TextView scrollText;
    private View[] soundPanel;
    private int currentMode;
    /**
     * -1 matches no byte value, so the first drag value is always sent.
     */
    private int lastSentVolume = -1;
    /** The bytes of an incomplete frame, completed by the next read. */
    private byte[] unparsed = new byte[0];

    /**
     * 11/12 volume up/down, repeated while the key is held, a little faster each time; 13 the
     * dragged volume, at most once per seekRepeatDelay; 14 the sound settings; 100 device bytes;
     * 5 a toast from the link.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                case 12:
                    if (msg.what == 11) {
                        volumeUp();
                    } else {
                        volumeDown();
                    }
                    // Starting from 300 ms, the repeats come after 250, 200 and 150 ms and then
                    // every 100 ms; the loop keeps rescheduling itself until its messages are
                    // removed.
                    volumeRepeatDelay = Math.max(100, volumeRepeatDelay - 50);
                    sendEmptyMessageDelayed(msg.what, volumeRepeatDelay);
                    break;
                case 13:
                    // Sends only a changed value and reschedules only after sending, so the loop
                    // stops by itself once the drag stops moving; a later change needs a new
                    // message 13.
                    if (seekProgress != lastSentVolume) {
                        lastSentVolume = seekProgress;
                        write('V', seekProgress);
                        sendEmptyMessageDelayed(13, seekRepeatDelay);
                    }
                    break;
                case 14:
                    sendSoundSettings();
                    break;
                case 100:
                    if (msg.obj instanceof byte[]) {
                        onBytes((byte[]) msg.obj);
                    }
                    break;
                case 5:
                    // Message 5 carries its text in the data bundle under the key toast.
                    Toast.makeText(activity, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    public BaseRemoteView(Activity activity) {
        this.activity = activity;
        BtController controller = BtController.getInstance();
        device = controller == null ? null : controller.getConnectedDevice();
        if (device != null) {
            // From here on, the link's messages arrive in this view's handler on the main thread.
            device.setHandler(handler);
        }
    }

    protected void setContentLayout(int layoutRes) {
        activity.setContentView(layoutRes);
        // Views are bound only after the layout is set, because initView searches the activity's
        // content.
        initView();
    }

    /**
     * Adds the three text rows under the screen's first row (hidden until a row has text) and
     * collects the sound panel: the column of each sound bar and the panel's ok/reset/exit keys,
     * closed until the screen's sound key opens it.
     * Subclasses bind their own views after this.
     */
    protected void initView() {
        line1Text = new TextView(activity);
        line2Text = new TextView(activity);
        scrollText = new TextView(activity);
        scrollText.setSingleLine(true);
        scrollText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        scrollText.setMarqueeRepeatLimit(-1);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        for (TextView row : new TextView[] {line1Text, line2Text, scrollText}) {
            row.setTextColor(Color.WHITE);
            panel.addView(row);
        }
        panel.setVisibility(View.GONE);
        textPanel = panel;
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        // Index 1 puts the rows right after the layout's first child; Math.min gives 0 when the
        // root has no children yet.
        root.addView(textPanel, Math.min(1, root.getChildCount()));
        // Each column is the parent of its next key, so hiding it hides the whole bar; every one
        // of these ids must exist in the layout.
        soundPanel = new View[] {(View) findView(R.id.bas_next).getParent(),
                (View) findView(R.id.tre_next).getParent(), (View) findView(R.id.bal_next).getParent(),
                (View) findView(R.id.fad_next).getParent(), findView(R.id.sel_ok), findView(R.id.sel_reset),
                findView(R.id.sel_exit)};
        setSoundPanelHidden(true);
    }

    protected View findView(int id) {
        return activity.findViewById(id);
    }

    private void write(int cmd, int... payload) {
        if (device == null) {
            return;
        }
        byte[] frame = new byte[3 + payload.length];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) cmd;
        // The length byte counts only the payload, so 'U' becomes FF 'U' 00 and write('V', 25)
        // gives FF 'V' 01 followed by the byte 25; each payload int keeps only its low eight bits.
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = (byte) payload[i];
        }
        device.write(frame);
    }

    public void sendKey(int key) {
        write('K', key);
    }

    public void volumeUp() {
        write('U');
    }

    public void volumeDown() {
        write('D');
    }

    public void sendSoundSettings() {
        write('S', getBass(), getTreble(), getBalance(), getFader());
    }

    public void setSoundPanelHidden(boolean hidden) {
        for (View v : soundPanel) {
            v.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /** The system's Bluetooth settings, where the device is picked. */
    public void openSettings() {
        activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    /** Any installed map app. */
    public void openNavigation() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0")));
        } catch (ActivityNotFoundException e) {
            AppLog.info("no map app: " + e.getMessage());
        }
    }

    public void setCurrentMode(int mode) {
        currentMode = mode;
    }

    public void resetDisplay() {
        line1Text.setText("");
        line2Text.setText("");
        scrollText.setText("");
        textPanel.setVisibility(View.GONE);
    }

    public int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        // Each byte is masked before shifting so a negative byte does not spread its sign; 00 00
        // 01 2C gives 300.
        return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b3 & 0xFF);
    }

    /** Seconds as "mm:ss". */
    public String formatTime(int seconds) {
        // Minutes do not wrap into hours, so 3725 s shows as 62:05.
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /** The text payload of a frame, null if the frame carries none. */
    public String decodeText(byte[] data) {
        return textOf(data);
    }

    /** The text rows decode here: the screen's decodeText override shows the title and returns null. */
    private static String textOf(byte[] data) {
        // A frame with no payload gives null, not an empty string.
        if (data.length <= 3) {
            return null;
        }
        // The declared length is trusted only as far as the bytes actually present.
        int len = Math.min(data[2] & 0xFF, data.length - 3);
        return new String(data, 3, len, StandardCharsets.UTF_8);
    }

    /** Splits the bytes into frames and shows each one; an incomplete frame waits for the next read. */
    private void onBytes(byte[] read) {
        // Leftover bytes from earlier reads come first, so a frame split across reads is put back
        // together in order.
        byte[] bytes = Arrays.copyOf(unparsed, unparsed.length + read.length);
        System.arraycopy(read, 0, bytes, unparsed.length, read.length);
        int i = 0;
        while (i + 3 <= bytes.length) {
            // Bytes before a start byte are skipped, which brings the parser back in step after
            // noise.
            if ((bytes[i] & 0xFF) != 0xFF) {
                i++;
                continue;
            }
            int end = i + 3 + (bytes[i + 2] & 0xFF);
            // A frame whose payload has not fully arrived stays unparsed: FF '1' 03 followed by
            // two text bytes waits for the third.
            if (end > bytes.length) {
                break;
            }
            byte[] frame = new byte[end - i];
            System.arraycopy(bytes, i, frame, 0, frame.length);
            onFrame(frame);
            i = end;
        }
        // Keeps everything from the first unfinished frame on, including a trailing one or two
        // bytes that are too short to hold a header.
        unparsed = Arrays.copyOfRange(bytes, i, bytes.length);
    }

    private void onFrame(byte[] frame) {
        int payloadLength = frame.length - 3;
        // The command byte is compared with char constants, which works because the commands are
        // ASCII.
        switch (frame[1]) {
            case '1':
                setTextLine1(textOf(frame));
                break;
            case '2':
                setTextLine2(textOf(frame));
                break;
            case 'C':
                setScrollingText(textOf(frame));
                break;
            case 'N':
                decodeText(frame);
                break;
            case 'I': {
                // The two extra newlines and the -1 limit guarantee three parts: Album, newline,
                // Artist gives an empty title.
                String[] parts = (textOf(frame) + "\n\n").split("\n", -1);
                setTrackInfo(parts[0], parts[1], parts[2]);
                break;
            }
            case 'T':
                setBtTime(frame);
                break;
            default:
                // Value commands read frame[3], so frames with no payload are dropped here.
                if (payloadLength < 1) {
                    return;
                }
                onValues(frame[1], frame, payloadLength);
        }
    }

    private void onValues(byte cmd, byte[] frame, int payloadLength) {
        int value = frame[3] & 0xFF;
        switch (cmd) {
            case 'M':
                updateMode(value);
                break;
            case 'L':
                setLoudMode(value != 0);
                break;
            case 'O':
                setToneMode(value != 0);
                break;
            case 'X':
                setMuteState(value != 0);
                break;
            case 'P':
                setSpectrumEnabled(value != 0);
                break;
            case 'A':
                // A short 'A' or 'S' frame is ignored completely rather than applied in part.
                if (payloadLength >= 4) {
                    audioSettings.faderMode = value;
                    audioSettings.balanceFaderMax = frame[4] & 0xFF;
                    audioSettings.toneMode = frame[5] & 0xFF;
                    audioSettings.toneMax = frame[6] & 0xFF;
                    setFaderMax(audioSettings.balanceFaderMax);
                    setToneMax(audioSettings.toneMax);
                }
                break;
            case 'S':
                if (payloadLength >= 4) {
                    setBassProgress(value);
                    setTrebleProgress(frame[4] & 0xFF);
                    setBalance(frame[5] & 0xFF);
                    setFaderProgress(frame[6] & 0xFF);
                }
                break;
            case 'V':
                if (payloadLength >= 2) {
                    setTimeMax(frame[4] & 0xFF);
                }
                // The device's volume: a drag sends only a value the device does not have.
                lastSentVolume = value;
                setVolume(value);
                setVolumeLevel(value);
                break;
            default:
                break;
        }
    }

    public abstract void setTextLine1(String content);

    public abstract void setTextLine2(String content);

    public abstract void setScrollingText(String content);

    public abstract void setLoudMode(boolean loud);

    public abstract void setToneMode(boolean showMode);

    public abstract void setMuteState(boolean muteChecked);

    /**
     * Receives the whole frame with its header, so the two big-endian times start at indexes 3 and
     * 7 and can be read with bytesToInt.
     */
    public abstract void setBtTime(byte[] dataBytes);

    public abstract void updateMode(int mode);

    public abstract void setBalance(int balance);

    public abstract void setToneMax(int max);

    public abstract void setBassProgress(int progress);

    public abstract void setFaderMax(int max);

    public abstract void setFaderProgress(int progress);

    public abstract void setTrackInfo(String album, String artist, String title);

    public abstract void setSpectrumEnabled(boolean enable);

    public abstract void setVolumeLevel(int level);

    public abstract void setTimeInfo(String title, int time, int duration, int total, int play);

    public abstract void setTrebleProgress(int progress);

    /**
     * These four getters feed sendSoundSettings in the order bass, treble, balance, fader, and
     * each value is sent as a single byte.
     */
    public abstract int getBalance();

    public abstract int getBass();

    public abstract int getFader();

    public abstract int getTreble();

    public abstract void setVolume(int progress);

    public abstract void setTimeMax(int max);

    public abstract int getTime();

    public abstract void setTimeProgress(int progress);
}
