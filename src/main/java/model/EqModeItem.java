/*
 * Holds the three resource ids of one mode tile; only backgroundRes stays public and writable
 * after construction.
 */
package model;

/**
 * One tile of a mode grid: its text, its background (normally a state list, so the adapter's
 * setSelected/setEnabled change the look) and the icon shown while the mode runs.
 */
public class EqModeItem {
    public int backgroundRes;
    private final int nameRes;
    private final int runIconRes;

    /**
     * Parameter order is name, background, then run icon.
     */
    public EqModeItem(int nameRes, int backgroundRes, int runIconRes) {
        this.nameRes = nameRes;
        this.backgroundRes = backgroundRes;
        this.runIconRes = runIconRes;
    }

    public int getNameRes() {
        return nameRes;
    }
}
