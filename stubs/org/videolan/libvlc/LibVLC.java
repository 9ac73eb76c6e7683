// Stand-in for LibVLC: the engine instance; there is no native library to load.
package org.videolan.libvlc;

import android.content.Context;

import org.videolan.libvlc.interfaces.ILibVLC;

import java.util.List;

public class LibVLC implements ILibVLC {
    /**
     * Set when the hardware decoder modules could not be loaded. Nothing native is loaded here, so
     * it stays false.
     */
    public static boolean isLoadHwFailed = false;

    private final Context mContext;

    public LibVLC(Context context, List<String> options) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void loadLibraries() {
    }

    @Override
    public Context getAppContext() {
        return mContext;
    }

    @Override
    public void release() {
    }
}
