/*
 * Keeps per-speaker volume, delay and phase for one car and writes them into device frames. A
 * speaker is changed through getDelayData and its adjust and set methods, after which a build
 * method encodes all speakers, one pair, or a single speaker in the command frame. Every build
 * method sends getCommandDelay rather than the stored delay, so base entries send delay plus one
 * below the maximum and the scaled entries send the delay rescaled by 552 / 544. Build methods
 * refill and return the same buffers on each call.
 */
package app.eq.model;

import app.audio.DspDataManager;
import app.log.Logger;
import com.ixvotix.treo.DeviceCommands;

/**
 * Builds the delay frames for every speaker of one car. The chip type at construction fixes
 * how many entries there are (6 or 8) and which delay subclass they use.
 */
public class SpeakDelayController extends HlpByteCodec
{
    /**
     * Single-speaker frame: bytes 3..8 are car, speaker index, volume, command delay high and low,
     * and phase; byte 9 stays 0. Byte 2 is 2 here but 9 in speakFrame.
     */
    private byte[] commandFrame = { 90, 70, 2, 0, 0, 0, 0, 0, 0, 0 };
    private int car;
    private SpeakDelayData[] speakDelays;
    /**
     * 35 bytes fit the 4-byte header plus 6 entries of 5 bytes (34), leaving the last byte 0; the
     * 8-entry case needs 44 and gets 45.
     */
    private byte[] speakFrame = new byte[35];
    
    public SpeakDelayController(final int car) {
        this.car = car;
        // isChip40 is checked first, so it wins if both checks would be true.
        if (DspDataManager.isChip40()) {
            this.speakDelays = new SpeakDelayData[6];
            for (int i = 0; i < this.speakDelays.length; ++i) {
                this.speakDelays[i] = new ScaledSpeakDelayData();
                this.speakDelays[i].resetToDefaults();
            }
        }
        else if (DspDataManager.isChip65()) {
            this.speakFrame = new byte[45];
            this.speakDelays = new SpeakDelayData[8];
            for (int j = 0; j < this.speakDelays.length; ++j) {
                this.speakDelays[j] = new FineSpeakDelayData();
                this.speakDelays[j].resetToDefaults();
            }
        }
        else {
            this.speakDelays = new SpeakDelayData[6];
            for (int k = 0; k < this.speakDelays.length; ++k) {
                this.speakDelays[k] = new SpeakDelayData();
                this.speakDelays[k].resetToDefaults();
            }
        }
    }
    
    /**
     * Frame layout: three fixed bytes, the car, then 5 bytes per entry: index, volume, command
     * delay high byte, command delay low byte, phase. A command delay of 301 goes out as 0x01,
     * 0x2D. The same buffer is returned on every call.
     */
    public byte[] buildAllDelays() {
        this.speakFrame[0] = 90;
        this.speakFrame[1] = 70;
        this.speakFrame[2] = 9;
        this.speakFrame[3] = (byte)this.car;
        int index = 4;
        for (int i = 0; i < this.speakDelays.length; ++i) {
            this.speakFrame[0 + index] = (byte)i;
            this.speakFrame[1 + index] = (byte)this.speakDelays[i].getVolume();
            this.speakFrame[2 + index] = (byte)(this.speakDelays[i].getCommandDelay() >> 8 & 0xFF);
            this.speakFrame[3 + index] = (byte)(this.speakDelays[i].getCommandDelay() & 0xFF);
            this.speakFrame[4 + index] = (byte)this.speakDelays[i].getPhase();
            index += 5;
        }
        return this.speakFrame;
    }
    
    /**
     * offset selects a pair: offset 1 writes entries 2 and 3. offset * 2 + 1 must stay below the
     * entry count, so offset is 0..2 for six entries and 0..3 for eight. Bytes after the pair are
     * not cleared and keep what an earlier build wrote.
     */
    public byte[] buildTwoDelays(final int offset) {
        this.speakFrame[0] = 90;
        this.speakFrame[1] = 70;
        this.speakFrame[2] = 9;
        this.speakFrame[3] = (byte)this.car;
        int index = 4;
        for (int i = 0; i < 2; ++i) {
            this.speakFrame[0 + index] = (byte)(offset * 2 + i);
            this.speakFrame[1 + index] = (byte)this.speakDelays[offset * 2 + i].getVolume();
            this.speakFrame[2 + index] = (byte)(this.speakDelays[offset * 2 + i].getCommandDelay() >> 8 & 0xFF);
            this.speakFrame[3 + index] = (byte)(this.speakDelays[offset * 2 + i].getCommandDelay() & 0xFF);
            this.speakFrame[4 + index] = (byte)this.speakDelays[offset * 2 + i].getPhase();
            index += 5;
        }
        return this.speakFrame;
    }
    
    /**
     * currentSpeakIndex must be a valid entry index; the returned buffer is shared across calls.
     */
    public byte[] buildSendCommand(final int currentSpeakIndex) {
        Logger.debug("==send cmd currentSpeakIndex:" + currentSpeakIndex + ":" + this.speakDelays[currentSpeakIndex]);
        this.commandFrame[3] = (byte)this.car;
        this.commandFrame[4] = (byte)currentSpeakIndex;
        this.commandFrame[5] = (byte)this.speakDelays[currentSpeakIndex].getVolume();
        this.commandFrame[6] = (byte)(this.speakDelays[currentSpeakIndex].getCommandDelay() >> 8 & 0xFF);
        this.commandFrame[7] = (byte)(this.speakDelays[currentSpeakIndex].getCommandDelay() & 0xFF);
        this.commandFrame[8] = (byte)this.speakDelays[currentSpeakIndex].getPhase();
        Logger.debug("delayCmd:" + DeviceCommands.toHexString(this.commandFrame, this.commandFrame.length) + " cmdDelay:" + this.speakDelays[currentSpeakIndex].getCommandDelay());
        return this.commandFrame;
    }
    
    public SpeakDelayData getDelayData(final int i) {
        return this.speakDelays[i];
    }
    
    /**
     * Each entry goes back to delay 0, phase 0 and volume 6.
     */
    public void resetDelays() {
        for (int i = 0; i < this.speakDelays.length; ++i) {
            this.speakDelays[i].reset();
        }
    }
    
    /**
     * Behaves exactly like ScaledSpeakDelayData; only its type differs, and it is chosen for the
     * 8-entry case.
     */
    public static class FineSpeakDelayData extends ScaledSpeakDelayData
    {
    }
    
    /**
     * One speaker's settings: delay kept even in steps of 2 from 0 to maxDelay, volume from 0 to
     * maxVolume, and phase as 0 or 1.
     */
    public static class SpeakDelayData extends HlpByteCodec
    {
        /**
         * These statics are shared with every subclass: ScaledSpeakDelayData.maxDelay is this same
         * field, so a change to one is seen by all.
         */
        public static int maxVolume;
        public static int defaultVolume;
        public static int maxDelay;
        protected int delay;
        private int volume;
        private int phase;
        
        public SpeakDelayData() {
            this.resetToDefaults();
        }
        
        /**
         * Returns false when a step hit a limit and was clamped: from 1800, +2 gives 1802, clamped
         * back to 1800 with false. Starting from an even delay the value stays even.
         */
        public boolean adjustDelay(final boolean isIncrement) {
            if (isIncrement) {
                this.delay += 2;
                if (this.delay > SpeakDelayData.maxDelay) {
                    this.delay = SpeakDelayData.maxDelay;
                    return false;
                }
            }
            else {
                this.delay -= 2;
                if (this.delay < 0) {
                    this.delay = 0;
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Same clamping scheme for volume, in steps of 1 between 0 and 12.
         */
        public boolean adjustVolume(final boolean isIncrement) {
            if (isIncrement) {
                ++this.volume;
                if (this.volume > SpeakDelayData.maxVolume) {
                    this.volume = SpeakDelayData.maxVolume;
                    return false;
                }
            }
            else {
                --this.volume;
                if (this.volume < 0) {
                    this.volume = 0;
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Below the maximum the sent value is delay + 1: 0 goes out as 1 and 300 as 301, while
         * 1800 goes out unchanged.
         */
        public int getCommandDelay() {
            if (this.delay == SpeakDelayData.maxDelay) {
                return this.delay;
            }
            return this.delay + 1;
        }
        
        public int getDelay() {
            return this.delay;
        }
        
        public int getPhase() {
            return this.phase;
        }
        
        public int getVolume() {
            return this.volume;
        }
        
        public void resetToDefaults() {
            this.delay = 0;
            this.phase = 0;
            this.volume = SpeakDelayData.defaultVolume;
        }
        
        public void reset() {
            this.resetToDefaults();
        }
        
        /**
         * Base entries use the given delay as is; ScaledSpeakDelayData converts it first.
         */
        public void setDelayScaled(final int delay) {
            this.setDelay(delay);
        }
        
        /**
         * An odd value rounds down to even, so 301 becomes 300. Only rounding happens here; the
         * 0..maxDelay limits are applied by adjustDelay.
         */
        public void setDelay(final int delay) {
            Logger.debug(delay + "==setDelay:" + Integer.toHexString(delay));
            this.delay = delay;
            if (this.delay % 2 != 0) {
                this.delay = delay - 1;
            }
        }
        
        public void setPhase(final int phase) {
            this.phase = phase;
        }
        
        public void setVolume(final int volume) {
            this.volume = volume;
        }
        
        /**
         * Any nonzero phase value becomes 0; only 0 becomes 1.
         */
        public void togglePhase() {
            this.phase = ((this.phase == 0) ? 1 : 0);
        }
        
        @Override
        public String toString() {
            return "SpeakDelayData{vol=" + this.volume + ", delay=" + this.delay + ", phase=" + this.phase + '}';
        }
        
        static {
            SpeakDelayData.maxVolume = 12;
            SpeakDelayData.defaultVolume = 6;
            SpeakDelayData.maxDelay = 1800;
        }
    }
    
    public static class ScaledSpeakDelayData extends SpeakDelayData
    {
        private static float delayScale;
        
        /**
         * Steps by 1 instead of 2, within the same 0..1800 limits.
         */
        @Override
        public boolean adjustDelay(final boolean isIncrement) {
            if (isIncrement) {
                ++this.delay;
                if (this.delay > ScaledSpeakDelayData.maxDelay) {
                    this.delay = ScaledSpeakDelayData.maxDelay;
                    return false;
                }
            }
            else {
                --this.delay;
                if (this.delay < 0) {
                    this.delay = 0;
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Rescales by 552 / 544 and truncates: 544 becomes 552, and 1800 becomes 1826, which the
         * frames send as high byte 7 and low byte 34.
         */
        @Override
        public int getCommandDelay() {
            final int cmdDelay = (int)(this.getDelay() * ScaledSpeakDelayData.delayScale / 544.0f);
            Logger.debug("cmdDelay:" + cmdDelay + " :" + this.getDelay());
            return cmdDelay;
        }
        
        /**
         * Inverse of getCommandDelay, also truncated: 552 becomes 544, but 1826 becomes 1799, so a
         * round trip from 1800 comes back one lower. delay * 544 is computed in int before the
         * division by the float scale.
         */
        @Override
        public void setDelayScaled(final int delay) {
            final int relativeDelay = (int)(delay * 544 / ScaledSpeakDelayData.delayScale);
            Logger.info("delay:" + delay + " changeto:" + relativeDelay);
            this.setDelay(relativeDelay);
        }
        
        /**
         * Stores the value as given with no rounding to even, so odd delays from setDelayScaled or
         * adjustDelay are kept.
         */
        @Override
        public void setDelay(final int delay) {
            this.delay = delay;
        }
        
        static {
            ScaledSpeakDelayData.delayScale = 552.0f;
        }
    }
}
