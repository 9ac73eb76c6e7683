package com.kk.scan;

import com.kk.xx.media.MediaItem;

import java.util.List;

/** Receives MediaScanner's folder and video lists, on the scanning thread. */
public interface ScanCallback {
    void onResultsReady(List<MediaItem> folders, List<MediaItem> videos);
}
