package com.ixvotix.treo;

import static com.ixvotix.treo.AppStart.connect;
import static com.ixvotix.treo.AppStart.openMainScreen;
import static com.ixvotix.treo.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvotix.troe.R;

import java.util.Collections;

import app.audio.DspDataManager;
import headunit.HeadUnitStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The DAB screen as the app opens it: a ZS report of source 9, with the head-unit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DabScreenTest {
    /**
     * PRESETS[i] is the button for preset i + 1, the 1-based numbering that ZH frames use. A ZH
     * service of 0 therefore lights none of them.
     */
    private static final int[] PRESETS = {R.id.radio_frequency_bottom_1, R.id.radio_frequency_bottom_2,
            R.id.radio_frequency_bottom_3, R.id.radio_frequency_bottom_4, R.id.radio_frequency_bottom_5,
            R.id.radio_frequency_bottom_6};
    private HeadUnitStandIn headUnit;
    private ModeActivity main;
    private ActivityController<DabActivity> controller;
    private DabActivity dab;

    @Before
    public void setUp() throws Exception {
        headUnit = new HeadUnitStandIn(AppStart.ADDRESS, AppStart.NAME);
        main = connect(openMainScreen());
    }

    @After
    public void tearDown() {
        if (dab != null && !dab.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        Frames.close(main);
    }

    /** A ZS report of source 9 (chip 0x10, sources 0 and 9 enabled) opens the DAB screen. */
    private void openDab() throws InterruptedException {
        // Frames.open can only pick up the DAB screen after this report has made the main screen
        // start it.
        headUnit.send(new byte[]{'Z', 'S', 9, 1, 0, 0x10, 0, 0, 0x01, 0x02, 0});
        controller = Frames.open(main, DabActivity.class);
        dab = controller.get();
    }

    /** ZH: signal percent, 1-based service index, service name. */
    private void sendStatus(int signal, int service, String name) {
        // The name follows the four header bytes with no length or terminator. For example, "NEWS"
        // gives 8 bytes: Z, H, signal, service, N, E, W, S. The tests use ASCII names, so each
        // character is one byte.
        byte[] text = name.getBytes();
        byte[] payload = new byte[4 + text.length];
        payload[0] = 'Z';
        payload[1] = 'H';
        payload[2] = (byte) signal;
        payload[3] = (byte) service;
        System.arraycopy(text, 0, payload, 4, text.length);
        headUnit.send(payload);
    }

    private String name() {
        return ((TextView) dab.findViewById(R.id.music_name)).getText().toString();
    }

    private void assertSelectedPreset(int preset) {
        for (int i = 0; i < PRESETS.length; i++) {
            // Both the selected state and the background drawn must agree: radio_pty_bj_d on the
            // matching button and radio_pty_bj_n on the rest. With preset 0, all six must show
            // radio_pty_bj_n.
            assertEquals("preset " + (i + 1), i + 1 == preset, dab.findViewById(PRESETS[i]).isSelected());
            assertEquals(i + 1 == preset ? R.drawable.radio_pty_bj_d : R.drawable.radio_pty_bj_n,
                    shadowOf(dab.findViewById(PRESETS[i]).getBackground().getCurrent()).getCreatedFromResId());
        }
    }

    /** Waits for the frame among those the app writes to the head unit. */
    private void expectFrame(int... bytes) throws InterruptedException {
        Frames.expectAmong(headUnit, Frames.bytes(bytes));
    }

    @Test
    public void theStatusComesFromTheZhFrames() throws Exception {
        sendStatus(100, 2, "RADIO ONE");
        waitFor(() -> DspDataManager.getHandler().getRadioInfo().getServiceIndex() == 2);
        openDab();
        assertEquals("RADIO ONE", name());
        assertSelectedPreset(2);

        // While the signal is being acquired its percentage stands in for the name.
        sendStatus(45, 3, "JAZZ FM");
        waitFor(() -> "45%".equals(name()));
        assertSelectedPreset(3);

        sendStatus(100, 0, "JAZZ FM");
        waitFor(() -> "JAZZ FM".equals(name()));
        assertSelectedPreset(0);
    }

    /** Rotated, the AUX screen (a ZS report of source 3) stays the one screen of its source. */
    @Test
    public void rotatingTheAuxScreenKeepsIt() throws Exception {
        // This test opens its own controller and destroys it itself, since tearDown only handles
        // the DAB screen.
        headUnit.send(new byte[]{'Z', 'S', 3, 1, 0, 0x10, 0, 0, 0x09, 0, 0});
        ActivityController<AUXActivity> aux = Frames.open(main, AUXActivity.class);
        AUXActivity shown = aux.get();
        RuntimeEnvironment.setQualifiers("+land");
        aux.configurationChange();
        assertSame(shown, aux.get());
        assertFalse(DeviceCommands.sourceActive[3]);
        aux.pause().stop().destroy();
    }

    @Test
    public void theKeysSendTheirKeyCodes() throws Exception {
        openDab();
        // Each pair is a view id and the key code it must send. Presets 1, 4 and 6 give 15, 18 and
        // 20, so preset n sends 14 + n. Play, previous and next send 12, 8 and 10. Every key
        // writes FF AA, length 3, Z, M and the code.
        int[][] keys = {{R.id.radio_frequency_bottom_1, 15}, {R.id.radio_frequency_bottom_4, 18},
                {R.id.radio_frequency_bottom_6, 20}, {R.id.music_buttom_play, 12}, {R.id.music_buttom_per, 8},
                {R.id.music_buttom_next, 10}};
        for (int[] key : keys) {
            dab.findViewById(key[0]).performClick();
            expectFrame(0xFF, 0xAA, 3, 'Z', 'M', key[1]);
        }
    }

    @Test
    public void thePickedPresetHasOneNameOnEveryScreen() throws Exception {
        // ZF of chip 0x10, sub 0: the device's EQ mode 3, Jazz, lights the dialog's second button.
        headUnit.send(new byte[]{'Z', 'F', 0x10, 0, 3});
        waitFor(() -> DspDataManager.getHandler().getEqMode() == 3);
        openDab();
        Button label = dab.findViewById(R.id.yx_btn_list);
        assertEquals(dab.getString(R.string.eq_sound_effect_mode_Jazz_text), label.getText().toString());

        label.performClick();
        // getLatestDialog returns the dialog that the label click just showed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Before anything is picked, zad_eq_jueshi, the second button, shows the lit background
        // xuantaibj_d.
        assertEquals(R.drawable.xuantaibj_d,
                shadowOf(dialog.findViewById(R.id.zad_eq_jueshi).getBackground()).getCreatedFromResId());
        Button picked = dialog.findViewById(R.id.zad_eq_gudian);
        picked.performClick();

        // The fourth button sends the device's mode 5; DAB, the radio and the EQ screen's lit
        // preset name it as the button does.
        expectFrame(0xFF, 0xAA, 4, 'Z', 'F', 0, 5);
        String name = dab.getString(R.string.eq_sound_effect_mode_classical_text);
        assertEquals(name, picked.getText().toString());
        assertEquals(name, label.getText().toString());
        dialog.findViewById(R.id.bt_ok).performClick();
        assertFalse(dialog.isShowing());

        // A ZS report of source 1 makes the main screen start RadioActivity. Frames.started
        // fetches that intent and launch builds the screen, so the radio label must read the name
        // stored by the DAB pick.
        headUnit.send(new byte[]{'Z', 'S', 1, 1, 0, 0x10, 0, 0, 0x03, 0, 0});
        RadioActivity radio = (RadioActivity) AppStart.launch(Frames.started(main, RadioActivity.class));
        Button radioLabel = radio.findViewById(R.id.yx_btn_list);
        assertEquals(name, radioLabel.getText().toString());
        radioLabel.performClick();
        // The radio label's click starts the EQ screen. Its ap3768_dsp_eq_3 entry must be selected
        // and carry the same name.
        Activity eq = AppStart.launch(shadowOf(radio).getNextStartedActivity());
        assertTrue(eq.findViewById(R.id.ap3768_dsp_eq_3).isSelected());
        assertEquals(name, Frames.text(eq.findViewById(R.id.ap3768_dsp_eq_3)));
        // Both screens are destroyed here because tearDown only handles the DAB screen.
        AppStart.destroy(eq);
        AppStart.destroy(radio);
    }

    @Test
    public void rotationRebuildsTheScreenAndLeavingTheAppEndsTheSession() throws Exception {
        sendStatus(100, 1, "NEWS");
        openDab();
        View before = dab.findViewById(R.id.music_name);

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        // The activity stays but its views are rebuilt: music_name is a new view that still reads
        // NEWS, and the background is the landscape image for the current background index. A ZH
        // sent afterwards must reach the rebuilt views.
        assertSame(dab, controller.get());
        assertFalse(before == dab.findViewById(R.id.music_name));
        assertEquals("NEWS", name());
        assertEquals(DspDataManager.getModeImageLand(DeviceCommands.getBackgroundIndex()),
                shadowOf(dab.findViewById(R.id.background_by).getBackground()).getCreatedFromResId());
        sendStatus(100, 4, "SPORT");
        waitFor(() -> "SPORT".equals(name()));

        ActivityManager manager = (ActivityManager) dab.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                dab.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // With the app's only process reported as cached, stopping the screen counts as leaving
        // the app and must end the send session.
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        controller.pause().stop();
        waitFor(() -> !RadioScreenTest.sessionRunning());
    }
}
