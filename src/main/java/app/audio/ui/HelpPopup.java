package app.audio.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import app.log.Logger;
import com.ixvotix.troe.R;
import com.ixvotix.treo.view.BalanceView;

public class HelpPopup extends BalanceView {

    public HelpPopup(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fc_q_item_hlp;
    }

    @Override
    protected void adjustWindowPosition() {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        
        window.setGravity(Gravity.TOP);
        Logger.debug("cancel tag:" + contentView.getTag());
        // The window is pinned to the top. The offset is 20 when the content's tag is "land" and
        // 150 otherwise, including when the tag is null.
        params.y = "land".equals(contentView.getTag()) ? 20 : 150;
        
        // params.y only takes effect once the attributes are set back on the window.
        dialog.getWindow().setAttributes(params);
    }
}
