/*
 * Service that recreates the floating video window. Each start intent stores the path, track
 * indices, audio channel and aspect ratio. The first intent also starts a timer that every 500 ms
 * posts a createWindow call to the main thread when FloatWindowController reports the window
 * neither showing nor hidden. The service also posts FloatWindowController.notification in the
 * foreground under id 868.
 */
package com.demo.floatwindowdemo;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class FloatWindowService extends Service {

    private Timer timer;
    /**
     * Created together with the service on the main thread, so the posted createWindow calls run
     * there.
     */
    private Handler handler = new Handler();
    private String videoPath;
    private int audioTrack = 0;
    private int subTrack = 0;
    private int audioChannel = 0;
    private float aspectRatio;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            videoPath = intent.getStringExtra("EXTRA FLOA_PATH");
            audioTrack = intent.getIntExtra("data.Extra.audio.track.index", -1);
            subTrack = intent.getIntExtra("data.Extra.sub.title.index", -1);
            audioChannel = intent.getIntExtra("data.Extra.audio.channedl", 0);
            aspectRatio = intent.getFloatExtra("EXTRA_WH", 1.9f);
            // The timer is created only once; later intents just replace the fields that the task
            // reads on its next tick.
            if (timer == null) {
                timer = new Timer();
                timer.scheduleAtFixedRate(new RecreateWindowTask(), 0, 500);
            }
        }
        try {
            startForeground(868,FloatWindowController.notification);
        } catch (Throwable e) {

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class RecreateWindowTask extends TimerTask {

        @Override
        public void run() {
            if (FloatWindowController.isWindowShowing() || FloatWindowController.isWindowHidden()) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FloatWindowController.createWindow(handler, getApplicationContext(), videoPath, aspectRatio, audioTrack, subTrack, audioChannel);
                }
            });

        }
    }
}
