package com.sz.easyway.ewaylink;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixvotix.treo.ModeActivity;
import com.sz.easyway.ewaylink.view.RemoteControlView;

/**
 * Screen for a remote-type device, opened by ModeActivity when the handshake reply identifies one.
 * RemoteControlView sets its own layout and talks to the device over the link BtController holds.
 */
public class RemoteActivity extends Activity {
    private RemoteControlView remoteView;

    /**
     * ModeActivity finishes when it opens this screen, and on its destroy, which comes after this
     * screen has taken the link, it detaches the link's screen. The view then takes the link up
     * again.
     */
    private final Application.ActivityLifecycleCallbacks mainScreenGone = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity instanceof ModeActivity && !isDestroyed()) {
                remoteView = new RemoteControlView(RemoteActivity.this);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteView = new RemoteControlView(this);
        getApplication().registerActivityLifecycleCallbacks(mainScreenGone);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplication().unregisterActivityLifecycleCallbacks(mainScreenGone);
    }
}
