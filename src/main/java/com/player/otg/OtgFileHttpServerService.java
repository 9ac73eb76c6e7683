package com.player.otg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.server.http.UsbFileHttpServer;
import com.github.mjdev.libaums.server.http.server.HttpServer;
import com.kk.xx.newplayer.R;

import java.io.IOException;

/**
 * Starts and stops a {@link UsbFileHttpServer} and shows an ongoing notification while the
 * server runs.
 */
public class OtgFileHttpServerService extends Service {
    private static final String TAG = "OtgFileHttpServerService";

    /**
     * Null until the first startServer, and replaced on every later start.
     */
    protected UsbFileHttpServer server;

    private NotificationManager notificationManager;
    private Notification notification = null;

    /**
     * Start the HTTP server using the given {@link HttpServer}.
     *
     * @param rootFile  Starting directory/file of the server that will be mounted as the root of the
     *                  virtual file system
     * @param handler   HTTP server implementation that serves the files
     */
    public void startServer(final UsbFile rootFile, HttpServer handler) throws IOException {
        // Enters the foreground before the server starts, so the service stays in the foreground
        // for as long as files are served.
        startForegroundNotification();
        server = new UsbFileHttpServer(rootFile, handler);
        server.start();
    }

    /**
     * Stops the HTTP server.
     */
    public void stopServer() {
        try {
            // serveFile calls this only when isServerRunning is true, so server is set here.
            server.stop();
        } catch (IOException e) {
            Log.e(TAG, "exception stopping server", e);
        }
        stopForegroundNotification();
    }

    /**
     * Determine if the HTTP server is currently serving a directory.
     *
     * @return  true if HTTP server is currently running otherwise false
     */
    public boolean isServerRunning() {
        // The null check covers the time before the first startServer.
        return server != null && server.isAlive();
    }

    /**
     * Get the UsbFileHttpServer instance.
     *
     * @return  The underlying UsbFileHttpServer instance or null if not started
     */
    public UsbFileHttpServer getServer() {
        return server;
    }

    /**
     * A stopped service stops its server too, so the port is free for the next one.
     */
    @Override
    public void onDestroy() {
        if (isServerRunning())
            stopServer();
        super.onDestroy();
    }

    /**
     * Lets a client in the same process call this service directly.
     */
    public class LocalBinder extends Binder {
        public OtgFileHttpServerService getService() {
            return OtgFileHttpServerService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * Show the persistent notification to the user.
     *
     * @see Service#startForeground(int, Notification)
     */
    protected void startForegroundNotification() {
        buildNotification();
        // 777 is also the id cancelled in cancelNotification, so the two values must match.
        startForeground(777, notification);
    }

    private void buildNotification() {
        // Clears any earlier notification before building a new one.
        cancelNotification();

        String contentText = getString(R.string.otg_service_running);

        String channelId = getPackageName();

        //以下是对Android 8.0的适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //普通notification适配
            String name = getString(R.string.notification_channel);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

            //在这里可以对channel进行设置
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            mChannel.setVibrationPattern(new long[]{0L});
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // notificationManager is assigned only here, so below Android 8.0 it stays null.
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }

        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //普通notification适配
            builder.setChannelId(channelId);
        } else {
            //8.0以前关闭振动
            long[] vibrationPattern = {0};
            builder.setVibrate(vibrationPattern);
        }
        builder.setSmallIcon(R.drawable.title_bar_icon);
        builder.setContentText(contentText);
        builder.setSound(null);

        notification = builder.build();
        // FLAG_ONGOING_EVENT keeps the user from swiping the notification away while the server
        // runs.
        notification.flags = notification.flags
                | Notification.FLAG_ONGOING_EVENT;
    }


    /**
     * Cancel existing notification.
     */
    private void cancelNotification() {
        try {
            // Below Android 8.0 notificationManager is null. The NullPointerException lands in the
            // catch, which still clears notification.
            notificationManager.cancel(777);
            notification = null;

        } catch (Exception e) {
            notification = null;
        } catch (Throwable e) {
            notification = null;
        }
    }


    /**
     * Stop the persistent notification.
     *
     * @see Service#stopForeground(boolean)
     */
    protected void stopForegroundNotification() {
        try {
            // Passing true also removes the notification.
            stopForeground(true);
        } catch (Throwable e) {

        }
    }
}
