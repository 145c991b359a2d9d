/*
 * Decodes ZC frames (type 3) into four bands, loudness and the balance pad. It has the same
 * subtypes as ChannelAudioHandler, but band 0 is in data[9], bands 1..3 are in data[10..12] and
 * loudness is in data[13].
 */
package app.audio;

import app.log.Logger;

public class ZoneAudioHandler extends EqSettings {
    @Override
    public void onInit() {
        Logger.debug("init.." + this);
    }

    @Override
    public boolean onPacket(int type, byte[] data) {
        if (super.onPacket(type, data)) {
            return true;
        }

        if (type == 0x03) {
            if (toUnsigned(data[4]) == 0) {
                getBalanceData().setXRange(toUnsigned(data[5]));
                getBalanceData().setYRange(toUnsigned(data[6]));
                setBandValue(0, toUnsigned(data[9]));
                setBandValue(1, toUnsigned(data[10]));
                setBandValue(2, toUnsigned(data[11]));
                setBandValue(3, toUnsigned(data[12]));
                setLoudness(toUnsigned(data[13]));
            } else if (toUnsigned(data[4]) == 1) {
                setLoudness(toUnsigned(data[13]));
                // Centred by half the stored range; for example range 20 and raw 10 give 0.
                getBalanceData().setX(toUnsigned(data[5]) - getBalanceData().getXRange() / 2);
                getBalanceData().setY(toUnsigned(data[6]) - getBalanceData().getYRange() / 2);
                setBandValue(0, toUnsigned(data[9]));
                setBandValue(1, toUnsigned(data[10]));
                setBandValue(2, toUnsigned(data[11]));
                setBandValue(3, toUnsigned(data[12]));
            }
            // Outside both subtype branches, so the cut-off in data[7] is applied for every type-3
            // frame the base class passes on, whatever data[4] holds.
            setCutOffIndex(toUnsigned(data[7]));
        }
        return true;
    }
}
