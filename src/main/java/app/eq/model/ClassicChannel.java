/*
 * The flag starts false, Java's default; each enableFlag call flips it, so two calls restore it.
 */
package app.eq.model;

/**
 * Helper module with an enable flag; enableFlag toggles it (HlpDataFlagged only turns it on).
 */
public class ClassicChannel extends HlpDataFy {
    protected boolean enabled;

    public void enableFlag() {
        this.enabled = !this.enabled;
    }
}
