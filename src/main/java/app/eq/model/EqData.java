/*
 * Keeps the per-band equalizer settings of one EQ and turns each band into a device frame.
 * createFreqDatas builds the band array; until then freqDatas is null, so the array setters other
 * than setGains do nothing and the other loops throw NullPointerException. Every loop walks the
 * bands by position, so element i of any array passed in belongs to band i. Each band holds
 * current frequency, Q and gain, the defaults that restore and restoreGain go back to, and
 * stored/override pairs for frequency and Q. Subclasses override createFreqDatas to pick a band
 * subtype, which changes only the layout buildFrame writes.
 */
package app.eq.model;

import java.util.Arrays;
import app.audio.DspDataManager;
import app.log.Logger;
import com.ixvotix.treo.DeviceCommands;

public class EqData
{
    public static int bandWidth;
    public static int maxLevel;
    /**
     * Gains are stored offset by half of this range: getGainText subtracts 10, so a stored 13
     * shows as 3 and a stored 0 as -10.
     */
    public static int gainRange;
    /**
     * Null until createFreqDatas runs; a band's position here equals its index.
     */
    protected FreqData[] freqDatas;
    /**
     * Only shown in toString.
     */
    private int eqType;
    
    public EqData(final int type) {
        this.eqType = type;
    }
    
    /**
     * Copies current frequency, Q and gain band by band, so source must have at least as many
     * bands; defaults, stored values and overrides are left as they are.
     */
    public void copyFrom(final EqData source) {
        for (int i = 0; i < this.freqDatas.length; ++i) {
            this.freqDatas[i].copyFrom(source.getFreqDatas()[i]);
        }
    }
    
    public FreqData[] getFreqDatas() {
        return this.freqDatas;
    }
    
    /**
     * Does nothing before createFreqDatas or when freqs is shorter than the band count; extra
     * entries are ignored. Each band's stored value and override both take freqs[i], so restore
     * later brings the override back to it.
     */
    public void setStoredFreqs(final int[] freqs) {
        if (this.freqDatas == null || this.freqDatas.length > freqs.length) {
            return;
        }
        for (int i = 0; i < this.freqDatas.length; ++i) {
            this.freqDatas[i].setStoredFreq(freqs[i]);
        }
    }
    
    public void setStoredQs(final int[] qs) {
        if (this.freqDatas == null || this.freqDatas.length > qs.length) {
            return;
        }
        for (int i = 0; i < this.freqDatas.length; ++i) {
            this.freqDatas[i].setStoredQ(qs[i]);
        }
    }
    
    /**
     * Replaces any earlier bands; band i gets index i and freqs[i] as both current and default
     * frequency.
     */
    public void createFreqDatas(final int[] freqs) {
        this.freqDatas = new FreqData[freqs.length];
        for (int i = 0; i < freqs.length; ++i) {
            this.freqDatas[i] = new FreqData(i, freqs[i]);
        }
    }
    
    /**
     * Gains start at byte 6 of the frame. A 10-byte frame gives len 4, so bands 0..3 take bytes
     * 6..9; a frame of 6 bytes or fewer sets nothing. Each byte widens to int with its sign, and
     * setDefaultGain sets the default too, so restoreGains returns to these values.
     */
    public void setGains(final byte[] frame) {
        final int len = frame.length - 6;
        Logger.info("gain len:" + len);
        for (int i = 0; i < this.freqDatas.length && i < len; ++i) {
            this.freqDatas[i].setDefaultGain(frame[i + 6]);
        }
    }
    
    /**
     * Same length rule as setStoredFreqs; each gain becomes both the band's default and its
     * current gain.
     */
    public void setDefaultGains(final int[] gains) {
        if (this.freqDatas == null || this.freqDatas.length > gains.length) {
            return;
        }
        for (int i = 0; i < this.freqDatas.length; ++i) {
            this.freqDatas[i].setDefaultGain(gains[i]);
        }
    }
    
    public void setDefaultQs(final int[] qs) {
        if (this.freqDatas == null || this.freqDatas.length > qs.length) {
            return;
        }
        for (int i = 0; i < this.freqDatas.length; ++i) {
            this.freqDatas[i].setDefaultQ(qs[i]);
        }
    }
    
    /**
     * restoreAll resets frequency, Q, gain and both overrides; restoreGains below resets only the
     * gain.
     */
    public void restoreAll() {
        for (int i = 0; i < this.freqDatas.length; ++i) {
            this.freqDatas[i].restore();
        }
    }
    
    public void restoreGains() {
        for (int i = 0; i < this.freqDatas.length; ++i) {
            this.freqDatas[i].restoreGain();
        }
    }
    
    @Override
    public String toString() {
        return this.eqType + "EQData{freqDatas=" + Arrays.toString(this.freqDatas) + '}';
    }
    
    static {
        EqData.bandWidth = 4;
        EqData.maxLevel = 120;
        EqData.gainRange = 20;
    }
    
    /**
     * Inner class, so every band belongs to an EqData instance. The base frame carries one gain
     * byte and no Q.
     */
    public class FreqData extends HlpByteCodec
    {
        protected int frequency;
        protected int qValue;
        protected int gainValue;
        private int defaultFrequency;
        private int defaultQValue;
        private int defaultGainValue;
        private int storedFreq;
        private int freqOverride;
        private int storedQ;
        private int qOverride;
        protected int index;
        /**
         * Reused by every buildFrame call; bytes 0..2 stay as set in the constructor.
         */
        private byte[] frame;
        private int eqValue;
        private int filterType;
        
        public FreqData(final int index, final int frequency) {
            this.frame = new byte[] { 90, 70, 1, 0, 0, 0, 0 };
            this.frequency = frequency;
            this.index = index;
            this.defaultFrequency = frequency;
        }
        
        /**
         * Copies only current values, not index, defaults or overrides.
         */
        public void copyFrom(final FreqData data) {
            this.qValue = data.getQValue();
            this.gainValue = data.getGain();
            this.frequency = data.getFrequency();
        }
        
        public int getFreqOverride() {
            return this.freqOverride;
        }
        
        /**
         * Frequency goes out as high then low byte: 1000 gives 3 and 232, the latter stored as the
         * byte -24. The returned array is the shared buffer, so the next call overwrites it.
         */
        public byte[] buildFrame() {
            this.frame[3] = (byte)this.index;
            this.frame[4] = (byte)(this.frequency / 256);
            this.frame[5] = (byte)(this.frequency % 256);
            this.frame[6] = (byte)this.gainValue;
            return this.frame;
        }
        
        public int getQOverride() {
            return this.qOverride;
        }
        
        public int getFrequency() {
            return this.frequency;
        }
        
        /**
         * 800 stays "800" and 2000 gives "2k"; 2500 is a multiple of 100 and goes through
         * getDecimalFormatZeros, 2550 through getDecimalFormat, each with "k" added.
         */
        public String getFreqText() {
            String text = "" + this.frequency;
            if (this.frequency >= 1000) {
                if (this.frequency % 1000 == 0) {
                    text = this.frequency / 1000 + "k";
                }
                else if (this.frequency % 100 == 0) {
                    text = DeviceCommands.getDecimalFormatZeros().format(this.frequency / 1000.0f) + "k";
                }
                else {
                    text = DeviceCommands.getDecimalFormat().format(this.frequency / 1000.0f) + "k";
                }
            }
            return text;
        }
        
        public int getGain() {
            return this.gainValue;
        }
        
        public String getGainText() {
            return "" + (this.gainValue - EqData.gainRange / 2);
        }
        
        public int getQValue() {
            return this.qValue;
        }
        
        /**
         * Q is held in tenths: 14 shows as 1.4.
         */
        public String getQText() {
            return "" + this.qValue / 10.0f;
        }
        
        /**
         * The stored value is the baseline that restore returns the override to; setFreqOverride
         * changes only the override.
         */
        public void setStoredFreq(final int freq) {
            this.storedFreq = freq;
            this.freqOverride = freq;
        }
        
        public void setStoredQ(final int q) {
            this.storedQ = q;
            this.qOverride = q;
        }
        
        /**
         * Sets default and current together, so a restoreGain right after changes nothing.
         */
        public void setDefaultGain(final int gain) {
            this.defaultGainValue = gain;
            this.gainValue = gain;
        }
        
        public void setDefaultQ(final int q) {
            this.defaultQValue = q;
            this.qValue = q;
        }
        
        /**
         * defaultFrequency is set only in the constructor, so frequency always returns to the
         * value given there.
         */
        public void restore() {
            this.frequency = this.defaultFrequency;
            this.qValue = this.defaultQValue;
            this.gainValue = this.defaultGainValue;
            this.freqOverride = this.storedFreq;
            this.qOverride = this.storedQ;
        }
        
        public void restoreGain() {
            this.gainValue = this.defaultGainValue;
        }
        
        public void setFreqOverride(final int freqOverride) {
            this.freqOverride = freqOverride;
        }
        
        public void setQOverride(final int qOverride) {
            this.qOverride = qOverride;
        }
        
        public void setFrequency(final int frequency) {
            this.frequency = frequency;
        }
        
        public void setGain(final int gainValue) {
            this.gainValue = gainValue;
        }
        
        public void setQValue(final int qValue) {
            this.qValue = qValue;
        }
        
        /**
         * Chip 5 EQ value, 0..119 (shown 1..120).
         */
        public int getEqValue() {
            return this.eqValue;
        }
        
        public void setEqValue(final int eqValue) {
            this.eqValue = eqValue;
        }
        
        /**
         * DSP filter type of the band on chips outside group A.
         */
        public int getFilterType() {
            return this.filterType;
        }
        
        public void setFilterType(final int filterType) {
            this.filterType = filterType;
        }
        
        @Override
        public String toString() {
            return "FreqData{ " + this.index + ":" + this.gainValue + '}';
        }
    }
    
    public class FreqDataFy2 extends FreqData
    {
        private byte[] frame3;
        
        public FreqDataFy2(final int index, final int frequency) {
            super(index, frequency);
            this.frame3 = new byte[] { 90, 70, 1, 0, 0, 0, 0, 0, 0, 0 };
        }
        
        /**
         * 10-byte layout: model from the DSP handler at byte 3, index at 4, frequency high and low
         * at 5 and 6, Q at 7 and gain at 8; byte 9 stays 0.
         */
        @Override
        public byte[] buildFrame() {
            this.frame3[4] = (byte)this.index;
            this.frame3[3] = (byte)DspDataManager.getHandler().getModel();
            this.frame3[5] = (byte)(this.getFrequency() / 256);
            this.frame3[6] = (byte)(this.getFrequency() % 256);
            this.frame3[7] = (byte)this.getQValue();
            this.frame3[8] = (byte)this.getGain();
            return this.frame3;
        }
        
        /**
         * Always the plain integer: 2000 shows as "2000", not "2k".
         */
        @Override
        public String getFreqText() {
            return "" + this.frequency;
        }
        
        @Override
        public String toString() {
            return "FreqData_FY2{index=" + this.index + ", freq=" + this.frequency + ", qvalue=" + this.qValue + ", gain=" + this.gainValue + '}';
        }
    }
    
    public class FreqDataType2 extends FreqData
    {
        private byte[] frame4;
        
        public FreqDataType2(final int index, final int frequency) {
            super(index, frequency);
            this.frame4 = new byte[] { 90, 70, 1, 0, 0, 0, 0, 0 };
        }
        
        /**
         * 8-byte layout: index at 3, frequency high and low at 4 and 5, Q at 6, gain at 7; no
         * model byte.
         */
        @Override
        public byte[] buildFrame() {
            this.frame4[3] = (byte)this.index;
            this.frame4[4] = (byte)(this.getFrequency() / 256);
            this.frame4[5] = (byte)(this.getFrequency() % 256);
            this.frame4[6] = (byte)this.getQValue();
            this.frame4[7] = (byte)this.getGain();
            return this.frame4;
        }
    }
    
    public class FreqDataType3 extends FreqData
    {
        private byte[] frame2;
        
        public FreqDataType3(final int index, final int frequency) {
            super(index, frequency);
            this.frame2 = new byte[] { 90, 70, 1, 0, 0, 0, 0, 0, 0, 0 };
        }
        
        /**
         * Same positions as FreqDataFy2 for model, index, frequency and gain, but byte 7 carries
         * the Q override rather than qValue, so setQValue does not change this frame, and byte 9
         * carries the frequency override plus one: an override of 0 goes out as 1.
         */
        @Override
        public byte[] buildFrame() {
            this.frame2[3] = (byte)DspDataManager.getHandler().getModel();
            this.frame2[4] = (byte)this.index;
            this.frame2[5] = (byte)(this.getFrequency() / 256);
            this.frame2[6] = (byte)(this.getFrequency() % 256);
            this.frame2[7] = (byte)this.getQOverride();
            this.frame2[8] = (byte)this.getGain();
            this.frame2[9] = (byte)(this.getFreqOverride() + 1);
            return this.frame2;
        }
    }
}
