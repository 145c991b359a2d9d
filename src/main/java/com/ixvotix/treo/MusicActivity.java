/*
 * Now-playing screen that mirrors the shared PlayInfo from DspDataManager into the title, artist
 * and album text, the play button, a rotating album image, the time labels and a seek bar. Button
 * taps become DeviceCommands key codes or open the track list and EQ screens. refreshUi is the one
 * place the views are filled; it runs from initViews, onResume and type-10 data callbacks.
 * onResume hands the activity to ModeActivity as data sender, which feeds onDataReceived. On a
 * configuration change the layout is inflated again and initViews rebinds every view reference.
 */
package com.ixvotix.treo;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvotix.troe.R;
import com.ixvotix.treo.view.FloatingVolumePanel;

import app.audio.DspDataManager;
import app.log.Logger;
import app.eq.model.PlayInfo;
import app.eq.listener.OnDataListener;
import app.audio.ui.EqualizerModeDialog;
import app.audio.ui.RotationAnimator;

public class MusicActivity extends AppCompatActivity implements OnDataListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public ImageView cycleModeButton, previousButton, playButton, nextButton, listButton;
    public SeekBar seekBar;
    public TextView nameView;
    public TextView currentTimeView, totalTimeView;
    public TextView trackView, singerView, albumView, songNameView;
    public LinearLayout id3Layout, id3Layout1;
    public RelativeLayout backgroundLayout;
    public TextView progressShield;
    private Button equalizerButton;
    private ImageView zImage, albumImage2;
    private RotationAnimator rotationAnimator;
    private EqualizerModeDialog equalizer;
    /**
     * Shared object from DspDataManager, read on every refresh. The play button flips its state
     * locally before sending the key.
     */
    private PlayInfo playInfo;
    public int playState = 0;
    public boolean pendingRefresh = false;
    private FloatingVolumePanel volumePanel;


    /**
     * Called again after each setContentView, so every view, listener, animator and dialog is
     * rebuilt. volumePanel must already exist (see onCreate).
     */
    public void initViews() {
        rotationAnimator = new RotationAnimator(findViewById(R.id.music_album_image));
        zImage = findViewById(R.id.music_z_image);
        // The arm image starts tilted -30 degrees around its top-left corner. refreshUi then sets
        // it to 0 while playing and to -25 otherwise.
        zImage.setRotation(-30);
        zImage.setPivotX(0);
        zImage.setPivotY(0);

        equalizer = new EqualizerModeDialog(this);
        albumImage2 = findViewById(R.id.music_album_image2);
        // Picking a mode in the dialog relabels the EQ button with that mode's string resource.
        equalizer.setListener(new EqualizerModeDialog.OnModeSelectedListener() {
            @Override
            public void onModeSelected(int resId) {
                equalizerButton.setText(resId);
            }
        });

        equalizerButton = findViewById(R.id.yx_btn_list);
        equalizerButton.setOnClickListener(this);
        // getEqMode indexes modeTextIds directly, so the mode must stay within that array.
        equalizerButton.setText(equalizer.modeTextIds[DspDataManager.getHandler().getEqMode()]);

        ImageButton blockButton = findViewById(R.id.block_btn);
        blockButton.setOnClickListener(this);
        volumePanel.init();

        progressShield = findViewById(R.id.Progress_shield);
        progressShield.setOnClickListener(this);

        backgroundLayout = findViewById(R.id.background_by);
        DeviceCommands.applyOrientation(backgroundLayout, getResources().getConfiguration().orientation);

        seekBar = findViewById(R.id.music_seekbar);
        seekBar.setOnSeekBarChangeListener(this);

        currentTimeView = findViewById(R.id.music_current_time);
        totalTimeView = findViewById(R.id.music_total_time);

        trackView = findViewById(R.id.music_track_display);
        singerView = findViewById(R.id.music_singer);
        albumView = findViewById(R.id.music_album);
        songNameView = findViewById(R.id.music_song_name);
        nameView = findViewById(R.id.music_name);

        cycleModeButton = findViewById(R.id.music_buttom_cycle_mode);
        previousButton = findViewById(R.id.music_buttom_per);
        playButton = findViewById(R.id.music_buttom_play);
        nextButton = findViewById(R.id.music_buttom_next);
        listButton = findViewById(R.id.music_buttom_list);

        cycleModeButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        listButton.setOnClickListener(this);

        id3Layout = findViewById(R.id.ID3_layou);
        id3Layout1 = findViewById(R.id.ID3_layou1);
        id3Layout.setVisibility(View.VISIBLE);
        id3Layout1.setVisibility(View.VISIBLE);
        // Fills the freshly bound views at once from playInfo.
        refreshUi();
    }

    /**
     * Treats value as seconds and returns "mm:ss", or "hh:mm:ss" when longTime is set. For
     * example, 3725 gives minutes 62, hours 1 and seconds 5, and minutes then wraps to 2, so the
     * result is "01:02:05", or "02:05" in the short form. Negative input yields "00:00", and hours
     * are not wrapped.
     */
    public String formatTime(int value, boolean longTime) {
        if (value < 0) return "00:00";
        int minutes = value / 60;
        int hours = minutes / 60;
        int seconds = value % 60;
        minutes = minutes % 60;
        return longTime ? String.format("%02d:%02d:%02d", hours, minutes, seconds) :
                String.format("%02d:%02d", minutes, seconds);
    }

    public void refreshUi() {
        // Takes the song name's pixel size, divides it by density and multiplies by 4/3, and
        // setTextSize reads the result as sp. For example, 36 px at density 3 gives 12, then 16.
        nameView.setTextSize(songNameView.getTextSize() / getResources().getDisplayMetrics().density * 4 / 3);
        nameView.setText(playInfo.getTitle());
        songNameView.setText(playInfo.getTitle());
        albumView.setText(playInfo.getAlbum());
        singerView.setText(playInfo.getArtist());
        // Only state 1 counts as playing; every other value shows the play icon and pauses the
        // rotation.
        playButton.setImageResource(playInfo.getState() == 1 ? R.drawable.music_pause : R.drawable.music_play);

        if (playInfo.getState() == 1) {
            rotationAnimator.resume();
            rotationAnimator.start();
            zImage.setRotation(0);
            albumImage2.setVisibility(View.VISIBLE);
        } else {
            albumImage2.setVisibility(View.GONE);
            zImage.setRotation(-25);
            rotationAnimator.pause();
        }

        // Duration and position share the seek bar's unit; the hours form is used from 3600 on.
        totalTimeView.setText(formatTime(playInfo.getDuration(), playInfo.getDuration() >= 3600));
        seekBar.setMax(playInfo.getDuration());
        currentTimeView.setText(formatTime(playInfo.getPosition(), playInfo.getPosition() >= 3600));
        seekBar.setProgress(playInfo.getPosition());
    }

    @Override
    public void onDataReceived(byte[] data, int type) {
        // Type 10 is a playback update; type 6 needs at least five bytes, with a supported chip
        // id at index 3 and status 0 from index 4.
        if (type == 10) refreshUi();
        if (type == 6) {
            // After a type-6 reply with status 0, the label is read again from the handler's
            // current EQ mode.
            if (DspDataManager.isSupportedChipId(data[3]) && DeviceCommands.toUnsigned(data[4]) == 0) {
                equalizerButton.setText(equalizer.modeTextIds[DspDataManager.getHandler().getEqMode()]);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10086 is the code onClick uses to open the EQ screen. On return the button shows
        // whatever mode is now stored, whatever the resultCode.
        if (requestCode == 10086) {
            equalizerButton.setText(equalizer.modeTextIds[DspDataManager.getHandler().getEqMode()]);
            Logger.info("setEQSelect：" + equalizerButton.getText() + " " + DspDataManager.getHandler().getEqMode());
        }
    }

    @Override
    public void onClick(View view) {
        // Taps on the progress shield and the cycle mode button fall into cases that do nothing.
        switch (view.getId()) {
            case R.id.Progress_shield:
                break;
            case R.id.block_btn:
                // Returns RESULT_OK with a fixed extra before closing the screen the way Back
                // does.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("result_key", "result_value");
                setResult(RESULT_OK, resultIntent);
                super.onBackPressed();
                break;
            case R.id.music_buttom_cycle_mode:
                break;
            case R.id.music_buttom_list:
                startActivityForResult(new Intent(this, MusicListActivity.class), 1);
                break;
            case R.id.music_buttom_next:
                // Next, previous and play/pause are sent as keys 10, 8 and 9.
                DeviceCommands.sendKey(10);
                break;
            case R.id.music_buttom_per:
                DeviceCommands.sendKey(8);
                break;
            case R.id.music_buttom_play:
                // The icon flips at once from the local state, and a later refreshUi redraws it
                // from playInfo.
                playInfo.setState(playInfo.getState() == 1 ? 0 : 1);
                playButton.setImageResource(playInfo.getState() == 1 ? R.drawable.music_pause : R.drawable.music_play);
                DeviceCommands.sendKey(9);
                break;
            case R.id.yx_btn_list:
                startActivityForResult(new Intent(this, AP3768EQActivity_FY6.class), 10086);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.info("onConfigurationChanged:" + newConfig);
        // The activity is kept across the change, so the new layout is inflated by hand and all
        // views, listeners and the dialog are rebuilt.
        setContentView(R.layout.activity_music);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        DeviceCommands.setupActivity(this, false);
        // Must exist before initViews, which calls volumePanel.init().
        volumePanel = new FloatingVolumePanel(this);
        // Taken once, and every refreshUi reads this reference.
        playInfo = DspDataManager.getHandler().getPlayInfo();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DeviceCommands.sourceActive[4] = true;
    }

    /**
     * Seek bar moves are ignored, so dragging sends nothing; the bar only displays the position.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceCommands.applyOrientation(backgroundLayout, getResources().getConfiguration().orientation);
        refreshUi();
        // Hands this activity to ModeActivity as the receiver of device data each time it resumes.
        ModeActivity.setDataSender(this);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The device session stops only when the whole app has gone to the background. Moving to
        // another screen of the app keeps it running.
        if (!ModeActivity.isAppInForeground(this)) {
            DeviceCommands.stopSession();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
