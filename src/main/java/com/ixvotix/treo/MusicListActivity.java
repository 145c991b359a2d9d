/*
 * Track list screen that shows SongInfo's shared list through a PlaylistAdapter and highlights
 * DeviceCommands.currentIndex. A tap pauses playback, moves currentIndex to the tapped row, plays
 * that track's name and closes the screen. onResume registers the screen as a DeviceCommands
 * listener so onListChanged can highlight the current track again. The refresh view reloads the
 * media list.
 */
package com.ixvotix.treo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixvotix.troe.R;

import adapter.PlaylistAdapter;
import app.eq.listener.PlayerState;
import app.eq.listener.SongInfo;

public class MusicListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, DeviceCommands.PlayerListener {

    public ConstraintLayout backgroundLayout;
    private ListView listView;
    private TextView refreshView;
    private PlaylistAdapter adapter;
    /**
     * Last tapped row, kept static so it outlives this activity.
     */
    public static int selectedIndex = 0;


    public void initViews() {
        backgroundLayout = findViewById(R.id.background_by);
        DeviceCommands.applyOrientation(backgroundLayout, getResources().getConfiguration().orientation);
        listView = findViewById(R.id.music_list);
        refreshView = findViewById(R.id.refresh);
        adapter = new PlaylistAdapter(this, SongInfo.getInstance().allItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        refreshView.setOnClickListener(this);
    }

    @Override
    public void onListChanged() {
        adapter.select(DeviceCommands.currentIndex);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.blue_return_btn:
                finish();
                break;
            case R.id.refresh:
                DeviceCommands.refreshMediaList(this);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new adapter and new listeners are built here, but the highlighted row is only restored
        // by onListChanged or the next resume.
        setContentView(R.layout.activity_music_list);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_list);
        DeviceCommands.setupActivity(this, false);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        DeviceCommands.pausePlayback();
        adapter.select(pos);
        adapter.notifyDataSetChanged();
        selectedIndex = pos;
        // Only a different row resets playPosition to 0; tapping the current row again leaves the
        // position as it is.
        if (DeviceCommands.currentIndex != pos) {
            DeviceCommands.currentIndex = pos;
            DeviceCommands.playPosition = 0;
        }
        // Looks the name up by currentIndex, which now equals pos.
        DeviceCommands.playSong(((PlayerState) SongInfo.getInstance().allItems.get(DeviceCommands.currentIndex)).getName());
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceCommands.applyOrientation(backgroundLayout, getResources().getConfiguration().orientation);
        DeviceCommands.registerListener(this);
        // The bounds check keeps a currentIndex left over from a longer list from being selected.
        if (DeviceCommands.currentIndex < SongInfo.getInstance().allItems.size()) {
            listView.setSelection(DeviceCommands.currentIndex);
            adapter.select(DeviceCommands.currentIndex);
        }
    }
}
