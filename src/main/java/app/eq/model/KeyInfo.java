/*
 * Each key keeps its code, its icon and whether it is selected. getBackgroundRes highlights the
 * selected keys, and the three commands build the frames for learning, resetting and storing.
 */
package app.eq.model;

/**
 * One learnable steering-wheel key. The commands mirror the device's "ZK" replies: sub 0 carries
 * the key being learned, sub 1 the reset (1) or store (0) of the learned set.
 */
public class KeyInfo {
    private final int keyCode;
    private final int iconRes;
    private int state;

    public KeyInfo(int keyCode, int iconRes) {
        this.keyCode = keyCode;
        this.iconRes = iconRes;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public int getIconRes() {
        return iconRes;
    }

    /** 1 = selected for learning. */
    public void setState(int state) {
        this.state = state;
    }

    public void clearState() {
        this.state = 0;
    }

    public int getBackgroundRes() {
        return state == 1 ? android.R.color.holo_blue_light : android.R.color.transparent;
    }

    public byte[] getLearnCommand() {
        // The key code goes out as its low 8 bits.
        return new byte[]{0x5A, 0x4B, 0x00, (byte) keyCode};
    }

    public byte[] getResetCommand() {
        return new byte[]{0x5A, 0x4B, 0x01, 0x01};
    }

    public byte[] getStoreCommand() {
        return new byte[]{0x5A, 0x4B, 0x01, 0x00};
    }
}
