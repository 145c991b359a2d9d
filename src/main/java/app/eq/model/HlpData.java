/*
 * Subclasses fill the tables and limits and build the outgoing frame in toBytes, and loadFromBytes
 * applies a device report through the setters. The step methods move a corner to the neighbouring
 * table entry. They keep the high-pass corner at or below the low-pass corner, and each corner
 * inside its own min and max limits. Limits left at 0 mean no table was applied: haveLow and
 * haveHlp report that, and the up steps then have no table maximum.
 */
package app.eq.model;

/**
 * High/low-pass (crossover) settings of one speaker module. hz is the low-pass corner and hlpType
 * its slope index; hzHigh is the high-pass corner and hlpTypeHigh its slope index. hzTableHigh
 * holds the steps of hz (the upper range, 1000..20000 for a door speaker) and hzTable those of
 * hzHigh (20..250); HlpDataFy swaps both for its subwoofer types. The slope table (dB per slope
 * index, 0 = through) is the one set by setSlopeValues.
 */
public abstract class HlpData {
    protected int speakType;
    protected int hz;
    protected int hzHigh;
    protected int hlpType;
    protected int hlpTypeHigh;
    protected int minHz;
    protected int maxHz;
    protected int minHzHigh;
    protected int maxHzHigh;
    protected int[] hzTable;
    protected int[] hzTableHigh;
    protected boolean customEnabled;
    /**
     * The index is the slope index and the value is its dB. The array's length also bounds the
     * slope bytes that loadFromBytes accepts.
     */
    private int[] slopeValues = {0, 6, 12, 24, 48};

    public abstract byte[] toBytes();

    public int getSpeakType() {
        return speakType;
    }

    public void setSpeakType(int speakType) {
        this.speakType = speakType;
    }

    /**
     * Preset of a speak type without its own: both filters open over the full range of the
     * frequency tables, slopes through.
     */
    public void applySpeakType() {
        // Example: hzTableHigh 1000..20000 and hzTable 20..250 give hz 20000 and hzHigh 20, the
        // widest pass band. A null or empty table leaves its corner and limits as they were.
        if (hzTableHigh != null && hzTableHigh.length > 0) {
            minHz = hzTableHigh[0];
            maxHz = hzTableHigh[hzTableHigh.length - 1];
            hz = maxHz;
        }
        if (hzTable != null && hzTable.length > 0) {
            minHzHigh = hzTable[0];
            maxHzHigh = hzTable[hzTable.length - 1];
            hzHigh = minHzHigh;
        }
        hlpType = 0;
        hlpTypeHigh = 0;
    }

    public void setHz(int hz) {
        this.hz = hz;
    }

    public void setHzHigh(int hzHigh) {
        this.hzHigh = hzHigh;
    }

    public void setHlpType(int hlpType) {
        this.hlpType = hlpType;
    }

    public void setHlpTypeHigh(int hlpTypeHigh) {
        this.hlpTypeHigh = hlpTypeHigh;
    }

    /** Sets the slope table (dB per slope index), not the frequency table. */
    public void setSlopeValues(int[] slopes) {
        // The array itself is kept, and a shorter table makes loadFromBytes reject the higher
        // slope indexes.
        this.slopeValues = slopes;
    }

    public int[] getSlopeValues() {
        return slopeValues;
    }

    /**
     * The module report (ZF sub 7): byte 5 car, 6 module, 7..8 low-pass corner, 9 its slope,
     * 10..11 high-pass corner, 12 its slope. A slope outside the slope table drops the frame.
     */
    public void loadFromBytes(byte[] frame) {
        // Byte 12 is the last one read, so 13 bytes are the minimum.
        if (frame == null || frame.length <= 12) {
            return;
        }
        // Java bytes are signed, so a slope byte of 0x80 or more reads as negative and is
        // rejected, as is any index at or past the end of the slope table. The car and module
        // bytes are not read here.
        if (frame[9] < 0 || frame[9] >= slopeValues.length || frame[12] < 0 || frame[12] >= slopeValues.length) {
            return;
        }
        // Corners are read high byte first, so 0x4E, 0x20 sets 20000 Hz.
        setHz(HlpByteCodec.readWord(frame[7], frame[8]));
        setHlpType(HlpByteCodec.readByte(frame[9]));
        setHzHigh(HlpByteCodec.readWord(frame[10], frame[11]));
        setHlpTypeHigh(HlpByteCodec.readByte(frame[12]));
    }

    public boolean haveHlp() {
        return minHzHigh > 0;
    }

    public boolean haveLow() {
        return minHz > 0;
    }

    /** Next lower entry of hzTableHigh, never below the high-pass corner. */
    public int stepHzDown() {
        int next = neighbour(hzTableHigh, hz, false);
        // Example: with minHz 2000, hz 2000 and a table of 1000, 2000, 3000, next is 1000 and is
        // refused, so hz stays 2000.
        if (next >= hzHigh && next >= minHz) {
            hz = next;
        }
        return hz;
    }

    public int stepHzUp() {
        int next = neighbour(hzTableHigh, hz, true);
        // A maxHz of 0 means no table limit was set, so any higher entry is taken.
        if (maxHz <= 0 || next <= maxHz) {
            hz = next;
        }
        return hz;
    }

    public int stepHighDown() {
        int next = neighbour(hzTable, hzHigh, false);
        // With minHzHigh still 0, any lower entry is accepted.
        if (next >= minHzHigh) {
            hzHigh = next;
        }
        return hzHigh;
    }

    /** Next higher entry of hzTable, never above the low-pass corner. */
    public int stepHighUp() {
        int next = neighbour(hzTable, hzHigh, true);
        if (next <= hz && (maxHzHigh <= 0 || next <= maxHzHigh)) {
            hzHigh = next;
        }
        return hzHigh;
    }

    // The table entry next to value in the given direction, or value when there is none.
    private static int neighbour(int[] table, int value, boolean up) {
        if (table == null) {
            return value;
        }
        // Starting from value, best takes the first qualifying entry and then any entry closer to
        // value. Example: with table 20, 50, 80, 120 and value 60, up gives 80 and down gives 50;
        // value 120 stepping up finds nothing and returns 120.
        int best = value;
        for (int f : table) {
            if (up ? (f > value && (best == value || f < best)) : (f < value && (best == value || f > best))) {
                best = f;
            }
        }
        return best;
    }

    /** 80 gives "80Hz", 2000 "2kHz", 2500 "2.5kHz". */
    protected String formatHz(int frequency) {
        if (frequency < 1000) {
            return frequency + "Hz";
        }
        if (frequency % 1000 == 0) {
            return frequency / 1000 + "kHz";
        }
        return com.ixvotix.treo.DeviceCommands.getDecimalFormatZeros().format(frequency / 1000.0f) + "kHz";
    }

    public int getLpFreq() {
        return hz;
    }

    public int getHpFreq() {
        return hzHigh;
    }

    public int getLpSlope() {
        return hlpType;
    }

    public int getHpSlope() {
        return hlpTypeHigh;
    }

    public int getLpMin() {
        return minHz;
    }

    public int getLpMax() {
        return maxHz;
    }

    public int getHpMin() {
        return minHzHigh;
    }

    public int getHpMax() {
        return maxHzHigh;
    }

    public String getLpFreqText() {
        return formatHz(hz);
    }

    public String getHpFreqText() {
        return formatHz(hzHigh);
    }
}
