/*
 * Robolectric tests drive EQ2Activity for chip 4 through the shared ChipEqScreen base, with a
 * BasicAudioHandler behind it. Each test opens the screen and acts on it through clicks, bar taps,
 * drags on the balance pad or injected reports. It then checks the views and the frames the screen
 * is expected to have sent. Apart from reset, every action is checked against the full state
 * frame. So each test that changes one field also pins the others at their opening values: point
 * 10,10, loudness 0, tones 7 7 7 and preset 0.
 */
package com.ixvotix.treo;

import static com.ixvotix.treo.AppStart.idle;
import static com.ixvotix.treo.AppStart.waitFor;
import static com.ixvotix.treo.Frames.drawable;
import static com.ixvotix.treo.Frames.tapBar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ixvotix.troe.R;
import com.ixvotix.treo.view.VerticalSeekBar;

import app.audio.BasicAudioHandler;
import app.audio.DspDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * EQ2Activity (chip 4) opened from the EQ tile. The screen sends only the reset itself; the
 * handler sends the chip's ZC state for presets, bars, pad and loudness:
 * 5A 43 x+10 y+10 loudness EE EE bass treble mid preset, the bars 0..14 with 7 flat.
 */
@RunWith(RobolectricTestRunner.class)
public class Eq2ScreenTest extends ChipEqScreen<EQ2Activity> {

    private EQ2Activity openEq2() throws Exception {
        // Passes the handler as a constructor reference, so the base builds the BasicAudioHandler
        // itself for chip 4.
        return open(EQ2Activity.class, 4, BasicAudioHandler::new);
    }

    private String text(int id) {
        // The cast throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) view(id)).getText().toString();
    }

    private void openBalance() {
        // The idle after the click lets the tab switch take effect before tests read the pad's
        // geometry or click its arrows.
        view(R.id.eq_buttom_balance).performClick();
        idle(100);
    }

    @Test
    public void theEqTileFirstOpensTheToneScreenForChip4OnTheStandardPreset() throws Exception {
        openEq2();

        assertEquals(View.VISIBLE, view(R.id.eq2_sound_effect_layout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.eq2_balance_layout).getVisibility());
        // The chosen preset shows btn_blue_pre and every other preset shows eq2_reset; the rock
        // test checks the same pair after a switch.
        assertEquals(R.mipmap.btn_blue_pre, backgroundOf(view(R.id.eq2_standard)));
        assertEquals(R.drawable.eq2_reset, backgroundOf(view(R.id.eq2_user)));
        // Bars run 0..14, so the flat value 7 is their midpoint.
        assertEquals(14, ((VerticalSeekBar) view(R.id.eq2_bass_seekbar)).getMax());
        // the standard preset's flat 7s are shown and sent
        assertEquals(7, ((VerticalSeekBar) view(R.id.eq2_bass_seekbar)).getProgress());
        assertEquals("7", text(R.id.eq2_treble_show));
        // Opening alone sends the state frame: centre point 10,10, loudness off, bass, treble and
        // mid at 7, and preset 0 for standard.
        expectSent(0x5A, 0x43, 10, 10, 0, 0xEE, 0xEE, 7, 7, 7, 0);
    }

    @Test
    public void theBalanceTabShowsThePadWithThePointInItsCentre() throws Exception {
        openEq2();
        openBalance();

        assertEquals(View.VISIBLE, view(R.id.eq2_balance_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.eq2_sound_effect_layout).getVisibility());
        // The active tab's text turns colorPrimary.
        assertEquals(activity.getColor(R.color.colorPrimary), ((TextView) view(R.id.eq_buttom_balance)).getCurrentTextColor());
        View thumb = view(R.id.eq2_thumb);
        // The pad is square, with its side equal to the eq2 view's height, and the thumb's centre
        // must lie within 1 px of the middle on both axes.
        int size = view(R.id.eq2).getHeight();
        assertEquals(size, view(R.id.eq2_coordinate_area).getWidth());
        assertEquals(size / 2f, thumb.getLeft() + thumb.getWidth() / 2f, 1);
        assertEquals(size / 2f, thumb.getTop() + thumb.getHeight() / 2f, 1);
    }

    @Test
    public void thePadAndItsArrowsFitThePhonesBothWays() throws Exception {
        openEq2();
        openBalance();

        // The shared base-class check runs on the pad together with its four arrow ids.
        assertFitsThePhones(R.id.eq2_coordinate_area, R.id.eq2_top_imageview, R.id.eq2_bottom_imageview,
                R.id.eq2_left_imageview, R.id.eq2_right_imageview);
    }

    @Test
    public void resetSendsTheResetKey() throws Exception {
        openEq2();

        view(R.id.eq_buttom_reset).performClick();

        // Reset goes out as the separate 5A 4D 24 key frame rather than the state frame, and the
        // tone tab stays in front.
        expectSent(0x5A, 0x4D, 0x24);
        assertEquals(View.VISIBLE, view(R.id.eq2_sound_effect_layout).getVisibility());
    }

    @Test
    public void aPresetLoadsItsTonesShowsThemAndIsSent() throws Exception {
        openEq2();

        view(R.id.eq2_rock).performClick();

        // Rock sets bass 10, treble 10 and mid 6, and its preset index is 7. The frame orders the
        // tones bass, treble, mid, so its tail reads 10, 10, 6, 7.
        assertEquals("10", text(R.id.eq2_treble_show));
        assertEquals("6", text(R.id.eq2_midrange_show));
        assertEquals(10, ((VerticalSeekBar) view(R.id.eq2_bass_seekbar)).getProgress());
        assertEquals(R.mipmap.btn_blue_pre, backgroundOf(view(R.id.eq2_rock)));
        assertEquals(R.drawable.eq2_reset, backgroundOf(view(R.id.eq2_standard)));
        expectSent(0x5A, 0x43, 10, 10, 0, 0xEE, 0xEE, 10, 10, 6, 7);
    }

    @Test
    public void aToneBarShowsAndSendsItsValue() throws Exception {
        openEq2();

        // The tap can give any value above the midpoint, so the frame check uses the returned
        // value and expects only the treble byte to change.
        int treble = tapBar((VerticalSeekBar) view(R.id.eq2_treble_seekbar), 0.25f);

        assertTrue(treble > 7);
        assertEquals("" + treble, text(R.id.eq2_treble_show));
        expectSent(0x5A, 0x43, 10, 10, 0, 0xEE, 0xEE, 7, treble, 7, 0);
    }

    @Test
    public void theUserPresetBringsBackTheTonesSetByHand() throws Exception {
        openEq2();
        // The hand-set bass becomes the user preset. Classical then shows treble 9, and picking
        // user brings back that bass with flat treble and the preset byte 1.
        int bass = tapBar((VerticalSeekBar) view(R.id.eq2_bass_seekbar), 0.75f);
        view(R.id.eq2_classical).performClick();
        assertEquals("9", text(R.id.eq2_treble_show));

        view(R.id.eq2_user).performClick();

        assertEquals("" + bass, text(R.id.eq2_bass_show));
        assertEquals("7", text(R.id.eq2_treble_show));
        expectSent(0x5A, 0x43, 10, 10, 0, 0xEE, 0xEE, bass, 7, 7, 1);
    }

    @Test
    public void draggingThePointToTheBottomRightCornerSendsItThere() throws Exception {
        openEq2();
        openBalance();
        View thumb = view(R.id.eq2_thumb);

        // A drag far past the pad's edge must stop at the corner, where each axis is 10 + 10 = 20.
        drag(thumb, 5, 5, 2000, 2000);

        // y is not flipped: down is +10
        expectSent(0x5A, 0x43, 20, 20, 0, 0xEE, 0xEE, 7, 7, 7, 0);
        // Right and bottom equal the pad's width and height, so the thumb is flush with the
        // bottom-right corner.
        assertEquals(view(R.id.eq2_coordinate_area).getWidth(), thumb.getRight());
        assertEquals(view(R.id.eq2_coordinate_area).getHeight(), thumb.getBottom());
    }

    @Test
    public void theArrowsMoveThePointOneStep() throws Exception {
        openEq2();
        openBalance();

        // Each arrow moves the point one unit. Right raises x from 10 to 11, and bottom then
        // raises y to 11, because y grows downward on this chip.
        view(R.id.eq2_right_imageview).performClick();
        expectSent(0x5A, 0x43, 11, 10, 0, 0xEE, 0xEE, 7, 7, 7, 0);
        view(R.id.eq2_bottom_imageview).performClick();
        expectSent(0x5A, 0x43, 11, 11, 0, 0xEE, 0xEE, 7, 7, 7, 0);
    }

    @Test
    public void theLoudnessKeyTurnsLoudnessOnAndOff() throws Exception {
        openEq2();

        // The loudness byte follows the point. While it is 1 the key shows equal_loudness_off, and
        // after the second click it shows equal_loudness_on again.
        view(R.id.eq2_equal_loudness).performClick();
        expectSent(0x5A, 0x43, 10, 10, 1, 0xEE, 0xEE, 7, 7, 7, 0);
        assertEquals(R.mipmap.equal_loudness_off, drawable(view(R.id.eq2_equal_loudness)));

        view(R.id.eq2_equal_loudness).performClick();
        expectSent(0x5A, 0x43, 10, 10, 0, 0xEE, 0xEE, 7, 7, 7, 0);
        assertEquals(R.mipmap.equal_loudness_on, drawable(view(R.id.eq2_equal_loudness)));
    }

    @Test
    public void rotationRebuildsTheScreenAndLeavingTheAppEndsTheSession() throws Exception {
        openEq2();
        // Jazz and the balance tab are chosen before the rotation, so the test can check that the
        // rebuilt layout restores both.
        view(R.id.eq2_Jazz).performClick();
        openBalance();
        View before = view(R.id.eq2_thumb);

        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();

        // assertSame shows the screen keeps the same activity instance, while assertNotSame shows
        // the thumb view was inflated anew.
        assertSame(activity, screen.get());
        assertNotSame(before, view(R.id.eq2_thumb));
        assertEquals(View.VISIBLE, view(R.id.eq2_balance_layout).getVisibility());
        assertEquals(R.mipmap.btn_blue_pre, backgroundOf(view(R.id.eq2_Jazz)));

        leaveApp();
        // waitFor polls, so the session may end after leaveApp returns.
        waitFor(() -> !RadioScreenTest.sessionRunning());
    }

    @Test
    public void reportsLeaveTheScreenAsItIs() throws Exception {
        openEq2();
        view(R.id.eq2_rock).performClick();

        // A chip 4 ZC report with values other than rock's must not override the preset just
        // chosen, so treble still reads 10 and rock stays selected.
        report("ZC", 4, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1);
        // a volume report after them shows they have all come in
        report("ZE", 25, 0);
        waitFor(() -> DspDataManager.getHandler().getMainVolume() == 25);

        assertEquals("10", text(R.id.eq2_treble_show));
        assertEquals(R.mipmap.btn_blue_pre, backgroundOf(view(R.id.eq2_rock)));
    }
}
