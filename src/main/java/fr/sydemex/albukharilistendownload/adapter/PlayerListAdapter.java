/*
 * Feeds a list view from an array of track titles: each row reuses a given view or inflates a
 * title row, and its position is both the item id and the track index.
 */
package fr.sydemex.albukharilistendownload.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.sydemex.albukharilistendownload.R;

/**
 * One row per track title. The row position is the track index.
 */
public class PlayerListAdapter extends BaseAdapter {

    private final Context  context;
    private final String[] titles;

    /**
     * The array is kept as given; a null array gives an empty list, since getCount then returns 0
     * and no row is built.
     */
    public PlayerListAdapter(Context context, String[] titles) {
        this.context = context;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles == null ? 0 : titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row only needs its title reset, as it holds no other state.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_title, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.row_title)).setText(titles[position]);
        return convertView;
    }
}
