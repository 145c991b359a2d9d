/*
 * Backs a GridView that shows either image cells or text cells. A non-empty image ID array selects
 * image mode, and each cell is then sized from the screen metrics taken in the constructor.
 * Otherwise each cell shows an EqModeItem name as text. In both modes, selectedIndex drives the
 * highlight, and the USB flag together with usbIndex sets the enabled and focus state. setUsbIn
 * redraws the grid itself. setSelectedIndex does not, so its caller has to notify the adapter for
 * the highlight to move.
 */
package app.eq.listener;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvotix.troe.R;

import model.EqModeItem;
import app.log.Logger;

import java.util.List;

public class ImageAdapter extends BaseAdapter {

    private final Context context;
    /**
     * -1 matches no position, so no cell is highlighted until setSelectedIndex is called.
     */
    private       int     selectedIndex = -1;
    /**
     * 1 means image mode and -1 means text mode; only the constructor changes it.
     */
    private       int     displayMode   = -1;
    private       boolean usbIn;
    /**
     * Position that getView compares with when usbIn is set; the constructor starts it at 3.
     */
    private       int     usbIndex;
    private int screenWidth  = 0;
    private int screenHeight = 0;
    int[]   images;
    private List items;

    /**
     * Needs an Activity because the screen size is read through its window manager. Width and
     * height are read only here, while getView checks the orientation on every call.
     */
    public ImageAdapter(Activity context, List items, int[] imageIDs) {
        this.context = context;
        this.items = items;
        this.images = imageIDs;
        // A null or empty image array leaves text mode, where items must be non-null because
        // getCount calls items.size().
        if (imageIDs != null && imageIDs.length > 0) {
            displayMode = 1;
        }
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        setUsbIndex(3);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void setUsbIn(boolean usbIn) {
        this.usbIn = usbIn;
        Logger.debug("isUsbIn:" + usbIn);
        this.notifyDataSetChanged();
    }

    public void setUsbIndex(int index) {
        this.usbIndex = index;
    }

    /**
     * In image mode the count comes from images alone and items is ignored.
     */
    public int getCount() {
        int size = 0;
        if (displayMode == 1) {
            size = images.length;
        } else {
            size = items.size();
        }
        return size;
    }

    /**
     * Image mode returns the drawable ID boxed as an Integer; text mode returns the list element
     * itself.
     */
    public Object getItem(int position) {
        int ret = 0;
        if (displayMode == 1) {
            ret = images[position];
        } else {
            return items.get(position);
        }
        return ret;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (displayMode == 1) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.gridview_image_item, null);
            }
            // A new holder is made on every call and never stored as a tag, so the views are
            // looked up again each time.
            ViewHolder holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.gridview_item_text);
            holder.layout = convertView.findViewById(R.id.gridview_item_layout);


            holder.imageView.setImageResource(images[position]);


            // The shorter screen side, less 20 and halved, sets one edge, and the other edge is
            // 1.7 times that. Landscape 1920x1080 gives height (1080-20)/2 = 530 and width 901.
            // Portrait 1080x1920 gives width 530 and height 901.
            ViewGroup.LayoutParams lp = holder.layout.getLayoutParams();
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (screenWidth < screenHeight) {
                    lp.height = (screenWidth - 20) / (2);
                } else {
                    lp.height = (screenHeight - 20) / (2);
                }
                lp.width = (int) (lp.height * 1.7);
            } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (screenWidth < screenHeight) {
                    lp.width = (screenWidth - 20) / (2);
                } else {
                    lp.width = (screenHeight - 20) / (2);
                }
                lp.height = (int) (lp.width * 1.7);
            }
            holder.layout.setLayoutParams(lp);

            // The selected cell gets the blue background and every other cell gets the default
            // colour.
            holder.layout.setBackgroundResource((selectedIndex == position) ? R.color.colorBlue : R.color.eq_buttom_color);

        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item, null);
            }
            ViewHolder holder = new ViewHolder();
            holder.layout = convertView.findViewById(R.id.gridview_item_layout);
            holder.textView = convertView.findViewById(R.id.gridview_item_text);

            // 10 is kept only when the orientation is neither landscape nor portrait. Landscape at
            // 1920 wide gives 1920/120 = 16, and portrait at 1080 wide gives 1080/65 = 16.
            // setTextSize with a single number uses sp units.
            int textSize = 10;
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textSize = screenWidth / 120;
            } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                textSize = screenWidth / 65;
            }

            holder.textView.setTextSize(textSize);
            // Text mode requires every element of items to be an EqModeItem, or this cast throws
            // ClassCastException.
            holder.textView.setText(((EqModeItem) items.get(position)).getNameRes());


            Logger.debug("当前数据源：" + 3333 + "===" + selectedIndex + "  ppp===" + position);
            // Both branches set the same colour and background; only the activated flag differs
            // (GridView resets a child's selected flag, not its activated flag).
            if (selectedIndex == position) {

                holder.textView.setTextColor(context.getResources().getColor(R.color.color_primary));
                holder.layout.setBackgroundResource(((EqModeItem) items.get(position)).backgroundRes);
                holder.layout.setActivated(true);
            } else {
                holder.textView.setTextColor(context.getResources().getColor(R.color.color_primary));
                holder.layout.setBackgroundResource(((EqModeItem) items.get(position)).backgroundRes);
                holder.layout.setActivated(false);
            }

            // Applies only to the item whose name is mode_usb. With USB in, its layout is disabled
            // and shows the primary text colour; otherwise it is enabled with eq_buttom_color
            // text.
            if (((EqModeItem) items.get(position)).getNameRes() == R.string.mode_usb) {
                if (usbIn) {
                    holder.layout.setEnabled(false);
                    holder.textView.setTextColor(context.getResources().getColor(R.color.color_primary));
                } else {
                    holder.layout.setEnabled(true);
                    holder.textView.setTextColor(context.getResources().getColor(R.color.eq_buttom_color));
                }
            }
            Logger.verbose("position:" + position + " usbIndex:" + usbIndex + "isUsbIn:" + usbIn);
        }

        // Runs in both modes. In the first branch usbIn is true, so setFocusable(!usbIn) passes
        // false, and every returned cell ends up not focusable.
        if ((position == usbIndex) && usbIn) {
            convertView.setEnabled(true);
            convertView.setFocusable(!usbIn);
        } else {
            convertView.setFocusable(false);
        }
        return convertView;
    }

    /**
     * textView is filled only in text mode and imageView only in image mode; layout is used in
     * both.
     */
    class ViewHolder {
        TextView      textView;
        ImageView     imageView;
        LinearLayout  layout;
    }
}
