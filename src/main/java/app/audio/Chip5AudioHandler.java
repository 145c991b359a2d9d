package app.audio;

import app.eq.model.EqData;
import app.eq.model.EqDataTypeD;
import app.log.Logger;

/**
 * Chip 5: ten bands whose frames carry Q, with EQ values 0..119 and gains 0..48 (24 = flat).
 * ZF reports: sub 0 EQ mode, 1 band (index, frequency word, Q, gain), 8 preset gains.
 */
public class Chip5AudioHandler extends EqSettings {
    private static final int[] frequencies = {31, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    @Override
    public void onInit() {
        Logger.debug("init.." + this);
        EqData.gainRange = 48;
        int[] flat = new int[frequencies.length];
        int[] qs = new int[frequencies.length];
        java.util.Arrays.fill(flat, EqData.gainRange / 2);
        java.util.Arrays.fill(qs, 10);
        eqs = new EqData[9];
        for (int i = 0; i < eqs.length; i++) {
            eqs[i] = new EqDataTypeD(i);
            eqs[i].createFreqDatas(frequencies);
            eqs[i].setDefaultGains(flat);
            eqs[i].setDefaultQs(qs);
        }
    }

    @Override
    public boolean onPacket(int type, byte[] data) {
        if (super.onPacket(type, data)) {
            return true;
        }
        if (type == 6 && data.length > 5) {
            switch (toUnsigned(data[4])) {
                case 0:
                    setEqMode(toUnsigned(data[5]));
                    break;
                case 1:
                    EqData.FreqData[] bands = getEqData().getFreqDatas();
                    if (data.length > 9 && toUnsigned(data[5]) < bands.length) {
                        EqData.FreqData band = bands[toUnsigned(data[5])];
                        band.setFrequency(combineBytes(data[6], data[7]));
                        band.setQValue(toUnsigned(data[8]));
                        band.setGain(toUnsigned(data[9]));
                    }
                    break;
                case 8:
                    updateEqData(data);
                    break;
            }
        }
        return true;
    }
}
