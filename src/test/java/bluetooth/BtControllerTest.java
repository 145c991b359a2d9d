/*
 * Runs the shared BtController against a HeadUnitStandIn that answers at a fixed address, and
 * follows the connection through the state numbers its listener records. The states are 3 once
 * connected, 4 when the device refuses and 5 when the link is lost. Each test sets the target
 * address and waits for the state it expects; the data tests then send bytes from the device to a
 * Handler on the main looper. The controller outlives each test, so setUp registers the recording
 * listener and tearDown removes it and disconnects any device still connected.
 */
package bluetooth;

import static com.ixvotix.treo.AppStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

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

import com.ixvotix.treo.Frames;

import headunit.HeadUnitStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BtControllerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Filled by the listener while waitFor polls it from the test thread; a CopyOnWriteArrayList
     * can be read while another thread appends to it.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final ConnectStateListener listener = Frames.recordInto(states);
    private HeadUnitStandIn headUnit;

    @Before
    public void setUp() throws Exception {
        headUnit = new HeadUnitStandIn(ADDRESS, "Head unit");
        BtController.initialize(RuntimeEnvironment.getApplication());
        BtController.getInstance().addStateListener(listener);
    }

    @After
    public void tearDown() {
        BtController.getInstance().removeStateListener(listener);
        DeviceState device = BtController.getInstance().getConnectedDevice();
        if (device != null) {
            device.disconnect();
        }
    }

    private DeviceState connect() throws InterruptedException {
        // Setting the target starts the connection; the method returns only once state 3 has been
        // recorded, so callers get the connected device.
        BtController.getInstance().setTargetAddress(ADDRESS);
        waitFor(() -> states.contains(3));
        return BtController.getInstance().getConnectedDevice();
    }

    @Test
    public void connectingToTheChosenDeviceReachesState3() throws Exception {
        DeviceState device = connect();

        assertEquals(3, device.getConnectionState());
        assertTrue(BtController.getInstance().isConnected());
        assertEquals("Head unit", device.getName());
    }

    @Test
    public void bytesFromTheDeviceReachTheHandlerAsMessage100() throws Exception {
        DeviceState device = connect();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        device.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                assertEquals(100, msg.what);
                byte[] chunk = (byte[]) msg.obj;
                // arg1 holds the chunk's length. The bytes may arrive over several messages, so
                // chunks are appended until all seven are there.
                assertEquals(msg.arg1, chunk.length);
                received.write(chunk, 0, chunk.length);
            }
        });

        headUnit.send(new byte[]{'Z', 'E', 12, 0});

        waitFor(() -> received.size() >= 7);
        // The handler gets the frame whole: header 0xFF 0xAA, length 4, then the four payload
        // bytes.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xAA, 4, 'Z', 'E', 12, 0}, received.toByteArray());
    }

    @Test
    public void theScreenThatTookTheLinkOverKeepsItWhenTheFirstOneCloses() throws Exception {
        DeviceState device = connect();
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        device.setHandler(collectInto(first));
        // The remote screen takes the link before the main screen is destroyed.
        device.setHandler(collectInto(second));
        // The first screen closes after the second screen took the handler; the link must stay up
        // and keep delivering to the second screen.
        device.close();

        headUnit.send(new byte[]{'Z', 'S', 4});

        // Six bytes: the header, length 3 and the three payload bytes.
        waitFor(() -> second.size() >= 6);
        assertEquals(0, first.size());
        assertEquals(3, device.getConnectionState());
        // The last screen closing lets go of the link's messages.
        device.close();
        headUnit.send(new byte[]{'Z', 'S', 5});
        // Nothing signals a message that never comes, so the test sleeps, then drains the main
        // looper so that any late message would be counted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, second.size());
    }

    private static Handler collectInto(ByteArrayOutputStream out) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                byte[] chunk = (byte[]) msg.obj;
                out.write(chunk, 0, chunk.length);
            }
        };
    }

    @Test
    public void aLostLinkGivesState5() throws Exception {
        connect();

        headUnit.dropLink();

        waitFor(() -> states.contains(5));
        // A lost link also clears the connected device.
        assertNull(BtController.getInstance().getConnectedDevice());
    }

    @Test
    public void aRefusedConnectionGivesState4() throws Exception {
        headUnit.refuseConnections();

        BtController.getInstance().setTargetAddress(ADDRESS);

        waitFor(() -> states.contains(4));
        assertNull(BtController.getInstance().getConnectedDevice());
    }
}
