/*
 * The balance screens write the point, mode, position and per-channel values here, and parse takes
 * in the device's reply. The get...Command methods turn the same fields back into frames. The
 * point is stored as signed offsets from the centre, while the frames carry it shifted by 7 into
 * 0..14. Each of the eight channels owns one DeviceConfig, created once in the constructor and
 * reset in place, so arrays from getChannels stay valid.
 */
package app.eq.model;

/**
 * Balance/fader point, listening position, channel mode (0 = 4.2-way, 1 = 2-way, 2 = 3-way) and
 * the per-channel gain, delay and phase of the balance screens, with the frames that send them.
 * The point is kept relative to the centre of an area xRange wide and yRange high.
 */
public class BalanceData extends HlpByteCodec {
    private static final int CHANNEL_COUNT = 8;
    /** Balance and fade run 0..14 with the centre at 7. */
    private static final int BALANCE_RANGE = 14;

    private float x;
    private float y;
    private int xRange = BALANCE_RANGE;
    private int yRange = BALANCE_RANGE;
    private int position;
    private int channelMode;
    private int balance = BALANCE_RANGE / 2;
    private int fade = BALANCE_RANGE / 2;
    /**
     * Index i addresses output channel i in getChannelCommand, so valid channels are 0..7.
     */
    private final DeviceConfig[] channels = new DeviceConfig[CHANNEL_COUNT];

    public BalanceData() {
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new DeviceConfig(i);
        }
    }

    /** Gain (default defaultVolume), delay and phase of one output channel. */
    public static class DeviceConfig {
        /**
         * This field is not final, so changing it moves three things: the start gain of
         * DeviceConfigs created afterwards, the gain that reset returns to, and the 0 dB point of
         * getGainText for every channel.
         */
        public static int defaultVolume = 12;
        private final int index;
        private int gain = defaultVolume;
        private int delay;
        private int phase;

        public DeviceConfig(int index) {
            this.index = index;
        }

        public int getGain() {
            return gain;
        }

        public void setGain(int gain) {
            this.gain = gain;
        }

        /** Gain relative to defaultVolume in dB: 12 shows "0dB", 8 "-4dB". */
        public String getGainText() {
            return (gain - defaultVolume) + "dB";
        }

        public int getDelay() {
            return delay;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        /** The delay is kept in milliseconds. */
        public String getDelayMs() {
            return delay + "ms";
        }

        public int getPhase() {
            return phase;
        }

        public void setPhase(int phase) {
            this.phase = phase;
        }

        void reset() {
            gain = defaultVolume;
            delay = 0;
            phase = 0;
        }

        @Override
        public String toString() {
            return "DeviceConfig{" + index + ": gain=" + gain + ", delay=" + delay + ", phase=" + phase + '}';
        }
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setCoordinate(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public int getXRange() {
        return xRange;
    }

    public void setXRange(int xRange) {
        this.xRange = xRange;
    }

    public int getYRange() {
        return yRange;
    }

    public void setYRange(int yRange) {
        this.yRange = yRange;
    }

    /** Listening position 0..4 (all, driver, back left, co-driver, back right). */
    public int getPosition() {
        return position;
    }

    /**
     * With centre true the point also returns to 0,0. With false the current point is kept.
     */
    public void setPosition(int position, boolean centre) {
        this.position = position;
        if (centre) {
            setCoordinate(0, 0);
        }
    }

    public int getChannelMode() {
        return channelMode;
    }

    public void setChannelMode(int channelMode) {
        // Values outside 0..2 are ignored, and the previous mode stays.
        if (channelMode >= 0 && channelMode < 3) {
            this.channelMode = channelMode;
        }
    }

    public boolean is42Way() {
        return channelMode == 0;
    }

    public DeviceConfig[] getChannels() {
        return channels;
    }

    public int getBalanceRange() {
        return BALANCE_RANGE;
    }

    public int getFadeRange() {
        return BALANCE_RANGE;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getFade() {
        return fade;
    }

    public void setFade(int fade) {
        this.fade = fade;
    }

    /**
     * Balance report (ZF sub 4): byte 5 channel mode, 6 listening position, 7 and 8 the point
     * (x + 7, y + 7). Shorter frames and a mode outside 0..2 change nothing.
     */
    public void parse(byte[] frame) {
        // Byte 8 is the last one read, so a frame needs at least nine bytes.
        if (frame == null || frame.length <= 8) {
            return;
        }
        int mode = toUnsigned(frame[5]);
        if (mode > 2) {
            return;
        }
        channelMode = mode;
        position = toUnsigned(frame[6]);
        // The received 0..14 becomes -7..+7. For example, bytes 10 and 4 give the point (3, -3).
        setCoordinate(toUnsigned(frame[7]) - 7, toUnsigned(frame[8]) - 7);
    }

    /** ZF sub 4 with the channel mode, position and point, the inverse of parse. */
    public byte[] getChannelModeCommand() {
        // The (int) casts drop the fraction toward zero: x = 2.6 is sent as 2 + 7 = 9, and x =
        // -2.6 as -2 + 7 = 5.
        return new byte[]{0x5A, 0x46, 0x04, (byte) channelMode, (byte) position, (byte) ((int) x + 7), (byte) ((int) y + 7)};
    }

    /** ZF sub 3 with the listening position. */
    public byte[] getPositionCommand() {
        return new byte[]{0x5A, 0x46, 0x03, (byte) position, 0x00};
    }

    /** ZF sub 2: channel, gain, delay high and low byte, phase. */
    public byte[] getChannelCommand(int channel) {
        // A channel outside 0..7 throws ArrayIndexOutOfBoundsException. A delay of 300 goes out as
        // 0x01, 0x2C, while gain and phase go out as their low 8 bits.
        DeviceConfig c = channels[channel];
        return new byte[]{0x5A, 0x46, 0x02, (byte) channel, (byte) c.getGain(), (byte) (c.getDelay() >> 8), (byte) c.getDelay(), (byte) c.getPhase()};
    }

    /**
     * Legacy chips: ZF sub 2 with the point as x + 7, y + 7, as the device reports it. The point
     * the screen derives from the thumb falls between whole units, so it is rounded.
     */
    public byte[] getLegacyCommand() {
        // Math.round rounds halves upward: 2.5 gives 3 + 7 = 10, and -2.5 gives -2 + 7 = 5.
        return new byte[]{0x5A, 0x46, 0x02, (byte) (Math.round(x) + 7), (byte) (Math.round(y) + 7)};
    }

    /**
     * The channel mode and the area ranges are kept. The DeviceConfig objects are reset in place
     * rather than replaced.
     */
    public void reset() {
        setCoordinate(0, 0);
        position = 0;
        balance = BALANCE_RANGE / 2;
        fade = BALANCE_RANGE / 2;
        for (DeviceConfig c : channels) {
            c.reset();
        }
    }
}
