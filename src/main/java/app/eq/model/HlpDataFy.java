/*
 * Keeps two frequency values, each with a type byte, and packs them into an eleven-byte frame
 * whose first three bytes never change. Speak types 4 and 5 swap the two frequency tables and make
 * haveHlp return false; any other type defers to HlpData. setSpeakType reapplies the type at once,
 * so the next toBytes sees the new defaults.
 */
package app.eq.model;

import app.log.Logger;

public class HlpDataFy extends HlpData {

    private byte[] rawData;

    /**
     * The constructor puts the 20..250 list in hzTable and the 1000..20000 list in hzTableHigh,
     * which is the reverse of the type 4/5 branch.
     */
    public HlpDataFy() {
        this.rawData = new byte[] {(byte) 90, (byte) 70, (byte) 7, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        this.customEnabled = false;
        this.hzTable = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 180, 200, 250};
        this.hzTableHigh = new int[] {1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000, 7000, 8000, 10000, 12000, 14000, 16000, 18000, 20000};
        this.hlpType = 0;
        this.hlpTypeHigh = 0;
        setHzHigh(20);
        setHz(20000);
        setSlopeValues(new int[] {0, 6, 12, 24, 48});
        Logger.info("init FY");
    }

    @Override
    public void applySpeakType() {
        if (this.speakType == 4 || this.speakType == 5) {
            this.hzTable = new int[] {1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000, 7000, 8000, 10000, 12000, 14000, 16000, 18000, 20000};
            this.hzTableHigh = new int[] {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 180, 200, 250};
            setHz(250);
            setHzHigh(20000);
            setHlpType(0);
            setHlpTypeHigh(0);
            return;
        }
        super.applySpeakType();
    }

    @Override
    public void setSpeakType(int speakType) {
        super.setSpeakType(speakType);
        applySpeakType();
    }

    @Override
    public byte[] toBytes() {
        // Returns the same buffer on every call. Frequencies are written big-endian: hz 20000 is
        // 0x4E20, so byte 4 gets 0x4E and byte 5 gets 0x20. Byte 10 is never written and stays 0.
        this.rawData[3] = (byte) this.speakType;
        this.rawData[4] = (byte) (this.hz >> 8);
        this.rawData[5] = (byte) (this.hz & 255);
        this.rawData[6] = (byte) this.hlpType;
        this.rawData[7] = (byte) (this.hzHigh >> 8);
        this.rawData[8] = (byte) (this.hzHigh & 255);
        this.rawData[9] = (byte) this.hlpTypeHigh;
        return this.rawData;
    }

    @Override
    public boolean haveHlp() {
        return (this.speakType == 4 || this.speakType == 5) ? false : true;
    }

    public String toString() {
        return "HLPData_FY{speakType=" + this.speakType + ", hz=" + this.hz + ", hlptype=" + this.hlpType + ", hz_high=" + this.hzHigh + ", hlptype_high=" + this.hlpTypeHigh + ", haveHlp=" + haveHlp() + '}';
    }
}
