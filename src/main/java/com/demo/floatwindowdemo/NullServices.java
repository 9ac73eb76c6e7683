/*
 * Foreground service that posts VideoViewLocal.notification under id 111 on each start, ignoring
 * any failure such as a null notification. While alive, it keeps one background thread looping on
 * two-second sleeps, which ends once onDestroy sets the volatile stopped flag.
 */
package com.demo.floatwindowdemo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.kk.xx.player.VideoViewLocal;

public class NullServices extends Service {

    private volatile boolean stopped = false;
    private Thread thread = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            startForeground(111,VideoViewLocal.notification);
        }catch (Throwable e){

        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopped = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once per instance; the thread does no work beyond sleeping.
        if(thread == null){
            thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    while (!stopped){
                        try
                        {
                            Thread.sleep(2000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
            thread.start();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
