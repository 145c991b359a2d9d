/*
 * Shows the tracks of the device's media player for one source as the numbers 1 to the track
 * count, checking the current track. While in front it is the data sender, so each ZA report
 * rebuilds the list from the handler's MediaInfo. If the player is on a device other than the one
 * the screen's label names, the list stays empty and nothing is checked.
 */
package com.ixvotix.treo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvotix.troe.R;

import java.util.ArrayList;
import java.util.List;

import app.audio.DspDataManager;
import app.eq.listener.OnDataListener;
import app.eq.model.MediaInfo;

/**
 * Track list of the device's media player, opened from the USB/SD screen's list button with the
 * extra "MODE" (the source's label). It shows the tracks the handler's MediaInfo holds for that
 * source (1..track count, the current one checked) and follows the device's ZA reports. When the
 * player reports another device, the list is empty.
 */
public class USBandSDListActivity extends Activity implements OnDataListener, View.OnClickListener {

    private String mode;
    private ListView listView;
    private ArrayAdapter<String> adapter;
    private final List<String> tracks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usbandsd_list);
        // Attached without keep-screen-on.
        DeviceCommands.setupActivity(this, false);
        mode = getIntent().getStringExtra("MODE");
        setTitle(mode);
        ((TextView) findViewById(R.id.music_mode_file)).setText(mode);
        findViewById(R.id.block_btn).setOnClickListener(this);
        listView = findViewById(R.id.music_list);
        // Backed by tracks itself; refreshTracks changes that list in place and then notifies the
        // adapter.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, tracks);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceCommands.applyOrientation(findViewById(R.id.background_by), getResources().getConfiguration().orientation);
        // Becomes the data sender in onResume, so reports reach it only while it is in front;
        // refreshTracks then shows any change made while it was away.
        ModeActivity.setDataSender(this);
        refreshTracks();
    }

    /** The device id (1 SD, 2 USB, 3 disc, 4 local, 5 cloud) the mode label stands for, else 0. */
    private int deviceOfMode() {
        // The array order sets the ids: SD is index 0, so it returns 1, and cloud returns 5.
        int[] labels = {R.string.mode_sd, R.string.mode_usb, R.string.mode_disc, R.string.mode_local, R.string.mode_cloud};
        for (int i = 0; i < labels.length; i++) {
            if (getString(labels[i]).equals(mode)) {
                return i + 1;
            }
        }
        return 0;
    }

    private void refreshTracks() {
        MediaInfo mediaInfo = DspDataManager.getHandler().getMediaInfo();
        tracks.clear();
        // A label that matches no device gives 0, which shows the list empty unless the player
        // reports device 0.
        if (mediaInfo.getDevice() == deviceOfMode()) {
            for (int i = 1; i <= mediaInfo.getTrackCount(); i++) {
                tracks.add(String.valueOf(i));
            }
        }
        adapter.notifyDataSetChanged();
        // Tracks are numbered from 1: with 3 tracks and current track 2, rows "1" to "3" show and
        // row index 1 is checked. A current track of 0, or one past the end, clears the check.
        int current = mediaInfo.getCurrentTrack() - 1;
        if (current >= 0 && current < tracks.size()) {
            listView.setItemChecked(current, true);
            listView.setSelection(current);
        } else {
            listView.clearChoices();
        }
    }

    /** ZA (type 1): the player's state changed. */
    @Override
    public void onDataReceived(byte[] data, int type) {
        if (type == 1) {
            // Other report types leave the list as it is.
            refreshTracks();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.block_btn) {
            finish();
        }
    }
}
