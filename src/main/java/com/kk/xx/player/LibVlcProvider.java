package com.kk.xx.player;

import org.videolan.libvlc.LibVLC;

import java.util.ArrayList;

/**
 * One LibVLC for the whole process, created on first use with the application context. The
 * dialog callbacks (network login) are registered on it at creation.
 */
public class LibVlcProvider {
    private static LibVLC sLibVLC;

    public static synchronized LibVLC getInstance() {
        if (sLibVLC == null) {
            sLibVLC = new LibVLC(KKApplication.getInstance(), new ArrayList<String>());
            AppInitializer.getInstance().setVlcCallbacks(sLibVLC);
        }
        return sLibVLC;
    }
}
