package com.ixvotix.treo;

import android.app.Activity;
import android.os.Bundle;

/**
 * Track list of the device's USB/SD media, opened from the USB/SD screen's list button with the
 * extra "MODE". Here it only opens, titled with that mode; filling the list is the media screens'
 * work.
 */
public class USBandSDListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("MODE"));
    }
}
