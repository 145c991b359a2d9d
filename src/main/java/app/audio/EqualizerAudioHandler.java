/*
 * Sets up an equalizer model and decodes type-6 (ZF) frames into volume limits, volume, mute, EQ
 * mode and band frequency. onInit must run before any frame that touches bands, because it builds
 * the nine EqData sets that case 0x01 reads. Every frame is reported as handled, whatever its
 * type.
 */
package app.audio;

import app.eq.model.EqData;
import app.log.Logger;

public class EqualizerAudioHandler extends EqSettings {
    /**
     * Passed to createFreqDatas for all nine EqData sets.
     */
    private static int[] frequencies = {100, 200, 500, 1000, 1500, 2500, 10000, 12500, 15000, 17500};
    /**
     * Eight presets of 31 values each; row i sets the defaults of eqs[i].
     */
    private static final int eqTemplates[][] = {
            {12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {12, 12, 12, 16, 16, 16, 12, 14, 15, 16, 12, 12, 13, 13, 14, 14, 15, 16, 15, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {15, 13, 12, 10, 8, 8, 10, 12, 13, 14, 15, 15, 16, 15, 14, 13, 12, 11, 12, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {12, 20, 20, 16, 12, 12, 12, 12, 14, 14, 12, 12, 13, 14, 13, 14, 14, 15, 14, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {10, 12, 12, 14, 14, 12, 12, 12, 14, 14, 12, 12, 11, 10, 11, 13, 14, 14, 13, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {10, 12, 14, 16, 10, 10, 12, 12, 16, 16, 12, 12, 12, 12, 12, 13, 14, 15, 14, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {14, 15, 16, 17, 16, 15, 14, 12, 10, 11, 11, 11, 12, 13, 14, 15, 16, 16, 15, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {12, 13, 14, 15, 15, 16, 15, 14, 13, 12, 11, 10, 11, 12, 13, 14, 15, 16, 14, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    };

    /**
     * Only sources 3 and 13 are enabled; the other fourteen in 0..15 are cleared.
     */
    @Override
    public void onInit() {
        sourceEnabled[0] = 0;
        sourceEnabled[1] = 0;
        sourceEnabled[2] = 0;
        sourceEnabled[3] = 1;
        sourceEnabled[4] = 0;
        sourceEnabled[5] = 0;
        sourceEnabled[6] = 0;
        sourceEnabled[7] = 0;
        sourceEnabled[8] = 0;
        sourceEnabled[9] = 0;
        sourceEnabled[10] = 0;
        sourceEnabled[11] = 0;
        sourceEnabled[12] = 0;
        sourceEnabled[13] = 1;
        sourceEnabled[14] = 0;
        sourceEnabled[15] = 0;

        Logger.debug("init.." + this);
        // Sets the static gain range for every EqData, not just this handler's; the flat
        // template's 12 is half of it.
        EqData.gainRange = 24;
        eqs = new EqData[9];

        // Sets 0..7 take template rows 0..7; set 8 reuses row 0, so it starts with the same
        // defaults as set 0.
        for (int i = 0; i < 8; i++) {
            eqs[i] = new EqData(i);
            eqs[i].createFreqDatas(frequencies);
            eqs[i].setDefaultGains(eqTemplates[i]);
        }
        eqs[8] = new EqData(8);
        eqs[8].createFreqDatas(frequencies);
        eqs[8].setDefaultGains(eqTemplates[0]);
    }

    @Override
    public boolean onPacket(int type, byte[] data) {
        if (super.onPacket(type, data)) {
            return true;
        }
        if (type == 0x06) {
            // data[4] selects the sub-command; values other than 0x00..0x03 and 0x0A are ignored.
            switch (toUnsigned(data[4])) {
                case 0x0A:
                    Logger.info("init vol max..");
                    // The three limits come from data[5..7], masked to 0..255, and are read only
                    // when the frame is longer than eight bytes.
                    if (data.length > 8) {
                        setMainVolumeMax(data[5] & 0xFF);
                        setLowVolumeMax(data[6] & 0xFF);
                        setHighVolumeMax(data[7] & 0xFF);
                    }
                    break;
                case 0x02:
                    if (data.length > 6) {
                        // Passed as a signed byte, unlike the masked limits above.
                        setMainVolume(data[5]);
                    }
                    break;
                case 0x03:
                    if (data.length > 6) {
                        setMuteStatus(data[5]);
                    }
                    break;
                case 0x00:
                    setEqMode(toUnsigned(data[5]));
                    break;
                case 0x01:
                    // Frequencies always go to set 0's bands. data[5] is a signed byte, so values
                    // from 0x80 up are negative and fail the range check, just as indices past the
                    // last band do.
                    EqData.FreqData[] bands = getEq(0).getFreqDatas();
                    if (data[5] >= 0 && data[5] < bands.length) {
                        selectedBand = data[5];
                        // data[6..7] are combined only for this log line; the stored value comes
                        // from data[8] as 0..255.
                        Logger.info("== set freq:" + data[5] + ":" + combineBytes(data[6], data[7]));
                        bands[data[5]].setFrequency(toUnsigned(data[8]));
                    }
                    break;
            }
        }

        return true;
    }
}
