// Stand-in for LibVLC: the media browser; with no discovery engine (SMB, UPnP, NFS) and no network, the one share it finds is this device's own storage, and it lists local (file://) folders.
package org.videolan.libvlc.util;

import android.net.Uri;
import android.os.Environment;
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

    /** libVLC's discoverers are native and absent here: the share found is the device's storage. */
    public void discoverNetworkShares() {
        final Media share = new Media(mLibVLC, Uri.fromFile(Environment.getExternalStorageDirectory()));
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onMediaAdded(0, share);
            }
        });
    }

    /**
     * Lists a file:// folder's children (sorted by name), then ends; other schemes end with
     * nothing found. As in libVLC, the results come later, after browse has returned.
     */
    public void browse(final Uri uri, int flags) {
        post(new Runnable() {
            @Override
            public void run() {
                list(uri);
            }
        });
    }

    private void list(Uri uri) {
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
