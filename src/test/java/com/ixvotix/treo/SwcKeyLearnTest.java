package com.ixvotix.treo;

import static com.ixvotix.treo.Frames.expect;
import static com.ixvotix.treo.Frames.expectNone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvotix.troe.R;

import java.util.HashSet;
import java.util.Set;

import app.audio.DspDataManager;
import app.eq.model.KeyInfo;
import headunit.HeadUnitStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The steering-wheel key learning screen, opened from its tile once the device reports SWC. */
@RunWith(RobolectricTestRunner.class)
public class SwcKeyLearnTest {
    /**
     * Background resource a key carries while it is selected.
     */
    private static final int SELECTED = android.R.color.holo_blue_light;
    private HeadUnitStandIn headUnit;
    private ModeActivity main;
    private ActivityController<SwcKeyLearnActivity> controller;
    private SwcKeyLearnActivity swc;

    @Before
    public void setUp() throws Exception {
        headUnit = new HeadUnitStandIn(AppStart.ADDRESS, AppStart.NAME);
        main = AppStart.connect(AppStart.openMainScreen());
        // Status with the SWC flag, then a source report: the grid is built with the SWC tile.
        headUnit.send(new byte[]{'A', 'S', 0, 0, 1, 0x08});
        headUnit.send(new byte[]{'Z', 'S', 7, 1, 0, 0x10, 0, 0, 0, 0, 0});
        // Both conditions are needed: the source report must be handled, and the tile lookup must
        // give a position of 0 or more, before the tile can be tapped.
        AppStart.waitFor(() -> DspDataManager.getHandler().getCurrentSource() == 7 && tile(R.string.mode_swc) >= 0);
        Frames.tap(main, R.string.mode_swc);
        controller = Frames.open(main, SwcKeyLearnActivity.class);
        swc = controller.get();
        // Drops frames written during connection and opening, so expectNone sees only what the
        // tests cause.
        Frames.drain(headUnit);
    }

    @After
    public void tearDown() {
        // swc stays null if setUp failed before the screen opened.
        if (swc != null && !swc.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        Frames.close(main);
    }

    private int tile(int label) {
        return Frames.tile(main, label);
    }

    /** Taps the key button of a grid cell. */
    private void tapKey(int position) {
        GridView grid = swc.findViewById(R.id.gridview);
        // position is used as the grid's child index, so the cell must be laid out on screen.
        grid.getChildAt(position).findViewById(R.id.button).performClick();
    }

    private KeyInfo key(int position) {
        return DspDataManager.getHandler().getKeyList().get(position);
    }

    private String hint() {
        return ((TextView) swc.findViewById(R.id.tv_swc_info)).getText().toString();
    }

    @Test
    public void aSelectedKeysLearnCommandGoesOutTwoSecondsLater() throws Exception {
        long tapped = SystemClock.uptimeMillis();
        tapKey(2);
        assertEquals(swc.getString(R.string.steer_key_long_press_3s_cn), hint());
        assertEquals(SELECTED, key(2).getBackgroundRes());
        // Idles up to 10 ms short of two seconds after the tap, so no frame is due yet; 100 ms
        // more passes the delay.
        AppStart.idle(tapped + 1990 - SystemClock.uptimeMillis());
        expectNone(headUnit);
        AppStart.idle(100);
        // Length 4 counts the four bytes after it; the byte 0 marks a learn command and the last
        // byte is the key's code.
        expect(headUnit, 0xFF, 0xAA, 4, 0x5A, 0x4B, 0, key(2).getKeyCode());

        // Another key before the delay is up: only its command goes out.
        tapKey(0);
        AppStart.idle(1000);
        // Tapping key 4 one second after key 0 deselects key 0 and restarts the delay, so only key
        // 4's command is sent.
        tapKey(4);
        assertEquals(SELECTED, key(4).getBackgroundRes());
        assertFalse(key(0).getBackgroundRes() == SELECTED);
        AppStart.idle(2000);
        expect(headUnit, 0xFF, 0xAA, 4, 0x5A, 0x4B, 0, key(4).getKeyCode());
        expectNone(headUnit);

        // The selected key again: deselected, nothing is sent.
        tapKey(4);
        assertEquals(swc.getString(R.string.steer_key_select_button_cn), hint());
        assertFalse(key(4).getBackgroundRes() == SELECTED);
        AppStart.idle(2000);
        expectNone(headUnit);
    }

    @Test
    public void resetSendsTheResetCommandAndAsksForAKey() throws Exception {
        swc.findViewById(R.id.button_reset).performClick();

        // Reset sends 1 then 1; store, below, sends 1 then 0.
        expect(headUnit, 0xFF, 0xAA, 4, 0x5A, 0x4B, 1, 1);
        assertEquals(swc.getString(R.string.steer_key_select_button_cn), hint());
    }

    @Test
    public void storeSendsTheStoreCommand() throws Exception {
        swc.findViewById(R.id.button_store).performClick();

        expect(headUnit, 0xFF, 0xAA, 4, 0x5A, 0x4B, 1, 0);
    }

    @Test
    public void backReturnsOkToTheMainScreen() {
        swc.findViewById(R.id.block_btn).performClick();

        assertTrue(swc.isFinishing());
        // The result intent carries "result_value" under "result_key".
        assertEquals(Activity.RESULT_OK, shadowOf(swc).getResultCode());
        assertEquals("result_value", shadowOf(swc).getResultIntent().getStringExtra("result_key"));
    }

    @Test
    public void keyRepliesMoveTheHintOnClearTheKeysAndCloseTheScreen() throws Exception {
        tapKey(1);
        // Too short a reply for the screen and the model alike.
        headUnit.send(new byte[]{'Z', 'K', 1, 1});
        // The device reports the selected key learned: the hint moves on, the key stays selected
        // and the pending learn command is dropped.
        headUnit.send(new byte[]{'Z', 'K', 0, (byte) key(1).getKeyCode(), 0});
        AppStart.waitFor(() -> hint().equals(swc.getString(R.string.steer_key_success_next)));
        assertEquals(SELECTED, key(1).getBackgroundRes());
        AppStart.idle(2000);
        expectNone(headUnit);

        tapKey(3);
        // A reply of 1, 1 clears the selection; 1, 0 then closes the screen with the join toast.
        headUnit.send(new byte[]{'Z', 'K', 1, 1, 0});
        AppStart.waitFor(() -> key(3).getBackgroundRes() != SELECTED);

        headUnit.send(new byte[]{'Z', 'K', 1, 0, 0});
        AppStart.waitFor(swc::isFinishing);
        assertEquals(swc.getString(R.string.steer_key_success_join), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onAPhoneEveryKeyShowsItsOwnPlaceholderInTheWindow() {
        // For each phone configuration, all 12 key buttons must fit in the window and show 12
        // different drawables.
        for (String phone : Frames.PHONES) {
            RuntimeEnvironment.setQualifiers(phone);
            Activity screen = AppStart.launch(new Intent(main, SwcKeyLearnActivity.class));
            GridView grid = screen.findViewById(R.id.gridview);
            Set<Integer> pictures = new HashSet<>();
            for (int i = 0; i < 12; i++) {
                View key = grid.getChildAt(i).findViewById(R.id.button);
                Frames.assertInWindow(key);
                pictures.add(Frames.drawable(key));
            }
            assertEquals(12, pictures.size());
            // The app's own placeholders, each with its word, not the platform's stock icons.
            for (int picture : pictures) {
                // None of the drawables may come from the "android" resource package.
                assertFalse("android".equals(screen.getResources().getResourcePackageName(picture)));
            }
            AppStart.destroy(screen);
        }
    }

    @Test
    public void rotatingToLandscapeShowsFourColumnsWithoutThePicture() {
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());

        assertSame(swc, controller.get());
        // Lets the rebuilt layout settle before reading the grid's column count.
        AppStart.idle(100);
        assertEquals(4, ((GridView) swc.findViewById(R.id.gridview)).getNumColumns());
        assertEquals(View.GONE, swc.findViewById(R.id.wsc_image).getVisibility());
        assertEquals(View.GONE, swc.findViewById(R.id.wsc_text).getVisibility());
    }
}
