/*
 * Holds a booster level and a listener object. refresh only logs both of them, and reset sets the
 * level back to 0 before logging.
 */
package app.audio;

/**
 * Bass booster of the group-B chips. Its panel contents are not named by the screens, so it keeps
 * the level only: refresh hands it to the listener, reset returns it to flat.
 */
public class BassBooster {
    private Object listener;
    private int level;

    public void setListener(Object listener) {
        this.listener = listener;
    }

    public void refresh() {
        app.log.Logger.debug("bass booster level:" + level + " " + listener);
    }

    public void reset() {
        level = 0;
        refresh();
    }
}
