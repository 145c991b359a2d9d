/*
 * Extends the legacy parser with a Q per band. onInit adds default Qs of 10 after the base build,
 * and the hooks double the gain range and create EqDataTypeD slots. onReport reads the longer band
 * frame itself and passes only mode and preset reports on to the base class.
 */
package app.audio;

import app.eq.model.EqData;
import app.eq.model.EqDataTypeD;

/**
 * Chip 5: ten bands whose frames carry Q, with EQ values 0..119 and gains 0..48 (24 = flat).
 * ZF reports: sub 0 EQ mode, 1 band (index, frequency word, Q, gain), 8 preset gains; the
 * legacy chips' sub 2 (balance) and 3 (loudness) are not read.
 */
public class Chip5AudioHandler extends Chip16AudioHandler {

    @Override
    public void onInit() {
        super.onInit();
        int[] qs = new int[frequencies.length];
        java.util.Arrays.fill(qs, 10);
        for (EqData eq : eqs) {
            eq.setDefaultQs(qs);
        }
    }

    @Override
    int gainRange() {
        return 48;
    }

    @Override
    EqData newEqData(int index) {
        return new EqDataTypeD(index);
    }

    @Override
    void onReport(int sub, byte[] data) {
        if (sub == 1) {
            EqData.FreqData[] bands = getEqData().getFreqDatas();
            // Q sits at byte 8, which pushes the gain to byte 9, so band frames need ten bytes.
            if (data.length > 9 && toUnsigned(data[5]) < bands.length) {
                EqData.FreqData band = bands[toUnsigned(data[5])];
                band.setFrequency(combineBytes(data[6], data[7]));
                band.setQValue(toUnsigned(data[8]));
                band.setGain(toUnsigned(data[9]));
            }
        } else if (sub == 0 || sub == 8) {
            super.onReport(sub, data);
        }
    }
}
