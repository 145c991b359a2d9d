package app.audio;

/**
 * Chip 6 (EQActivity): fourteen bands, each with its own frequency, gain, filter type and Q.
 */
public class Chip6AudioHandler extends EqSettings {
    private static final int[] frequencies = {25, 40, 63, 100, 160, 250, 400, 630, 1000, 1600, 2500, 4000, 6300, 16000};

    @Override
    public void onInit() {
        for (int i = 0; i < frequencies.length; i++) {
            setBandFrequency(i, frequencies[i]);
        }
    }
}
