/*
 * Shows a playback screen for one media source, chosen by the "MODE" string extra, and keeps it in
 * step with frames from the device. onResume stores that extra in the static mode field, registers
 * the activity as data receiver and, when the handler's current source matches the mode, fills the
 * screen from the shared MediaInfo and the SongInfo singleton. Type-1 frames refresh the screen
 * through refreshPlayerUi only when the device byte and the handler's current source both match
 * the mode. Type-6 frames update the equalizer label. Buttons send key codes through
 * DeviceCommands or open the equalizer and track-list screens, and a typed track number is sent as
 * a go-to-track command. The layout is inflated again on each configuration change, so initViews
 * must rebind every view each time.
 */
package com.ixvotix.treo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.audio.DspDataManager;
import app.audio.EqSettings;
import app.audio.ui.EqualizerModeDialog;
import app.audio.ui.RotationAnimator;
import app.eq.listener.OnDataListener;
import app.eq.listener.SongInfo;
import app.eq.model.MediaInfo;
import app.log.Logger;

import com.ixvotix.treo.view.FloatingVolumePanel;
import com.ixvotix.troe.R;

public class USBandSDActivity extends Activity
        implements  OnDataListener,  View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public ImageView listIcon ;
    public ImageView usbPreButton;
    public ImageView usbNextButton;
    private LinearLayout   id3Layout ;
    public int trackIndex = 0;
    public boolean mediaReady = false;
    /**
     * Static, so it is shared by every instance; it holds the localized source name from the
     * intent and is compared against string resources.
     */
    public static String mode = "";

    private EqualizerModeDialog modeSwitcher;
    private Button listButton ;
    public ImageView   cycleModeButton ;
    public ImageView   cycleModeButton2 ;
    public ImageView   prevButton ;
    public ImageView   playButton ;
    public ImageView   nextButton ;
    public TextView modeFileText ;

    public SeekBar progressBar  ;

    public TextView totalTimeText ;
    public TextView currentTimeText ;
    public TextView trackDisplayText ;
    public RelativeLayout backgroundLayout;
    private ImageView musicZImage;
    private ImageView albumImage2;
    private RotationAnimator albumRotator;
    public TextView singerText;
    public TextView albumText;
    public TextView songNameText;
    public TextView songTitleText;
    private EditText trackInput;
    public TextView progressShield ;
    private FloatingVolumePanel volumePanel;
    private MediaInfo mediaInfo;

    /**
     * Command template shared by every call; seekToTrack overwrites bytes 3 and 4 with the track
     * number, high byte first, before each send.
     */
    private static byte[] commandBuffer =  { 0x5a, 0x41, 0x02, 0x00, 0x00};

    /**
     * Empty input or a media with no tracks sends nothing. Input that does not parse as a number
     * is silently dropped by the catch, and zero or negative results are not sent.
     */
    private void seekToTrack(String trackText) {
        if(trackText.length() <= 0) {
            return;
        }
        if(mediaInfo.getTrackCount() <= 0) {
            return;
        }
        try {
            int trackTarget = Integer.valueOf(trackText);
            // Wrap the entered number into the range of available tracks.
            while (trackTarget > mediaInfo.getTrackCount()) {
                trackTarget = trackTarget - mediaInfo.getTrackCount();
            }
            if (trackTarget > 0) {
                // For example, track 300 is written as 0x01 and 0x2C.
                commandBuffer[3] = (byte) ((trackTarget >> 8) & 0xFF);
                commandBuffer[4] = (byte) (trackTarget & 0xFF);
                Toast.makeText(this, getString(R.string.goto_track) + trackTarget,
                        Toast.LENGTH_SHORT).show();
                DeviceCommands.sendData(commandBuffer);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Returns true in every case, so the ID3 layout is shown and the ID3 branch of refreshPlayerUi
     * depends only on SongInfo.
     */
    private boolean isId3Supported() {
        return true;
    }

    public void refreshPlayerUi() {
        // Starts from the static mode and replaces it with the name for device ids 1 to 5; any
        // other id keeps the stored name.
        String mode = this.mode;
        int deviceId = mediaInfo.getDevice();    // 设备ID
        switch (deviceId) {
            case 3:
                mode = getString(R.string.mode_disc);
                break;
            case 2:
                mode = getString(R.string.mode_usb);
                break;
            case 1:
                mode = getString(R.string.mode_sd);
                break;
            case 4:
                mode = getString(R.string.mode_local);
                break;
            case 5:
                mode = getString(R.string.mode_cloud);
                break;
        }
        // For example, track 3 of 20 is shown as "3/20".
        trackDisplayText.setText(mediaInfo.getCurrentTrack() + "/" + mediaInfo.getTrackCount());
        modeFileText.setText("" + mode);
        progressBar.setMax(mediaInfo.getTotalTime());
        // The hour format is chosen from the total time for both labels, so current and total
        // times share one layout.
        currentTimeText.setText("" + formatTime(mediaInfo.getCurrentTime(), mediaInfo.getTotalTime() >= 3600));
        totalTimeText.setText("" + formatTime(mediaInfo.getTotalTime(), mediaInfo.getTotalTime() >= 3600));
        progressBar.setProgress(mediaInfo.getCurrentTime());
        Logger.debug("setPlay status:" + mediaInfo.getPlayStatus());
        // Status 1 shows the pause icon, keeps the album image spinning, shows the second album
        // image and tilts musicZImage to -10 degrees. Any other status pauses the spin, hides that
        // image and tilts musicZImage to -25 degrees.
        if (mediaInfo.getPlayStatus() == 1) {
            playButton.setImageResource(R.drawable.music_pause);
            albumRotator.resume();
            albumRotator.start();
            albumImage2.setVisibility(View.VISIBLE);
            musicZImage.setRotation(-10);
        } else {
            albumImage2.setVisibility(View.GONE);
            albumRotator.pause();
            musicZImage.setRotation(-25);
            playButton.setImageResource(R.drawable.music_play);
        }
        updateCycleIcon(mediaInfo.getCycleMode());
        Logger.info(new StringBuilder().append("isSurpportId3()=").append(this.isId3Supported()).append
                (" AllListGetInfo.getInstance().isTitle_ready() = ").append(SongInfo.getInstance
                ().isParsed()).append("  mediaData.getCurrentPlayTime()>1").append(mediaInfo.getCurrentTime() > 1)
                .toString());
        Logger.info("music_song_name=" + SongInfo.getInstance().getTitle() +
                "music_song_title =" + SongInfo.getInstance().getArtist());
        Logger.info("music_album=" + SongInfo.getInstance().getGenre() +
                "music_singer =" + SongInfo.getInstance().getAlbum());

        // ID3 text is written only when SongInfo is marked parsed and more than one second has
        // played. The flag is then cleared, so later refreshes leave the text alone until
        // something marks it parsed again.
        if (this.isId3Supported() && (SongInfo.getInstance().isParsed()) && (mediaInfo
                .getCurrentTime() > 1) ) {
            songNameText.setText(SongInfo.getInstance().getTitle());
            songTitleText.setText(SongInfo.getInstance().getArtist());
            albumText.setText(SongInfo.getInstance().getGenre());
            singerText.setText(SongInfo.getInstance().getAlbum());

            SongInfo.getInstance().setParsed(false);
        }
    }

    /**
     * Maps the stored mode name to a source number (SD 6, USB 5, cloud 12, local 11, disc 2) and
     * compares it with the handler's current source; an unmatched name gives 0.
     */
    public boolean isCurrentModeActive() {
        int source = 0;
        if (this.mode.equals(getString(R.string.mode_sd))) {
            source = 6;
        } else if (this.mode.equals(getString(R.string.mode_usb))) {
            source = 5;
        }else if(this.mode.equals(getString(R.string.mode_cloud))) {
            source = 12;
        }else if (this.mode.equals(getString(R.string.mode_local))){
            source = 11;
        }else if (this.mode.equals(getString(R.string.mode_disc))){
            source = 2;
        }
        return source == DspDataManager.getHandler().getCurrentSource();
    }

    /**
     * Runs after each setContentView, so every view is looked up again. volumePanel must be created
     * before this runs.
     */
    public void initViews() {
        // Must run after setContentView so that findViewById sees the current layout; volumePanel
        // must already exist.
        this.volumePanel.init();
        mediaInfo = DspDataManager.getHandler().getMediaInfo();
        modeSwitcher = new EqualizerModeDialog(this);
        musicZImage = findViewById(R.id.music_z_image);
        musicZImage.setRotation(-30);
        // With the pivot at the top-left corner, the rotations set in refreshPlayerUi turn the
        // image around that corner.
        musicZImage.setPivotX(0);
        musicZImage.setPivotY(0);

        modeSwitcher.setListener(new EqualizerModeDialog.OnModeSelectedListener() {
            @Override
            public void onModeSelected(int resId) {
                listButton.setText(resId);
            }
        });

        ImageView musicAlbumImage = findViewById(R.id.music_album_image);
        listButton = findViewById(R.id.yx_btn_list);
        listButton.setOnClickListener(this);
        // The handler's equalizer mode indexes modeTextIds, so it must lie within that array.
        listButton.setText(modeSwitcher.modeTextIds[DspDataManager.getHandler().getEqMode()]);
        albumRotator = new RotationAnimator(musicAlbumImage);
        albumImage2 = findViewById(R.id.music_album_image2);

        ImageButton buttonBack =  findViewById(R.id.block_btn);
        buttonBack.setOnClickListener(this);

        progressShield = findViewById(R.id.Progress_shield);
        progressShield.setOnClickListener(this);

        backgroundLayout = findViewById(R.id.background_by);
        DeviceCommands.applyOrientation(backgroundLayout, this.getResources().getConfiguration().orientation);

        progressBar = findViewById(R.id.music_seekbar);
        progressBar.setOnSeekBarChangeListener(this);

        currentTimeText = findViewById(R.id.music_current_time);
        totalTimeText = findViewById(R.id.music_total_time);
        trackDisplayText = findViewById(R.id.music_track_display);
        singerText = findViewById(R.id.music_singer);
        albumText = findViewById(R.id.music_album);
        songNameText = findViewById(R.id.music_song_name);
        songTitleText = findViewById(R.id.music_song_title);
        cycleModeButton = findViewById(R.id.music_buttom_cycle_mode);
        cycleModeButton2 = findViewById(R.id.music_buttom_cycle_mode2);
        prevButton = findViewById(R.id.music_buttom_per);
        playButton = findViewById(R.id.music_buttom_play);
        nextButton = findViewById(R.id.music_buttom_next);
        trackInput = findViewById(R.id.editTextNumber);
        listIcon = findViewById(R.id.music_buttom_list);
        usbNextButton = findViewById(R.id.usb_buttom_next);
        usbPreButton =  findViewById(R.id.usb_buttom_pre);
        id3Layout = findViewById(R.id.layout_id3);
        // The track input is made visible and wired here only when isChip9Current is true; Done on
        // the keyboard sends the typed number.
        if (DspDataManager.isChip9Current()) {
            trackInput.setVisibility(View.VISIBLE);
            trackInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    Logger.debug("" + actionId + " done:" + textView.getText());
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        seekToTrack(textView.getText().toString());
                    }
                    return false;
                }
            });
        }

        // Group A chips hide the list icon. The check on listButtonMode below can still remove it
        // entirely whatever was set here.
        if (DspDataManager.isChipInGroupACurrent()) {
            listIcon.setVisibility(View.INVISIBLE);
        }else{
            listIcon.setVisibility(View.VISIBLE);
        }

        if (isId3Supported()) {
            id3Layout.setVisibility(View.VISIBLE);
        }else{
            id3Layout.setVisibility(View.INVISIBLE);
        }

        cycleModeButton.setOnClickListener(USBandSDActivity.this);
        cycleModeButton2.setOnClickListener(USBandSDActivity.this);
        prevButton.setOnClickListener(USBandSDActivity.this);
        playButton.setOnClickListener(USBandSDActivity.this);
        nextButton.setOnClickListener(USBandSDActivity.this);
        listIcon.setOnClickListener(USBandSDActivity.this);
        // Looked up here because onResume writes the mode name into it.
        modeFileText = findViewById(R.id.music_mode_file);
        if(EqSettings.listButtonMode != 1){
            listIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDataReceived(byte[] buffer, int type) {

        // In type-1 frames, byte 3 is the device id, read unsigned. Device 2 counts only while
        // mode holds the USB name; the same pairing holds for SD 1, disc 3, local 4 and cloud 5.
        if (type == 1) {
            int device = DeviceCommands.toUnsigned(buffer[3]);
            boolean isCurrent = (device == 1 && mode.equals(
                    getString(R.string.mode_sd))
                    || device == 2 && mode.equals(
                    getString(R.string.mode_usb)))
                    || (device == 5 && mode.equals(
                    getString(R.string.mode_cloud)))
                    || (device == 4 && mode.equals(
                    getString(R.string.mode_local)))
                    || (device == 3 && mode.equals(
                    getString(R.string.mode_disc)));

            if (isCurrent && isCurrentModeActive()) {
                refreshPlayerUi();
            }
        } else if (type == 6) {
            // Type-6 frames refresh the equalizer label when byte 3 is a supported chip id and
            // byte 4 is zero.
            if (DspDataManager.isSupportedChipId(buffer[3]) && DeviceCommands.toUnsigned(buffer[4]) == 0) {
                listButton.setText(modeSwitcher.modeTextIds[DspDataManager.getHandler().getEqMode()]);
            }
        }
    }

    /**
     * The second icon is reset to off on every call. Types 0 to 3 change only the first icon; type
     * 4 only lights the second and leaves the first as it was.
     */
    public void updateCycleIcon(int cycleType) {
        cycleModeButton2.setImageResource(R.drawable.music_cycle_sj_off);
        switch (cycleType) {
            case 0:
                cycleModeButton.setImageResource(R.drawable.music_cycle);
                break;
            case 1:
                cycleModeButton.setImageResource(R.drawable.music_cycle_single);
                break;
            case 2: //目录
                cycleModeButton.setImageResource(R.drawable.music_cycle_folder);
                break;

            case 3:
                cycleModeButton.setImageResource(R.drawable.music_notrandom);
                break;
            case 4:
                cycleModeButton2.setImageResource(R.drawable.music_cycle_sj_on);
                break;
            default:
                break;
        }
    }

    /**
     * For 3725 seconds: minutes 62, hours 1, seconds 5, then minutes 2, giving "01:02:05", or
     * "02:05" without hours.
     */
    public String formatTime(int value, boolean wideFormat) {
        int minutes = value / 60;
        int hours = minutes / 60;
        int seconds = value % 60;
        minutes = minutes % 60;
        if (wideFormat) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 10086 is the request code used when opening the equalizer screen; the label is refreshed
        // because the mode may have changed there.
        if (requestCode == 10086) {
            listButton.setText(modeSwitcher.modeTextIds[DspDataManager.getHandler().getEqMode()]);
        }
    }

    @Override
    public void onClick(View view) {
        Logger.debug("onClick:" + view);
        switch (view.getId()) {
            case R.id.block_btn:
                Intent intent =new Intent();
                intent.putExtra("result_key", "result_value");
                this.setResult(RESULT_OK, intent);
                super.onBackPressed();
                break;
            case R.id.music_buttom_cycle_mode:
                // Each playback button maps to a fixed key code sent to the device: 17 and 18 for
                // the two cycle buttons, 8 previous, 9 play, 10 next.
                DeviceCommands.sendKey(17);
                break;
            case R.id.music_buttom_cycle_mode2:
                DeviceCommands.sendKey(18);
                break;
            case R.id.music_buttom_per:
                DeviceCommands.sendKey(8);
                break;
            case R.id.music_buttom_play:
                DeviceCommands.sendKey(9);
                break;
            case R.id.music_buttom_next:
                DeviceCommands.sendKey(10);
                break;
            case R.id.yx_btn_list:
                this.startActivityForResult(new Intent(this, AP3768EQActivity_FY6.class),10086);
                break;
            case R.id.music_buttom_list:
                Intent listIntent =new Intent();
                // The list screen receives the current mode name; its result, under request code
                // 1, is not handled in onActivityResult.
                listIntent.putExtra("MODE", mode);
                listIntent.setClass(this, USBandSDListActivity.class);
                this.startActivityForResult(listIntent,1);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflating the layout again replaces every view, so initViews must bind them all anew.
        setContentView(R.layout.activity_usbandsd);
        // Marking the title as parsed lets the next refreshPlayerUi write the cached ID3 text into
        // the new, empty views.
        if(SongInfo.getInstance().getTitle().length() > 0){
            SongInfo.getInstance().setParsed(true);
        }
        Logger.warn("==onConfigurationChanged:" + SongInfo.getInstance().getTitle());
        initViews();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usbandsd);
        DeviceCommands.setupActivity(this, false);
        Logger.debug("onCreate..");
        // Created before initViews because initViews calls its init.
        volumePanel = new FloatingVolumePanel(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the flags for sources 5, 6, 12, 2 and 11, the same numbers isCurrentModeActive maps
        // the mode names to.
        DeviceCommands.sourceActive[5] = true;
        DeviceCommands.sourceActive[6] = true;
        DeviceCommands.sourceActive[12] = true;
        DeviceCommands.sourceActive[2] = true;
        DeviceCommands.sourceActive[11] = true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("onResume..:"+SongInfo.getInstance().getTitle());
        // Applied again on every resume, not only when the layout is built.
        DeviceCommands.applyOrientation(backgroundLayout, this.getResources().getConfiguration().orientation);

        ModeActivity.setDataSender(this);
        // The mode is read again from the launching intent on each resume, before any comparison
        // uses it.
        mode = getIntent().getStringExtra("MODE");
        modeFileText.setText(mode);

        // When the handler reports another source, the screen keeps only the mode name and is not
        // refreshed.
        if(!isCurrentModeActive()){
            return;
        }

        // A stored title is marked parsed so that the refresh below writes it into the views.
        if(SongInfo.getInstance().getTitle().length() > 0){
            Logger.debug("onResume.. set title ready");
            SongInfo.getInstance().setParsed(true);
        }
        refreshPlayerUi();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The session stops only when the app as a whole has left the foreground, so moving to
        // another screen of the app keeps it running.
        if(ModeActivity.isAppInForeground(this) == false) {
            DeviceCommands.stopSession();
        }

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
