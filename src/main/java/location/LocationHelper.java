/*
 * Answers ModeActivity's location-view queries with fixed results: it keeps no state, ignores the
 * activity passed in and always reports that no view is showing.
 */
package location;

import android.app.Activity;

/**
 * ModeActivity's "location view": the prompt for location that Bluetooth scanning needs before
 * API 31. The device picker lists bonded devices only and scans nothing, so no location is needed
 * and the view is never shown; ModeActivity then opens the picker and keeps its main layout.
 */
public class LocationHelper {

    public LocationHelper(Activity activity) {
    }

    public boolean isShowingLocationView() {
        return false;
    }

    /**
     * Called from ModeActivity.onResume; there is no view to refresh.
     */
    public void onResume() {
    }
}
