package app.audio;

import app.eq.model.BalanceData;
import app.log.Logger;
import com.ixvotix.treo.DeviceCommands;

/**
 * Chip 4 (EQ2Activity): treble, mid and bass (bands 0..2, 0..14 with 7 flat), ten presets
 * (standard, user, gentle, classical, jazz, popular, club, rock, on-site, disco), loudness and a
 * balance pad of -10..10 on each axis. EQ2Activity only stores its values here, so each setter it
 * calls sends the chip's whole state in the ZC frame EQ3Activity sends for chips 0..3
 * (DeviceCommands.eqPacket): x + 10, y + 10, loudness, no cut-off (0xEE), the band slots with
 * slot 0 absent (0xEE) and bass, treble, mid in slots 1..3 as EQ3Activity's rows hold them, then
 * the preset.
 */
public class BasicAudioHandler extends EqSettings {
    private static final int USER = 1;
    private static final byte NONE = (byte) 0xEE;
    /** Treble, mid, bass of each preset; the user preset holds the values last set by hand. */
    private static final int[][] PRESETS = {{7, 7, 7}, null, {6, 7, 8}, {9, 7, 8}, {8, 8, 9},
            {8, 9, 8}, {9, 6, 10}, {10, 6, 10}, {9, 8, 9}, {10, 7, 11}};
    private final int[] userBands = {7, 7, 7};
    private final BalanceData pad = new BalanceData() {
        {
            setXRange(20);
            setYRange(20);
        }

        @Override
        public void setCoordinate(float x, float y) {
            super.setCoordinate(x, y);
            sendState();
        }
    };

    public BasicAudioHandler() {
        for (int i = 0; i < userBands.length; i++) {
            super.setBandValue(i, userBands[i]);
        }
    }

    @Override
    public void onInit() {
        Logger.debug("init.." + this);
    }

    @Override
    public boolean onPacket(int type, byte[] data) {
        // Returns the base result, so packets the base does not handle report false.
        return super.onPacket(type, data);
    }

    @Override
    public BalanceData getBalanceData() {
        return pad;
    }

    /** Selects the preset and loads its band values. */
    @Override
    public void setPresetIndex(int presetIndex) {
        super.setPresetIndex(presetIndex);
        int[] bands = presetIndex == USER ? userBands : PRESETS[presetIndex];
        for (int i = 0; i < bands.length; i++) {
            super.setBandValue(i, bands[i]);
        }
        sendState();
    }

    /** A band set by hand: the current bands become the user preset's. */
    @Override
    public void setBandValue(int i, int value) {
        super.setBandValue(i, value);
        for (int b = 0; b < userBands.length; b++) {
            userBands[b] = getBandValue(b);
        }
        sendState();
    }

    @Override
    public void setLoudness(int loudness) {
        super.setLoudness(loudness);
        sendState();
    }

    private void sendState() {
        byte[] p = DeviceCommands.eqPacket;
        p[2] = (byte) (Math.round(pad.getX()) + pad.getXRange() / 2);
        p[3] = (byte) (Math.round(pad.getY()) + pad.getYRange() / 2);
        p[4] = (byte) getLoudness();
        p[5] = NONE;
        p[6] = NONE;
        p[7] = (byte) getBandValue(2);
        p[8] = (byte) getBandValue(0);
        p[9] = (byte) getBandValue(1);
        p[10] = (byte) getPresetIndex();
        DeviceCommands.sendData(p);
    }
}
