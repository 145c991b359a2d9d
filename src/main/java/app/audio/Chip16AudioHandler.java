/*
 * Parses the legacy chips' EQ state into nine EqData slots. onInit builds slots 0..8, each with
 * ten bands at the fixed frequencies and gains flat at half the gain range. onPacket lets the base
 * class take the shared frames first, then routes ZF frames to onReport, which updates the mode,
 * one band, the balance, the loudness or the preset gains. gainRange and newEqData are the hooks
 * Chip5AudioHandler overrides to change the scale and the slot type.
 */
package app.audio;

import app.eq.model.EqData;
import app.log.Logger;

/**
 * Legacy chips 7 and 0x10 (the one the running app uses). Ten bands with gains 0..24 (12 = flat),
 * presets 0..7 and the user mode 8. ZF reports: sub 0 EQ mode, 1 band (index, frequency word,
 * gain), 2 balance point (x + 7, y + 7), 3 loudness, 8 preset gains.
 */
public class Chip16AudioHandler extends EqSettings {
    static final int[] frequencies = {31, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    @Override
    public void onInit() {
        Logger.debug("init.." + this);
        // EqData.gainRange is static, so it holds the value of whichever handler initialised last.
        EqData.gainRange = gainRange();
        int[] flat = new int[frequencies.length];
        // Flat is half the range: 24 / 2 = 12 here, and 48 / 2 = 24 for Chip5AudioHandler.
        java.util.Arrays.fill(flat, EqData.gainRange / 2);
        eqs = new EqData[9];
        for (int i = 0; i < eqs.length; i++) {
            eqs[i] = newEqData(i);
            eqs[i].createFreqDatas(frequencies);
            eqs[i].setDefaultGains(flat);
        }
    }

    int gainRange() {
        return 24;
    }

    EqData newEqData(int index) {
        return new EqData(index);
    }

    @Override
    public boolean onPacket(int type, byte[] data) {
        if (super.onPacket(type, data)) {
            return true;
        }
        // Byte 5 must exist because every sub-type reads it. Shorter ZF frames and all other types
        // are still reported as handled.
        if (type == 6 && data.length > 5) {
            onReport(toUnsigned(data[4]), data);
        }
        return true;
    }

    /** A ZF report of the given sub-type. */
    void onReport(int sub, byte[] data) {
        switch (sub) {
            case 0:
                setEqMode(toUnsigned(data[5]));
                break;
            case 1:
                EqData.FreqData[] bands = getEqData().getFreqDatas();
                // A band frame needs bytes up to 8, and an index past the ten bands is dropped
                // instead of throwing.
                if (data.length > 8 && toUnsigned(data[5]) < bands.length) {
                    EqData.FreqData band = bands[toUnsigned(data[5])];
                    band.setFrequency(combineBytes(data[6], data[7]));
                    band.setGain(toUnsigned(data[8]));
                }
                break;
            case 2:
                if (data.length > 6) {
                    // Each axis arrives offset by 7, so 7 is the centre: an x byte of 10 gives +3.
                    getBalanceData().setCoordinate(toUnsigned(data[5]) - 7, toUnsigned(data[6]) - 7);
                }
                break;
            case 3:
                setLoudness(toUnsigned(data[5]));
                break;
            case 8:
                updateEqData(data);
                break;
        }
    }
}
