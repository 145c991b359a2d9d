/*
 * Stand-in written for this project: the listener of the EQ curve chart (an outside library that
 * is not served). The chart calls onEqSettingsLoaded when a point is picked (handled = false: the
 * host makes that band its current one) and onBandParamsChanged while the picked point is dragged.
 */
package chart;

public interface EqDeviceListener {
    void onEqSettingsLoaded(boolean handled, int band, EqBandParams state);

    void onBandParamsChanged(EqBandParams state);
}
