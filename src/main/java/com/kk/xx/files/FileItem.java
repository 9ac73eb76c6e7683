/*
 * Wraps a file path for a selector list and derives a short name and a label that marks internal
 * storage, SD card or USB paths. The constructor must fill name before the label, because the SD
 * and USB labels append it.
 */
package com.kk.xx.files;

import com.kk.xx.player.AppInitializer;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

public class FileItem implements Serializable {
    private String path;
    private String name;
    private String displayName;

    public FileItem(String path) {
        this.path = path;
        extractName(path);
        computeDisplayName(path);
    }

    public String getPath() {
        return path;
    }

    /**
     * The root path is handled separately because File.getName() gives no usable name for it.
     */
    private void extractName(String path) {
        File file = new File(path);
        if (path.equals("/")) {
            name = "/";
        } else {
            this.name = file.getName();
        }
    }

    private void computeDisplayName(String path) {
        String lowerPath = path.toLowerCase(Locale.CHINA);
        String mainPath = AppInitializer.storagePath;
        if (lowerPath.equals(mainPath.toLowerCase(Locale.CHINA))) {
            displayName = FileSelectorStrings.storeInner;
        } else if (lowerPath.contains("sd") || lowerPath.contains("sdcard")) {
            displayName = FileSelectorStrings.storeOuter + "[" + this.name + "]";
        } else if (lowerPath.contains("usb")) {
            displayName = FileSelectorStrings.storeUsb + "[" + this.name + "]";
        } else {
            displayName = this.name;
        }
    }

    public String getDisplayName() {
        return displayName;
    }
}
