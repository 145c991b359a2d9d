/*
 * Lets the user pick the background shared by all screens. The grid starts with the stored choice
 * marked; a tap saves the new index through DeviceCommands, marks it and closes.
 */
package com.ixvotix.treo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixvotix.troe.R;

import app.audio.DspDataManager;
import app.eq.listener.ImageAdapter;

/**
 * Background chooser, opened by a long press on the connection tile. It shows
 * DspDataManager.modeImages in ImageAdapter's image grid; the tapped index is stored, and
 * DeviceCommands.applyOrientation shows that image (or its landscape twin) behind every screen.
 */
public class BackgroundActivity extends Activity implements AdapterView.OnItemClickListener {
    private ImageAdapter imageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background);
        GridView gridView = findViewById(R.id.gv_background);
        imageAdapter = new ImageAdapter(this, null, DspDataManager.modeImages);
        // Marks the current choice; without a stored value this is index 0.
        imageAdapter.setSelectedIndex(DeviceCommands.getBackgroundIndex());
        gridView.setAdapter(imageAdapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Saved first, so every screen's next applyOrientation uses it even though this screen
        // closes right away.
        DeviceCommands.setBackgroundIndex(position);
        imageAdapter.setSelectedIndex(position);
        imageAdapter.notifyDataSetChanged();
        finish();
    }
}
