/*
 * Computes a filter's dB gain at 600 log-spaced frequencies and maps sample indices to pixel x.
 * setParameters fills the gains array, and add sums curves in dB to combine filters. setScale sets
 * a static scale that must be in place before xAt is used for drawing.
 */
package curve;

/**
 * Magnitude response of one crossover filter, sampled at 600 log-spaced points from 20 Hz to
 * 20 kHz, in dB. Type 8 is a high-pass (low cut), type 7 a low-pass (high cut). The slope is the
 * crossover's dB per octave beyond the corner (the value its slope table gives): 0 lets everything
 * through. The pixel scale (xAt) is
 * shared by every curve and set by the view that draws them.
 */
public class ResponseCurve {
    public static final int SAMPLES = 600;
    private static final int HIGH_PASS = 8;
    private static final int LOW_PASS = 7;

    /**
     * Shared by every curve. Until setScale runs, the scale is 1 pixel per decade with 20 Hz at x
     * 0.
     */
    private static float decadeWidth = 1;
    private static int leftMargin;

    private final int type;
    private final float gain;
    private final float[] gains = new float[SAMPLES];

    public ResponseCurve(int type, int frequency, int slope, int gain) {
        this.type = type;
        this.gain = gain;
        setParameters(frequency, slope);
    }

    /** Pixels per decade and the x of 20 Hz, for xAt. */
    public static void setScale(float decadeWidth, int leftMargin) {
        ResponseCurve.decadeWidth = decadeWidth;
        ResponseCurve.leftMargin = leftMargin;
    }

    /** Pixel x of sample n: three decades across 600 samples. */
    public static float xAt(int n) {
        return leftMargin + n * 3 * decadeWidth / SAMPLES;
    }

    private static double frequencyAt(int n) {
        // n 0 is 20 Hz, n 200 is 200 Hz and n 400 is 2 kHz; the last sample, n 599, falls just
        // short of 20 kHz.
        return 20 * Math.pow(10, 3.0 * n / SAMPLES);
    }

    /** Recomputes every sample for a corner frequency (Hz) and slope (dB per octave). */
    public void setParameters(int frequency, int slope) {
        // Filter order: 6 dB per octave each.
        double order = slope / 6.0;
        for (int n = 0; n < SAMPLES; n++) {
            double g = gain;
            if (slope > 0 && frequency > 0) {
                // Any other type gives ratio 0, whose power is 0, so its curve stays flat at gain.
                double ratio = type == HIGH_PASS ? frequency / frequencyAt(n)
                        : type == LOW_PASS ? frequencyAt(n) / frequency : 0;
                // At the corner the ratio is 1 and the loss is about 3 dB. For a 12 dB/octave
                // low-pass at 1000 Hz read at 2000 Hz, the ratio is 2 and 2^4 = 16, so the loss is
                // 10·log10(17) ≈ 12.3 dB.
                g -= 10 * Math.log10(1 + Math.pow(ratio, 2 * order));
            }
            gains[n] = (float) g;
        }
    }

    /** Adds the other curve's dB, sample by sample (filters in series). */
    public void add(ResponseCurve other) {
        for (int n = 0; n < SAMPLES; n++) {
            // Adding in dB multiplies the linear gains, which is how filters in series combine.
            gains[n] += other.gains[n];
        }
    }

    public float gainAt(int n) {
        return gains[n];
    }
}
