/*
 * Keeps six per-mode tables of fourteen bands, indexed by set, the mode last accepted by setMode.
 * Every band getter and setter overrides the base class's single table, so reads and writes follow
 * the chosen mode. onPacket parses a ZF frame only after the base class declines it, and a band
 * report lands in the tables of the current mode.
 */
package app.audio;

/**
 * Chip 6 (EQActivity): six sound modes (0 user, 1 soft, 2 classical, 3 dance, 4 on-site,
 * 5 popular), each with its own fourteen bands of frequency, gain, filter type and Q; setMode
 * selects the mode the band getters and setters address. It parses the chip's ZF reports, the
 * mirror of what EQActivity sends after the chip byte: sub 0 mode, 1 band (index, frequency high,
 * low, gain code, filter type, Q), 2 DSP (level, proportion, start, release, switch), 3 the four
 * speaker rows of gain, delay and switch, 5 the 3D switch.
 */
public class Chip6AudioHandler extends EqSettings {
    private static final int MODES = 6;
    private static final int BANDS = 14;
    private static final int[] frequencies = {25, 40, 63, 100, 160, 250, 400, 630, 1000, 1600, 2500, 4000, 6300, 16000};

    private final float[][] gains = new float[MODES][BANDS];
    private final int[][] bandFrequencies = new int[MODES][BANDS];
    private final int[][] filterTypes = new int[MODES][BANDS];
    private final int[][] qs = new int[MODES][BANDS];
    /**
     * Starts at 0, the user mode, until a valid mode is set.
     */
    private int set;

    public Chip6AudioHandler() {
        for (int m = 0; m < MODES; m++) {
            for (int i = 0; i < BANDS; i++) {
                // 12.0 dB is flat on the 0..24 scale. Filter types are left at 0.
                gains[m][i] = 12.0f;
                bandFrequencies[m][i] = frequencies[i];
                qs[m][i] = 10;
            }
        }
    }

    @Override
    public void setMode(int mode) {
        super.setMode(mode);
        // The base class stores any mode, but set keeps the last valid one, so the mode arrays are
        // never indexed past MODES.
        if (mode >= 0 && mode < MODES) {
            set = mode;
        }
    }

    @Override
    public float getBandGain(int i) {
        return gains[set][i];
    }

    @Override
    public void setBandGain(int i, float gain) {
        gains[set][i] = gain;
    }

    @Override
    public int getBandFrequency(int i) {
        return bandFrequencies[set][i];
    }

    @Override
    public void setBandFrequency(int i, int frequency) {
        bandFrequencies[set][i] = frequency;
    }

    @Override
    public int getBandFilterType(int i) {
        return filterTypes[set][i];
    }

    @Override
    public void setBandFilterType(int i, int type) {
        filterTypes[set][i] = type;
    }

    @Override
    public int getBandQ(int i) {
        return qs[set][i];
    }

    @Override
    public void setBandQ(int i, int q) {
        qs[set][i] = q;
    }

    @Override
    public boolean onPacket(int type, byte[] data) {
        // The base class returns true for shared frames, so only unhandled ZF frames of at least
        // six bytes reach the switch; every frame is reported as handled.
        if (super.onPacket(type, data) || type != 6 || data.length < 6) {
            return true;
        }
        switch (toUnsigned(data[4])) {
            case 0:
                if (toUnsigned(data[5]) < MODES) {
                    // Also updates the static currentMode, so EQActivity's mode follows the
                    // device's report.
                    currentMode = toUnsigned(data[5]);
                    setMode(currentMode);
                }
                break;
            case 1:
                int band = toUnsigned(data[5]);
                // A band frame needs bytes up to 10, and the band index must be below 14.
                if (data.length > 10 && band < BANDS) {
                    setBandFrequency(band, toWord(data[6], data[7]));
                    // The gain arrives in tenths of a dB, the inverse of getBandGainCode: 125
                    // gives 12.5.
                    setBandGain(band, toUnsigned(data[8]) / 10f);
                    setBandFilterType(band, toUnsigned(data[9]));
                    setBandQ(band, toUnsigned(data[10]));
                }
                break;
            case 2:
                if (data.length > 9) {
                    for (int i = 0; i < 4; i++) {
                        // Bytes 5..8 are written in place through the shared array that
                        // getDspParams returns.
                        getDspParams()[i] = toUnsigned(data[5 + i]);
                    }
                    setDspSwitch(toUnsigned(data[9]));
                }
                break;
            case 3:
                // Each row takes three bytes, with row r, column c at byte 5 + 3r + c. Row 3,
                // column 2 is therefore byte 16, which is why more than 16 bytes are required.
                if (data.length > 16) {
                    for (int r = 0; r < bandValues.length; r++) {
                        for (int c = 0; c < bandValues[r].length; c++) {
                            bandValues[r][c] = toUnsigned(data[5 + r * 3 + c]);
                        }
                    }
                }
                break;
            case 5:
                // Byte 5 is already guaranteed by the six-byte check above.
                set3dSwitch(toUnsigned(data[5]));
                break;
            default:
                break;
        }
        return true;
    }
}
