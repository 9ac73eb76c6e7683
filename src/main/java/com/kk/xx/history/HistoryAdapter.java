/*
 * Adapts a list of play history entries to list rows showing an icon, a file name and the play
 * time. setItems swaps in the caller's list without notifying, so callers must call
 * notifyDataSetChanged themselves. In document mode the name comes from MediaStoreHelper;
 * otherwise it is the last segment of the path.
 */
package com.kk.xx.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.xx.media.MediaStoreHelper;
import com.kk.xx.newplayer.R;
import com.kk.xx.player.KKApplication;
import com.kk.xx.player.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {

    private Context context = null;

    private List<HistoryItem> items = new ArrayList<HistoryItem>();

    /**
     * Shows hour:minute followed by month-day, with no year.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm MM-dd");

    public HistoryAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<HistoryItem> items) {
        this.items = items;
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
        // The position doubles as the row id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view;
        // A recycled row is reused, which is why every view in it is set again below.
        if (v != null) {
            view = v;
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.playhistory_item, null);
        }

        ImageView iconView = view.findViewById(R.id.icon);
        TextView nameView = view.findViewById(R.id.name);
        TextView timeView = view.findViewById(R.id.time);

        iconView.setImageResource(R.drawable.history);
        if (Utils.isDocumentMode()) {
            String displayName = MediaStoreHelper.getDisplayName(KKApplication.getInstance(), new File(items.get(position).getPath()));
            nameView.setText(displayName);
        } else {
            nameView.setText(new File(items.get(position).getPath()).getName());
        }

        // The stored time string is parsed as epoch milliseconds; a non-numeric string makes
        // Long.valueOf throw NumberFormatException.
        timeView.setText(timeFormat.format(new Date(Long.valueOf(items.get(position).getTime()))));
        return view;
    }
}
