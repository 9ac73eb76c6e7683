/*
 * Polls the renderer's position info and transport info every two seconds on one background
 * thread, passing the given handler to PlaybackQuery for each query. The polling starts as soon as
 * the object is constructed. stop() shuts the executor down with an interrupt, which ends the
 * loop. The transport state is a plain field that callers read and set.
 */
package com.kk.xx.upnp;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jupnp.support.model.TransportState;

public class PlaybackCommand {

    /**
     * Starts as STOPPED and changes only through the setter; access is not synchronized.
     */
    private TransportState transportState = TransportState.STOPPED;
    private ExecutorService executor;
    private Object lock;
    private volatile boolean running;

    public PlaybackCommand(final Handler handler) {
        executor = Executors.newSingleThreadExecutor();
        lock = new Object();
        running = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Each query has its own catch, so a failing position query still lets the
                // transport query run, and neither failure stops the loop.
                for(;;) {
                    try {
                        try {
                            PlaybackQuery.queryPositionInfo(handler);
                        } catch (Exception e) {
                            Log.e("KxPlaybackCommand", "getPositionInfo error");
                        }

                        try {
                            PlaybackQuery.queryTransportInfo(handler);
                        } catch (Exception e) {
                        }

                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        Log.e("KxPlaybackCommand", "MediaPlayer shutdown");
                        // Only an interrupt during the two-second sleep ends the polling thread.
                        break;
                    }
                }
            }
        });
    }

    public TransportState getTransportState() {
        return transportState;
    }

    public void setTransportState(TransportState transportState) {
        this.transportState = transportState;
    }

    public void resume() {
        running = true;
    }

    public void stop() {
        // Interrupts the polling thread, and the executor accepts no further tasks afterwards.
        executor.shutdownNow();
    }


}
