/*
 * Opens HelpPopup on a plain Robolectric activity, as the FY6 screen does for a corner frequency.
 * It then drives the popup's keys and seek bar and checks what its listener hears and where the
 * dialog sits. The dialog is found through ShadowDialog.getLatestDialog, and its views by their
 * text or by a tree search, so the test needs no view ids.
 */
package app.audio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;

import com.ixvotix.treo.view.BalanceView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HelpPopupTest {

    /**
     * Returns the first view in the dialog whose text contains the given text; with no match,
     * found.get(0) throws IndexOutOfBoundsException.
     */
    private static View key(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Depth-first search for the first SeekBar under v, children in order; null when there is
     * none.
     */
    private static SeekBar bar(View v) {
        if (v instanceof SeekBar) {
            return (SeekBar) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                SeekBar b = bar(g.getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void editsTheCornerFrequencyWithinItsRangeAtTheTopOfTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> changes = new ArrayList<>();
        // As the FY6 screen opens it for the high-pass corner.
        HelpPopup picker = new HelpPopup(activity);
        picker.setListener(new BalanceView.BalanceListener() {
            @Override
            public void onBalanceChanged(int type, int idx, int value) {
                changes.add(type + "/" + idx + "/" + value);
            }
        });
        // The range is 20 to 500. show opens at 499 for type 2 and index 0, which come back as the
        // first two parts of each report.
        picker.setRange(20, 500);
        picker.show(2, 499, 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Gravity.TOP, dialog.getWindow().getAttributes().gravity);
        // The dialog is pinned 150 px down from the top of the window.
        assertEquals(150, dialog.getWindow().getAttributes().y);

        // 499 + 1 = 500 is reported as 2/0/500.
        key(dialog, "+").performClick();
        key(dialog, "+").performClick();   // already at the top of the range
        key(dialog, "-").performClick();
        SeekBar seekBar = bar(dialog.getWindow().getDecorView());
        // The bar counts from the range's bottom: max 500 - 20 = 480, and after the key steps the
        // progress is 499 - 20 = 479.
        assertEquals(480, seekBar.getMax());
        assertEquals(479, seekBar.getProgress());
        seekBar.setProgress(0);            // from code, not the user's: nothing reported

        assertEquals(List.of("2/0/500", "2/0/499"), changes);
    }
}
