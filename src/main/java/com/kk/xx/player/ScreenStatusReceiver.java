/*
 * Pauses playback when the screen turns off, unless the screen-off playing preference is on. The
 * static videoView is set elsewhere; while it is null or not playing, nothing happens.
 */
package com.kk.xx.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.videolan.libvlc.media.VideoView;

public class ScreenStatusReceiver extends BroadcastReceiver {

	private boolean playingInScreenOff = false;

	public static VideoView videoView;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The second test implies the first, so only ACTION_SCREEN_OFF gets past this check.
		if (!Intent.ACTION_SCREEN_ON.equals(intent.getAction())
				&& Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			try {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				// The preference is read on every broadcast, so a change takes effect at once; any
				// exception from the lookup or the pause is swallowed.
				playingInScreenOff = sp.getBoolean("key_screen_off_playing", false);
				if (!playingInScreenOff) {
					if (videoView != null && videoView.isPlaying()) {
						videoView.pause();
						VideoViewLocal.updateNotification(context, NotificationReceiver.PlaybackAction.PAUSE, null);
					}
				}
			} catch (Exception e) {
				// ignored
			}
		}
	}
}
