/*
 * Feeds hand-built frames to the DspDataManager singleton. It then checks the state they leave in
 * its handler, the handler's sub-models and the app_settings preferences. Each frame is a leading
 * byte, two command letters and a payload, and the first handlePacket argument differs per frame
 * kind. Robolectric runs with a plain Application, so setUp initialises the app by hand before
 * every test.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import app.eq.model.KeyInfo;
import app.init.AppInitializer;
import app.radio.RadioChannel;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** Frames as ModeActivity hands them on ({len, letter, letter, ...}) through DspDataManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DspDataManagerTest {

    /**
     * Comes from getInstance, so every test works on the same shared manager and relies on setUp
     * for its chip.
     */
    private final DspDataManager manager = DspDataManager.getInstance();

    @Before
    public void setUp() {
        AppInitializer.init(RuntimeEnvironment.getApplication());
        // The first test expects this chip to outlast a ZS frame that reports 0x41.
        manager.setAudioChip(0x10);
    }

    private SharedPreferences prefs() {
        // The file where the manager keeps chip_id and rds_enabled, read back for the assertions.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    // ZS: source 4, main flag 1, chip byte at 6, sources 0, 3 and 17 enabled (bits of bytes 9..11)
    private static byte[] zs(int chip) {
        // The leading 11 counts the bytes after it. Byte 9 is 0x09, setting bits 0 and 3. Byte 11
        // is 0x02, setting bit 1 of the third byte, which is 16 + 1, giving source 17.
        return new byte[]{11, 'Z', 'S', 4, 1, 0, (byte) chip, 0, 0, 0x09, 0x00, 0x02};
    }

    @Test
    public void zsFrameSetsTheHandlerAndTheLockHoldsChip0x10() {
        manager.handlePacket(0, zs(0x41));
        EqSettings first = DspDataManager.getHandler();
        assertTrue(first instanceof Chip16AudioHandler);
        assertEquals(0x10, DspDataManager.getChipId());
        assertEquals(0x10, prefs().getInt("chip_id", -1));
        // A second report of the other chip keeps the same handler instead of flipping to it.
        manager.handlePacket(0, zs(0x41));
        assertSame(first, DspDataManager.getHandler());
        assertEquals(0x10, DspDataManager.getChipId());

        assertEquals(4, first.getCurrentSource());
        assertEquals(1, first.getMainSourceFlag());
        int[] flags = first.getSourceEnabledFlags();
        assertEquals(1, flags[0]);
        assertEquals(0, flags[1]);
        assertEquals(1, flags[3]);
        assertEquals(1, flags[17]);
    }

    @Test
    public void asStatusSetsPowerStandbySwcAndRds() {
        // Cleared first, so the later true reading can only come from the frame.
        DspDataManager.getHandler().applySwcActive(false);
        // flags 0x1E: power bit set (main power off), standby, SWC, RDS
        manager.parseStatus(new byte[]{6, 'A', 'S', 0, 0, 2, 0x1E});
        // Byte 5, value 2, lands in the static platformType; the flags byte 0x1E is binary 11110.
        assertEquals(2, EqSettings.platformType);
        assertFalse(manager.getMainPower());
        assertTrue(manager.getStandby());
        assertTrue(DspDataManager.getHandler().isSwcEnabled());
        assertTrue(prefs().getBoolean("rds_enabled", false));

        manager.parseStatus(new byte[]{6, 'A', 'S', 0, 0, 2, 0x00});
        assertTrue(manager.getMainPower());
        assertFalse(manager.getStandby());
        assertFalse(prefs().getBoolean("rds_enabled", true));
    }

    @Test
    public void zeSetsTheVolumesTheVolumePanelReads() {
        manager.handlePacket(5, new byte[]{5, 'Z', 'E', 20, 1, 0});
        EqSettings handler = DspDataManager.getHandler();
        assertEquals(20, handler.getMainVolume());
        assertEquals(1, handler.getMuteStatus());
        // chip 9's long report: main, low, high, mute
        manager.handlePacket(5, new byte[]{6, 'Z', 'E', 30, 5, 9, 0});
        // The handler fetched earlier takes the long report too, so the same object now holds the
        // new values.
        assertEquals(30, handler.getMainVolume());
        assertEquals(5, handler.getLowVolume());
        assertEquals(9, handler.getHighVolume());
        assertEquals(0, handler.getMuteStatus());
    }

    @Test
    public void zdReachesTheRadioModel() {
        // band list: 1 AM (step 9, 522..1620), 2 FM (step 5, 8750..10800)
        manager.handlePacket(4, new byte[]{16, 'Z', 'D', 0, 0x12, 9, 5,
                0x22, 0x2E, 0x2A, 0x30, 0x02, 0x0A, 0x06, 0x54, 0, 0});
        // preset 2 of FM-2 is 9800 and selected
        manager.handlePacket(4, new byte[]{8, 'Z', 'D', 1, 0x02, 2, 1, 0x26, 0x48});
        manager.handlePacket(4, new byte[]{5, 'Z', 'D', 2, 0x27, 0x10});

        // In the band list, 0x12 matches 1 AM and 2 FM bands. The pairs 0x222E, 0x2A30, 0x020A and
        // 0x0654 read big-endian give 8750, 10800, 522 and 1620, with the FM range first. In the
        // last frame, 0x27 0x10 gives the 10000 checked below.
        app.eq.model.RadioTuner tuner = DspDataManager.getHandler().getRadioTuner();
        assertEquals(3, tuner.getChannels().size());
        // Index 2, the last of the three channels, is FM band 2. Preset 2 sits at array index 1,
        // and 0x26 0x48 gives 9800.
        RadioChannel fm2 = (RadioChannel) tuner.getChannels().get(2);
        assertEquals("FM", fm2.getBandName());
        assertEquals(2, fm2.getBandNumber());
        assertEquals(9800, fm2.getPresetFrequencies()[1]);
        assertEquals(1, fm2.getPresetSelected()[1]);
        assertEquals(2, tuner.getCurrentIndex());
        assertTrue(tuner.isFm());
        assertEquals(10000, tuner.getCurrentFreq());

        // a shorter list (1 AM only) leaves no band 2: the first band is current again
        manager.handlePacket(4, new byte[]{16, 'Z', 'D', 0, 0x10, 9, 5,
                0x22, 0x2E, 0x2A, 0x30, 0x02, 0x0A, 0x06, 0x54, 0, 0});
        assertEquals(0, tuner.getCurrentIndex());
        // (1620 - 522) / 9 = 1098 / 9 = 122 steps across the AM band, which is current again.
        assertEquals((1620 - 522) / 9, tuner.getProgressRange());
    }

    @Test
    public void zlReachesTheLightsModel() {
        // 255 and 128 are negative as Java bytes, so getters that return 255 and 128 prove
        // unsigned reads; the last byte, 9, is not checked.
        manager.handlePacket(8, new byte[]{8, 'Z', 'L', 0, 3, (byte) 255, (byte) 128, 0, 9});
        app.eq.model.ParamState lights = DspDataManager.getHandler().getParamState();
        assertEquals(0, lights.getMode());
        assertEquals(3, lights.getChannelIndex());
        assertEquals(255, lights.getVolumeLevel());
        assertEquals(128, lights.getBalance());
        assertEquals(0, lights.getTone());
        // too short: kept
        manager.handlePacket(8, new byte[]{5, 'Z', 'L', 1, 1, 1});
        assertEquals(0, lights.getMode());
    }

    @Test
    public void mediaDabAndSwcFramesReachTheirModels() {
        EqSettings handler = DspDataManager.getHandler();
        // Track count, current track and total time each follow a zero byte, as 0, 12 gives 12.
        // 200 is again a negative byte read back unsigned.
        manager.handlePacket(1, new byte[]{13, 'Z', 'A', 2, 0, 12, 0, 3, 0, (byte) 200, 0, 10, 1, 2});
        assertTrue(handler.getMediaInfo().isInserted());
        assertEquals(12, handler.getMediaInfo().getTrackCount());
        assertEquals(3, handler.getMediaInfo().getCurrentTrack());
        assertEquals(200, handler.getMediaInfo().getTotalTime());
        assertEquals(1, handler.getMediaInfo().getPlayStatus());

        // The status frame carries state 1, then duration 0, 180 and position 0, 42.
        manager.handlePacket(10, new byte[]{8, 'I', 'D', 0, 1, 0, (byte) 180, 0, 42});
        manager.handlePacket(10, new byte[]{6, 'I', 'D', 1, 'S', 'o', 'n', 'g'});
        assertEquals(1, handler.getPlayInfo().getState());
        assertEquals(180, handler.getPlayInfo().getDuration());
        assertEquals(42, handler.getPlayInfo().getPosition());
        assertEquals("Song", handler.getPlayInfo().getTitle());

        // Signal 80, then service 3, then the remaining bytes as the service name.
        manager.handlePacket(12, new byte[]{7, 'Z', 'H', 80, 3, 'B', 'B', 'C'});
        assertEquals(80, handler.getRadioInfo().getSignalPercent());
        assertEquals(3, handler.getRadioInfo().getServiceIndex());
        assertEquals("BBC", handler.getRadioInfo().getServiceName());

        KeyInfo key = handler.getKeyList().get(2);
        // The third key's state is set before the ZK frame, so the assertion sees the background
        // the frame leaves on it.
        key.setState(1);
        manager.handlePacket(13, new byte[]{5, 'Z', 'K', 1, 1, 0});
        assertEquals(android.R.color.transparent, key.getBackgroundRes());
    }
}
