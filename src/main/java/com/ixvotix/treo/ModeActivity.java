/*
 * Main screen for a connected audio device. A Bluetooth state listener tracks the connection, and
 * on connect a handler loop writes handshake codes until the device answers. Incoming bytes arrive
 * as message 100 on uiHandler, which is handed to the connected device. They pass a readiness gate
 * and go into parseIncomingBytes, which cuts 0xFF 0xAA length-prefixed frames and passes each one
 * to handlePacket. handlePacket updates DspDataManager-backed state, the source grid and the
 * volume panel, and forwards packets to the static DataReceiver and uiListener. A source tap first
 * sends a jump command; the device's ZS or ZB reply then opens the matching screen through
 * jumpToSource, gated by DeviceCommands.sourceActive latches that onResume re-arms.
 */
package com.ixvotix.treo;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sz.easyway.ewaylink.RemoteActivity;
import com.ixvotix.treo.view.FloatingVolumePanel;
import com.ixvotix.treo.view.VerticalSeekBar;
import com.ixvotix.troe.R;

import bluetooth.BtController;
import bluetooth.ConnectStateListener;
import bluetooth.DeviceState;

import app.audio.DspDataManager;

import java.util.ArrayList;
import java.util.List;

import app.eq.listener.ImageAdapter;
import app.eq.listener.OnDataListener;
import app.eq.listener.PlayerListener;
import app.eq.listener.SongInfo;

import location.LocationHelper;
import app.log.Logger;
import util.AppLog;
import model.EqModeItem;
import app.eq.table.PacketUtil;
import androidx.core.content.ContextCompat;
import app.eq.model.PlayInfo;
import app.init.AppInitializer;
import remote.RemoteKeys;
import androidx.core.app.ActivityCompat;

/**
 * 主页面，展示当前的连接状态,播放详细信息以及切换功能模式 ，调整音量等
 *
 */
public class ModeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    /**
     * When true, a source tap opens its screen at once instead of sending a jump and waiting for
     * the device reply. It also skips the idle-source guard in onItemClick and lets openEqualizer
     * run before the handshake completes.
     */
    public static boolean forceSourceSwitch;
    /**
     * Static gate so uiListener.onStart fires once per run of volume reports. handlePacket sets it
     * on the first qualifying type-5 packet, and a ZS or ZB report in the foreground clears it
     * while calling onStop.
     */
    public static boolean volumePanelShown;
    /**
     * Set once the device answers the handshake with a packet matching RemoteKeys.matchesBytes;
     * until then uiHandler drops incoming data and the handshake retries continue. It is cleared
     * on each new connection, on connection loss and in onDestroy, and being static it outlives a
     * recreated activity.
     */
    private static boolean deviceReady;
    /**
     * Handshake writes made for the current connection. It is reset to 0 when the connection
     * reaches state 3, and its parity picks the code for the next write.
     */
    private static int connectAttempts;
    /**
     * Registered in onCreate for media-scanner-finished broadcasts and unregistered in onDestroy,
     * guarded by receiverRegistered.
     */
    public static ScanMeidaReceiver scanMediaReceiver;
    /**
     * Backing list of the grid adapter. refreshModeList clears and refills this same list object,
     * so the adapter built in initViews keeps seeing it, and its positions are the positions
     * onItemClick and onItemLongClick receive.
     */
    private List<EqModeItem> modeItems = new ArrayList();
    private String deviceName = null;
    /**
     * Device from the last state-3 callback. isDeviceConnected reads its live state; it is nulled
     * on loss and closed and nulled in onDestroy.
     */
    private DeviceState connectedDevice = null;
    /**
     * True from the end of onCreate or from onResume until onPause. The connection-failure and
     * connection-loss callbacks show their toasts and open the picker only while it is true.
     */
    private boolean resumed = false;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Parallel to modeLabels: entry i of both arrays, together with entry i of the device's
     * source-enabled flags, describes one grid item. Both arrays have 18 entries, and
     * refreshModeList indexes the flags with the same i, so the two arrays must change together.
     */
    int[] modeIcons = new int[]{R.drawable.home_radio_btn, R.drawable.mode_disc, R.drawable.home_aux_btn,
            R.drawable.home_btmusic_btn, R.drawable.home_usb_btn, R.drawable.home_sd_btn, R.drawable.mode_tv, R.drawable.mode_ipad, R.drawable.mode_dab,
            R.drawable.mode_mobileconnection, R.drawable.mode_localmedia, R.drawable.mode_cloudmedia, R.drawable.home_qcd_btn, R.drawable.mode_aux2, R.drawable.mic_run, R.drawable.mode_tz, R.drawable.mode_gx,
            R.drawable.home_dsp_btn};
    /**
     * These label IDs are also the keys onItemClick switches on. A label with no matching case
     * there does nothing when tapped.
     */
    int[] modeLabels = new int[]{R.string.mode_radio, R.string.mode_disc, R.string.mode_aux,
            R.string.mode_bluetooth, R.string.mode_usb, R.string.mode_sd, R.string.mode_tv, R.string.mode_ipod, R.string.mode_dab,
            R.string.mode_mobile_internet, R.string.mode_local, R.string.mode_cloud, R.string.mode_Colorful_lights, R.string.mode_aux2, R.string.mode_mic, R.string.mode_tz, R.string.mode_gx,
            R.string.mode_Navigation};

    private GridView modeGrid;
    private ImageAdapter modeAdapter;
    private LocationHelper locationHelper;
    public LinearLayout backgroundLayout;
    private PlayInfo playInfo;
    private LinearLayout dspLayout, settingsLayout;
    private FloatingVolumePanel volumePanel;
    private Button powerButton;
    private Button btButton;
    private TextView btNameText;
    private TextView connectStatusText;
    private LinearLayout connectedLayout, musicControlsLayout;
    private ImageButton playPauseButton;
    private VerticalSeekBar bassBar, trebleBar;
    private TextView bassText, trebleText;
    private Button bluetoothModeButton, auxModeButton, aux2ModeButton, tzModeButton, gxModeButton;

    private LinearLayout disconnectedLayout = null;
    private ImageView logoImage = null;
    private VerticalSeekBar volumeBar = null;
    private TextView volumeText = null;
    private int[] eqLevels = new int[]{0, 0, 0};
    private int pendingSource = 0;
    /**
     * Last level seen in a type-5 report, with -1 meaning none seen yet. The first report only
     * records the level and does not pop up the volume panel.
     */
    private int lastVolume = -1;
    /**
     * Makes sure unregisterReceiver in onDestroy runs at most once after the registration in
     * onCreate.
     */
    private boolean receiverRegistered = false;

    // state of the incoming frame parser (0xFF 0xAA <length> <payload>)
    private byte[] frameBuffer;
    private byte lastByte;
    /**
     * 0 waits for 0xFF, 1 waits for 0xAA, 2 reads the length byte and 3 collects payload bytes. It
     * returns to 0 after each frame and on connect or loss, so a half-read frame from an earlier
     * link is dropped.
     */
    private int parseState = 0;
    private byte[] frameHeader = new byte[]{0, 0, 0, 0};
    private int bufferIndex = 0;
    /**
     * Payload length taken from the frame's length byte. frameBuffer is one slot longer because
     * slot 0 keeps the length byte itself.
     */
    public int frameLength = 0;

    /**
     * BtController state callbacks, registered in onCreate and removed in onDestroy. Only
     * onConnectStateChange acts; the add and remove callbacks are empty.
     */
    private ConnectStateListener connectListener = new ConnectStateListener() {
        @Override
        public void onDeviceAdded(DeviceState device) {
        }

        @Override
        public void onDeviceRemoved(DeviceState device) {
        }

        @Override
        public void onConnectStateChange(DeviceState device, int state) {
            AppLog.info("Remote onConnectStateChange:" + device.toString());
            // State 3 is the connected state, since isDeviceConnected tests the same value. Cases
            // 0 and 5 break out to updateConnectStatus(false). Case 3 updates the status itself
            // and returns, and case 4 and unknown states return without touching the status views.
            switch (state) {
                case 0:
                    DspDataManager.getHandler().setSourceMode(0);
                    // BTClientActivity.disconnectHandled is shared with the picker screen. While
                    // it stays set, repeated state-0 callbacks do not resend the source command or
                    // reopen the picker.
                    if (!BTClientActivity.disconnectHandled) {
                        DeviceCommands.sendSourceCommand(null, true);
                        BTClientActivity.disconnectHandled = true;
                        Logger.debug("show location view:" + locationHelper.isShowingLocationView());
                        // The picker is never opened over the location view.
                        if (!locationHelper.isShowingLocationView()) {
                            openDevicePicker();
                        }
                    }
                    break;
                case 3:
                    // The device is registered globally and given this handler so its data arrives
                    // as message 100. Handshake and parser state are reset so that bytes from an
                    // earlier connection cannot join a new frame.
                    DeviceCommands.setConnectedDevice(device);
                    connectedDevice = device;
                    connectedDevice.setHandler(uiHandler);
                    connectAttempts = 0;
                    deviceReady = false;
                    SongInfo.getInstance().clearCaches();
                    frameLength = 0;
                    parseState = 0;
                    DspDataManager.getHandler().setSourceMode(0);
                    // Removing any pending message 9 first keeps a single handshake loop running.
                    // The first write goes out 1000 ms after connecting.
                    uiHandler.removeMessages(9);
                    uiHandler.sendEmptyMessageDelayed(9, 1000);
                    // An empty name triggers a name request. The equals call expects getName to
                    // return non-null.
                    if (device.getName().equals("")) {
                        device.requestDeviceName();
                    }

                    updateConnectStatus(true);
                    Toast.makeText(ModeActivity.this, ModeActivity.this.getString(R.string.Connected_to), Toast.LENGTH_SHORT).show();
                    return;
                case 4:
                    // A failed connection attempt only shows the toast and opens the picker while
                    // the screen is resumed; in the background it is silent.
                    if (resumed) {
                        showToast(R.string.Unable_to_connect_device);
                        openDevicePicker();
                    }
                    return;
                case 5:
                    // The device is disconnected and dropped, readiness and song caches cleared,
                    // the parser reset and local playback paused. A fixed five-byte array is then
                    // pushed to DataReceiver with type 5.
                    device.disconnect();
                    connectedDevice = null;
                    deviceReady = false;
                    SongInfo.getInstance().clearCaches();
                    frameLength = 0;
                    parseState = 0;
                    if (DeviceCommands.mediaPlayer.isPlaying()) {
                        DeviceCommands.pausePlayback();
                    }
                    DspDataManager.getHandler().setSourceMode(0);
                    if (DataReceiver != null) {
                        DataReceiver.onDataReceived(new byte[]{3, 1, 11, 0, 0}, 5);
                    }
                    // The global device is cleared, and the loss toast and picker appear, only
                    // while resumed. The status views are updated either way after the break.
                    if (resumed) {
                        DeviceCommands.setConnectedDevice(null);
                        showToast(R.string.Device_connection_was_lost);
                        if (!locationHelper.isShowingLocationView()) {
                            openDevicePicker();
                        }
                    }
                    break;
                default:
                    return;
            }

            updateConnectStatus(false);
        }
    };
    /**
     * Built with the no-argument constructor on the main thread, so it runs on that looper. The
     * device posts to it after receiving it in the state-3 callback, and this activity posts
     * messages 8, 9 and 10 itself.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 4:
                    // Sends the connect command and records the device name carried in the
                    // "device_name" extra.
                    DeviceCommands.sendData(DeviceCommands.connectCommand);
                    deviceName = message.getData().getString("device_name");
                    Toast.makeText(ModeActivity.this.getApplicationContext(), getString(R.string.Connected_to), Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    // Shows the text carried in the "toast" extra.
                    Toast.makeText(ModeActivity.this.getApplicationContext(), message.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                case 11:
                    Logger.debug("TemporarilySaveData.getInstance().getCurrentSourceMode():" + DspDataManager.getHandler().getCurrentSource()
                            + " Utils.Mode_Activty.size():" + DeviceCommands.modeActivities.size());
                    DeviceCommands.modeActivities.size();
                    // Refreshes the chip 88/89 source buttons. Message 8 is scheduled ten seconds
                    // after onResume once the device is ready, and onPause cancels it.
                    if (DspDataManager.isChip88Or89()) {
                        updateModeButtons();
                    }
                    DspDataManager.getHandler().getCurrentSource();
                    break;
                case 9:
                    AppLog.info("write connect...");
                    // Handshake loop: even attempt counts write altCode, odd ones write initCode,
                    // one write every 2500 ms. Counts 0 to 9 give ten alternating writes, the last
                    // about 1000 + 9 × 2500 = 23500 ms after connecting, and at a count of 10 no
                    // retry is scheduled. A matching reply sets deviceReady and removes message 9,
                    // which ends the loop early.
                    if (!deviceReady) {
                        if (connectAttempts % 2 == 1) {
                            byte[] b = RemoteKeys.initCode;
                            AppLog.info("write connect..." + AppLog.toHex(b));
                            DeviceCommands.sendRaw(b);
                        } else {
                            byte[] b = RemoteKeys.altCode;
                            AppLog.info("write connect..." + AppLog.toHex(b));
                            DeviceCommands.sendRaw(b);
                        }
                        ++connectAttempts;
                        if (connectAttempts < 10) {
                            this.sendEmptyMessageDelayed(9, 2500);
                        }
                    }
                    break;
                case 10:
                    openDevicePicker();
                    break;
                case 100:
                    // A data message with arg1 of -1 is dropped without parsing.
                    if (message.arg1 == -1) {
                        return;
                    }

                    byte[] pkt = (byte[]) message.obj;
                    // Readiness gate before parsing. A reply whose text matches
                    // RemoteKeys.matchesString switches to the remote screen and finishes this
                    // one. A reply matching matchesBytes marks the device ready and falls through,
                    // so the same bytes are parsed too. Anything else is dropped while not ready.
                    if (!deviceReady) {
                        // Decoded with the platform default charset only to test the text form of
                        // the reply.
                        String text = new String(pkt);
                        if (RemoteKeys.matchesString(text)) {
                            AppInitializer.getInstance().setReady(false);
                            AppLog.info("is surpport device..");
                            this.removeMessages(9);
                            openRemote();
                            return;
                        } else {
                            if (!RemoteKeys.matchesBytes(pkt)) {
                                return;
                            }
                            AppInitializer.getInstance().setReady(false);
                            deviceReady = true;
                            this.removeMessages(9);

                            updateMainView();
                        }
                    }

                    parseIncomingBytes(pkt, pkt.length);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Static listener fed by handlePacket with onStart, onData and onStop. The volume-panel
     * updates for type 5 also run only while it is set.
     */
    public static void setUiListener(PlayerListener listener) {
        uiListener = listener;
    }

    private void updateMainView() {
        Logger.debug("show main:" + isDeviceConnected() + " locationHelper.showLocationView():" + locationHelper.isShowingLocationView());
        // By Java precedence the test is (connected and source nonzero) or location view not
        // showing. So with no location view the main branch runs even while disconnected, and the
        // disconnected branch runs only under the location view.
        if (isDeviceConnected() && DspDataManager.getHandler().getCurrentSource() != 0 || !locationHelper.isShowingLocationView()) {
            // In the main branch a foreground app sets up the DeviceCommands session for this
            // activity; a background one stops it.
            if (isAppInForeground(this)) {
                DeviceCommands.setupActivity(this, false);
            } else {
                DeviceCommands.stopSession();
            }

            // Chip 88/89 shows its own panel of input buttons and bars in place of the source
            // grid.
            if (DspDataManager.isChip88Or89()) {
                connectedLayout.setVisibility(View.VISIBLE);
                modeGrid.setVisibility(View.GONE);
            } else {
                if (connectedLayout != null) {
                    connectedLayout.setVisibility(View.GONE);
                }

                Logger.debug(" 5301 gone...");
                modeGrid.setVisibility(View.VISIBLE);
            }
        } else {
            DeviceCommands.stopSession();
            modeGrid.setVisibility(View.GONE);
            disconnectedLayout.setVisibility(View.VISIBLE);
            if (DspDataManager.isChip88Or89()) {
                connectedLayout.setVisibility(View.GONE);
            }
        }
    }

    public class ScanMeidaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The refresh runs only for the scanner-finished action. The filter registered in
            // onCreate admits that action alone, for file-scheme data.
            if (!Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action) && Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                DeviceCommands.refreshMediaList(context);
            }
        }
    }

    /**
     * With no known map app installed, a plain alert is shown. Otherwise a bottom sheet lists the
     * found apps, and a tapped row goes to onMapItemClicked together with the same list.
     */
    private void showMapChooser() {
        List<String> mapApps = getMapApps();
        if (mapApps.isEmpty()) {
            new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("").setMessage("NO MAPS").setPositiveButton("OK", null).show();
        } else {
            com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
            dialog.setContentView(R.drawable.bottom_sheet_layout);
            ListView listView = dialog.findViewById(R.id.lv_maps);
            ArrayAdapter<String> adapter = new ModeListAdapter(this, mapApps);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id) -> onMapItemClicked(mapApps, dialog, parent, view, position, id));
            dialog.show();
        }
    }

    /**
     * The power button is visible only while the device reports standby. It is refreshed on
     * type-11 status packets, in onResume and after a configuration change.
     */
    private void updatePowerButton() {
        Logger.debug("===show power:" + DspDataManager.getInstance().getStandby());
        if (DspDataManager.getInstance().getStandby()) {
            Logger.debug("====show power===");
            powerButton.setVisibility(View.VISIBLE);
        } else {
            Logger.debug("====hide power===");
            powerButton.setVisibility(View.GONE);
        }
    }


    private void showToast(int msgId) {
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Without the runtime permissions only the permission request is made. The grant callback does
     * not open the picker, so it opens on a later attempt.
     */
    private void openDevicePicker() {
        if (this.hasBluetoothPermissions()) {
            Intent pickerIntent = new Intent(this, BTClientActivity.class);
            startActivityForResult(pickerIntent, 10086);
        } else {
            requestBluetoothPermissions();
        }
    }

    /**
     * The equalizer screen is chosen by chip type, and the first matching test wins. Chips 0 to 3
     * get EQ3Activity; otherwise chip 4, chip 66, chip 5 or group A or legacy, chip 65 and chip 6
     * are tried in that order. A chip matching none leaves intent null, and nothing starts.
     */
    private void openEqualizer() {
        if (deviceReady || forceSourceSwitch) {
            Intent intent = null;
            Logger.info("chipType:" + DspDataManager.getChipId());
            if (!DspDataManager.isChip0() && !DspDataManager.isChip1() && !DspDataManager.isChip2() && !DspDataManager.isChip3()) {
                if (DspDataManager.isChip4()) {
                    intent = new Intent(this, EQ2Activity.class);
                } else if (DspDataManager.isChip66()) {
                    intent = new Intent(this, AP3768EQActivity_FY6.class);
                } else if (DspDataManager.isChip5() || DspDataManager.isChipInGroupACurrent() || DspDataManager.isLegacyChip()) {
                    intent = new Intent(this, AP3768EQActivity_FY6.class);
                } else if (DspDataManager.isChip65()) {
                    intent = new Intent(this, FY5_EQActivity.class);
                } else if (DspDataManager.isChip6()) {
                    intent = new Intent(this, EQActivity.class);
                }
            } else {
                intent = new Intent(this, EQ3Activity.class);
            }

            if (intent != null) {
                this.startActivityForResult(intent, 10086);
            }

        }
    }

    /**
     * Remote mode is flagged before RemoteActivity starts. Finishing this activity removes it from
     * the back stack.
     */
    private void openRemote() {
        AppInitializer.getInstance().setRemoteMode(true);
        Intent intent = new Intent(this, RemoteActivity.class);
        this.startActivityForResult(intent, 10086);
        this.finish();
    }

    private void openSwcKeyLearn() {
        Intent intent = new Intent(this, SwcKeyLearnActivity.class);
        this.startActivityForResult(intent, 10086);
    }

    /**
     * Marks the button of the current source as selected: 4, 13, 3, 15 or 16. The music controls
     * appear only for source 4, and INVISIBLE rather than GONE keeps their space in the layout.
     */
    private void updateModeButtons() {
        int current = DspDataManager.getHandler().getCurrentSource();
        bluetoothModeButton.setSelected(current == 4);
        aux2ModeButton.setSelected(current == 13);
        auxModeButton.setSelected(current == 3);
        tzModeButton.setSelected(current == 15);
        gxModeButton.setSelected(current == 16);
        Logger.debug("current mode:" + current);
        if (current == 4) {
            musicControlsLayout.setVisibility(View.VISIBLE);
        } else {
            musicControlsLayout.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Copies the main, bass and treble levels and their maxima from the DSP handler into the three
     * bars and their labels. It is reached from type-6 packets whose pkt[4] is 2, 3 or 10.
     */
    private void updateSeekBars() {
        DspDataManager.getInstance();
        volumeBar.setMax(DspDataManager.getHandler().getMainVolumeMax());
        DspDataManager.getInstance();
        volumeBar.setProgress(DspDataManager.getHandler().getMainVolume());
        DspDataManager.getInstance();
        bassBar.setMax(DspDataManager.getHandler().getLowVolumeMax());
        DspDataManager.getInstance();
        bassBar.setProgress(DspDataManager.getHandler().getLowVolume());
        DspDataManager.getInstance();
        trebleBar.setMax(DspDataManager.getHandler().getHighVolumeMax());
        DspDataManager.getInstance();
        trebleBar.setProgress(DspDataManager.getHandler().getHighVolume());
        DspDataManager.getInstance();
        trebleText.setText("" + DspDataManager.getHandler().getHighVolume());
        DspDataManager.getInstance();
        bassText.setText("" + DspDataManager.getHandler().getLowVolume());
        DspDataManager.getInstance();
        volumeText.setText("" + DspDataManager.getHandler().getMainVolume());
    }

    /**
     * Play state 1 shows the pause icon and any other state the play icon. playInfo is the object
     * fetched in initViews or replaced by the last ZS report.
     */
    private void updatePlayStatus() {
        Logger.debug("updatePlayStatus:" + this.playInfo.getState());
        int playState = this.playInfo.getState();
        playPauseButton.setBackgroundResource(playState == 1 ? R.drawable.music_pause : R.drawable.music_play);
    }

    /**
     * Every source tap in the grid goes through here into jumpToSource.
     */
    private void selectSource(int source, boolean sendJump) {
        if (!DeviceCommands.sourceActive[source]) {
            DeviceCommands.sourceActive[source] = false;
        }

        this.jumpToSource(source, sendJump);
    }

    /**
     * Already granted permissions go straight to onPermissionGranted. The rest are requested in a
     * single dialog with code 111, which onRequestPermissionsResult matches.
     */
    private void requestBluetoothPermissions() {
        String[] perms = new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"};
        ArrayList<String> needed = new ArrayList<>();

        for (int perm = 0; perm < 2; ++perm) {
            String name = perms[perm];
            if (ContextCompat.checkSelfPermission(this, name) == PackageManager.PERMISSION_GRANTED) {
                this.onPermissionGranted(name);
            } else {
                needed.add(name);
                Logger.debug("permisstion:" + name);
            }
        }

        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[needed.size()]), 111);
        }
    }

    /**
     * Probes four map packages in a fixed order. The returned labels are the only link back to
     * each route launcher, because onMapItemClicked compares them as text.
     */
    private List<String> getMapApps() {
        ArrayList<String> maps = new ArrayList<>();
        PackageManager pm = this.getPackageManager();

        if (isPackageInstalled("com.tencent.map", pm)) {
            maps.add(getString(R.string.mode_qqmps));
        }

        if (isPackageInstalled("com.baidu.BaiduMap", pm)) {
            maps.add(getString(R.string.mode_baidumap));
        }

        if (isPackageInstalled("com.google.android.apps.maps", pm)) {
            maps.add(getString(R.string.mode_googlemap));
        }

        if (isPackageInstalled("com.autonavi.minimap", pm)) {
            maps.add(getString(R.string.mode_minimap));
        }

        return maps;
    }

    private void initLocationHelper() {
        locationHelper = new LocationHelper(this);

    }

    /**
     * Returns true only if a process named after this package has foreground importance; a null
     * process list counts as background. This decides whether ZS/ZB reports open screens and
     * whether onStop stops the session.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName()) && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs both a device object and its live state 3; a leftover connectedDevice in any other
     * state counts as disconnected.
     */
    public boolean isDeviceConnected() {
        return this.connectedDevice != null && this.connectedDevice.getConnectionState() == 3;
    }

    private boolean hasBluetoothPermissions() {
        // Below API 31 the Bluetooth runtime permissions do not exist, so the check passes. From
        // API 31, both CONNECT and SCAN must be granted.
        return Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A missing package surfaces as NameNotFoundException and is reported as false.
     */
    private boolean isPackageInstalled(String pkg, PackageManager pm) {
        try {
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The tapped label is compared against the four map labels to pick a route launcher. The sheet
     * is dismissed whatever matched.
     */
    private void onMapItemClicked(List<String> mapApps, com.google.android.material.bottomsheet.BottomSheetDialog dialog, AdapterView<?> parent, View view, int position, long id) {
        String selected = mapApps.get(position);
        if (selected.equals(getString(R.string.mode_qqmps))) {
            openQqMapRoute();
        } else if (selected.equals(getString(R.string.mode_baidumap))) {
            openBaiduRoute();
        } else if (selected.equals(getString(R.string.mode_googlemap))) {
            openGoogleRoute();
        } else if (selected.equals(getString(R.string.mode_minimap))) {
            openAmapRoute();
        }

        dialog.dismiss();
    }

    /**
     * Only logs. The location case takes no action, and a Bluetooth grant does not reopen the
     * picker.
     */
    private void onPermissionGranted(String permission) {
        Logger.info("onPermissionGranted:" + permission);
        switch (permission) {
            case "android.permission.ACCESS_FINE_LOCATION":
                break;
        }

    }

    /**
     * Each route launcher fires ACTION_VIEW with a fixed URI in that app's scheme. startActivity
     * throws ActivityNotFoundException if nothing resolves it, so these are offered only for apps
     * getMapApps found installed.
     */
    private void openAmapRoute() {
        Intent amapIntent = new Intent("android.intent.action.VIEW", Uri.parse("amapuri://route/plan/show/driving?sourceApplication=YourAppId&slat=起点纬度&slon=起点经度&sname=起点名称&dlat=终点纬度&dlon=终点经度&dname=终点名称&dev=0&t=0"));
        startActivity(amapIntent);
    }

    private void openBaiduRoute() {
        Intent baiduIntent = new Intent("android.intent.action.VIEW", Uri.parse("baidumap://map/direction?origin=我的位置&destination=目的地&mode=driving&src=YourAppId"));
        startActivity(baiduIntent);
    }

    private void openGoogleRoute() {
        Intent googleIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.google.com/maps/dir/?api=1&origin=我的位置&destination=目的地&travelmode=driving"));
        startActivity(googleIntent);
    }

    private void openQqMapRoute() {
        Intent qqIntent = new Intent("android.intent.action.VIEW", Uri.parse("qqmap://map/routeplan?type=drive&from=我的位置&to=目的地&policy=0&referer=YourAppId"));
        startActivity(qqIntent);
    }

    /**
     * Dispatches one frame. pkt[0] is the length byte, and bytes 1 and 2, read as text, name the
     * command, which PacketUtil.mapCommand turns into a type. A frame with a one-byte payload has
     * pkt length 2 and is ignored.
     */
    private void handlePacket(byte[] pkt) {
        if (deviceReady) {
            if (pkt != null) {
                if (pkt.length > 2) {

                    String command = new String(pkt, 1, 2);
                    int type = PacketUtil.mapCommand(command);
                    // Every frame longer than two bytes is stored in DeviceCommands before any
                    // dispatch, ZS and ZB included.
                    DeviceCommands.storePacket(type, pkt);
                    // ZS and ZB are source reports handled in the else branch; every other command
                    // branches on its mapped type.
                    if (!command.equals("ZS") && !command.equals("ZB")) {
                        if (type == 5) {
                            // onStart is sent at most once until a ZS/ZB report clears
                            // volumePanelShown. It is sent only while the app is in the foreground
                            // and the main source flag is non-zero.
                            if (!volumePanelShown && isAppInForeground(this) && DspDataManager.getHandler().getMainSourceFlag() != 0) {
                                volumePanelShown = true;
                                if (uiListener != null) {
                                    uiListener.onStart();
                                }
                            }

                            // onData, the volume panel update and the level tracking all run only
                            // while uiListener is set.
                            if (uiListener != null) {
                                uiListener.onData(pkt, type);
                                volumePanel.onData(pkt, type);
                                Logger.info("音量数据 :" + AppLog.toHex(pkt) + "  " + this.lastVolume);
                                // pkt[0] is the length byte, so only five-byte payloads carry a
                                // level at pkt[3]. Trace: a first report of 12 records 12 without
                                // the panel, a repeat of 12 does nothing, and 13 shows the panel
                                // and records 13.
                                if (pkt[0] == 5) {
                                    if (this.lastVolume == -1) {
                                        this.lastVolume = pkt[3];
                                    }

                                    if (this.lastVolume != pkt[3]) {
                                        this.lastVolume = pkt[3];
                                        volumePanel.setVolumeVisible(true);
                                    }
                                }
                            }
                        } else if (type == 11) {
                            // Status reports update the standby state first, so updatePowerButton
                            // reads the new value.
                            DspDataManager.getInstance().parseStatus(pkt);
                            updatePowerButton();
                        } else if (type == 6 && DspDataManager.isChip88Or89()) {
                            // Type 6 on chip 88/89 redraws the bars only when the frame is longer
                            // than six bytes and pkt[4] is 2, 3 or 10.
                            if (pkt.length > 6) {
                                int value = pkt[4];
                                if (value == 2 || value == 3 || value == 10) {
                                    updateSeekBars();
                                }
                            }
                        } else if (type == 10 && DspDataManager.isChip88Or89()) {
                            updatePlayStatus();
                        } else if (type == 1) {
                            Logger.debug("isUsbIn2:" + DspDataManager.getHandler().getMediaInfo().isInserted());
                            // Type 1 pushes the inserted flag from the handler's media info to the
                            // grid adapter.
                            modeAdapter.setUsbIn(DspDataManager.getHandler().getMediaInfo().isInserted());
                        } else if (type == 4) {
                            AppLog.info("shouyinshuju2222:" + AppLog.toHex(pkt));
                            // Type 4 is keyed on pkt[3] read unsigned. 4 sets stereoMode and 5
                            // sets localMode from pkt[4]. 3 sets balance from pkt[4], fader from
                            // pkt[5] and the mode flag from the low bit of pkt[7].
                            if (DeviceCommands.toUnsigned(pkt[3]) == 4) {
                                DspDataManager.getHandler().stereoMode = pkt[4];
                            } else if (DeviceCommands.toUnsigned(pkt[3]) == 5) {
                                DspDataManager.getHandler().localMode = pkt[4];
                            } else if (DeviceCommands.toUnsigned(pkt[3]) == 3) {
                                DspDataManager.getHandler().getCarSettings().setBalance(pkt[4]);
                                DspDataManager.getHandler().getCarSettings().setFader(pkt[5]);
                                DspDataManager.getInstance().setModeFlag(pkt[7] & 1);
                            }
                        }
                    } else {

                        // The grid is rebuilt from the new enable flags, then the source command
                        // is resent while the current source's latch is still armed. The current
                        // source must be a valid index into sourceActive.
                        refreshModeList();
                        modeAdapter.notifyDataSetChanged();
                        Logger.verbose("currentSoruce:" + DspDataManager.getHandler().getCurrentSource());
                        if (DeviceCommands.sourceActive[DspDataManager.getHandler().getCurrentSource()]) {
                            DeviceCommands.sendSourceCommand(null, true);
                        }

                        // In the background neither onStop nor a screen jump happens, and
                        // volumePanelShown stays set.
                        if (isAppInForeground(this)) {
                            if (uiListener != null) {
                                volumePanelShown = false;
                                uiListener.onStop();
                            }

                            uiHandler.removeMessages(11);
                            Logger.debug("当前数据源：" + DspDataManager.getHandler().getCurrentSource());
                            // This is where a source chosen from the grid opens its screen.
                            // onItemClick only sends the jump command, and the device's ZS/ZB
                            // reply triggers jumpToSource with sendJump false. While the app is
                            // in the background, no screen is started.
                            jumpToSource(DspDataManager.getHandler().getCurrentSource(), false);
                        }

                        // Only ZS replaces playInfo with the latest play info and
                        // re-evaluates the main layout. ZB does not.
                        if (command.equals("ZS")) {
                            playInfo = DspDataManager.getHandler().getPlayInfo();
                            this.updateMainView();
                        }
                    }

                    // Forwarded to DataReceiver only when longer than four bytes. This applies to
                    // every command, ZS and ZB included.
                    if (DataReceiver != null && pkt.length > 4) {
                        DataReceiver.onDataReceived(pkt, type);
                    }

                }
            }
        } else if (pkt != null && RemoteKeys.matchesBytes(pkt)) {
            deviceReady = true;
            this.updateMainView();
        }
    }

    private void updateConnectStatus(boolean connected) {
        if (connected && connectedDevice != null) {
            String name = connectedDevice.getName();
            // The "(APP)" marker is removed from the device name before it is shown.
            name = name.replace("(APP)", "");
            connectStatusText.setText(name);
            btButton.setBackground(getResources().getDrawable(R.drawable.home_bt_d));
        } else {
            btButton.setBackground(getResources().getDrawable(R.drawable.home_bt_n));
            connectStatusText.setText("");
        }
    }

    /**
     * Registers the receiver of parsed packets and starts the DeviceCommands session again.
     */
    public static void setDataSender(OnDataListener listener) {

        DataReceiver = listener;
        DeviceCommands.startSession();
    }

    public static OnDataListener DataReceiver;
    public static PlayerListener uiListener;

    /**
     * Switches to a source. With sendJump true, the jump command goes to the device and no
     * screen opens. With false, the matching screen starts with request code 1. source must be a
     * valid index into sourceActive.
     */
    public void jumpToSource(int source, boolean sendJump) {
        Logger.debug("JumpCurrentSource:" + source);

        if (sendJump) {
            // jumpCommand is a shared array whose byte 2 is overwritten with the source before
            // each send, so the source value must fit in a byte.
            DeviceCommands.jumpCommand[2] = (byte) source;
            DeviceCommands.sendData(DeviceCommands.jumpCommand);
        }

        Logger.info(sendJump + " Action_finish " + source + " " + DeviceCommands.sourceActive[source]);
        // sourceActive works as a one-shot latch per source. onResume arms all of them; the first
        // jumpToSource(source, false) for a nonzero source opens its screen and clears the latch,
        // so later ZS/ZB reports do not reopen it until the next onResume. Source 0 is never
        // cleared.
        if (DeviceCommands.sourceActive[source]) {
            DeviceCommands.sendSourceCommand(null, true);
            // Local playback is paused when switching to any source except 4.
            if (source != 4) {
                if (DeviceCommands.mediaPlayer.isPlaying()) {
                    DeviceCommands.pausePlayback();
                }
            }

            if (!sendJump) {
                if (source != 0) {
                    DeviceCommands.sourceActive[source] = false;
                }
                Logger.debug(" action====");
                uiHandler.removeMessages(11);
                Intent intent = null;
                // Sources with no case here, such as 7, 8 and 10, leave intent null: the latch is
                // cleared but no screen opens.
                switch (source) {
                    case 1:
                        intent = new Intent(this, RadioActivity.class);
                        break;
                    case 2:
                        intent = new Intent();
                        intent.putExtra("MODE", getString(R.string.mode_disc));
                        intent.setClass(this, USBandSDActivity.class);
                        break;
                    case 3:
                        // On chip 88/89, inputs 3, 4, 13, 15 and 16 live on the main panel. The
                        // source mode is set locally, the latch re-armed and the buttons refreshed
                        // instead of opening a screen.
                        if (DspDataManager.isChip88Or89()) {

                            DeviceCommands.sourceActive[source] = true;
                            DspDataManager.getHandler().setSourceMode(3);
                            this.updateModeButtons();
                            return;
                        }

                        intent = new Intent(this, AUXActivity.class);
                        intent.putExtra("MODE", getString(R.string.mode_aux));
                        intent.putExtra("imgId", R.drawable.avin2);
                        break;
                    case 4:
                        if (DspDataManager.isChip88Or89()) {

                            DeviceCommands.sourceActive[source] = true;
                            DspDataManager.getHandler().setSourceMode(4);
                            updateModeButtons();
                            return;
                        }
                        intent = new Intent(this, MusicActivity.class);
                        break;
                    case 5:
                        intent = new Intent();
                        intent.putExtra("MODE", getString(R.string.mode_usb));
                        intent.setClass(this, USBandSDActivity.class);
                        break;
                    case 6:
                        intent = new Intent();
                        intent.putExtra("MODE", getString(R.string.mode_sd));
                        intent.setClass(this, USBandSDActivity.class);
                        break;
                    case 9:
                        intent = new Intent(this, DabActivity.class);
                        break;
                    case 11:
                        intent = new Intent();
                        intent.putExtra("MODE", getString(R.string.mode_local));
                        intent.setClass(this, USBandSDActivity.class);
                        break;
                    case 12:
                        intent = new Intent();
                        intent.putExtra("MODE", getString(R.string.mode_cloud));
                        intent.setClass(this, USBandSDActivity.class);
                        break;
                    case 13:
                        if (DspDataManager.isChip88Or89()) {

                            DeviceCommands.sourceActive[source] = true;
                            DspDataManager.getHandler().setSourceMode(13);
                            this.updateModeButtons();
                            return;
                        }

                        intent = new Intent(this, AUXActivity.class);
                        intent.putExtra("MODE", getString(R.string.mode_aux2));
                        intent.putExtra("imgId", R.mipmap.input_car);
                        break;
                    case 14:
                        intent = new Intent(this, AUXActivity.class);
                        intent.putExtra("MODE", getString(R.string.mode_mic));
                        intent.putExtra("imgId", R.mipmap.input_mic);
                        break;
                    case 15:
                    case 16:
                        if (DspDataManager.isChip88Or89()) {

                            DeviceCommands.sourceActive[source] = true;
                            DspDataManager.getHandler().setSourceMode(source);
                            this.updateModeButtons();
                            return;
                        }

                        intent = new Intent(this, AUXActivity.class);
                        int imgId;
                        if (source == 16) {
                            intent.putExtra("MODE", getString(R.string.mode_gx));
                            imgId = R.mipmap.input_gx;
                        } else {
                            intent.putExtra("MODE", getString(R.string.mode_tz));
                            imgId = R.mipmap.input_tz;
                        }

                        intent.putExtra("imgId", imgId);
                }

                if (intent != null) {
                    // Request code 1 makes onActivityResult hide the volume panel when the source
                    // screen returns.
                    startActivityForResult(intent, 1);
                }

            }
        }
    }

    /**
     * Byte-at-a-time state machine. parseState, frameBuffer and bufferIndex persist between calls,
     * so a frame split over several messages is still assembled. Only the first length entries of
     * bytes are read.
     */
    public void parseIncomingBytes(byte[] bytes, int length) {

        Logger.debug("byte len:" + length + ":" + AppLog.toHex(bytes));

        for (int i = 0; i < length; ++i) {
            byte c = (byte) (bytes[i] & 255);
            this.lastByte = c;
            switch (this.parseState) {
                case 0:
                    // -1 and -86 are the signed byte values of 0xFF and 0xAA.
                    if (c != -1) {
                        this.parseState = 0;
                    } else {
                        this.frameHeader[this.parseState] = c;
                        ++this.parseState;
                    }
                    break;
                case 1:
                    if (c != -86) {
                        this.parseState = 0;
                    } else {
                        this.frameHeader[this.parseState] = c;
                        ++this.parseState;
                    }
                    break;
                case 2:
                    this.frameHeader[this.parseState] = c;
                    ++this.parseState;
                    // Trace FF AA 03 x y z: the length byte 3 makes a four-byte buffer [3,_,_,_]
                    // with bufferIndex 1. x and y fill slots 1 and 2, then z arrives with
                    // bufferIndex 3 equal to frameLength and fills slot 3, and [3,x,y,z] goes to
                    // handlePacket. A length of zero drops the frame at once.
                    this.frameLength = c & 255;
                    if (this.frameLength > 0) {
                        this.frameBuffer = new byte[this.frameLength + 1];
                        this.frameBuffer[0] = c;
                        this.bufferIndex = 1;
                    } else {
                        this.parseState = 0;
                    }
                    break;
                case 3:
                    if (this.bufferIndex == this.frameLength) {
                        this.frameBuffer[this.bufferIndex] = c;
                        this.handlePacket(this.frameBuffer);
                        this.parseState = 0;
                    } else {
                        // If a byte does not fit the buffer, the indices are logged and parsing
                        // goes on with the next byte.
                        try {
                            this.frameBuffer[this.bufferIndex] = c;
                            ++this.bufferIndex;
                        } catch (Exception e) {
                            AppLog.verbose("readIndex:" + this.bufferIndex + " len:" + this.frameBuffer.length + " data_len:" + this.frameLength);
                            e.printStackTrace();
                        }
                    }
            }
        }

    }

    /**
     * Entries go in this order: each source whose enabled flag at index i is 1, then navigation,
     * the EQ entry unless chip 40 or group B, the swc entry when enabled, and the connection entry
     * last. The flags array needs at least 18 entries, one per modeIcons entry.
     */
    public void refreshModeList() {
        modeItems.clear();
        for (int i = 0; i < modeIcons.length; ++i) {
            Logger.debug("add app:" + i + ":" + DspDataManager.getHandler().getSourceEnabledFlags()[i]);
            if (DspDataManager.getHandler().getSourceEnabledFlags()[i] == 1) {
                modeItems.add(new EqModeItem(modeLabels[i], modeIcons[i], 0));
            }
        }
        modeItems.add(new EqModeItem(R.string.mode_Navigation, R.drawable.home_navi_btn, 0));
        if (!DspDataManager.isChip40OrGroupB()) {
            modeItems.add(new EqModeItem(R.string.mode_eq_eq, R.drawable.mode_eq, 0));
        }

        if (DspDataManager.getHandler().isSwcEnabled()) {
            modeItems.add(new EqModeItem(R.string.mode_swc, R.drawable.home_fxp_btn, 0));
        }

        modeItems.add(new EqModeItem(R.string.bt_disp_state_connect, R.drawable.home_set_btn, 0));
        // On chip 88/89 the same flags also drive the panel: flag 2, the aux entry, shows the AUX
        // button, showPower toggles the DSP row and chip 89 hides the settings row.
        if (DspDataManager.isChip88Or89()) {

            if (DspDataManager.getHandler().getSourceEnabledFlags()[2] == 1) {
                auxModeButton.setVisibility(View.VISIBLE);
            } else {
                auxModeButton.setVisibility(View.GONE);
            }
            if (DspDataManager.getInstance().getShowPower()) {
                dspLayout.setVisibility(View.VISIBLE);
            } else {
                dspLayout.setVisibility(View.GONE);
            }
            if (DspDataManager.isChip89()) {
                settingsLayout.setVisibility(View.GONE);
            } else {
                settingsLayout.setVisibility(View.VISIBLE);
            }
        }


        // Highlight mapping: source 1 selects position 0, 3 selects 1, 4 selects 2, 5 selects 3
        // and 6 selects 4; any other source clears the highlight with -1.
        int currentSource = DspDataManager.getHandler().getCurrentSource();
        switch (currentSource) {
            case 1:
                modeAdapter.setSelectedIndex(0);
                break;
            case 3:
                modeAdapter.setSelectedIndex(1);
                break;
            case 4:
                modeAdapter.setSelectedIndex(2);
                break;
            case 5:
                modeAdapter.setSelectedIndex(3);
                break;
            case 6:
                modeAdapter.setSelectedIndex(4);
                break;
            default:
                modeAdapter.setSelectedIndex(-1);
                break;
        }

        modeAdapter.notifyDataSetChanged();
    }

    /**
     * Called from onCreate and again after each configuration change, rebinding every view to the
     * freshly inflated layout. volumePanel must already exist, because it is initialised here.
     * modeItems is kept, and only the adapter is recreated around it.
     */
    public void initViews() {
        playInfo = DspDataManager.getHandler().getPlayInfo();
        powerButton = findViewById(R.id.bt_power);
        // The existing floating panel is re-initialised on every call, not recreated.
        volumePanel.init();
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceCommands.sendPowerCommand(0);
            }
        });
        backgroundLayout = findViewById(R.id.mode_bcakground);
        // The background is laid out for the current orientation; onResume repeats this.
        DeviceCommands.applyOrientation(backgroundLayout, this.getResources().getConfiguration().orientation);
        modeGrid = this.findViewById(R.id.mode_grisview);
        modeAdapter = new ImageAdapter(this, modeItems, null);
        modeGrid.setAdapter(modeAdapter);
        modeGrid.setOnItemClickListener(this);
        modeGrid.setOnItemLongClickListener(this);
        modeAdapter.setUsbIn(DspDataManager.getHandler().getMediaInfo().isInserted());
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Landscape fits four columns less 15 px each, portrait two columns less 35 px. A 1080
        // px-wide portrait screen gives 1080/2 − 35 = 505 px, and a 1920 px landscape one gives
        // 1920/4 − 15 = 465 px.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            modeGrid.setColumnWidth(screenWidth / 4 - 15);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            modeGrid.setColumnWidth(screenWidth / 2 - 35);
        }

        DeviceCommands.setupActivity(this, false);
        btNameText = this.findViewById(R.id.tv_btname);
        connectStatusText = this.findViewById(R.id.tv_connect);
        btButton = this.findViewById(R.id.cb_bt);
        btButton.setOnClickListener(this);

        // A new LocationHelper is built on each call, so onCreate and every configuration change
        // replace it.
        this.initLocationHelper();
        this.refreshModeList();
        // After a rebuild the name and icon of a device already held are restored.
        if (this.connectedDevice != null) {
            this.updateConnectStatus(true);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.info("返回事件：" + requestCode + ":" + resultCode + ":" + data);

        // Every screen started for result here uses code 1 or 10086, so any return hides the
        // floating volume panel.
        if (requestCode == 1 || requestCode == 10086) {
            this.volumePanel.setVolumeVisible(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the picker directly, without the permission check openDevicePicker makes.
        switch (v.getId()) {
            case R.id.cb_bt:
                Intent pickerIntent = new Intent(this, BTClientActivity.class);
                this.startActivityForResult(pickerIntent, 10086);
        }

    }

    /**
     * For changes the activity handles itself, the layout is inflated again and every view
     * rebound. Fields such as connectedDevice and modeItems carry over.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_main);
        initViews();
        updateMainView();
        updatePowerButton();
    }

    /**
     * Order matters. volumePanel is created before initViews uses it, and initViews runs before
     * updateMainView and the location check below, which need the views and locationHelper.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.verbose("onCreate:");
        setContentView(R.layout.activity_main);
        // setupActivity is called both before and after initViews, so the session is bound to this
        // activity on either side of the view setup.
        DeviceCommands.setupActivity(this, false);
        volumePanel = new FloatingVolumePanel(this);
        initViews();
        updateMainView();
        DeviceCommands.setupActivity(this, false);
        // The controller is initialised before its use below. An optional "mac" extra sets the
        // target address, and a null adapter only produces a long toast.
        BtController.initialize(this);
        String mac = this.getIntent().getStringExtra("mac");
        if (mac != null) {
            BtController.getInstance().setTargetAddress(mac);
        }
        if (BtController.getInstance().getAdapter() == null) {
            Toast.makeText(this, this.getString(R.string.Bluetooth_is_not_available), Toast.LENGTH_LONG).show();
        }

        // The listener and the activity registrations made here are undone in onDestroy.
        BtController.getInstance().addStateListener(connectListener);
        ((MApplication) this.getApplication()).onActivityAdded(this);
        scanMediaReceiver = new ScanMeidaReceiver();
        IntentFilter scanFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        scanFilter.addDataScheme("file");
        registerReceiver(scanMediaReceiver, scanFilter);
        receiverRegistered = true;
        // resumed is already true here, so connection callbacks that arrive before onResume still
        // show toasts and open the picker.
        resumed = true;
        // With no connected device and no location view, message 10 opens the picker 100 ms later.
        if (BtController.getInstance().getConnectedDevice() == null && !locationHelper.isShowingLocationView()) {
            Toast.makeText(this, R.string.select_device, Toast.LENGTH_SHORT).show();
            uiHandler.sendEmptyMessageDelayed(10, 100L);
        }

    }

    /**
     * Closes the device, stops the session, unregisters the receiver once, clears readiness and
     * song caches, and detaches the listener and the global device, undoing onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.connectedDevice != null) {
            this.connectedDevice.close();
            this.connectedDevice = null;
        }

        DeviceCommands.stopSession();
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(scanMediaReceiver);
        }

        deviceReady = false;
        SongInfo.getInstance().clearCaches();
        BtController.getInstance().removeStateListener(connectListener);
        ((MApplication) this.getApplication()).onActivityRemoved(this);
        DeviceCommands.setConnectedDevice(null);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        Logger.debug("当前数据源：===" + position);
        Logger.info("onItem click:" + id + " :" + DspDataManager.getHandler().getCurrentSource() + " :" + getString(this.modeItems.get(position).getNameRes()));
        // While the source is 0 on a group-B chip without forcing, every entry except the
        // mode_settring one is ignored, including the connection entry.
        if (DspDataManager.getHandler().getCurrentSource() == 0 && this.modeItems.get(position).getNameRes() != R.string.mode_settring && DspDataManager.isChipGroupB() && !forceSourceSwitch) {
            return;
        }
        modeAdapter.notifyDataSetChanged();
        int nameRes = this.modeItems.get(position).getNameRes();
        switch (nameRes) {
            // Example: on USB (5), tapping Radio only sends the jump for source 1. The device's
            // reply later calls jumpToSource(1, false), which starts RadioActivity. Tapping Radio
            // while already on 1, or with forceSourceSwitch, opens the screen at once.
            case R.string.mode_radio:
                if (DspDataManager.getHandler().getCurrentSource() != 1 && !forceSourceSwitch) {
                    this.selectSource(1, true);
                } else {
                    this.selectSource(1, false);
                }
                break;
            case R.string.mode_disc:
                if (DspDataManager.getHandler().getCurrentSource() != 2 && !forceSourceSwitch) {
                    this.selectSource(2, true);
                } else {
                    this.selectSource(2, false);
                }
                break;
            case R.string.mode_aux:
                if (DspDataManager.getHandler().getCurrentSource() != 3 && !forceSourceSwitch) {
                    this.selectSource(3, true);
                } else {
                    this.selectSource(3, false);
                }
                break;
            case R.string.mode_bluetooth:
                // Bluetooth needs getSourceSelected, otherwise only a toast appears. The mic entry
                // likewise needs getMicInserted.
                if (DspDataManager.getInstance().getSourceSelected()) {
                    if (DspDataManager.getHandler().getCurrentSource() != 4 && !forceSourceSwitch) {
                        this.selectSource(4, true);
                    } else {
                        this.selectSource(4, false);
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.connect_blt), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.string.mode_usb:
                if (DspDataManager.getHandler().getCurrentSource() != 5 && !forceSourceSwitch) {
                    this.selectSource(5, true);
                } else {
                    this.selectSource(5, false);
                }
                break;
            case R.string.mode_sd:
                if (DspDataManager.getHandler().getCurrentSource() != 6 && !forceSourceSwitch) {
                    this.selectSource(6, true);
                } else {
                    this.selectSource(6, false);
                }
                break;
            case R.string.mode_tv:
                if (DspDataManager.getHandler().getCurrentSource() != 7 && !forceSourceSwitch) {
                    this.selectSource(7, true);
                } else {
                    this.selectSource(7, false);
                }
                break;
            case R.string.mode_dab:
                if (DspDataManager.getHandler().getCurrentSource() != 9 && !forceSourceSwitch) {
                    this.selectSource(9, true);
                } else {
                    this.selectSource(9, false);
                }
                break;
            case R.string.mode_mobile_internet:
                if (DspDataManager.getHandler().getCurrentSource() != 10 && !forceSourceSwitch) {
                    this.selectSource(10, true);
                } else {
                    this.selectSource(10, false);
                }
                break;
            case R.string.mode_local:
                if (DspDataManager.getHandler().getCurrentSource() != 11 && !forceSourceSwitch) {
                    this.selectSource(11, true);
                } else {
                    this.selectSource(11, false);
                }
                break;
            case R.string.mode_cloud:
                if (DspDataManager.getHandler().getCurrentSource() != 12 && !forceSourceSwitch) {
                    this.selectSource(12, true);
                } else {
                    this.selectSource(12, false);
                }
                break;
            case R.string.mode_ipod:
                if (DspDataManager.getHandler().getCurrentSource() != 8 && !forceSourceSwitch) {
                    this.selectSource(8, true);
                } else {
                    this.selectSource(8, false);
                }
                break;
            case R.string.mode_Colorful_lights:
                // The lights screen opens only while a nonzero source is active or switching is
                // forced.
                if (DspDataManager.getHandler().getCurrentSource() != 0 || forceSourceSwitch) {
                    this.startActivityForResult(new Intent(this, ColorfulLightsActivity.class), 10086);
                }
                break;
            case R.string.mode_aux2:
                if (DspDataManager.getHandler().getCurrentSource() != 13 && !forceSourceSwitch) {
                    this.selectSource(13, true);
                } else {
                    this.selectSource(13, false);
                }
                break;
            case R.string.mode_mic:
                if (DspDataManager.getInstance().getMicInserted()) {
                    if (DspDataManager.getHandler().getCurrentSource() != 14 && !forceSourceSwitch) {
                        this.selectSource(14, true);
                    } else {
                        this.selectSource(14, false);
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.connect_mic), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.string.mode_tz:
                if (DspDataManager.getHandler().getCurrentSource() != 15 && !forceSourceSwitch) {
                    this.selectSource(15, true);
                } else {
                    this.selectSource(15, false);
                }
                break;
            case R.string.mode_gx:
                if (DspDataManager.getHandler().getCurrentSource() != 16 && !forceSourceSwitch) {
                    this.selectSource(16, true);
                } else {
                    this.selectSource(16, false);
                }
                break;
            // Both the connection and settings labels open the picker; a long press on them opens
            // the background screen instead.
            case R.string.bt_disp_state_connect:
            case R.string.mode_settring:
                this.openDevicePicker();
                break;
            case R.string.mode_eq:
            case R.string.mode_eq_eq:
                this.openEqualizer();
                break;
            case R.string.mode_Navigation:
                this.showMapChooser();
                break;
            case R.string.mode_swc:
                this.openSwcKeyLearn();
                break;
            default:
                break;
        }
    }

    /**
     * Long-pressing the connection or settings entry opens the background screen and consumes the
     * event, so the release does not also tap the entry. Other entries report it as not consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes modeItems, the same list the grid adapter shows.
        int nameRes = modeItems.get(position).getNameRes();
        if (nameRes == R.string.bt_disp_state_connect || nameRes == R.string.mode_settring) {
            Intent intent = new Intent(this, BackgroundActivity.class);
            startActivityForResult(intent, 10086);
            return true;
        }
        return false;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts the home screen instead of finishing, so this activity and its device stay
        // alive. The event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            this.startActivityForResult(homeIntent, 10086);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing resumed silences the connection toasts and picker launches. The pending
        // mode-button refresh is cancelled.
        resumed = false;
        uiHandler.removeMessages(8);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 111 matches requestBluetoothPermissions. An empty result array, as for an interrupted
        // request, is ignored.
        if (requestCode == 111 && grantResults.length > 0) {
            for (int perm = 0; perm < grantResults.length; ++perm) {
                if (grantResults[perm] == PackageManager.PERMISSION_GRANTED) {
                    this.onPermissionGranted(permissions[perm]);
                } else {
                    Logger.debug("permission denny:" + permissions[perm]);
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.verbose("onResume");
        resumed = true;
        locationHelper.onResume();

        DeviceCommands.applyOrientation(backgroundLayout, this.getResources().getConfiguration().orientation);
        int i = 0;
        // Re-arms every sourceActive latch, so the next ZS/ZB report may open a source screen
        // again.
        while (i < DeviceCommands.sourceActive.length) {
            DeviceCommands.sourceActive[i] = true;
            ++i;
        }
        Logger.info("---------- init action ---------------");
        // When ready, the source command is resent and the mode-button refresh is scheduled ten
        // seconds later.
        if (deviceReady) {
            DeviceCommands.sendSourceCommand(null, true);
            uiHandler.removeMessages(8);
            uiHandler.sendEmptyMessageDelayed(8, 10000L);
        }
        updatePowerButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.verbose("onStart");

        // The session starts on every onStart. onStop stops it only when no process of the app is
        // in the foreground.
        DeviceCommands.startSession();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isAppInForeground(this)) {
            DeviceCommands.stopSession();
        }
    }

    /**
     * Plain string adapter for the map sheet that forces black row text.
     */
    private static class ModeListAdapter extends ArrayAdapter<String> {
        public ModeListAdapter(Context context, List<String> dataList) {
            super(context, android.R.layout.simple_list_item_1, dataList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
            return view;
        }
    }
}
