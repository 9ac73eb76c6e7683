// Stand-in for LibVLC: the media browser; it lists local (file://) folders, and finds no network shares since there is no discovery engine.
package org.videolan.libvlc.util;

import android.net.Uri;
import android.os.Handler;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

import java.io.File;
import java.util.Arrays;

public class MediaBrowser {

    public interface EventListener {
        void onMediaAdded(int index, IMedia media);

        void onMediaRemoved(int index, IMedia media);

        void onBrowseEnd();
    }

    private final ILibVLC mLibVLC;
    private final Handler mHandler;
    private EventListener mListener;

    public MediaBrowser(ILibVLC libVLC, EventListener listener, Handler handler) {
        mLibVLC = libVLC;
        mListener = listener;
        mHandler = handler;
    }

    /** libVLC's SMB/UPnP/NFS discoverers are native and absent here: no share is ever found. */
    public void discoverNetworkShares() {
    }

    /** Lists a file:// folder's children (sorted by name), then ends; other schemes end with nothing found. */
    public void browse(Uri uri, int flags) {
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            File[] children = new File(uri.getPath()).listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (int i = 0; i < children.length; i++) {
                    final int index = i;
                    final Media media = new Media(mLibVLC, Uri.fromFile(children[i]));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onMediaAdded(index, media);
                        }
                    });
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onBrowseEnd();
            }
        });
    }

    public void release() {
        mListener = null;
    }

    private void post(final Runnable r) {
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                if (mListener != null) r.run();
            }
        };
        if (mHandler != null) mHandler.post(guarded);
        else guarded.run();
    }
}
