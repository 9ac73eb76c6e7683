// Stand-in for LibVLC: the libVLC instance interface (no native engine behind it).
package org.videolan.libvlc.interfaces;

import android.content.Context;

public interface ILibVLC {
    Context getAppContext();

    void release();
}
