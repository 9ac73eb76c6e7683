/*
 * Helpers for a file browser that sort a listing in place and turn byte counts into short size
 * strings.
 */
package com.kk.xx.files;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileSelectorUtils {
    public static void sortFiles(List<File> files) {
        Collections.sort(files, new Comparator() {
            // Directories come before files. Otherwise only the first character of each name is
            // compared, lowercased, so apple and Avocado tie and keep their list order because
            // Collections.sort is stable. Each name needs at least one character, or substring
            // throws.
            public int compareFiles(File o1, File o2) {
                if (o1.isDirectory() && o2.isFile()) {
                    return -1;
                } else if (o1.isFile() && o2.isDirectory()) {
                    return 1;
                } else {
                    String name1 = o1.getName();
                    String name2 = o2.getName();
                    String s1 = name1.substring(0, 1);
                    String s2 = name2.substring(0, 1);
                    return s1.toLowerCase(Locale.CHINA).compareTo(s2.toLowerCase(Locale.CHINA));
                }
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareFiles((File) lhs, (File) rhs);
            }
        });

    }

    /**
     * Picks the largest unit the size reaches. MB and KB drop the decimal above 100, so 157286400
     * bytes gives 150 MB while 1536 bytes gives 1.5 KB. GB always keeps one decimal, and negative
     * sizes fall through to the byte branch.
     */
    public static String formatSize(long size) {
        if (size >= 1024 * 1024 * 1024) {
            float v = ((float) size) / (1024 * 1024 * 1024);
            return String.format(Locale.CHINA, "%.1f GB", v);
        } else if (size >= 1024 * 1024) {
            float v = ((float) size) / (1024 * 1024);
            String fmt;
            if (v > 100) {
                fmt = "%.0f MB";
            } else {
                fmt = "%.1f MB";
            }
            return String.format(Locale.CHINA, fmt, v);
        } else if (size >= 1024) {
            float v = ((float) size) / (1024);
            String fmt;
            if (v > 100) {
                fmt = "%.0f KB";
            } else {
                fmt = "%.1f KB";
            }
            return String.format(Locale.CHINA, fmt, v);
        } else {
            return String.format(Locale.CHINA, "%d B", size);
        }
    }
}
