/*
 * Pauses the video in ScreenStatusReceiver.videoView when a call rings or is answered, and marks
 * the notification as paused.
 */
package com.kk.xx.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);		    
		    // An idle or missing state is ignored, and nothing here resumes playback after the
		    // call.
		    if(state!=null&&(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)||state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK))){
		    	try{
		    		if(ScreenStatusReceiver.videoView!=null&&ScreenStatusReceiver.videoView.isPlaying()){
			    		ScreenStatusReceiver.videoView.pause();
			    		VideoViewLocal.updateNotification(context, NotificationReceiver.PlaybackAction.PAUSE,null);
			    	}
		    	}catch(Exception e){}
		    }
	}

}
