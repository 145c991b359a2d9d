package com.ixvotix.treo;

import static com.ixvotix.treo.AppStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.ixvotix.troe.R;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.audio.DspDataManager;
import bluetooth.BtController;
import bluetooth.ConnectStateListener;
import bluetooth.DeviceState;
import headunit.HeadUnitStandIn;
import remote.RemoteKeys;

/**
 * The plain Application class keeps the app's own application class from running, so setUp alone
 * builds the connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceCommandsTest {
    private static final String ADDRESS = "00:11:22:33:44:66";
    private static final byte FF = (byte) 0xFF;
    private static final byte AA = (byte) 0xAA;

    /**
     * The listener writes the states and waitFor reads them; the copy-on-write list lets both
     * sides use it without locking.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final ConnectStateListener listener = Frames.recordInto(states);
    private HeadUnitStandIn headUnit;
    private DeviceState device;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        headUnit = new HeadUnitStandIn(ADDRESS, "Head unit");
        BtController.initialize(RuntimeEnvironment.getApplication());
        BtController.getInstance().addStateListener(listener);
        BtController.getInstance().setTargetAddress(ADDRESS);
        waitFor(() -> states.contains(3));
        device = BtController.getInstance().getConnectedDevice();
        // As ModeActivity does on state 3.
        DeviceCommands.setConnectedDevice(device);
        // Each message's obj is a chunk of bytes from the device. Chunks are appended in arrival
        // order, so a reply split across messages is rebuilt whole.
        device.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                byte[] chunk = (byte[]) msg.obj;
                received.write(chunk, 0, chunk.length);
            }
        });
    }

    @After
    public void tearDown() {
        // Clearing the device first leaves DeviceCommands without the link that disconnect is
        // about to close.
        DeviceCommands.setConnectedDevice(null);
        BtController.getInstance().removeStateListener(listener);
        device.disconnect();
    }

    @Test
    public void sendsArriveFramedAtTheDevice() throws Exception {
        DeviceCommands.jumpCommand[2] = 5;
        DeviceCommands.sendData(DeviceCommands.jumpCommand);
        // The queued send framed the buffer when it was called.
        DeviceCommands.jumpCommand[2] = 6;
        assertArrayEquals(new byte[]{FF, AA, 3, 'Z', 'S', 5}, headUnit.nextFrame(5000));

        DeviceCommands.volumeBuffer[2] = 20;
        DeviceCommands.volumeBuffer[3] = 1;
        DeviceCommands.sendDataImmediately(DeviceCommands.volumeBuffer);
        assertArrayEquals(new byte[]{FF, AA, 4, 'Z', 'E', 20, 1}, headUnit.nextFrame(5000));

        // sendKey takes no buffer: key 9 becomes Z M 9.
        DeviceCommands.sendKey(9);
        assertArrayEquals(new byte[]{FF, AA, 3, 'Z', 'M', 9}, headUnit.nextFrame(5000));
    }

    @Test
    public void aHeadUnitAnswersTheProbeWithBytesThatMatch() throws Exception {
        DeviceCommands.sendRaw(RemoteKeys.initCode);

        waitFor(() -> received.size() >= 6);
        assertTrue(RemoteKeys.matchesBytes(received.toByteArray()));
        assertFalse(RemoteKeys.matchesString(received.toString()));
    }

    @Test
    public void aRemoteTypeDeviceAnswersTheTextProbeWithTextThatMatches() throws Exception {
        headUnit.setRemoteType(true);

        DeviceCommands.sendRaw(RemoteKeys.altCode);

        waitFor(() -> received.toString().contains("\n"));
        assertTrue(RemoteKeys.matchesString(received.toString()));
        assertFalse(RemoteKeys.matchesBytes(received.toByteArray()));
    }

    @Test
    public void sendsWithoutADeviceDoNothing() throws Exception {
        DeviceCommands.setConnectedDevice(null);

        DeviceCommands.sendData(DeviceCommands.jumpCommand);
        DeviceCommands.sendDataImmediately(DeviceCommands.volumeBuffer);
        DeviceCommands.sendKey(9);
        DeviceCommands.sendRaw(RemoteKeys.initCode);

        assertNull(headUnit.nextFrame(300));
        assertEquals(0, received.size());
    }

    @Test
    public void aStoredFrameReachesTheModels() {
        // ModeActivity builds the handler at start, before any frame arrives.
        DspDataManager.getHandler();
        // The frame goes straight to the handler created above, with no device involved, and its
        // ZE value 17 becomes the main volume.
        DeviceCommands.storePacket(5, new byte[]{5, 'Z', 'E', 17, 1, 0});

        assertEquals(17, DspDataManager.getHandler().getMainVolume());
    }

    @Test
    public void theChosenBackgroundIsSetForTheOrientation() {
        View root = new View(RuntimeEnvironment.getApplication());
        // Index 2 selects the background_1 pair: background_1_lend in landscape and background_1
        // in portrait, set on the given view on each call.
        DeviceCommands.setBackgroundIndex(2);

        DeviceCommands.applyOrientation(root, Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(R.mipmap.background_1_lend, shadowOf(root.getBackground()).getCreatedFromResId());

        DeviceCommands.applyOrientation(root, Configuration.ORIENTATION_PORTRAIT);
        assertEquals(R.mipmap.background_1, shadowOf(root.getBackground()).getCreatedFromResId());
    }
}
