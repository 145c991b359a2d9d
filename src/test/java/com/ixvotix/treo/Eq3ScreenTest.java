/*
 * Robolectric tests drive EQ3Activity for the four-band chips through ChipEqScreen: mostly chip 2
 * with a ZoneAudioHandler, and chip 0 with a Chip0AudioHandler for the reduced base chip. Tests
 * act through clicks, bar taps, spinner selection, drags and injected ZC reports. They then check
 * views, handler state read from DspDataManager.getHandler() and the frames expected to be sent.
 * Presets send their own 5A 46 00 index frame, while the other controls send the full state frame
 * with point, loudness, cut-off, four bands and preset, so those checks pin every field. The
 * cut-off test switches on a Robolectric system property and clears it in finally, so later tests
 * keep the default spinner selection.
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
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvotix.troe.R;
import com.ixvotix.treo.view.MySpinner;
import com.ixvotix.treo.view.VerticalSeekBar;

import app.audio.Chip0AudioHandler;
import app.audio.DspDataManager;
import app.audio.ZoneAudioHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * EQ3Activity (chips 0..3) opened from the EQ tile: presets, the four band bars, loudness, the
 * bass cut-off, the balance pad and its arrows, reset and the ZC reports. Its state frame is
 * 5A 43 x y loudness cut-off band0..3 preset, the point offset by half the pad's range (7 here).
 */
@RunWith(RobolectricTestRunner.class)
public class Eq3ScreenTest extends ChipEqScreen<EQ3Activity> {

    private EQ3Activity openChip2() throws Exception {
        // Chip 2 shows the loudness row, the cut-off and all four bands.
        return open(EQ3Activity.class, 2, ZoneAudioHandler::new);
    }

    private String text(int id) {
        // The cast throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void theEqTileOpensTheFourBandScreenForChip2() throws Exception {
        openChip2();

        assertEquals(View.VISIBLE, view(R.id.eq3_sound_effect_layout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.eq3_balance_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.eq3_loud).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.eq3_frequency).getVisibility());
        Spinner cutOff = (Spinner) view(R.id.cut_off_frequency_show);
        // The cut-off spinner has three entries, the last being 160Hz. Its index, not its label,
        // goes into the frame.
        assertEquals(3, cutOff.getAdapter().getCount());
        assertEquals("160Hz", cutOff.getAdapter().getItem(2));
        // preset 0 shown selected; bars at 0 of 14 read -7
        assertEquals(R.mipmap.eq3_btn_blue_pre, backgroundOf(view(R.id.eq3_standard)));
        assertEquals(R.drawable.eq3_reset, backgroundOf(view(R.id.eq3_rock)));
        assertEquals(14, ((VerticalSeekBar) view(R.id.eq3_seekbar_1k)).getMax());
        assertEquals("-7", text(R.id.eq3_seekbar_1k_show));
    }

    @Test
    public void chip0IsTheBaseChipWithoutTheFirstBandAndCutOff() throws Exception {
        // Chip 0 hides the loudness row and the cut-off, yet its loudness switch still works when
        // clicked.
        open(EQ3Activity.class, 0, Chip0AudioHandler::new);
        assertEquals(View.GONE, view(R.id.eq3_loud).getVisibility());
        assertEquals(View.GONE, view(R.id.eq3_frequency).getVisibility());

        view(R.id.eq3_loud_show).performClick();

        // 0xEE in place of the cut-off on the base chip
        expectSent(0x5A, 0x43, 7, 7, 1, 0xEE, 0, 0, 0, 0, 0);
        // its ZC report carries bands 1..3 and the loudness after them
        report("ZC", 0, 1, 7, 7, 0, 3, 4, 5, 0);
        // Band 1 is the 250 bar and band 3 the 1k bar, so they read 3 and 5. The trailing 0 turns
        // loudness off again, hence switch_off. Waiting on the first bar lets the report reach the
        // views, and the rest are then read directly.
        VerticalSeekBar bar = (VerticalSeekBar) view(R.id.eq3_seekbar_250);
        waitFor(() -> bar.getProgress() == 3);
        assertEquals(5, ((VerticalSeekBar) view(R.id.eq3_seekbar_1k)).getProgress());
        assertEquals(R.mipmap.switch_off, drawable(view(R.id.eq3_loud_show)));
    }

    @Test
    public void theBalanceTabShowsThePadWithThePointInItsCentre() throws Exception {
        openChip2();
        view(R.id.eq_buttom_balance).performClick();
        idle(100);

        assertEquals(View.VISIBLE, view(R.id.eq3_balance_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.eq3_sound_effect_layout).getVisibility());
        assertEquals(activity.getColor(R.color.colorPrimary), ((TextView) view(R.id.eq_buttom_balance)).getCurrentTextColor());
        // The tab left behind returns to eq_buttom_color.
        assertEquals(activity.getColor(R.color.eq_buttom_color), ((TextView) view(R.id.eq_buttom_sound_effect)).getCurrentTextColor());
        View thumb = view(R.id.eq3_thumb);
        int size = view(R.id.eq3).getHeight();
        assertEquals(size, view(R.id.eq3_coordinate_area).getWidth());
        assertEquals(size / 2f, thumb.getLeft() + thumb.getWidth() / 2f, 1);
        assertEquals(size / 2f, thumb.getTop() + thumb.getHeight() / 2f, 1);
    }

    @Test
    public void thePadAndItsArrowsFitThePhonesBothWays() throws Exception {
        openChip2();
        view(R.id.eq_buttom_balance).performClick();

        // Unlike the other balance tests, no idle follows the tab click before the shared fit
        // check.
        assertFitsThePhones(R.id.eq3_coordinate_area, R.id.eq3_top_imageview, R.id.eq3_bottom_imageview,
                R.id.eq3_left_imageview, R.id.eq3_right_imageview);
    }

    @Test
    public void resetSendsTheResetKeyAndKeepsTheTab() throws Exception {
        openChip2();

        view(R.id.eq_buttom_reset).performClick();

        // Reset sends the separate 5A 4D 24 key frame and leaves the tone tab in front.
        expectSent(0x5A, 0x4D, 0x24);
        assertEquals(View.VISIBLE, view(R.id.eq3_sound_effect_layout).getVisibility());
    }

    @Test
    public void aPresetSendsItsIndexAndIsShownSelected() throws Exception {
        openChip2();

        view(R.id.eq3_rock).performClick();

        // Rock is preset 3. It goes out in its own 5A 46 00 frame instead of the state frame, and
        // the handler keeps the index.
        expectSent(0x5A, 0x46, 0x00, 3);
        assertEquals(R.mipmap.eq3_btn_blue_pre, backgroundOf(view(R.id.eq3_rock)));
        assertEquals(R.drawable.eq3_reset, backgroundOf(view(R.id.eq3_standard)));
        assertEquals(3, DspDataManager.getHandler().getPresetIndex());
    }

    @Test
    public void aBandBarSendsTheStateWhileDraggedAndShowsItsGain() throws Exception {
        openChip2();

        // The 500 bar is band 2, the third band byte. The frame carries the raw progress while the
        // label shows progress minus 7, so a raw 10 is sent as 10 and shown as 3.
        int value = tapBar((VerticalSeekBar) view(R.id.eq3_seekbar_500), 0.25f);

        assertTrue(value > 7);
        expectSent(0x5A, 0x43, 7, 7, 0, 0, 0, 0, value, 0, 0);
        assertEquals("" + (value - 7), text(R.id.eq3_seekbar_500_show));
    }

    @Test
    public void theLoudnessSwitchTurnsOnAndOffAndSendsIt() throws Exception {
        openChip2();

        // The loudness byte follows the point, and the switch image matches the state: switch_on
        // while 1, switch_off while 0.
        view(R.id.eq3_loud_show).performClick();
        expectSent(0x5A, 0x43, 7, 7, 1, 0, 0, 0, 0, 0, 0);
        assertEquals(R.mipmap.switch_on, drawable(view(R.id.eq3_loud_show)));

        view(R.id.eq3_loud_show).performClick();
        expectSent(0x5A, 0x43, 7, 7, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(R.mipmap.switch_off, drawable(view(R.id.eq3_loud_show)));
    }

    @Test
    public void pickingACutOffSendsItsIndex() throws Exception {
        openChip2();
        Spinner cutOff = (Spinner) view(R.id.cut_off_frequency_show);
        // Android's own selection, which reports no unchanged position (Robolectric's reports all).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // Index 2 lands in the cut-off byte, and the handler stores it.
            cutOff.setSelection(2);
            idle(100);

            expectSent(0x5A, 0x43, 7, 7, 0, 2, 0, 0, 0, 0, 0);
            assertEquals(2, DspDataManager.getHandler().getCutOffIndex());

            // Picking the shown entry again, once the model no longer holds it, sends it again.
            DspDataManager.getHandler().setCutOffIndex(0);
            // The spinner already shows 2 here. A send can only come from a selection that fires
            // even though the position has not changed, which the real selection does once the
            // model differs.
            cutOff.setSelection(2);
            expectSent(0x5A, 0x43, 7, 7, 0, 2, 0, 0, 0, 0, 0);
        } finally {
            // Cleared in finally, so a failing assertion still leaves other tests on Robolectric's
            // default selection.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void aSpinnerWithNoListenerTakesItsShownEntryAgain() throws Exception {
        openChip2();
        // A bare MySpinner with no listener, filled from the activity's cutOffFrequencies.
        // Selecting 0 twice, the second time animated, must keep position 0 without throwing.
        MySpinner spinner = new MySpinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, R.layout.adapter_mytopactionbar_spinner, activity.cutOffFrequencies));

        spinner.setSelection(0);
        spinner.setSelection(0, true);

        assertEquals(0, spinner.getSelectedItemPosition());
    }

    @Test
    public void draggingThePointToTheTopRightCornerSendsItThere() throws Exception {
        openChip2();
        view(R.id.eq_buttom_balance).performClick();
        idle(100);
        View thumb = view(R.id.eq3_thumb);

        // The drag goes far right and far up, beyond both edges of the pad.
        drag(thumb, 5, 5, 2000, -2000);

        // model y grows upward: the top right corner is (+7, +7)
        expectSent(0x5A, 0x43, 14, 14, 0, 0, 0, 0, 0, 0, 0);
        // A thumb top of 0 shows that the model's upward y is mapped to the top of the pad.
        assertEquals(view(R.id.eq3_coordinate_area).getWidth(), thumb.getRight());
        assertEquals(0, thumb.getTop());
    }

    @Test
    public void theArrowsMoveThePointOneStep() throws Exception {
        openChip2();
        view(R.id.eq_buttom_balance).performClick();
        idle(100);

        // Right raises x from 7 to 8, and the top arrow then raises y from 7 to 8, since on this
        // chip y grows upward.
        view(R.id.eq3_right_imageview).performClick();
        expectSent(0x5A, 0x43, 8, 7, 0, 0, 0, 0, 0, 0, 0);
        view(R.id.eq3_top_imageview).performClick();
        expectSent(0x5A, 0x43, 8, 8, 0, 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void zcReportsRefreshBarsLoudnessCutOffAndPoint() throws Exception {
        openChip2();
        view(R.id.eq_buttom_balance).performClick();
        idle(100);
        View thumb = view(R.id.eq3_thumb);
        // The centred thumb's left edge is kept so the test can show that the report moved it
        // right.
        int centre = thumb.getLeft();

        // sub 1: point (14, 7) = right edge, cut-off 1, bands 3 4 5 6, loudness on
        report("ZC", 2, 1, 14, 7, 1, 0, 3, 4, 5, 6, 1);

        // 150 is band 0 and 1k is band 3. Band 0's label reads 3 - 7 = -4, and x = 14 = 7 + 7 puts
        // the thumb flush with the right edge.
        VerticalSeekBar bar = (VerticalSeekBar) view(R.id.eq3_seekbar_150);
        waitFor(() -> bar.getProgress() == 3);
        assertEquals("-4", text(R.id.eq3_seekbar_150_show));
        assertEquals(6, ((VerticalSeekBar) view(R.id.eq3_seekbar_1k)).getProgress());
        assertEquals(1, ((Spinner) view(R.id.cut_off_frequency_show)).getSelectedItemPosition());
        assertEquals(R.mipmap.switch_on, drawable(view(R.id.eq3_loud_show)));
        assertTrue(thumb.getLeft() > centre);
        assertEquals(view(R.id.eq3_coordinate_area).getWidth(), thumb.getRight());
    }

    @Test
    public void pausingAndResumingKeepsOneLayoutListener() throws Exception {
        openChip2();

        // Frames.layoutListeners must still count one after a pause and resume, so resuming
        // registers no second listener on the eq_layou root.
        screen.pause().resume();

        assertEquals(1, Frames.layoutListeners(view(R.id.eq_layou), activity));
    }

    @Test
    public void rotationRebuildsTheScreenAndLeavingTheAppEndsTheSession() throws Exception {
        openChip2();
        view(R.id.eq_buttom_balance).performClick();
        view(R.id.eq3_rock).performClick();
        View before = view(R.id.eq3_thumb);

        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();

        assertSame(activity, screen.get());
        assertNotSame(before, view(R.id.eq3_thumb));
        assertEquals(View.VISIBLE, view(R.id.eq3_balance_layout).getVisibility());
        assertEquals(R.mipmap.eq3_btn_blue_pre, backgroundOf(view(R.id.eq3_rock)));
        // the rebuilt screen still takes the reports
        report("ZC", 2, 1, 7, 7, 0, 0, 9, 0, 0, 0, 0);
        // The report sets band 0 to 9. The lambda looks the bar up again on every poll because the
        // views from before the rotation are gone.
        waitFor(() -> ((VerticalSeekBar) view(R.id.eq3_seekbar_150)).getProgress() == 9);

        leaveApp();
        // waitFor polls, so the session may end after leaveApp returns.
        waitFor(() -> !RadioScreenTest.sessionRunning());
    }
}
