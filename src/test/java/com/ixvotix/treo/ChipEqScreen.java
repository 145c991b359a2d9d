package com.ixvotix.treo;

import static com.ixvotix.treo.AppStart.connect;
import static com.ixvotix.treo.AppStart.idle;
import static com.ixvotix.treo.AppStart.openMainScreen;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.ixvotix.troe.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Supplier;

import app.audio.EqSettings;
import headunit.HeadUnitStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * An EQ screen of a chip the customer lock keeps out of the running app, opened as the user does:
 * the main screen connects to the head-unit stand-in, the chip's handler is built here and put
 * behind the lock, and the main screen's EQ tile opens the screen ModeActivity picks for the chip.
 * The screen's frames are read at the stand-in; the stand-in's reports go through the link.
 */
public abstract class ChipEqScreen<T extends Activity> {
    /** EQ2's preset when the app starts, read before any test picks one. */
    private static final int EQ2_FIRST_PRESET = EQ2Activity.currentPreset;
    /**
     * Set anew before each test; its frames are what expectSent and expectNotSent read.
     */
    protected HeadUnitStandIn headUnit;
    protected ModeActivity main;
    /**
     * Kept as the controller so that a resize that rebuilds the activity still reaches the current
     * instance.
     */
    protected ActivityController<T> screen;
    protected T activity;

    @Before
    public void connectHeadUnit() throws Exception {
        headUnit = new HeadUnitStandIn(AppStart.ADDRESS, AppStart.NAME);
        // Same values closeAll restores, so a test that failed before cleanup does not leak a chip
        // into the next one.
        Frames.setStatic("chipId", 0x10);
        Frames.setStatic("handler", null);
        // the screens keep their tab, mode and rows in statics
        EqSettings.currentMode = 0;
        // A fresh zero-filled 4 by 3 array, so band values changed by one test never reach
        // another.
        EqSettings.bandValues = new int[4][3];
        EQActivity.selectedTabId = R.id.eq_buttom_sound_effect;
        EQActivity.currentBand = 0;
        EQ2Activity.currentTab = R.id.eq_buttom_sound_effect;
        // Restores the preset captured when the class was loaded.
        EQ2Activity.currentPreset = EQ2_FIRST_PRESET;
        EQ3Activity.selectedTab = R.id.eq_buttom_sound_effect;
    }

    @After
    public void closeAll() throws Exception {
        // Skipped when no screen was opened or the test already destroyed it.
        if (activity != null && !activity.isDestroyed()) {
            screen.pause().stop().destroy();
        }
        Frames.close(main);
        // the next tests find the app's own chip again
        Frames.setStatic("chipId", 0x10);
        Frames.setStatic("handler", null);
    }

    /**
     * Connects, puts the chip's handler behind the lock (built once the chip id is set) and opens
     * the screen the EQ tile starts, which must be of the given type.
     */
    protected T open(Class<T> type, int chipId, Supplier<EqSettings> handler) throws Exception {
        // Connection and handshake run with the default chip; the chip under test takes effect
        // only after the link is ready.
        main = connect(openMainScreen());
        Frames.setStatic("chipId", chipId);
        // A supplier is used so the handler is constructed only now, after the chip id has
        // changed.
        Frames.setStatic("handler", handler.get());
        Frames.tap(main, R.string.mode_eq_eq);
        // Expects the screen the tap started to be of the given type.
        screen = Frames.open(main, type);
        activity = screen.get();
        // posted sizes and thumb places settle with the first layouts
        idle(600);
        return activity;
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected static int backgroundOf(View view) {
        // Compares the drawable resource the background was created from, not the pixels it draws.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** A report from the head unit, e.g. report("ZF", chip, sub, ...). */
    protected void report(String head, int... args) {
        headUnit.send(Frames.report(head, args));
    }

    /** Waits for the payload among the frames the app writes to the head unit. */
    protected void expectSent(int... payload) throws InterruptedException {
        Frames.expectSent(headUnit, Frames.bytes(payload));
    }

    /** Drains what the app writes within 500 ms and fails if that payload is among it. */
    protected void expectNotSent(int... payload) throws InterruptedException {
        // Builds the whole frame with Frames.frame, so a match is byte equality of complete
        // frames.
        byte[] frame = Frames.frame(0xAA, Frames.bytes(payload));
        // Wall-clock window; every frame read here is consumed, so a later expectSent cannot find
        // a frame drained in this window.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Null when no frame arrived within the wait, and the loop then polls again until the
            // window ends.
            byte[] next = headUnit.nextFrame(50);
            if (next != null && Arrays.equals(frame, next)) {
                throw new AssertionError("frame sent: " + Arrays.toString(frame));
            }
        }
    }

    /** A finger pressed at one point of a view, moved by (dx, dy) and lifted there. */
    protected static void drag(View view, float x, float y, float dx, float dy) {
        Frames.touch(view, MotionEvent.ACTION_DOWN, x, y);
        // The move and the lift land at the same point, so the gesture ends where it was dragged
        // to.
        Frames.touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        Frames.touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** At each phone size, each view lies inside the window with a size above zero. */
    protected void assertFitsThePhones(int... ids) {
        for (String phone : Frames.PHONES) {
            // The field is replaced because a configuration change may rebuild the activity.
            activity = resize(screen, phone);
            idle(600);
            for (int id : ids) {
                assertFits(phone + " " + activity.getResources().getResourceEntryName(id), view(id));
            }
        }
    }

    /** The phone takes that size; a change of size the screen does not handle itself builds it anew, shown as on a device. */
    static <A extends Activity> A resize(ActivityController<A> screen, String phone) {
        // The new qualifiers change the configuration that configurationChange is handed on the
        // next line.
        RuntimeEnvironment.setQualifiers(phone);
        screen.configurationChange(screen.get().getResources().getConfiguration());
        // A rebuilt activity has no attached decor view, and visible attaches it so it can be laid
        // out and measured.
        if (screen.get().getWindow().getDecorView().getParent() == null) {
            screen.visible();
        }
        return screen.get();
    }

    /** The app goes to the background (its process no longer in front), then the screen stops. */
    protected void leaveApp() {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // A single process entry with pid 1 and no package list stands for the whole app.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 1, null);
        // Marked cached before the screen stops, so code run during pause and stop already sees
        // the app out of the foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        screen.pause().stop();
    }

    /**
     * Tabs are clicked in this order at each phone size.
     */
    static final int[] TABS = {R.id.eq_buttom_dsp, R.id.eq_buttom_balance, R.id.eq_buttom_sound_effect,
            R.id.eq_buttom_sound_hlpf, R.id.eq_buttom_delay};
    /** The controls the AP3768 and FY5 screens' jobs use, tab by tab. */
    static final int[] CONTROLS = {R.id.eq_buttom_reset, R.id.eq_buttom_balance, R.id.eq_buttom_dsp,
            R.id.eq_buttom_sound_effect, R.id.eq_buttom_sound_hlpf, R.id.eq_buttom_delay, R.id.eq_buttom_bass_booster,
            R.id.ap3768_dsp_eq_0, R.id.ap3768_dsp_eq_5, R.id.ap3768_dsp_eq_7, R.id.ap3768_dsp_eq_8,
            R.id.ap3768_dsp_imget_eq, R.id.ap3768_dsp_imget_gain, R.id.min_scale, R.id.max_scale,
            R.id.ap3768_dsp_imget_ls, R.id.ap3768_dsp_imget_lc, R.id.ap3768_pre, R.id.ap3768_next,
            R.id.ap3768_seekbar, R.id.ap2768_name, R.id.ap2768_show,
            R.id.eq_top_left_progressbar1, R.id.eq_top_left_progressbar2, R.id.eq_bottom_right_progressbar1,
            R.id.eq_bottom_right_progressbar2, R.id.eq_bottom_right_2, R.id.eq_checbox_1, R.id.eq_checbox_4,
            R.id.ap3768_coordinate_area, R.id.ap3768_thumb, R.id.ap3768_left_imageview, R.id.ap3768_bottom_imageview,
            R.id.position_all, R.id.position_backr, R.id.position_left, R.id.position_right,
            R.id.ap3768_grisview, R.id.eq3_loud_show,
            R.id.img_2way_sw, R.id.bt_hlp_head, R.id.bt_hlp_tail, R.id.bt_hlp_center, R.id.bt_hlp_lsub,
            R.id.ap3768_dsp_pass, R.id.ap3768_dsp_pass_hpf24, R.id.bthz0, R.id.img_hlpf_sw,
            R.id.bt_hlp_hp_left, R.id.bt_hlp_hp_s_right, R.id.bt_hlp_lp_left, R.id.bt_hlp_lp_s_right, R.id.tv_hlp_lp,
            R.id.spk_fl, R.id.spk_rsub, R.id.car_big, R.id.eq_dynamic_comp, R.id.eq_sb2, R.id.img_sourround_sw,
            R.id.img_equal_sb2_sw, R.id.img_equal_loudness_sw};

    /**
     * At each phone size, opens each tab the screen shows and checks that every control shown lies,
     * with a size, inside each of its parents up to the window, or inside a scroll view's content.
     */
    static void assertEachTabFits(ActivityController<? extends Activity> screen) {
        for (String phone : Frames.PHONES) {
            Activity activity = resize(screen, phone);
            AppStart.idle(300);
            for (int tab : TABS) {
                // Tabs this screen does not show are skipped.
                if (!activity.findViewById(tab).isShown()) {
                    continue;
                }
                activity.findViewById(tab).performClick();
                AppStart.idle(100);
                // the crossover graph's "500 [Hz]" label runs into "1K" where it is more than twice as wide as tall
                View graph = activity.findViewById(R.id.hlpview);
                // Example: a 300 by 140 graph fails because 300 is more than 280, and a 280 by 140
                // graph passes.
                assertTrue(phone + " hlpview", !graph.isShown() || graph.getWidth() <= 2 * graph.getHeight());
                for (int id : CONTROLS) {
                    View view = activity.findViewById(id);
                    // Null for controls this screen's layout does not contain.
                    if (view != null && view.isShown()) {
                        assertFits(phone + " " + activity.getResources().getResourceEntryName(id), view);
                    }
                }
            }
        }
    }

    private static void assertFits(String name, View view) {
        assertTrue(name + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
        // Starts in the view's own coordinates.
        Rect place = new Rect(0, 0, view.getWidth(), view.getHeight());
        for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
            ViewGroup parent = (ViewGroup) child.getParent();
            // Moves the rectangle into the parent's coordinates. Example: a 50 by 20 view at (10,
            // 5) in a 100 by 30 parent becomes (10, 5, 60, 25) and fits, while at left 60 its
            // right edge is 110 and fails.
            place.offset(child.getLeft(), child.getTop());
            if (parent instanceof ScrollView || parent instanceof HorizontalScrollView) {
                // reached by scrolling: from here on the scroll view itself must fit
                place.set(0, 0, parent.getWidth(), parent.getHeight());
            } else {
                assertTrue(name + " at " + place + " outside " + parent.getWidth() + "x" + parent.getHeight(),
                        place.left >= 0 && place.top >= 0 && place.right <= parent.getWidth() && place.bottom <= parent.getHeight());
            }
        }
    }

    /** The look of a selected control differs from its look when not selected. */
    static void assertShowsSelected(View view, Drawable look) {
        // Reads the look's current drawable in each state and leaves the view unselected
        // afterwards; the assertion compares instance identity, so two distinct but equal
        // drawables still pass.
        view.setSelected(true);
        Drawable selected = look.getCurrent();
        view.setSelected(false);
        assertNotSame(view.getResources().getResourceEntryName(view.getId()), selected, look.getCurrent());
    }
}
