/*
 * Holds the device's mode, channel index, volume level, balance, tone and value8, filled from a
 * status frame by parseFrame or set one by one; mode starts at 1 and the rest at 0.
 */
package app.eq.model;

public class ParamState extends HlpByteCodec
{
    private int value8;
    private int mode;
    private int channelIndex;
    private int volumeLevel;
    private int balance;
    private int tone;
    
    public ParamState() {
        this.value8 = 0;
        this.mode = 1;
        this.channelIndex = 0;
        this.volumeLevel = 0;
        this.balance = 0;
        this.tone = 0;
    }
    
    public int getMode() {
        return this.mode;
    }
    
    public int getValue8() {
        return this.value8;
    }
    
    public int getTone() {
        return this.tone;
    }
    
    public int getBalance() {
        return this.balance;
    }
    
    public int getVolumeLevel() {
        return this.volumeLevel;
    }
    
    public int getChannelIndex() {
        return this.channelIndex;
    }
    
    /**
     * Needs at least 9 bytes because byte 8 is read; a null or shorter frame leaves every value
     * unchanged. Bytes 0..2 are skipped, and bytes 3..8 map in order to mode, channel index,
     * volume level, balance, tone and value8, each read through toUnsigned.
     */
    public void parseFrame(final byte[] frame) {
        if (frame == null) {
            return;
        }
        if (frame.length <= 8) {
            return;
        }
        this.setMode(toUnsigned(frame[3]));
        this.setChannelIndex(toUnsigned(frame[4]));
        this.setVolumeLevel(toUnsigned(frame[5]));
        this.setBalance(toUnsigned(frame[6]));
        this.setTone(toUnsigned(frame[7]));
        this.setValue8(toUnsigned(frame[8]));
    }
    
    public void setMode(final int mode) {
        this.mode = mode;
    }
    
    public void setValue8(final int value8) {
        this.value8 = value8;
    }
    
    public void setTone(final int tone) {
        this.tone = tone;
    }
    
    public void setBalance(final int balance) {
        this.balance = balance;
    }
    
    public void setVolumeLevel(final int volumeLevel) {
        this.volumeLevel = volumeLevel;
    }
    
    public void setChannelIndex(final int channelIndex) {
        this.channelIndex = channelIndex;
    }
}
