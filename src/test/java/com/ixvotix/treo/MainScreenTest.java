package com.ixvotix.treo;

import static com.ixvotix.treo.AppStart.connect;
import static com.ixvotix.treo.AppStart.idle;
import static com.ixvotix.treo.AppStart.launch;
import static com.ixvotix.treo.AppStart.openMainScreen;
import static com.ixvotix.treo.AppStart.waitFor;
import static com.ixvotix.treo.Frames.tap;
import static com.ixvotix.treo.Frames.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvotix.troe.R;
import com.ixvotix.treo.view.VerticalSeekBar;
import com.sz.easyway.ewaylink.RemoteActivity;

import app.eq.listener.SongInfo;
import bluetooth.BtController;
import headunit.HeadUnitStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's jobs, through the app as it starts, with the head-unit stand-in as the device. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Rebuilt in setUp for every test, so frames queued in one test never reach the next.
     */
    private HeadUnitStandIn headUnit;
    private ModeActivity main;

    @Before
    public void setUp() throws Exception {
        headUnit = new HeadUnitStandIn(AppStart.ADDRESS, AppStart.NAME);
    }

    @After
    public void tearDown() {
        // Every test assigns main before anything can fail, so this closes the screen each test
        // opened.
        Frames.close(main);
    }

    /** A ZS source report: current source, main source flag, chip 0x10, enabled sources as bits. */
    private static byte[] sourceReport(int current, int... enabled) {
        // Byte 2 is the current source and byte 5 the chip. Bytes 8 onward are a bitmap of enabled
        // sources, eight per byte, lowest bit first.
        byte[] payload = {'Z', 'S', (byte) current, 1, 0, 0x10, 0, 0, 0, 0, 0};
        for (int source : enabled) {
            // Source s sets bit s % 8 of byte 8 + s / 8. For sources 0, 2 and 4 this gives 0x15 in
            // byte 8, and source 7 alone gives 0x80.
            payload[8 + source / 8] |= (byte) (1 << (source % 8));
        }
        return payload;
    }

    /** Waits for the frame among those the app writes to the head unit. */
    private void expectFrame(int... bytes) throws InterruptedException {
        // expectAmong is used rather than expecting the very next frame, because the app also
        // writes other frames (handshake, polls) around the one checked.
        Frames.expectAmong(headUnit, Frames.bytes(bytes));
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so two calls in a row give the
        // next two starts, or null once none are left.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void startUpReachesTheMainScreenAndOpensThePicker() {
        main = openMainScreen();
        assertNull(nextStarted());

        // The picker is only started after the main screen has idled for a while. Before this step
        // the queue of started intents is still empty.
        idle(100);

        Intent pickerIntent = nextStarted();
        assertEquals(BTClientActivity.class.getName(), pickerIntent.getComponent().getClassName());
        ListView devices = launch(pickerIntent).findViewById(R.id.lv_devices);
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals(AppStart.NAME + "\n" + AppStart.ADDRESS, devices.getAdapter().getItem(0));
    }

    @Test
    public void connectingAndTheHandshakeMakeTheAppReady() throws Exception {
        main = openMainScreen();
        idle(100);
        // Set to true so the assertion after the click shows that picking a device clears it.
        BTClientActivity.disconnectHandled = true;
        Activity picker = launch(nextStarted());
        ((ListView) picker.findViewById(R.id.lv_devices)).performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        assertFalse(BTClientActivity.disconnectHandled);
        waitFor(main::isDeviceConnected);
        assertEquals("CarDSP", ((TextView) main.findViewById(R.id.tv_connect)).getText().toString());

        // Before the handshake the EQ tile opens nothing.
        tap(main, R.string.mode_eq_eq);
        // The tap is consumed without queuing an intent, so a null here shows the handshake gate
        // rather than a leftover start.
        assertNull(nextStarted());

        // The handshake runs on the app's timers, so the test lets 1000 ms pass before polling for
        // readiness.
        idle(1000);
        waitFor(() -> AppStart.isReady(main));
        tap(main, R.string.mode_eq_eq);
        assertEquals(AP3768EQActivity_FY6.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aSourceReportBuildsTheGridAndOpensTheReportedSourcesScreen() throws Exception {
        main = connect(openMainScreen());
        // A report with no enabled sources first clears the AUX tile. Waiting for it to vanish
        // proves the AUX tile seen later comes from the second report.
        headUnit.send(sourceReport(0));
        waitFor(() -> tile(main, R.string.mode_aux) == -1);

        // Current source 3 with sources 0, 2 and 4 enabled (byte 8 = 0x15). The grid then lists
        // the enabled sources first, ahead of the fixed tiles.
        headUnit.send(sourceReport(3, 0, 2, 4));

        waitFor(() -> tile(main, R.string.mode_aux) >= 0);
        assertTrue(AppStart.tiles(main).startsWith("Radio, AUX, USB, Navigation, Equalizer, "));
        Intent aux = nextStarted();
        assertEquals(AUXActivity.class.getName(), aux.getComponent().getClassName());
        assertEquals(main.getString(R.string.mode_aux), aux.getStringExtra("MODE"));
        assertEquals(R.drawable.avin2, aux.getIntExtra("imgId", 0));
        // The source stays inactive while its screen is open. It becomes active only after the AUX
        // screen's back button and its destruction, so a later report can open it again.
        assertFalse(DeviceCommands.sourceActive[3]);
        Activity auxScreen = launch(aux);
        assertEquals("AUX", ((TextView) auxScreen.findViewById(R.id.tv_aux_mode_name)).getText().toString());
        auxScreen.findViewById(R.id.block_btn).performClick();
        AppStart.destroy(auxScreen);
        assertTrue(DeviceCommands.sourceActive[3]);
    }

    @Test
    public void tappingASourceTileSendsTheJumpFrame() throws Exception {
        main = connect(openMainScreen());
        headUnit.send(sourceReport(3, 0, 2));
        waitFor(() -> tile(main, R.string.mode_radio) >= 0);

        tap(main, R.string.mode_radio);

        // In every frame expected here, the byte after the 0xFF 0xAA header equals the number of
        // payload bytes that follow, for example 3 for 'Z', 'S', 1.
        expectFrame(0xFF, 0xAA, 3, 'Z', 'S', 1);

        // Past the AUX screen the report opened, the iPod tile (source 8) sends its jump frame and
        // opens no screen.
        Frames.started(main, AUXActivity.class);
        // Source 7 current and enabled sets bit 7 of byte 8, which brings the iPod tile into the
        // grid.
        headUnit.send(sourceReport(7, 7));
        waitFor(() -> tile(main, R.string.mode_ipod) >= 0);
        tap(main, R.string.mode_ipod);
        expectFrame(0xFF, 0xAA, 3, 'Z', 'S', 8);
        assertNull(nextStarted());
    }

    @Test
    public void aStandbyStatusShowsThePowerButtonWhichSendsThePowerFrame() throws Exception {
        main = connect(openMainScreen());
        View power = main.findViewById(R.id.bt_power);
        // The power button starts hidden on a connected screen. Only the AS status below makes it
        // visible.
        assertEquals(View.GONE, power.getVisibility());

        headUnit.send(new byte[]{'A', 'S', 0, 0, 1, 0x04});

        waitFor(() -> power.getVisibility() == View.VISIBLE);
        power.performClick();
        expectFrame(0xFF, 0xAA, 3, 'A', 'S', 0);
    }

    @Test
    public void draggingTheVolumeSendsItAndAVolumeReportMovesTheBar() throws Exception {
        main = connect(openMainScreen());
        VerticalSeekBar bar = main.findViewById(R.id.volume_progressbar);
        long t = SystemClock.uptimeMillis();
        // A touch at the middle of the bar (max 40) sets about 20.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() / 2f, 0));
        // The exact value depends on the bar's laid-out height, so the test reads it back and
        // expects the same number in the ZE frame.
        int dragged = bar.getProgress();
        assertTrue(dragged > 0);
        expectFrame(0xFF, 0xAA, 4, 'Z', 'E', dragged, 1);

        // A report within 1.5 s of a touch is ignored (the panel's wall-clock check); a later one
        // moves the bar.
        Thread.sleep(1600);
        headUnit.send(new byte[]{'Z', 'E', 7, 1});

        waitFor(() -> bar.getProgress() == 7);
        assertEquals("7", ((TextView) main.findViewById(R.id.volume_show)).getText().toString());
    }

    @Test
    public void aLostLinkReturnsToThePicker() throws Exception {
        main = connect(openMainScreen());
        // A child screen (radio, EQ, ...) has been open over it.
        AppStart.resume(main);

        headUnit.dropLink();

        waitFor(() -> !main.isDeviceConnected());
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(BTClientActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After the drop the connection label is emptied. After a connect it reads the device
        // name.
        assertEquals("", ((TextView) main.findViewById(R.id.tv_connect)).getText().toString());
    }

    @Test
    public void aRemoteTypeReplyOpensTheRemoteScreenWhichKeepsTheLink() throws Exception {
        headUnit.setRemoteType(true);
        main = openMainScreen();
        idle(100);
        ((ListView) launch(nextStarted()).findViewById(R.id.lv_devices)).performItemClick(null, 0, 0);
        waitFor(main::isDeviceConnected);
        idle(1000);

        waitFor(main::isFinishing);
        Intent remote = nextStarted();
        assertEquals(RemoteActivity.class.getName(), remote.getComponent().getClassName());
        Activity remoteScreen = launch(remote);
        // The main screen is destroyed before the link is checked, so the assertions show that the
        // connection outlives it.
        AppStart.destroy(main);

        assertNotNull(BtController.getInstance().getConnectedDevice());
        // Sent with sendRaw, unlike the other tests' reports. The byte after 'N' is 5, the length
        // of "Hello" that follows.
        headUnit.sendRaw(new byte[]{(byte) 0xFF, 'N', 5, 'H', 'e', 'l', 'l', 'o'});
        waitFor(() -> "Hello".contentEquals(((TextView) remoteScreen.findViewById(R.id.text_title_show_1)).getText()));
    }

    @Test
    public void aLongPressOnTheConnectionTileChoosesTheBackground() throws Exception {
        main = connect(openMainScreen());
        GridView grid = main.findViewById(R.id.mode_grisview);
        // getChildAt counts only laid-out rows, so the tile's adapter position is shifted by the
        // first visible position.
        View tile = grid.getChildAt(tile(main, R.string.bt_disp_state_connect) - grid.getFirstVisiblePosition());
        float x = tile.getLeft() + tile.getWidth() / 2f;
        float y = tile.getTop() + tile.getHeight() / 2f;

        Frames.touch(grid, MotionEvent.ACTION_DOWN, x, y);
        // Holding the touch for 1000 ms between down and up is what turns it into a long press.
        idle(1000);
        Frames.touch(grid, MotionEvent.ACTION_UP, x, y);
        idle(100);

        Intent chooserIntent = nextStarted();
        // The release does not also tap the tile (which opens the picker).
        assertNull(nextStarted());
        Activity chooser = launch(chooserIntent);
        assertEquals(BackgroundActivity.class, chooser.getClass());
        GridView images = chooser.findViewById(R.id.gv_background);
        assertEquals(app.audio.DspDataManager.modeImages.length, images.getAdapter().getCount());
        // Picks image 2. The main screen's background must then be built from modeImages[2] once
        // it resumes.
        images.performItemClick(null, 2, 2);
        assertTrue(chooser.isFinishing());
        AppStart.destroy(chooser);
        AppStart.resume(main);
        assertEquals(app.audio.DspDataManager.modeImages[2],
                shadowOf(main.findViewById(R.id.mode_bcakground).getBackground()).getCreatedFromResId());
    }

    @Test
    public void startUpAsksForThePermissionsAndTheGrantFillsTheSongList() {
        // Registers the same fake media store that MusicScreenTest uses, so the permission grant
        // at start-up can load its one row into SongInfo.
        Robolectric.setupContentProvider(MusicScreenTest.AudioStore.class, MediaStore.AUTHORITY);
        MusicScreenTest.SONGS.add(new Object[]{"Song", "Artist", "/music/song.mp3", 1000L});

        main = openMainScreen();

        assertNull(nextStarted());
        assertEquals(1, SongInfo.getInstance().allItems.size());
        assertEquals(PackageManager.PERMISSION_GRANTED, main.checkSelfPermission(Manifest.permission.READ_PHONE_STATE));
    }

    @Test
    public void theVolumeButtonIsDraggedSnapsToTheLeftAndMutesOnALongPress() throws Exception {
        main = connect(openMainScreen());
        View button = main.findViewById(R.id.fb_vol);
        int top = button.getTop();

        Frames.touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        Frames.touch(button, MotionEvent.ACTION_MOVE, 110, 60);
        assertEquals(100, button.getLeft());
        assertEquals(top + 50, button.getTop());
        Frames.touch(button, MotionEvent.ACTION_UP, 110, 60);
        assertEquals(0, button.getLeft());
        assertEquals(top + 50, button.getTop());

        Frames.touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        idle(800);
        expectFrame(0xFF, 0xAA, 3, 'Z', 'M', 2);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theCurrentSourcesTileLooksDifferent() throws Exception {
        main = connect(openMainScreen());
        GridView grid = main.findViewById(R.id.mode_grisview);

        headUnit.send(sourceReport(1, 0, 2));

        // The current source is 1 and the grid's first two children are the enabled sources 0 and
        // 2, so only the second grid tile must not be activated.
        waitFor(() -> grid.getChildAt(0).isActivated());
        assertFalse(grid.getChildAt(1).isActivated());
        assertNotSame(look(grid.getChildAt(0)), look(grid.getChildAt(1)));
    }

    private static Object look(View tile) {
        // Compares the constant state of the drawable currently shown, so two tiles in different
        // states give different objects.
        return tile.findViewById(R.id.gridview_item_text).getBackground().getCurrent().getConstantState();
    }

    @Test
    public void theMapChooserSaysNoMapsWithoutAMapApp() throws Exception {
        main = connect(openMainScreen());

        tap(main, R.string.mode_Navigation);

        // No map package is installed in this test, so the tap shows an alert whose message
        // reports that no maps are available.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(dialog.isShowing());
        assertEquals("NO MAPS", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theMapChooserLaunchesThePickedMapApp() throws Exception {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // Installing a package with this name is enough for the chooser to list it as a map app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
        main = connect(openMainScreen());

        tap(main, R.string.mode_Navigation);

        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView list = sheet.findViewById(R.id.lv_maps);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.mode_googlemap), list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        Intent route = nextStarted();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertTrue(route.getData().toString().startsWith("https://www.google.com/maps/dir/"));
        // Picking a map both starts a view intent for a directions address and dismisses the
        // sheet.
        assertFalse(sheet.isShowing());
    }
}
