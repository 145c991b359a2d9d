package com.sz.easyway.ewaylink.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.ixvotix.troe.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import bluetooth.BtController;
import bluetooth.ConnectStateListener;
import bluetooth.DeviceState;
import headunit.HeadUnitStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteControlViewTest {
    private static final String ADDRESS = "00:11:22:33:44:66";

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void tearDown() {
        DeviceState device = BtController.getInstance().getConnectedDevice();
        if (device != null) {
            device.disconnect();
        }
    }

    @Test
    public void deviceReportsReachTheScreenAndItsSettingsBoundTheKeys() throws Exception {
        HeadUnitStandIn remote = new HeadUnitStandIn(ADDRESS, "Remote");
        remote.setRemoteType(true);
        BtController.initialize(RuntimeEnvironment.getApplication());
        BtController.getInstance().setTargetAddress(ADDRESS);
        waitFor(() -> BtController.getInstance().getConnectedDevice() != null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new RemoteControlView(activity);
        VerticalSeekBar fader = activity.findViewById(R.id.fad_progressbar);
        VerticalSeekBar bass = activity.findViewById(R.id.bas_progressbar);
        TextView subtitle = activity.findViewById(R.id.text_title_show_2);
        assertNotNull(fader);

        // Settings: fader mode 1, balance/fader max 2, tone mode 0, tone max 14; then the values.
        remote.sendRaw(new byte[] {(byte) 0xFF, 'A', 4, 1, 2, 0, 14,
                (byte) 0xFF, 'S', 4, 3, 4, 1, 1,
                (byte) 0xFF, 'T', 8, 0, 0, 0, 65, 0, 0, 1, 44});
        waitFor(() -> fader.getProgress() == 1);
        assertEquals(3, bass.getProgress());
        assertEquals(14, bass.getMax());
        assertEquals("05:00/01:05", subtitle.getText().toString());

        // The fader steps up to the max the device reported, and no further.
        activity.findViewById(R.id.fad_next).performClick();
        activity.findViewById(R.id.fad_next).performClick();
        assertEquals(2, fader.getProgress());

        // New settings with balance/fader max 1: the scales are drawn again for it.
        remote.sendRaw(new byte[] {(byte) 0xFF, 'A', 4, 1, 1, 0, 14});
        waitFor(() -> fader.getMax() == 1);
    }
}
