package app.audio;

import app.log.Logger;

public class ZoneAudioHandler extends EqSettings {
    @Override
    public void onInit() {
        Logger.debug("init.." + this);
    }

    @Override
    public boolean onPacket(int chipId, byte[] data) {
        if (super.onPacket(chipId, data)) {
            return true;
        }

        if (chipId == 0x03) {
            // Needs at least 14 bytes. Gains 0 to 3 come from bytes 9 to 12, and the global gain
            // from byte 13.
            if (toUnsigned(data[4]) == 0) {
                getShape().setWidth(toUnsigned(data[5]));
                getShape().setHeight(toUnsigned(data[6]));
                getGainArray()[0] = toUnsigned(data[9]);
                getGainArray()[1] = toUnsigned(data[10]);
                getGainArray()[2] = toUnsigned(data[11]);
                getGainArray()[3] = toUnsigned(data[12]);
                setGlobalGain(toUnsigned(data[13]));
            } else if (toUnsigned(data[4]) == 1) {
                applyGlobalGain(toUnsigned(data[13]));
                // Converts centre to corner as in ChannelAudioHandler: height 20 and byte 50 give
                // y 40.
                getShape().setX(toUnsigned(data[5]) - getShape().getWidth() / 2);
                getShape().setY(toUnsigned(data[6]) - getShape().getHeight() / 2);
                setGainAt(0, toUnsigned(data[9]));
                setGainAt(1, toUnsigned(data[10]));
                setGainAt(2, toUnsigned(data[11]));
                setGainAt(3, toUnsigned(data[12]));
            }
            // Runs for both sub-commands and for any other sub-command value.
            setFilterType(toUnsigned(data[7]));
            applyFilterType(toUnsigned(data[7]));
        }
        return true;
    }
}
