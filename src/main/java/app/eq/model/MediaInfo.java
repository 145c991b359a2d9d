/*
 * parse is the only writer. The getters return what the last frame left, and every value is 0
 * before the first frame.
 */
package app.eq.model;

/**
 * State of the device's media player (SD, USB, disc, local, cloud), filled from "ZA" frames.
 */
public class MediaInfo extends HlpByteCodec {
    private int device;
    private int trackCount;
    private int currentTrack;
    private int totalTime;
    private int currentTime;
    private int playStatus;
    private int cycleMode;

    /**
     * Byte 3 device (1 SD, 2 USB, 3 disc, 4 local, 5 cloud), then, when present, bytes 4..5 track
     * count, 6..7 current track, 8..9 total and 10..11 elapsed seconds (high byte first), byte 12
     * play status (1 = playing) and byte 13 cycle mode.
     */
    public void parse(byte[] frame) {
        // A null frame or one shorter than four bytes changes nothing.
        if (frame == null || frame.length < 4) {
            return;
        }
        device = toUnsigned(frame[3]);
        // Frames of 4 to 13 bytes update only the device, and the track and time fields keep the
        // values from the last full frame.
        if (frame.length > 13) {
            trackCount = toWord(frame[4], frame[5]);
            currentTrack = toWord(frame[6], frame[7]);
            // Each word is 0..65535. For example, 0x01, 0x2C is 300 seconds.
            totalTime = toWord(frame[8], frame[9]);
            currentTime = toWord(frame[10], frame[11]);
            playStatus = toUnsigned(frame[12]);
            cycleMode = toUnsigned(frame[13]);
        }
    }

    public int getDevice() {
        return device;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public int getCurrentTrack() {
        return currentTrack;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public int getPlayStatus() {
        return playStatus;
    }

    /** True while the device reports its USB player (device 2). */
    public boolean isInserted() {
        return device == 2;
    }

    public int getCycleMode() {
        return cycleMode;
    }
}
