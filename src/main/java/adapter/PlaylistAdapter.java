/*
 * Supplies the rows of a ListView of PlayerState songs. getView inflates a two-line platform row
 * or reuses a recycled one, fills in the name and artist, and paints the row at selectedIndex
 * light gray. select only records the index, so the owner must call notifyDataSetChanged
 * afterwards for the highlight to move.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.eq.listener.PlayerState;

import java.util.List;

/**
 * Rows of the local song list: each item is a PlayerState showing its name and artist. The
 * selected row (the song being played) is highlighted.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The list is untyped, and getView casts each element to PlayerState, so any other element
     * type throws ClassCastException when its row is drawn. The caller's list reference is kept,
     * so changes to it show after the next refresh.
     */
    private final List items;
    /**
     * -1 matches no position, so no row is highlighted until select is called.
     */
    private int selectedIndex = -1;

    public PlaylistAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Does not refresh the list; the caller calls notifyDataSetChanged.
     */
    public void select(int position) {
        selectedIndex = position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        PlayerState song = (PlayerState) items.get(position);
        TextView nameView = convertView.findViewById(android.R.id.text1);
        TextView artistView = convertView.findViewById(android.R.id.text2);
        nameView.setText(song.getName());
        artistView.setText(song.getArtist());
        // The background is set on every bind, not only for the selected row, because a recycled
        // view would otherwise keep the gray of the position it last showed.
        convertView.setBackgroundColor(position == selectedIndex ? Color.LTGRAY : Color.TRANSPARENT);
        return convertView;
    }
}
