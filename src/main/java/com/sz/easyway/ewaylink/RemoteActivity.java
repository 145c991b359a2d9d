/*
 * Creating the activity only builds the remote view; the field keeps that view, and with it the
 * handler it registers on the link, reachable for as long as the activity lives.
 */
package com.sz.easyway.ewaylink;

import android.app.Activity;
import android.os.Bundle;

import com.sz.easyway.ewaylink.view.RemoteControlView;

/**
 * Screen for a remote-type device, opened by ModeActivity when the handshake reply identifies one.
 * RemoteControlView sets its own layout and talks to the device over the link BtController holds.
 */
public class RemoteActivity extends Activity {
    private RemoteControlView remoteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteView = new RemoteControlView(this);
    }
}
