package app.audio;

import app.log.Logger;

public class BasicAudioHandler extends EqSettings {
    @Override
    public void onInit() {
        Logger.debug("init.." + this);
    }

    @Override
    public boolean onPacket(int chipId, byte[] data) {
        // Returns the base result, so packets the base does not handle report false.
        return super.onPacket(chipId, data);
    }
}
