package com.ixvotix.treo;

import static com.ixvotix.treo.Frames.expect;
import static com.ixvotix.treo.Frames.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvotix.troe.R;
import com.ixvotix.treo.view.ColorPickerView;
import com.ixvotix.treo.view.VerticalSeekBar;

import java.util.Collections;

import app.audio.DspDataManager;
import app.eq.model.ParamState;
import headunit.HeadUnitStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The colourful lights screen, opened from its tile on the main screen with the head-unit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ColorfulLightsTest {
    private HeadUnitStandIn headUnit;
    private ModeActivity main;
    /**
     * Kept so tearDown and the rotation tests drive the same activity's lifecycle; lights is the
     * instance it holds.
     */
    private ActivityController<ColorfulLightsActivity> controller;
    private ColorfulLightsActivity lights;

    /** Opens the app, reports source 7 (no screen of its own) with the lights source, taps the lights tile. */
    @Before
    public void setUp() throws Exception {
        headUnit = new HeadUnitStandIn(AppStart.ADDRESS, AppStart.NAME);
        main = AppStart.connect(AppStart.openMainScreen());
        // Manual mode, preset 0 (red).
        headUnit.send(new byte[]{'Z', 'L', 0, 0, (byte) 0xFF, 0, 0, 0});
        headUnit.send(new byte[]{'Z', 'S', 7, 1, 0, 0x10, 0, 0, 0, 1 << 4, 0});
        ParamState state = DspDataManager.getHandler().getParamState();
        // Both frames are handled off the test thread, so this polls until the source, the tile
        // and every ZL field hold the sent values. Tapping earlier could open the screen on old
        // state.
        AppStart.waitFor(() -> DspDataManager.getHandler().getCurrentSource() == 7 && tile(R.string.mode_Colorful_lights) >= 0
                && state.getMode() == 0 && state.getVolumeLevel() == 0xFF && state.getBalance() == 0 && state.getTone() == 0);
        Frames.tap(main, R.string.mode_Colorful_lights);
        controller = Frames.open(main, ColorfulLightsActivity.class);
        lights = controller.get();
        // Without the drain, the tests' first expect could match a frame the screen wrote while
        // opening rather than one their own action caused.
        Frames.drain(headUnit);
    }

    @After
    public void tearDown() {
        // The null check covers a setUp that failed before the screen opened; the isDestroyed
        // check skips lifecycle calls on an activity that has already been destroyed.
        if (lights != null && !lights.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The main screen is closed last, after the lights screen it launched.
        Frames.close(main);
    }

    private int tile(int label) {
        return Frames.tile(main, label);
    }

    /**
     * The wheel is the layout's last child. It is looked up on every call because rotation
     * replaces it with a new view, as the rotation test checks.
     */
    private ColorPickerView picker() {
        LinearLayout layout = lights.findViewById(R.id.light_color_pickerview_layout);
        return (ColorPickerView) layout.getChildAt(layout.getChildCount() - 1);
    }

    private int bar(int id) {
        return ((VerticalSeekBar) lights.findViewById(id)).getProgress();
    }

    private String text(int id) {
        return ((TextView) lights.findViewById(id)).getText().toString();
    }

    @Test
    public void draggingTheWheelSendsTheColourLiveAndOnceMoreOnRelease() throws Exception {
        ColorPickerView wheel = picker();
        float cx = wheel.getWidth() / 2f;
        float cy = wheel.getHeight() / 2f;

        // The right edge of the wheel is the first ring colour, blue below it is half-way to blue.
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth(), cy);
        expect(headUnit, 0xFF, 0xAA, 6, 0x5A, 0x4C, 1, 0xFF, 0, 0);
        // Coordinates are in the wheel's own pixels, so centre x with the full height touches the
        // wheel's bottom edge.
        touch(wheel, MotionEvent.ACTION_MOVE, cx, wheel.getHeight());
        expect(headUnit, 0xFF, 0xAA, 6, 0x5A, 0x4C, 1, 0x80, 0, 0xFF);
        // The bars follow the wheel: 0x80 is 128 on the red bar and 0xFF is 255 on the blue bar,
        // and the blue label shows the same number as text.
        assertEquals(128, bar(R.id.eq2_R_seekbar));
        assertEquals(255, bar(R.id.eq2_B_seekbar));
        assertEquals("255", text(R.id.eq2_B_show));
        touch(wheel, MotionEvent.ACTION_UP, cx, wheel.getHeight());
        expect(headUnit, 0xFF, 0xAA, 6, 0x5A, 0x4C, 1, 0x80, 0, 0xFF);
        Frames.expectNone(headUnit);
    }

    @Test
    public void aColourBarSendsItsChannelAndHighlightsTheMatchingPreset() throws Exception {
        VerticalSeekBar green = lights.findViewById(R.id.eq2_G_seekbar);

        // Touching y 0 of the vertical bar sets green to 255. The frame then holds 0xFF 0xFF 0:
        // red is still full from setUp's preset 0, and blue is 0.
        touch(green, MotionEvent.ACTION_DOWN, 5, 0);
        expect(headUnit, 0xFF, 0xAA, 6, 0x5A, 0x4C, 1, 0xFF, 0xFF, 0);
        assertEquals("255", text(R.id.eq2_G_show));
        // Red and green on: preset 3, shown by the sixth swatch.
        assertTrue(lights.findViewById(R.id.light_color_5).isSelected());
        assertFalse(lights.findViewById(R.id.light_color_0).isSelected());
        // Release sends the same frame again, as the wheel does.
        touch(green, MotionEvent.ACTION_UP, 5, 0);
        expect(headUnit, 0xFF, 0xAA, 6, 0x5A, 0x4C, 1, 0xFF, 0xFF, 0);
    }

    @Test
    public void aPresetSwatchSendsItsPresetAndSetsTheBars() throws Exception {
        // The second swatch is preset 4, red and blue.
        lights.findViewById(R.id.light_color_1).performClick();

        // A swatch sends a shorter frame: a length of 4 covers Z, L, the sub-byte 0 and the preset
        // number. The bars take the preset's colour: red and blue at 255, green at 0.
        expect(headUnit, 0xFF, 0xAA, 4, 0x5A, 0x4C, 0, 4);
        assertEquals(255, bar(R.id.eq2_R_seekbar));
        assertEquals(0, bar(R.id.eq2_G_seekbar));
        assertEquals(255, bar(R.id.eq2_B_seekbar));
        assertTrue(lights.findViewById(R.id.light_color_1).isSelected());
        assertFalse(lights.findViewById(R.id.light_color_0).isSelected());
    }

    /**
     * A selected swatch's frame may be drawn by a ColorDrawable or by a GradientDrawable, so both
     * are read; any other drawable type throws ClassCastException here.
     */
    private static int colour(Drawable d) {
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : ((GradientDrawable) d).getColor().getDefaultColor();
    }

    @Test
    public void onAPhoneTheSwatchRowFitsAndEverySelectedSwatchShowsItsFrame() {
        int[] swatches = {R.id.light_color_0, R.id.light_color_1, R.id.light_color_2, R.id.light_color_3,
                R.id.light_color_4, R.id.light_color_5, R.id.light_color_6};
        for (String phone : Frames.PHONES) {
            RuntimeEnvironment.setQualifiers(phone);
            Activity screen = AppStart.launch(new Intent(main, ColorfulLightsActivity.class));
            for (int id : swatches) {
                ImageView swatch = screen.findViewById(id);
                Frames.assertInWindow(swatch);
                swatch.performClick();
                // getCurrent returns the layer that the background shows for the swatch's state
                // just after the click.
                int frame = colour(swatch.getBackground().getCurrent());
                assertTrue(Color.alpha(frame) > 0 && frame != colour(swatch.getDrawable()));
            }
            // Each screen is destroyed before the next qualifiers are set, so only one copy is
            // alive at a time.
            AppStart.destroy(screen);
        }
    }

    @Test
    public void theAutomaticSwitchSendsTheModeAndLocksManualInput() throws Exception {
        View automatic = lights.findViewById(R.id.automatic_switch_image);

        automatic.performClick();
        expect(headUnit, 0xFF, 0xAA, 4, 0x5A, 0x4C, 2, 1);
        assertFalse(picker().isEnabled());
        assertFalse(lights.findViewById(R.id.eq2_R_seekbar).isEnabled());
        assertFalse(lights.findViewById(R.id.light_color_0).isSelected());

        automatic.performClick();
        expect(headUnit, 0xFF, 0xAA, 4, 0x5A, 0x4C, 2, 0);
        assertTrue(picker().isEnabled());
        assertTrue(lights.findViewById(R.id.eq2_R_seekbar).isEnabled());
    }

    @Test
    public void backReturnsOkToTheMainScreen() {
        // The result is checked on the shadow because the activity only finishes; no caller reads
        // it in this test.
        lights.findViewById(R.id.block_btn).performClick();

        assertTrue(lights.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lights).getResultCode());
        assertEquals("result_value", shadowOf(lights).getResultIntent().getStringExtra("result_key"));
    }

    @Test
    public void aLightStatusFrameRefreshesTheScreen() throws Exception {
        // Mode 1 (automatic), colour 10/20/30.
        headUnit.send(new byte[]{'Z', 'L', 1, 0, 10, 20, 30, 0});

        AppStart.waitFor(() -> bar(R.id.eq2_B_seekbar) == 30);
        assertEquals(10, bar(R.id.eq2_R_seekbar));
        assertEquals(20, bar(R.id.eq2_G_seekbar));
        assertEquals("20", text(R.id.eq2_G_show));
        assertEquals(View.GONE, lights.findViewById(R.id.light_show_1).getVisibility());
        assertFalse(picker().isEnabled());

        // Back to manual mode with preset 2 (blue): the preset's colour is shown.
        headUnit.send(new byte[]{'Z', 'L', 0, 2, 0, 0, 0, 0});
        AppStart.waitFor(() -> bar(R.id.eq2_B_seekbar) == 255);
        assertEquals(0, bar(R.id.eq2_R_seekbar));
        assertEquals(View.VISIBLE, lights.findViewById(R.id.light_show_1).getVisibility());
        assertTrue(lights.findViewById(R.id.light_color_2).isSelected());
    }

    @Test
    public void rotatingRebuildsTheScreenWithALandscapeWheelAndKeepsTheColour() {
        lights.findViewById(R.id.light_color_2).performClick();
        ColorPickerView before = picker();

        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        controller.configurationChange(landscape);

        // Handled in place (the manifest declares the change), not by a new activity.
        assertSame(lights, controller.get());
        ColorPickerView after = picker();
        assertTrue(after != before);
        int w = lights.getResources().getDisplayMetrics().widthPixels;
        int h = lights.getResources().getDisplayMetrics().heightPixels;
        float density = lights.getResources().getDisplayMetrics().density;
        int size = Math.min(w * 2 / 7, (h - (int) Math.ceil(density * 20)) / 2);
        assertEquals(size * 7 / 9, ColorPickerView.pickerWidth);
        // The preset picked before rotation survives it: blue 255 and the third swatch still
        // selected.
        assertEquals(255, bar(R.id.eq2_B_seekbar));
        assertTrue(lights.findViewById(R.id.light_color_2).isSelected());
    }

    @Test
    public void withMainPowerOffTheBarsAreHiddenAndTheWheelIsLocked() throws Exception {
        assertEquals(View.VISIBLE, lights.findViewById(R.id.fl_seek).getVisibility());
        // Status with the power bit: main power off. The screen reads it when it is built.
        headUnit.send(new byte[]{'A', 'S', 0, 0, 1, 0x02});
        AppStart.waitFor(() -> !DspDataManager.getInstance().getMainPower());
        try {
            // Rebuilding in place makes the screen read the power state again, which is now off.
            controller.configurationChange(lights.getResources().getConfiguration());
            assertEquals(View.GONE, lights.findViewById(R.id.fl_seek).getVisibility());
            assertFalse(picker().isEnabled());
            // Manual mode would enable the wheel; main power off keeps it locked.
            lights.findViewById(R.id.automatic_switch_image).performClick();
            lights.findViewById(R.id.automatic_switch_image).performClick();
            assertFalse(picker().isEnabled());
        } finally {
            // Main power lives in the DspDataManager singleton shared by all tests, so it is
            // switched back on even when an assertion fails.
            DspDataManager.getInstance().setMainPower(true);
        }
    }

    @Test
    public void theLinkIsReleasedOnlyWhenTheAppLeavesTheForeground() throws Exception {
        // Within the app: stopping the screen keeps the send session.
        controller.pause().stop();
        assertTrue(sessionRunning());
        controller.restart().resume();

        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                lights.getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager manager = (ActivityManager) lights.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(background));
        controller.pause().stop();

        AppStart.waitFor(() -> !sessionRunning());
    }

    /**
     * Scans every thread in the JVM for a live one named DeviceCommands; the name is the test's
     * only handle on the send session.
     */
    private static boolean sessionRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("DeviceCommands") && t.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
