/*
 * Band reports fill the range, type and flag through the setters, and preset frames fill the six
 * slots. Marking a preset as selected also copies its frequency into freq, so a slot's frequency
 * must be set before it is marked. Name, band number and step are fixed at construction.
 */
package app.radio;

/**
 * One tuner band (for example FM-1) as the device reports it: its range, step, flag and six
 * presets with their selection marks.
 */
public class RadioChannel {
    private static final int PRESET_COUNT = 6;

    private final String bandName;
    private final int bandNumber;
    private final int step;
    private int bandType;
    private int minFreq;
    private int maxFreq;
    private int flag;
    private int freq;
    /**
     * Slots run 0..5, and any other index throws ArrayIndexOutOfBoundsException in the setters.
     */
    private final int[] presetFrequencies = new int[PRESET_COUNT];
    private final int[] presetSelected = new int[PRESET_COUNT];

    public RadioChannel(String bandName, int bandNumber, int step) {
        this.bandName = bandName;
        this.bandNumber = bandNumber;
        this.step = step;
    }

    public String getBandName() {
        return bandName;
    }

    /** 1-based number of the band within AM or FM, as the preset frames address it. */
    public int getBandNumber() {
        return bandNumber;
    }

    public int getStep() {
        return step;
    }

    public int getBandType() {
        return bandType;
    }

    public void setBandType(int bandType) {
        this.bandType = bandType;
    }

    public int getMinFreq() {
        return minFreq;
    }

    public void setMinFreq(int minFreq) {
        this.minFreq = minFreq;
    }

    public int getMaxFreq() {
        return maxFreq;
    }

    public void setMaxFreq(int maxFreq) {
        this.maxFreq = maxFreq;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /** Frequency of the preset the device marked as selected last. */
    public int getFreq() {
        return freq;
    }

    /**
     * This returns the array itself, so writing into it changes the presets without updating freq.
     */
    public int[] getPresetFrequencies() {
        return presetFrequencies;
    }

    /** 1 marks the preset the device is tuned to. */
    public int[] getPresetSelected() {
        return presetSelected;
    }

    public void setPresetFreq(int index, int frequency) {
        presetFrequencies[index] = frequency;
    }

    public void setPresetSelected(int index, int value) {
        presetSelected[index] = value;
        // Only a mark of 1 moves freq. A mark of 0 leaves freq at the last selected preset, and
        // freq stays 0 until the first mark.
        if (value == 1) {
            freq = presetFrequencies[index];
        }
    }

    @Override
    public String toString() {
        return "RadioChannel{" + bandName + "-" + bandNumber + ", " + minFreq + ".." + maxFreq + ", step=" + step + ", flag=" + flag + '}';
    }
}
