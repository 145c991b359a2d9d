/*
 * Decodes ZC frames (type 3) into the inherited EqSettings state once the base class has declined
 * them. Subtype 0 in data[4] sets the balance ranges, cut-off, bands 1..3 and loudness. Subtype 1
 * sets loudness, balance position, cut-off and bands 1..3.
 */
package app.audio;

import app.log.Logger;

public class ChannelAudioHandler extends EqSettings {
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
                setCutOffIndex(toUnsigned(data[7]));
                setBandValue(1, toUnsigned(data[8]));
                setBandValue(2, toUnsigned(data[9]));
                setBandValue(3, toUnsigned(data[10]));
                setLoudness(toUnsigned(data[11]));
            } else if (toUnsigned(data[4]) == 1) {
                setLoudness(toUnsigned(data[11]));
                // Position is the raw byte minus half the range stored by an earlier subtype 0
                // frame; with range 20, a raw 13 becomes 3 and a raw 0 becomes -10.
                getBalanceData().setX(toUnsigned(data[5]) - getBalanceData().getXRange() / 2);
                getBalanceData().setY(toUnsigned(data[6]) - getBalanceData().getYRange() / 2);
                setCutOffIndex(toUnsigned(data[7]));
                setBandValue(1, toUnsigned(data[8]));
                setBandValue(2, toUnsigned(data[9]));
                setBandValue(3, toUnsigned(data[10]));
            }
        }
        // Always reports the packet as handled, even for unknown types.
        return true;
    }
}
