/*
 * Lists play history from HistoryManager and starts VideoViewLocal for a tapped entry; the options
 * menu clears the whole history after the user confirms. onCreate loads historyItems once and
 * hands it to the adapter, and tap positions index straight into it, so the list must not be
 * replaced without resetting the adapter.
 */
package com.kk.xx.player;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.kk.xx.media.MediaStoreHelper;
import com.kk.xx.history.HistoryAdapter;
import com.kk.xx.history.HistoryItem;
import com.kk.xx.history.HistoryManager;
import com.kk.xx.newplayer.R;
import com.qq.e.ads.banner2.UnifiedBannerView;

import java.io.File;
import java.util.ArrayList;

public class PlayHistoryActivity extends BaseAdActivity {
	private CustomChildFocusableLayout adLayout;
	private ListView listView;
	private HistoryAdapter adapter;
	/**
	 * onCreate replaces this with the list HistoryManager returns, so the initial empty list is
	 * never shown.
	 */
	private ArrayList<HistoryItem> historyItems = new ArrayList<HistoryItem>();
	private UnifiedBannerView bannerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) { 

		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_history);
		setTitle(R.string.play_history_title);
		// initViews must run first, because it creates adapter.
		initViews();
		// History is read only here, so entries added while this screen is stopped appear only
		// when it is created again.
		historyItems = HistoryManager.getHistory(PlayHistoryActivity.this);
		adapter.setItems(historyItems);
		adapter.notifyDataSetChanged();
		if (Utils.isScanning()){
			Utils.isSupportedDevice();
		}else{
			Utils.isSupportedDevice();
		}

	}

	private void initViews() {
		adLayout = findViewById(R.id.laout_ad);
		adapter = new HistoryAdapter(PlayHistoryActivity.this);				
		listView = findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playItem(position);
			}
		});
	}
	@Override
	protected void onRestart() {
		// Ad switching as in FileManagerActivity: isSwitchAd runs when isSupportedDevice is true,
		// before super.onRestart.
		if (Utils.isScanning()){
			if (Utils.isSupportedDevice()){
				Utils.isSwitchAd(PlayHistoryActivity.this);
			}
		}else{
			if (Utils.isSupportedDevice()) {
				Utils.isSwitchAd(PlayHistoryActivity.this);
			}
		}
		super.onRestart();
	}
	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		try {
			// Any Throwable from destroy, including when bannerView is null, is swallowed so that
			// super.onDestroy runs.
			this.bannerView.destroy();
		} catch (Throwable t) {
		}
		this.bannerView = null;
		super.onDestroy();
	}
	private void playItem(int position) {
		Intent intent = new Intent(PlayHistoryActivity.this, VideoViewLocal.class);
		// Playable when the file exists, or in document mode when
		// MediaStoreHelper.isAccessible accepts the path. Otherwise a toast is shown and nothing
		// starts.
		if (!new File(historyItems.get(position).getPath()).exists() && !(Utils.isDocumentMode() && MediaStoreHelper.isAccessible(historyItems.get(position).getPath()))) {
			Toast.makeText(PlayHistoryActivity.this, R.string.vidio_file_not_exist, Toast.LENGTH_LONG)
					.show();
		} else {
			// The stored path is passed unchanged under data.Extra.path, even in document mode
			// where it may not exist as a plain file.
			intent.putExtra("data.Extra.path", historyItems.get(position).getPath());
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_history, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.clean_history) {
			// An empty history only shows a toast, and a non-empty one asks for confirmation. Each
			// check reads the history again instead of using historyItems.
			if (HistoryManager.getHistory(this).size() == 0) {
				Toast.makeText(this, R.string.no_history, Toast.LENGTH_SHORT).show();
			} else if (HistoryManager.getHistory(this).size() > 0) {
				confirmClearHistory(this);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void confirmClearHistory(final Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		// The dialog returned by show() is made non-cancelable, so Back and outside touches do not
		// close it; only Yes or No does.
		dialog.setTitle(R.string.clean_history_dialogtitle).setMessage(R.string.clean_history_content)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
						try {
							// After clearing, the activity finishes instead of refreshing the
							// list. If clearing throws, the error is ignored and the screen stays
							// open with no toast.
							HistoryManager.clearHistory(PlayHistoryActivity.this);
							Toast.makeText(PlayHistoryActivity.this, R.string.clean_play_history_compelete, Toast.LENGTH_SHORT).show();
							finish();
						} catch (Exception e) {
						}
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}).show().setCancelable(false);
	}
}
