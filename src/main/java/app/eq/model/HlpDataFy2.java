/*
 * Holds two frequency settings for speak types 0 to 11. applySpeakType loads a preset of limits,
 * frequency tables, hz, hzHigh and both type bytes, then picks the slope table, and setSpeakType
 * runs it right after the base class stores the type. loadFromBytes takes values back from an
 * incoming frame, the step methods move them, and toBytes packs them into this object's
 * twelve-byte buffer. When customEnabled is set, stepping moves by 1 Hz and stops hz from dropping
 * below hzHigh and hzHigh from rising above hz; otherwise HlpData's stepping is used.
 */
package app.eq.model;

import app.log.Logger;

/**
 * Same twelve-byte frame as HlpDataFy2Alt. Here speak types run 0..11, type bytes may be 0..6, and
 * the slope table does not depend on the mic.
 */
public class HlpDataFy2 extends HlpData {

    private static final int[] SLOPES_FULL = {0, 6, 12, 18, 24, 36, 48};
    private static final int[] SLOPES_REDUCED = {0, 6, 12, 24, 36, 48};
    /**
     * Cases that assign this constant make hzTable and hzTableHigh the same array object, shared
     * with every instance, so these tables must not be written in place.
     */
    private static final int[] HZ_TABLE_STANDARD = {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};

    /**
     * Bytes 0 to 2 are fixed header values, bytes 3 to 10 are rewritten by toBytes, and byte 11
     * stays 0.
     */
    private byte[] rawData;

    public HlpDataFy2() {
        rawData = new byte[] {(byte) 90, (byte) 70, (byte) 7, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        Logger.info("init FY2");
    }

    /**
     * Always the full table, whatever the mic state: its seven slopes cover the type bytes 0..6.
     */
    private void selectTable() {
        setSlopeValues(SLOPES_FULL);
    }

    @Override
    public void loadFromBytes(byte[] frame) {
        // Null frames and frames of 12 bytes or fewer are ignored. The values sit at offsets 7 to
        // 12, two positions later than where toBytes writes them.
        if (frame != null && frame.length > 12) {
            // Both type bytes are checked before any setter runs, so a rejected frame leaves all
            // four values unchanged. Java bytes are signed, so a raw byte of 0x80 or above reads
            // as negative and fails the < 0 test. The log shows only frame[12], even when frame[9]
            // caused the rejection.
            if (frame[12] > 6 || frame[12] < 0 || frame[9] > 6 || frame[9] < 0) {
                Logger.debug("========wrong hlp data index:=======" + frame[12]);
                return;
            }
            setHz(HlpByteCodec.readWord(frame[7], frame[8]));
            setHlpType(HlpByteCodec.readByte(frame[9]));
            setHzHigh(HlpByteCodec.readWord(frame[10], frame[11]));
            setHlpTypeHigh(HlpByteCodec.readByte(frame[12]));
        }
    }

    @Override
    public int stepHzDown() {
        if (!this.customEnabled) {
            return super.stepHzDown();
        }
        this.hz--;
        if (this.hz < this.hzHigh) {
            this.hz = this.hzHigh;
        }
        if (this.hz < this.minHz) {
            this.hz = this.minHz;
        }
        return this.hz;
    }

    @Override
    public int stepHzUp() {
        if (!this.customEnabled) {
            return super.stepHzUp();
        }
        this.hz++;
        if (this.hz > this.maxHz) {
            this.hz = this.maxHz;
        }
        return this.hz;
    }

    @Override
    public int stepHighDown() {
        if (!this.customEnabled) {
            return super.stepHighDown();
        }
        this.hzHigh--;
        if (this.hzHigh < this.minHzHigh) {
            this.hzHigh = this.minHzHigh;
        }
        return this.hzHigh;
    }

    @Override
    public int stepHighUp() {
        if (!this.customEnabled) {
            return super.stepHighUp();
        }
        this.hzHigh++;
        if (this.hzHigh > this.maxHzHigh) {
            this.hzHigh = this.maxHzHigh;
        }
        if (this.hzHigh > this.hz) {
            this.hzHigh = this.hz;
        }
        return this.hzHigh;
    }

    @Override
    public void applySpeakType() {
        this.customEnabled = false;
        switch (this.speakType) {
            case 0:
                this.customEnabled = false;
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                this.hzTableHigh = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                setHz(20000);
                setHzHigh(63);
                setHlpType(0);
                setHlpTypeHigh(0);
                selectTable();
                return;
            case 1:
                this.customEnabled = false;
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                this.hzTableHigh = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                setHz(20000);
                setHzHigh(40);
                setHlpType(0);
                setHlpTypeHigh(0);
                selectTable();
                return;
            case 2:
                this.customEnabled = false;
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                this.hzTableHigh = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                setHz(200);
                setHzHigh(20);
                setHlpType(5);
                setHlpTypeHigh(5);
                selectTable();
                return;
            case 3:
                this.customEnabled = false;
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                // From here on, some cases share HZ_TABLE_STANDARD instead of a fresh copy. The
                // values are the same, but the array object is shared.
                this.hzTable = HZ_TABLE_STANDARD;
                this.hzTableHigh = HZ_TABLE_STANDARD;
                setHz(4000);
                setHzHigh(1250);
                setHlpType(5);
                setHlpTypeHigh(3);
                selectTable();
                return;
            case 4:
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = HZ_TABLE_STANDARD;
                this.hzTableHigh = HZ_TABLE_STANDARD;
                setHz(20000);
                setHzHigh(4000);
                setHlpType(0);
                // There is no setHlpTypeHigh here: the break leads to the code after the switch,
                // which sets it to 5 and picks the slope table.
                break;
            case 5:
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = HZ_TABLE_STANDARD;
                this.hzTableHigh = HZ_TABLE_STANDARD;
                setHz(5000);
                setHzHigh(80);
                setHlpType(5);
                break;
            case 6:
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                this.hzTableHigh = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                setHz(100);
                setHzHigh(20);
                setHlpType(5);
                setHlpTypeHigh(5);
                selectTable();
                return;
            case 7:
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = HZ_TABLE_STANDARD;
                this.hzTableHigh = HZ_TABLE_STANDARD;
                setHz(400);
                setHzHigh(80);
                setHlpType(0);
                setHlpTypeHigh(0);
                selectTable();
                return;
            case 8:
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                this.hzTableHigh = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                setHz(20000);
                setHzHigh(4000);
                setHlpType(0);
                setHlpTypeHigh(5);
                selectTable();
                return;
            case 9:
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                this.hzTableHigh = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                setHz(4000);
                setHzHigh(100);
                setHlpType(5);
                setHlpTypeHigh(5);
                selectTable();
                return;
            case 10:
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                this.hzTableHigh = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                setHz(50);
                setHzHigh(20);
                setHlpType(5);
                setHlpTypeHigh(5);
                selectTable();
                return;
            case 11:
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = HZ_TABLE_STANDARD;
                this.hzTableHigh = HZ_TABLE_STANDARD;
                setHz(100);
                setHzHigh(40);
                setHlpType(5);
                break;
            // An unknown type keeps the current limits, tables and values, with customEnabled
            // already false; only the slope table is refreshed.
            default:
                selectTable();
                return;
        }
        // Reached only from cases 4, 5 and 11.
        setHlpTypeHigh(5);
        selectTable();
    }

    @Override
    public void setSpeakType(int speakType) {
        super.setSpeakType(speakType);
        applySpeakType();
    }

    @Override
    public byte[] toBytes() {
        // speakType is split into quotient and remainder by 4: type 11 gives 2 in byte 3 and 3 in
        // byte 4, so types 0 to 11 give 0..2 and 0..3. The byte cast applies before %, which
        // equals plain speakType % 4 for values 0 to 127.
        this.rawData[3] = (byte) (this.speakType / 4);
        this.rawData[4] = (byte) ((byte) this.speakType % 4);
        Logger.debug("hlp:" + this.speakType + " " + this.rawData[3] + "_" + this.rawData[4]);
        // Frequencies are big-endian: hz 6300 is 0x189C, giving bytes 0x18 and then 0x9C. The same
        // buffer is returned on every call, so a caller holding an earlier result sees it change.
        this.rawData[5] = (byte) (this.hz >> 8);
        this.rawData[6] = (byte) (this.hz & 255);
        this.rawData[7] = (byte) this.hlpType;
        this.rawData[8] = (byte) (this.hzHigh >> 8);
        this.rawData[9] = (byte) (this.hzHigh & 255);
        this.rawData[10] = (byte) this.hlpTypeHigh;
        return this.rawData;
    }

    @Override
    protected String formatHz(int frequency) {
        return frequency + "Hz";
    }

    @Override
    public boolean haveLow() {
        return this.minHz > 0;
    }

    @Override
    public boolean haveHlp() {
        return this.minHzHigh > 0;
    }

    public String toString() {
        return "HLPData_FY{speakType=" + this.speakType + ", hz=" + this.hz + ", hlptype=" + this.hlpType + ", hz_high=" + this.hzHigh + ", hlptype_high=" + this.hlpTypeHigh + ", haveHlp=" + haveHlp() + '}';
    }
}
