/*
 * Holds the same two frequency settings and twelve-byte frame as HlpDataFy2, with presets for
 * speak types 0 to 8. The slope table depends on the flag that DspDataManager's getMicEnabled
 * returns when a preset is applied, and loadFromBytes accepts type bytes 0 to 5 only. setSpeakType
 * stores the type and applies its preset, and toBytes packs the type as quotient and remainder by
 * 3. In custom mode the step methods move values by 1 Hz and keep hz no lower than hzHigh.
 */
package app.eq.model;

import app.audio.DspDataManager;
import app.log.Logger;

public class HlpDataFy2Alt extends HlpData {

    private static final int[] SLOPES_FULL = {0, 6, 12, 18, 24, 36, 48};
    private static final int[] SLOPES_REDUCED = {0, 6, 12, 24, 36, 48};

    /**
     * Bytes 0 to 2 are never rewritten; toBytes fills bytes 3 to 10, and byte 11 stays 0.
     */
    private byte[] rawData;

    public HlpDataFy2Alt() {
        rawData = new byte[] {(byte) 90, (byte) 70, (byte) 7, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        Logger.info("init FY2");
    }

    /**
     * The flag is read on each call, and only applySpeakType calls this method, so a later change
     * of the flag takes effect at the next preset. With the flag off, the six-entry table has no
     * 18, so slope indices run 0..5.
     */
    private void selectTable() {
        if (DspDataManager.getInstance().getMicEnabled()) {
            setSlopeValues(SLOPES_FULL);
        } else {
            setSlopeValues(SLOPES_REDUCED);
        }
    }

    @Override
    public void loadFromBytes(byte[] frame) {
        // Null frames and frames of 12 bytes or fewer are ignored; values are read from offsets 7
        // to 12.
        if (frame != null && frame.length > 12) {
            // The >= 6 bound accepts type bytes 0 to 5, one fewer than HlpDataFy2 and equal to the
            // six entries of SLOPES_REDUCED, so a frame with 6 in byte 9 is rejected here. Both
            // bytes are checked before any setter runs, so a rejection changes nothing. Signed
            // bytes of 0x80 or more fail the < 0 test.
            if (frame[12] >= 6 || frame[12] < 0 || frame[9] >= 6 || frame[9] < 0) {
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
                setHzHigh(20);
                setHlpType(0);
                setHlpTypeHigh(0);
                selectTable();
                return;
            // Case 1 sets exactly the same values as case 0.
            case 1:
                this.customEnabled = false;
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                this.hzTableHigh = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                setHz(20000);
                setHzHigh(20);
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
                // In every preset hz is at or above hzHigh, here 160 over 20, which is the same
                // order the step methods keep.
                setHz(160);
                setHzHigh(20);
                setHlpType(2);
                setHlpTypeHigh(3);
                selectTable();
                return;
            case 3:
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                this.hzTableHigh = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                setHz(20000);
                setHzHigh(6300);
                setHlpType(4);
                setHlpTypeHigh(2);
                selectTable();
                return;
            case 4:
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                this.hzTableHigh = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                setHz(6300);
                setHzHigh(63);
                setHlpType(2);
                setHlpTypeHigh(2);
                selectTable();
                return;
            case 5:
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                this.hzTableHigh = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                setHz(160);
                setHzHigh(20);
                setHlpType(2);
                setHlpTypeHigh(2);
                selectTable();
                return;
            case 6:
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                this.hzTableHigh = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                setHz(20000);
                setHzHigh(6300);
                setHlpType(2);
                setHlpTypeHigh(4);
                selectTable();
                return;
            case 7:
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                this.hzTableHigh = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                setHz(6300);
                setHzHigh(630);
                setHlpType(2);
                setHlpTypeHigh(2);
                selectTable();
                return;
            case 8:
                this.minHz = 20;
                this.maxHz = 20000;
                this.minHzHigh = 20;
                this.maxHzHigh = 20000;
                this.hzTable = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                this.hzTableHigh = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3200, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
                setHz(630);
                setHzHigh(32);
                setHlpType(2);
                setHlpTypeHigh(2);
                selectTable();
                return;
            // Unknown speak types keep the current limits, tables and values. Only the slope table is
            // re-selected.
            default:
                selectTable();
                return;
        }
    }

    @Override
    public void setSpeakType(int speakType) {
        super.setSpeakType(speakType);
        applySpeakType();
    }

    @Override
    public byte[] toBytes() {
        // Quotient and remainder by 3: type 8 gives 2 and 2, and type 4 gives 1 and 1, so types 0
        // to 8 fill bytes 3 and 4 with 0..2 each. The cast to byte comes before %, which matches
        // plain speakType % 3 for 0 to 127.
        this.rawData[3] = (byte) (this.speakType / 3);
        this.rawData[4] = (byte) ((byte) this.speakType % 3);
        Logger.debug("hlp:" + this.speakType + " " + this.rawData[3] + "_" + this.rawData[4]);
        // Frequencies are big-endian: hz 20000 gives 0x4E and then 0x20. The buffer is reused, so
        // every call overwrites what an earlier call returned.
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
