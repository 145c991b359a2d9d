/*
 * Tracks radio tuner state decoded from device frames and maps frequencies to slider positions.
 * parseFrame dispatches on byte 3: 0 rebuilds the AM and FM channel list, 1 updates one preset, 2
 * sets the current frequency, 3 sets volume, balance and tone, and 4 sets the mode; other values
 * and short frames change nothing. currentIndex picks the channel whose limits, step and presets
 * the progress and preset methods use, and while the list is empty they fall back to the
 * constructor defaults. setCurrentIndex also refreshes bandType, which isFm reads.
 */
package app.eq.model;

import java.util.ArrayList;
import java.util.List;
import app.log.Logger;
import app.radio.RadioChannel;

public class RadioTuner extends HlpByteCodec
{
    private int maxFreq;
    private int minFreq;
    private int freqStep;
    private int currentFreq;
    private int amCount;
    private int fmCount;
    private int tunerVolume;
    private int tunerBalance;
    private int tunerTone;
    private int currentIndex;
    /**
     * Raw list of RadioChannel holding all AM channels first, then all FM channels, as parseFrame
     * builds it; the preset branch relies on that order.
     */
    private List channels;
    /**
     * 0 means FM and 1 AM, matching the band types parseFrame gives its channels.
     */
    private int bandType;
    private int[] presetFreqs;
    private int mode;
    
    public RadioTuner() {
        // Used only while no channel list has arrived: 8750 to 10800 in steps of 5 gives a
        // progress range of (10800 - 8750) / 5 = 410.
        this.maxFreq = 10800;
        this.minFreq = 8750;
        this.freqStep = 5;
        this.currentFreq = 0;
        this.amCount = 0;
        this.fmCount = 0;
        this.tunerVolume = 0;
        this.tunerBalance = 0;
        this.tunerTone = 0;
        this.currentIndex = 0;
        this.channels = new ArrayList();
        // Fallback presets for getPresetFreq with an empty list; valid indices are 0..5.
        this.presetFreqs = new int[] { 8750, 9000, 9800, 10600, 10800, 8750 };
        this.mode = 1;
        this.bandType = 0;
    }
    
    public void setTunerBalance(final int tunerBalance) {
        this.tunerBalance = tunerBalance;
    }
    
    public void setMode(final int mode) {
        this.mode = mode;
    }
    
    public int getAmCount() {
        return this.amCount;
    }
    
    public int getCurrentFreq() {
        return this.currentFreq;
    }
    
    public int getCurrentIndex() {
        return this.currentIndex;
    }
    
    public int getFreqProgress() {
        return this.calcProgress(this.currentFreq);
    }
    
    public int getFmCount() {
        return this.fmCount;
    }
    
    /**
     * With channels present this and getChannelMin read the current channel, so currentIndex must
     * be a valid list index.
     */
    public int getChannelMax() {
        if (this.channels.size() == 0) {
            return this.maxFreq;
        }
        return ((RadioChannel)this.channels.get(this.currentIndex)).getMaxFreq();
    }
    
    public int getChannelMin() {
        if (this.channels.size() == 0) {
            return this.minFreq;
        }
        return ((RadioChannel)this.channels.get(this.currentIndex)).getMinFreq();
    }
    
    public int getTunerVolume() {
        return this.tunerVolume;
    }
    
    public List getChannels() {
        return this.channels;
    }
    
    public int getTunerTone() {
        return this.tunerTone;
    }
    
    /**
     * Inverse of calcProgress. With no channels, progress 10 gives 8750 + 10 * 5 = 8800; otherwise
     * the current channel's minimum plus progress times its step.
     */
    public int tuneToProgress(final int progress) {
        if (this.channels.size() == 0) {
            this.setCurrentFreq(this.minFreq + progress * this.freqStep);
            return this.minFreq + progress * this.freqStep;
        }
        this.setCurrentFreq(((RadioChannel)this.channels.get(this.currentIndex)).getMinFreq() + ((RadioChannel)this.channels.get(this.currentIndex)).getStep() * progress);
        Logger.info(this.currentFreq + ":" + progress);
        return this.currentFreq;
    }
    
    /**
     * Integer division truncates toward zero, so a frequency between steps maps down: 8803 gives
     * (8803 - 8750) / 5 = 10, and tuneToProgress(10) then returns 8800.
     */
    public int calcProgress(final int freq) {
        Logger.verbose("get radaio freq progress:" + freq);
        if (this.channels.size() == 0) {
            return (freq - this.minFreq) / this.freqStep;
        }
        return (freq - ((RadioChannel)this.channels.get(this.currentIndex)).getMinFreq()) / ((RadioChannel)this.channels.get(this.currentIndex)).getStep();
    }
    
    public int getProgressRange() {
        if (this.channels.size() == 0) {
            return (this.maxFreq - this.minFreq) / this.freqStep;
        }
        return (((RadioChannel)this.channels.get(this.currentIndex)).getMaxFreq() - ((RadioChannel)this.channels.get(this.currentIndex)).getMinFreq()) / ((RadioChannel)this.channels.get(this.currentIndex)).getStep();
    }
    
    public int getTunerBalance() {
        return this.tunerBalance;
    }
    
    /**
     * i must lie within presetFreqs or within the current channel's preset array, whichever is
     * used.
     */
    public int getPresetFreq(final int i) {
        if (this.channels.size() == 0) {
            return this.presetFreqs[i];
        }
        return ((RadioChannel)this.channels.get(this.currentIndex)).getPresetFrequencies()[i];
    }
    
    public int getMode() {
        return this.mode;
    }
    
    public boolean isFm() {
        return this.bandType == 0;
    }
    
    public void parseFrame(final byte[] frame) {
        if (frame == null || frame.length <= 3) {
            return;
        }
        // The channel-list frame needs 17 bytes because byte 16 is read.
        if (toUnsigned(frame[3]) == 0) {
            if (frame.length <= 16) {
                return;
            }
            // Replaces the whole list. A currentIndex past the new list goes back to 0 below.
            this.channels.clear();
            // Byte 4 packs both counts: 0x23 gives 2 AM channels from the high nibble and 3 FM
            // channels from the low nibble.
            this.setAmCount((toUnsigned(frame[4]) & 0xF0) >> 4);
            this.setFmCount(toUnsigned(frame[4]) & 0xF);
            for (int i = 0; i < (toUnsigned(frame[4]) & 0xF0) >> 4; ++i) {
                // All AM channels share byte 5, the limits in bytes 11..14 and the flag in byte
                // 16, differing only in the number i + 1; FM channels use bytes 6..10 and 15 the
                // same way.
                final RadioChannel channel = new RadioChannel("AM", i + 1, toUnsigned(frame[5]));
                channel.setBandType(1);
                channel.setMaxFreq(toWord(frame[13], frame[14]));
                channel.setMinFreq(toWord(frame[11], frame[12]));
                channel.setFlag(toUnsigned(frame[16]));
                this.channels.add(channel);
            }
            for (int i = 0; i < (toUnsigned(frame[4]) & 0xF); ++i) {
                final RadioChannel channel = new RadioChannel("FM", i + 1, toUnsigned(frame[6]));
                channel.setMaxFreq(toWord(frame[9], frame[10]));
                channel.setMinFreq(toWord(frame[7], frame[8]));
                channel.setFlag(toUnsigned(frame[15]));
                channel.setBandType(0);
                this.channels.add(channel);
            }
            // Assigned directly rather than through setCurrentIndex, so bandType and currentFreq
            // are not refreshed here.
            if (this.currentIndex >= this.channels.size()) {
                this.currentIndex = 0;
            }
            // Guarded because get(0) would throw on an empty list.
            if (!this.channels.isEmpty()) {
                Logger.info("AM TOTAL:" + this.getAmCount() + " FMTotal:" + this.getFmCount() + this.channels.get(0) + " " + this.channels.get(this.channels.size() - 1));
            }
        }
        else if (toUnsigned(frame[3]) == 1) {
            // Preset update, reading bytes up to 8. Byte 5 is a 1-based preset number, byte 6 is
            // the selection mark, and bytes 7..8 are the frequency.
            if (frame.length <= 8) {
                return;
            }
            // Preset number 1 becomes index 0; a 0 becomes -1, which isPresetIndexValid rejects.
            final int presetIndex = toUnsigned(frame[5]) - 1;
            // A nonzero high nibble of byte 4 names an AM band number, matched among the first
            // amCount entries; otherwise a nonzero low nibble names an FM band, matched from
            // amCount on. With both nibbles zero nothing changes. For 0x20 only AM band 2 is
            // searched.
            if ((toUnsigned(frame[4]) & 0xF0) >> 4 != 0) {
                for (int i = 0; i < this.getAmCount() && i < this.channels.size(); ++i) {
                    if ((toUnsigned(frame[4]) & 0xF0) >> 4 == ((RadioChannel)this.channels.get(i)).getBandNumber() && this.isPresetIndexValid(i, presetIndex)) {
                        ((RadioChannel)this.channels.get(i)).setPresetFreq(toUnsigned(frame[5]) - 1, toWord(frame[7], frame[8]));
                        ((RadioChannel)this.channels.get(i)).setPresetSelected(toUnsigned(frame[5]) - 1, toUnsigned(frame[6]));
                        // Making the matched channel current also updates bandType and, when its
                        // flag is 1, currentFreq.
                        this.setCurrentIndex(i);
                    }
                }
            }
            else if ((toUnsigned(frame[4]) & 0xF) != 0) {
                for (int i = this.getAmCount(); i < this.channels.size(); ++i) {
                    if ((toUnsigned(frame[4]) & 0xF) == ((RadioChannel)this.channels.get(i)).getBandNumber() && this.isPresetIndexValid(i, presetIndex)) {
                        ((RadioChannel)this.channels.get(i)).setPresetFreq(toUnsigned(frame[5]) - 1, toWord(frame[7], frame[8]));
                        ((RadioChannel)this.channels.get(i)).setPresetSelected(toUnsigned(frame[5]) - 1, toUnsigned(frame[6]));
                        this.setCurrentIndex(i);
                    }
                }
            }
        }
        else if (toUnsigned(frame[3]) == 2) {
            if (frame.length <= 5) {
                return;
            }
            // Needs 6 bytes; bytes 4 and 5 form the frequency.
            this.setCurrentFreq(toWord(frame[4], frame[5]));
        }
        else if (toUnsigned(frame[3]) == 3) {
            if (frame.length <= 6) {
                return;
            }
            // Balance comes first in the frame at byte 4, then volume at 5 and tone at 6.
            this.setTunerVolume(toUnsigned(frame[5]));
            this.setTunerBalance(toUnsigned(frame[4]));
            this.setTunerTone(toUnsigned(frame[6]));
        }
        else if (toUnsigned(frame[3]) == 4) {
            if (frame.length <= 4) {
                return;
            }
            this.setMode(toUnsigned(frame[4]));
        }
    }
    
    /**
     * channelIndex must already be a valid list index; the callers' loop bounds keep it one.
     */
    private boolean isPresetIndexValid(final int channelIndex, final int presetIndex) {
        final int[] presets = ((RadioChannel)this.channels.get(channelIndex)).getPresetFrequencies();
        return presets != null && presetIndex >= 0 && presetIndex < presets.length;
    }
    
    public void setAmCount(final int amCount) {
        this.amCount = amCount;
    }
    
    public void setCurrentFreq(final int currentFreq) {
        this.currentFreq = currentFreq;
        Logger.info("== set current freq:" + currentFreq + " is fm?" + this.bandType + ":" + (this.bandType == 0));
    }
    
    /**
     * The index is stored even when out of range, but only an in-range index updates bandType and,
     * for a channel whose flag is 1, sets currentFreq from that channel's own frequency.
     */
    public void setCurrentIndex(final int currentIndex) {
        this.currentIndex = currentIndex;
        if (currentIndex >= 0 && currentIndex < this.channels.size()) {
            this.bandType = ((RadioChannel)this.channels.get(currentIndex)).getBandType();
            if (((RadioChannel)this.channels.get(currentIndex)).getFlag() == 1) {
                this.setCurrentFreq(((RadioChannel)this.channels.get(currentIndex)).getFreq());
            }
        }
        Logger.info(" ==current list:" + currentIndex + " type:" + this.bandType + " isfm?" + (this.bandType == 0));
    }
    
    public void setFmCount(final int fmCount) {
        this.fmCount = fmCount;
    }
    
    public void setTunerVolume(final int tunerVolume) {
        this.tunerVolume = tunerVolume;
    }
    
    public void setTunerTone(final int tunerTone) {
        this.tunerTone = tunerTone;
    }
}
