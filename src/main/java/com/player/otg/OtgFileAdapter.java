/*
 * Supplies the ListView with the entries of one USB directory, sorted with directories first and
 * then by name, ignoring case. The constructor loads the listing through reload. OtgActivity makes
 * a new adapter for each directory it shows, calls reload after a delete or rename, and uses
 * getEntry and getDirectory to turn positions back into files and to remember parents.
 */
package com.player.otg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.github.mjdev.libaums.fs.UsbFile;
import com.kk.xx.newplayer.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Counts, items and rows all come from entries, not from the ArrayAdapter's own list.
 */
public class OtgFileAdapter extends ArrayAdapter {
    private UsbFile currentDirectory;
    private List<UsbFile> entries;
    private LayoutInflater inflater;
    /**
     * Example: a directory "b", a file "A.mp4" and a directory "a" sort as a, b, A.mp4, because
     * directories come before files whatever their names.
     */
    private Comparator<UsbFile> comparator = new Comparator<UsbFile>() {

        @Override
        public int compare(UsbFile lhs, UsbFile rhs) {
            // directories first, then by name
            if (lhs.isDirectory() && !rhs.isDirectory())
                return -1;
            else if (rhs.isDirectory() && !lhs.isDirectory())
                return 1;
            else
                return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };

    public OtgFileAdapter(Context context, UsbFile startDirectory)
            throws IOException {
        super(context, R.layout.list_ota_item);
        currentDirectory = startDirectory;
        entries = new ArrayList<>();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // When listFiles throws, the exception leaves the constructor, so the caller gets no
        // adapter.
        reload();
    }

    public void reload() throws IOException {
        // Arrays.asList gives a fixed-size list that can still be sorted in place. If listFiles
        // throws, entries keeps the previous listing.
        entries = Arrays.asList(currentDirectory.listFiles());
        Collections.sort(entries, comparator);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int index) {
        return getEntry(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and both text views are set on every call, so a reused row
        // never shows an old entry.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_ota_item, parent, false);
        }

        TextView typeTextView = convertView
                .findViewById(R.id.type_text_view);
        TextView nameTextView = convertView
                .findViewById(R.id.name_text_view);
        UsbFile currentEntry = entries.get(position);
        if (currentEntry.isDirectory()) {
            typeTextView.setText(R.string.otg_directory);
        } else {
            typeTextView.setText(R.string.otg_file);
        }
        nameTextView.setText(currentEntry.getName());
        return convertView;
    }

    public UsbFile getEntry(int index) {
        return entries.get(index);
    }

    public UsbFile getDirectory() {
        return currentDirectory;
    }

}
