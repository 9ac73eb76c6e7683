/*
 * Handles broadcasts whose action is com.kk.xx.newplayer.NotificationAction, using the status
 * extra to pause, play, skip forward, skip back or close on the shared
 * ScreenStatusReceiver.videoView.
 */
package com.kk.xx.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
	/**
	 * Notification states passed to VideoViewLocal.updateNotification; this receiver sends only
	 * PLAY and PAUSE.
	 */
	public static enum PlaybackAction{
		PLAY,PAUSE,
		UPDATE_TITLE,
		PRE,NEXT
	}

	@Override	
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		  
        String statusStr = intent.getStringExtra("status");  
        if(!"com.kk.xx.newplayer.NotificationAction".equals(action)){
        	return;
        }
        if("pause".equals(statusStr)){
        	// Any Throwable, such as one from a null videoView, is swallowed, and the notification
        	// is still updated to paused.
        	try{
				ScreenStatusReceiver.videoView.pause();
			}catch(Throwable t){}
        	VideoViewLocal.updateNotification(context, PlaybackAction.PAUSE,null);
        }else if("play".equals(statusStr)){
        	try{
				ScreenStatusReceiver.videoView.start();
			}catch(Throwable t){}
        	VideoViewLocal.updateNotification(context, PlaybackAction.PLAY,null);
        }else if("next".equals(statusStr)) {
			// next, pre and close change playback without updating the notification here.
			try{
				ScreenStatusReceiver.videoView.playNext();
			}catch(Throwable t){}
		}else if("pre".equals(statusStr)) {
			try{
				ScreenStatusReceiver.videoView.playPre();
			}catch(Throwable t){}
	    }else if("close".equals(statusStr)){		    	
				try{
					ScreenStatusReceiver.videoView.playClose();
				}catch(Throwable t){}	    	    	   	
	    }
	}

}
