/*
 * Plain holder: the setters store values as given, and only the car index is range-checked. The
 * index starts at 0, so the first car is current until a valid index is set.
 */
package app.eq.model;

/**
 * Car selection of the zone controllers: which of the three cars (sets of helper modules) is
 * current, its mode, and the balance and fader offsets (-7..+7) the device reports.
 */
public class CarController {
    private int carIndex;
    private int mode;
    private int balance;
    private int fader;

    public int getCarIndex() {
        return carIndex;
    }

    /** Values outside 0..2 are ignored, because the index addresses the module slots. */
    public void setCarIndex(int carIndex) {
        if (carIndex >= 0 && carIndex < 3) {
            this.carIndex = carIndex;
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setFader(int fader) {
        this.fader = fader;
    }
}
