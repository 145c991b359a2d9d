package app.audio;

import app.log.Logger;

public class ChannelAudioHandler extends EqSettings {
    @Override
    public void onInit() {
        Logger.debug("init.." + this);
    }

    @Override
    public boolean onPacket(int chipId, byte[] data) {
        // A true result from the base class means it has already consumed the packet.
        if (super.onPacket(chipId, data)) {
            return true;
        }

        if (chipId == 0x03) {
            // Sub-command 0 sets values directly; 1 goes through the apply methods. Needs at least
            // 12 bytes. Gain slot 0 is never touched here.
            if (toUnsigned(data[4]) == 0) {
                getShape().setWidth(toUnsigned(data[5]));
                getShape().setHeight(toUnsigned(data[6]));
                setFilterType(toUnsigned(data[7]));
                getGainArray()[1] = toUnsigned(data[8]);
                getGainArray()[2] = toUnsigned(data[9]);
                getGainArray()[3] = toUnsigned(data[10]);
                setGlobalGain(toUnsigned(data[11]));
            } else if (toUnsigned(data[4]) == 1) {
                applyGlobalGain(toUnsigned(data[11]));
                // The incoming position is a centre, so half the size is subtracted to get the
                // corner. Example: width 40 and byte 100 give x 80.
                getShape().setX(toUnsigned(data[5]) - getShape().getWidth() / 2);
                getShape().setY(toUnsigned(data[6]) - getShape().getHeight() / 2);
                setFilterType(toUnsigned(data[7]));
                setGainAt(1, toUnsigned(data[8]));
                setGainAt(2, toUnsigned(data[9]));
                setGainAt(3, toUnsigned(data[10]));
            }
        }
        // Always reports the packet as handled, even for unknown ids.
        return true;
    }
}
