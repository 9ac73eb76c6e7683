package com.kk.scan;

import com.kk.xx.media.MediaItem;

import java.util.ArrayList;

/** Told once when a MediaScanner scan has finished, with its folder list. */
public interface ScanListener {
    void onFilesFound(ArrayList<MediaItem> folders);
}
