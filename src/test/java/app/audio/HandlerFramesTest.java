/*
 * Feeds hand-built frames straight to the chip handlers' onPacket and reads the parsed values back
 * from their models, with no device or screen involved. Each test builds one handler, sends it
 * frames through zf or a literal array and checks the getters. Many tests then send a second frame
 * that is bad or out of range, to prove the earlier values survive it. The first argument of
 * onPacket is the command type: 6 is what PacketUtil.mapCommand gives for ZF, and 3 is what it
 * gives for ZC. The last test goes the other way, from the delay model to the frame it builds.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.eq.model.BalanceData;
import app.eq.model.EqData;
import app.eq.model.HlpData;
import app.eq.model.SpeakDelayController;
import app.eq.model.SpeakDelayController.SpeakDelayData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * ZC and ZF frames of the chips the customer lock keeps out of the running app, parsed by their
 * handlers constructed directly, and the legacy frames of the running chip 0x10.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HandlerFramesTest {

    /**
     * Builds a frame as the handlers receive it: a count byte, the letters Z and F, then the
     * payload, each int cut to its low eight bits. The count covers the two letters and the
     * payload but not itself, so zf(0x10, 0, 3) gives {5, 'Z', 'F', 0x10, 0, 3}, six bytes.
     * Payload index i lands at frame index i + 3.
     */
    private static byte[] zf(int... payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) (payload.length + 2);
        frame[1] = 'Z';
        frame[2] = 'F';
        for (int i = 0; i < payload.length; i++) {
            frame[i + 3] = (byte) payload[i];
        }
        return frame;
    }

    @Test
    public void legacyZfFramesFillWhatTheAp3768ScreenReads() {
        EqSettings handler = new Chip16AudioHandler();
        // Payload 0x10, 0, 3 is the chip, sub-type 0 and the mode value.
        handler.onPacket(6, zf(0x10, 0, 3));
        assertEquals(3, handler.getEqMode());
        // Sub 1 carries the band index 4, then the frequency as two bytes, high first (0x03 << 8 |
        // 0xE8 = 1000), then the gain.
        handler.onPacket(6, zf(0x10, 1, 4, 0x03, 0xE8, 20));
        EqData.FreqData band = handler.getEqData().getFreqDatas()[4];
        assertEquals(1000, band.getFrequency());
        assertEquals(20, band.getGain());
        // The gain text is the stored gain less 12: 20 - 12 = 8.
        assertEquals("8", band.getGainText());
        handler.onPacket(6, zf(0x10, 2, 10, 2));
        // Sub 2's two bytes are a point stored 7 below the raw values: 10 - 7 = 3 and 2 - 7 = -5.
        assertEquals(3, handler.getBalanceData().getX(), 0);
        assertEquals(-5, handler.getBalanceData().getY(), 0);
        handler.onPacket(6, zf(0x10, 3, 1));
        assertEquals(1, handler.getLoudness());
        // a band index past the bands leaves them alone
        handler.onPacket(6, zf(0x10, 1, 10, 0x03, 0xE8, 1));
        // band is the object read from index 4 earlier, so this checks that the rejected report
        // with index 10 wrote nothing into it.
        assertEquals(20, band.getGain());
    }

    @Test
    public void triZoneZfFramesReachEqBalanceAndHlpModels() {
        TriZoneEqController handler = new TriZoneEqController();
        // sub 1: EQ 2, band 5 -> 63 Hz, Q 30, gain 9
        handler.onPacket(6, zf(0x38, 1, 2, 5, 0, 63, 30, 9));
        // getEq(2) picks the model of the EQ named in frame byte 5; its frequency bytes 0, 63 read
        // high first as 63.
        EqData.FreqData band = handler.getEq(2).getFreqDatas()[5];
        assertEquals(63, band.getFrequency());
        assertEquals(30, band.getQValue());
        assertEquals(9, band.getGain());
        // sub 4: channel mode 1, position 2, point (+3, -2)
        handler.onPacket(6, zf(0x38, 4, 1, 2, 10, 5));
        BalanceData balance = handler.getBalanceData();
        // Sub 4 puts the channel mode and position before the point, whose bytes also sit 7 above
        // the stored values: 10 - 7 = 3, 5 - 7 = -2. Channel mode 1 is not the 42-way mode.
        assertEquals(1, balance.getChannelMode());
        assertFalse(balance.is42Way());
        assertEquals(2, balance.getPosition());
        assertEquals(3, balance.getX(), 0);
        assertEquals(-2, balance.getY(), 0);
        // sub 7: car 1, module 2: low-pass 8000 Hz slope 2, high-pass 80 Hz slope 1
        handler.onPacket(6, zf(0x38, 7, 1, 2, 0x1F, 0x40, 2, 0, 80, 1));
        HlpData hlp = handler.getHlpData();
        // getHlpData gives the module the last crossover report named, here module 2.
        assertEquals(handler.getModule(2), hlp);
        // Both frequencies are read high byte first: 0x1F << 8 | 0x40 = 8000 and 0 << 8 | 80 = 80.
        assertEquals(8000, hlp.getLpFreq());
        assertEquals(2, hlp.getLpSlope());
        assertEquals(80, hlp.getHpFreq());
        assertEquals(1, hlp.getHpSlope());
        assertEquals("8kHz", hlp.getLpFreqText());
        // a slope outside the slope table drops the whole report
        handler.onPacket(6, zf(0x38, 7, 1, 2, 0, 100, 9, 0, 90, 1));
        // Had the bad report been applied in part, its low-pass frequency 100 would show here.
        assertEquals(8000, hlp.getLpFreq());
        // sub 8: preset 1 gains from byte 6; slot 8 is outside the presets and ignored
        int[] gains = new int[40];
        gains[0] = 0x38;
        gains[1] = 8;
        gains[2] = 1;
        gains[3] = 11;
        handler.onPacket(6, zf(gains));
        assertEquals(11, handler.getEq(1).getFreqDatas()[0].getGain());
        gains[2] = 8;
        gains[3] = 3;
        // getEq(8) still returns a model, so the ignored report can be checked against the value
        // it held before.
        int before = handler.getEq(8).getFreqDatas()[0].getGain();
        handler.onPacket(6, zf(gains));
        assertEquals(before, handler.getEq(8).getFreqDatas()[0].getGain());
    }

    @Test
    public void hlpStepKeysMoveAlongTheTablesAndStopAtTheLimits() {
        TriZoneEqController handler = new TriZoneEqController();
        HlpData hlp = handler.getHlpData();
        // door speaker preset: high-pass open at 20 Hz, low-pass open at 20 kHz
        assertEquals(20, hlp.getHpFreq());
        assertEquals(20000, hlp.getLpFreq());
        // Steps follow a fixed frequency table rather than a fixed size: one step up from 20 Hz is
        // 25 Hz, and one step down from 20 kHz is 18 kHz.
        handler.adjustHpFreq(true);
        assertEquals(25, hlp.getHpFreq());
        handler.adjustHpFreq(false);
        // The second step down finds 20 Hz already at the bottom of the table and leaves it there.
        handler.adjustHpFreq(false);
        assertEquals(20, hlp.getHpFreq());
        handler.adjustLpFreq(true);
        // 20 kHz is the top of the table, so the step up changes nothing.
        assertEquals(20000, hlp.getLpFreq());
        handler.adjustLpFreq(false);
        assertEquals(18000, hlp.getLpFreq());
        handler.adjustLpSlope(false);
        // Slope index 0 is the floor, so a step down stays there.
        assertEquals(0, hlp.getLpSlope());
        for (int i = 0; i < 6; i++) {
            handler.adjustLpSlope(true);
        }
        // Six steps up from index 0 end on the last entry, which holds when the slope table has at
        // most seven entries; further steps stay put.
        assertEquals(hlp.getSlopeValues().length - 1, hlp.getLpSlope());
    }

    @Test
    public void quadZoneZfDelayReportFillsTheDelayModelAndSkipsBadIds() {
        QuadZoneEqController handler = new QuadZoneEqController();
        // The payload is the chip, sub 9 and the car type, then eight 5-byte speaker records. Each
        // record holds the id, the volume, the delay as a high and a low byte, and the phase: 3 +
        // 8 × 5 = 43.
        int[] payload = new int[43];
        payload[0] = 0x41;
        payload[1] = 9;
        payload[2] = 1;
        for (int i = 0; i < 8; i++) {
            // Records 6 and 7 carry id 0xFF, so the report mixes six valid ids with two that must
            // be skipped.
            payload[3 + i * 5] = i < 6 ? i : 0xFF;
            // Record i gets volume 10 + i, delay 0x01 << 8 | 0x2C = 300 and phase i % 2, so
            // speaker 3 should read 13, 300 and 1.
            payload[4 + i * 5] = 10 + i;
            payload[5 + i * 5] = 0x01;
            payload[6 + i * 5] = 0x2C;
            payload[7 + i * 5] = i % 2;
        }
        handler.onPacket(6, zf(payload));
        assertEquals(1, handler.getCarType());
        SpeakDelayData speaker3 = handler.getSpeakDelayData(3);
        assertEquals(13, speaker3.getVolume());
        assertEquals(300, speaker3.getDelay());
        assertEquals(1, speaker3.getPhase());
        // car 0 was not in the report
        handler.setCarType(0);
        // Delay data is kept per car type, so car 0 still holds the model's default volume.
        assertEquals(SpeakDelayData.defaultVolume, handler.getSpeakDelayData(3).getVolume());
    }

    @Test
    public void channelZcFramesSetTheAreaPointBandsAndCutOff() {
        ChannelAudioHandler handler = new ChannelAudioHandler();
        // ZC frame: count 11 (twelve bytes less the count byte), then from byte 3 the value 1 and
        // a selector 0. Next come the area's x and y ranges 40 and 20, then the cut-off index 2 at
        // byte 7. Band n sits at byte 7 + n, so band 2 reads byte 9 (6), and the loudness is the
        // last byte, 11.
        byte[] direct = {11, 'Z', 'C', 1, 0, 40, 20, 2, 5, 6, 7, 8};
        handler.onPacket(3, direct);
        assertEquals(40, handler.getBalanceData().getXRange());
        assertEquals(20, handler.getBalanceData().getYRange());
        assertEquals(2, handler.getCutOffIndex());
        assertEquals(6, handler.getBandValue(2));
        assertEquals(8, handler.getLoudness());
        // Selector 1 makes bytes 5 and 6 a centre point, which is turned into the area's corner
        // with the ranges kept from the frame before, so the order of the two frames matters.
        byte[] apply = {11, 'Z', 'C', 1, 1, 100, 50, 3, 1, 2, 3, 4};
        handler.onPacket(3, apply);
        // centre to corner: 100 - 40 / 2, 50 - 20 / 2
        assertEquals(80, handler.getBalanceData().getX(), 0);
        assertEquals(40, handler.getBalanceData().getY(), 0);
        assertEquals(3, handler.getBandValue(3));
        assertEquals(4, handler.getLoudness());
    }

    @Test
    public void equalizerZfFramesSetVolumeMaximaVolumeAndPreset() {
        EqualizerAudioHandler handler = new EqualizerAudioHandler();
        assertEquals(1, handler.getSourceEnabledFlags()[3]);
        // Sub 0x0A puts the main, low and high volume maxima in the next three bytes.
        handler.onPacket(6, zf(0x58, 0x0A, 35, 14, 12, 0));
        assertEquals(35, handler.getMainVolumeMax());
        assertEquals(14, handler.getLowVolumeMax());
        assertEquals(12, handler.getHighVolumeMax());
        handler.onPacket(6, zf(0x58, 0x02, 17, 0));
        assertEquals(17, handler.getMainVolume());
        // Sub 0x00 sets the mode, and with it turns preset mode on.
        handler.onPacket(6, zf(0x58, 0x00, 5));
        assertEquals(5, handler.getEqMode());
        assertTrue(handler.isPresetMode());
        // too short for the maxima: kept
        handler.onPacket(6, zf(0x58, 0x0A, 1, 1));
        // This sub 0x0A frame has two value bytes, fewer than the three maxima, and leaves the
        // main maximum at 35.
        assertEquals(35, handler.getMainVolumeMax());
    }

    @Test
    public void quadZoneCrossoverReportShowsTheTopSlopeItAccepts() {
        QuadZoneEqController handler = new QuadZoneEqController();
        // car 0, module 1: low-pass 8000 Hz at slope index 6, high-pass 80 Hz at 1
        handler.onPacket(6, zf(0x41, 7, 0, 1, 0x1F, 0x40, 6, 0, 80, 1));
        // getModule(1) is the module the report named.
        HlpData hlp = handler.getModule(1);
        assertEquals(6, hlp.getLpSlope());
        // The accepted slope index 6 maps to 48 in the slope table.
        assertEquals(48, hlp.getSlopeValues()[hlp.getLpSlope()]);
    }

    @Test
    public void twoDelayFrameCarriesTheSpeakersItNames() {
        SpeakDelayController delays = new SpeakDelayController(1);
        delays.getDelayData(2).setVolume(33);
        delays.getDelayData(3).setDelay(300);
        // The frame holds speaker records five bytes apart. Speaker 2's id is at byte 4 with its
        // volume at 5. Speaker 3's id is at byte 9, with its delay as two bytes at 11 and 12, high
        // first.
        byte[] frame = delays.buildTwoDelays(1);
        assertEquals(2, frame[4]);
        assertEquals(33, frame[5]);
        assertEquals(3, frame[9]);
        // command delay 301 = 0x01 0x2D
        assertEquals(0x01, frame[11]);
        assertEquals(0x2D, frame[12]);
    }
}
