/*
 * Stand-in written for this project: the band record of the EQ curve chart (an outside library
 * that is not served). One point of the chart: its gain in dB (-12..12), centre frequency in Hz,
 * filter type (0..5) and Q, as the chart hands them to its listener.
 */
package chart;

public class EqBandParams {
    public float gain;
    public int frequency;
    public int filterType;
    public int q;

    public EqBandParams(float gain, int frequency, int filterType, int q) {
        this.gain = gain;
        this.frequency = frequency;
        this.filterType = filterType;
        this.q = q;
    }
}
