/*
 * Builds an identifier string from package name, app version, Android release, SDK level, brand,
 * model and language. The fields are joined by single underscores and cut to at most 254
 * characters.
 */
package com.kk.xx.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.Locale;

public class UserAgentHelper {
    public static String buildUserAgent(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append(sanitize(context.getPackageName()));
        builder.append("_");
        // Stays "d" if the package lookup throws. A null versionName also becomes "d" through
        // sanitize.
        String version = "d";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
        }
        builder.append(sanitize(version));
        builder.append("_");
        builder.append(sanitize(Build.VERSION.RELEASE));
        builder.append("_");
        // The SDK level is an int and is appended without sanitizing.
        builder.append(Build.VERSION.SDK_INT);
        builder.append("_");
        builder.append(sanitize(Build.BRAND));
        builder.append("_");
        builder.append(sanitize(Build.MODEL));
        builder.append("_");
        builder.append(sanitize(Locale.getDefault().getLanguage()));
        String res = builder.toString();
        if (res.length() > 254) {
            return res.substring(0, 254);
        } else {
            return builder.toString();
        }
    }

    private static String sanitize(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "d";
        }
        // Doubling underscores keeps a lone underscore reserved as the field separator, so a model
        // of X_1 is written X__1. Null or blank input becomes "d".
        return value.trim().replace("_", "__");
    }
}
