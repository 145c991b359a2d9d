/*
 * Maps the chosen crossover side to a BalanceView type, sets that side's range from the data, and
 * opens the editor at the data's current frequency with index 0.
 */
package com.ixvotix.treo.view;

import android.content.Context;
import android.view.View;

import app.eq.model.HlpData;

/**
 * Editor for a crossover corner frequency: show(hlpData, true) edits the high-pass frequency
 * (type 2), show(hlpData, false) the low-pass one (type 3), each within the data's own range.
 * Changes reach the BalanceListener only; the host passes itself as click listener, as it does
 * to its other dialogs, but this dialog has no key that closes into the host.
 */
public class HlpDialog extends BalanceView {

    public HlpDialog(Context context, View.OnClickListener clickListener) {
        super(context);
    }

    public void show(HlpData hlpData, boolean highPass) {
        if (highPass) {
            setRange(hlpData.getHpMin(), hlpData.getHpMax());
            show(2, hlpData.getHpFreq(), 0);
        } else {
            setRange(hlpData.getLpMin(), hlpData.getLpMax());
            show(3, hlpData.getLpFreq(), 0);
        }
    }
}
