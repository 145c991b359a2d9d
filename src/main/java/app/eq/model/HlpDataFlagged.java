/*
 * Extends ClassicChannel; its enableFlag override sets the inherited enabled field to true.
 */
package app.eq.model;

public class HlpDataFlagged extends ClassicChannel {
    @Override
    public void enableFlag() {
        this.enabled = true;
    }
}
