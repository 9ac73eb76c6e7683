/*
 * Browses network shares found by LibVLC's MediaBrowser and opens the media the user picks.
 * Discovery starts in onCreate, and each callback is posted to handler, where it adds the found
 * media to items and refreshes the adapter. Tapping a folder saves the current rows on pathStack
 * and browses that folder on a new thread into the emptied items. Back pops pathStack to restore
 * the earlier rows, or releases the browser and closes the screen when pathStack is empty. Tapping
 * a file opens VideoViewLocal, a long press hands it to ExternalAppLauncher, and the menu can
 * delete a stored login file.
 */
package com.kk.xx.player;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.launcher.ExternalAppLauncher;
import com.kk.xx.newplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.MediaBrowser;
import org.videolan.medialibrary.interfaces.Medialibrary;
import org.videolan.medialibrary.interfaces.media.MediaWrapper;
import org.videolan.medialibrary.media.MediaLibraryItem;
import org.videolan.medialibrary.media.MediaWrapperImpl;

public class ActivityLocalNetwork extends BaseAdActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MediaBrowser.EventListener {

    /**
     * Set on every tap, whether the item is a folder or a file.
     */
    public static MediaWrapper selectedMedia;
    /**
     * Reset to false in onCreate, onResume and on every tap; no code here sets it to true.
     */
    public static boolean clicked = false;
    public static boolean discovering;
    public static String mediaUrl;
    public static String mediaTitle;

    private LocalNetworkAdapter adapter;
    private ProgressDialog progressDialog;
    private Handler handler = new Handler();
    /**
     * True only while pathStack is empty. While it is true, every discovered media refreshes the
     * adapter at once.
     */
    public boolean atRoot = true;
    private Medialibrary mediaLibrary;
    private MediaBrowser mediaBrowser;
    private List<MediaLibraryItem> items = new ArrayList<MediaLibraryItem>();
    /**
     * Each entry is the row list shown before a folder was opened, so the stack depth is how many
     * folders deep the user is.
     */
    private Stack<List<MediaLibraryItem>> pathStack = new Stack<List<MediaLibraryItem>>();
    private ListView listView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clicked = false;
        AppInitializer.clearObjects();
        setTitle(R.string.menu_local_net_title);
        setContentView(R.layout.activity_local_network);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_activity));
        // Cancelable, so the user can dismiss it while a folder browse is still running.
        progressDialog.setCancelable(true);

        listView = findViewById(R.id.listview);
        adapter = new LocalNetworkAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        startDiscovery();
    }

    @Override
    public void onBackPressed() {
        if (pathStack.empty()) {
            try {
                // Any exception from release is ignored so that leaving the screen cannot fail.
                mediaBrowser.release();
            } catch (Exception ig) {
            }
            super.onBackPressed();
        } else {
            List<MediaLibraryItem> lastList = pathStack.pop();
            // atRoot returns only when the last level is popped. Two folders deep, the first Back
            // leaves one entry and atRoot stays false; the second Back sets it true.
            if (pathStack.empty())
                atRoot = true;
            adapter.setItems(lastList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Back at the top level has released the browser already; a second release is ignored.
        try {
            mediaBrowser.release();
        } catch (Exception ig) {
        }
        super.onDestroy();
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Only one MediaBrowser is ever created. It gets handler so its callbacks can reach the
     * main-thread handler.
     */
    private void startDiscovery() {
        // Kept for resolveMedia, which looks up local files in the library.
        mediaLibrary = Medialibrary.getInstance();
        if (mediaBrowser == null) {
            mediaBrowser = new MediaBrowser(LibVlcProvider.getInstance(), this, handler);
        }
        mediaBrowser.discoverNetworkShares();
    }

    private void postToUi(Runnable r) {
        handler.post(r);
    }

    /**
     * handler was created on the main thread, so posting here keeps every change to items and the
     * adapter on that thread.
     */
    @Override
    public void onMediaAdded(final int index, final IMedia media) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                MediaWrapper mw = new MediaWrapperImpl(media);
                mw = resolveMedia(mw);
                items.add(mw);

                // Below the root, items still grows, but only onBrowseEnd shows the finished list.
                if (atRoot) {
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public void onMediaRemoved(final int index, final IMedia media) {

    }

    @Override
    public void onBrowseEnd() {
        // Shows the collected items at any depth once browsing reports its end.
        postToUi(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Update the media wrapper with the media library stored data.
     *
     * @param media the media wrapper to be updated.
     * @return the updated media wrapper
     */
    private MediaWrapper resolveMedia(MediaWrapper media) {
        final Uri uri = media.getUri();
        MediaWrapper mediaWrapper = null;
        final boolean anyMedia = media.getType() == MediaWrapper.TYPE_VIDEO || media.getType() == MediaWrapper.TYPE_AUDIO;
        if (anyMedia && "file".equals(uri.getScheme()))
            mediaWrapper = mediaLibrary.getMedia(uri);

        return mediaWrapper != null ? mediaWrapper : media;
    }

    @Override
    protected void onResume() {
        super.onResume();
        clicked = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        clicked = false;
        // Safe to cast, because the adapter only ever holds wrappers made in onMediaAdded.
        final MediaWrapper media = (MediaWrapper) adapter.getItem(position);
        selectedMedia = media;
        // Pushes the current rows so Back can restore them, then shows an empty list while the
        // folder is browsed. items is emptied before the browse, whose results may come at once.
        if (media.getType() == MediaWrapper.TYPE_DIR) {
            atRoot = false;
            // getItems returns the adapter's own list, and setItems then swaps in a new list, so
            // the pushed list is not changed later.
            pathStack.push(adapter.getItems());
            adapter.setItems(new ArrayList<MediaLibraryItem>());
            adapter.notifyDataSetChanged();
            items.clear();
            showProgress();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread. New rows come back through onMediaAdded posts; the
                    // progress dialog is hidden once browse returns.
                    mediaBrowser.browse(media.getUri(), 1);
                    postToUi(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                        }
                    });
                }
            }).start();

        } else {
            Intent intent = new Intent(this, VideoViewLocal.class);
            // The player receives the media URI as a string under this extra key.
            intent.putExtra("data.Extra.web.url", media.getUri().toString());
            startActivity(intent);
        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        MediaWrapper media = (MediaWrapper) adapter.getItem(position);
        if (media.getType() != MediaWrapper.TYPE_DIR) {
            // A long press consumes the event for files; for folders it returns false and leaves
            // the event unconsumed.
            ExternalAppLauncher.open(this, null, media.getUri());
            return true;
        } else
            return false;
    }

    /**
     * Keeps its own copy of the rows, and each call to getView inflates a new row with a folder or
     * default icon.
     */
    private class LocalNetworkAdapter extends BaseAdapter {

        private List<MediaLibraryItem> items = new ArrayList<MediaLibraryItem>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public List<MediaLibraryItem> getItems() {
            return items;
        }

        public void setItems(List<MediaLibraryItem> items) {
            // Copies the list, so later additions to the activity's items do not change the rows
            // until setItems is called again.
            this.items = new ArrayList<MediaLibraryItem>(items);
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            LayoutInflater mInflater = LayoutInflater.from(ActivityLocalNetwork.this);
            View view = mInflater.inflate(R.layout.list_view_item_local_network, null);
            TextView textView = view.findViewById(R.id.name);
            ImageView icon = view.findViewById(R.id.icon);
            MediaWrapper mw = (MediaWrapper) items.get(i);
            if (mw.getType() == MediaWrapper.TYPE_DIR) {
                icon.setImageResource(R.drawable.folder);
            } else {
                icon.setImageResource(R.drawable.default_img);
            }
            textView.setText(items.get(i).getTitle());
            return view;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_forget_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.forget_login) {
            showForgetLoginDialog(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showForgetLoginDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.forget_login_dialogtitle);
        builder.setMessage(R.string.forget_login_dialog_content);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                try {
                    // The file in the app-private keystore directory is deleted only if it exists,
                    // and the VLC callbacks are cleared and set again only in that case. Any
                    // exception is ignored.
                    File file = new File(getDir("keystore", Context.MODE_PRIVATE), "file");
                    if (file.exists()) {
                        file.delete();
                        AppInitializer.getInstance().clearVlcCallbacks(LibVlcProvider.getInstance());
                        AppInitializer.getInstance().setVlcCallbacks(LibVlcProvider.getInstance());
                    }
                } catch (Exception ignore) {

                }

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });
        AlertDialog ad = builder.show();
        // The dialog can also be closed with Back or a touch outside it, which does the same as
        // no.
        ad.setCancelable(true);
        ad.setCanceledOnTouchOutside(true);
    }
}
