/*
 * Builds a shared static notification that opens DlanActivity and runs a service that posts it in
 * the foreground under id 888. showNotification must run before the service is started, because
 * onStartCommand reads the static field. stopNotification cancels id 888, clears the field and
 * stops the service. While alive, the service keeps one thread looping on two-second sleeps until
 * onDestroy sets the volatile stopped flag.
 */
package com.demo.floatwindowdemo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.kk.xx.newplayer.R;
import com.kk.xx.upnp.DlanActivity;

public class DlanServices extends Service {



    public static Notification notification;
    /**
     * Assigned only on Android 8.0 and later, inside showNotification. On older versions it stays
     * null, so the cancel in stopNotification throws into its handlers.
     */
    private static NotificationManager manager;

    private volatile boolean stopped = false;
    private Thread thread = null;

    @Override
    public void onCreate() {
        super.onCreate();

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

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopped = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // A null notification makes this throw; the error is ignored and the service keeps
            // running without foreground status.
            startForeground(888,notification);
        }catch (Throwable e){

        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    public static void showNotification(Context context) {

        // This also stops the service, so the caller has to start it again afterwards for the
        // rebuilt notification to be posted.
        stopNotification(context);

        String contentText = context.getString(R.string.dlan_service_running);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, 0,
                        new Intent(context, DlanActivity.class), 0);

        // 创建Notification.Builder对象
        String id = context.getPackageName();
        String name = context.getString(R.string.notification_channel);

        // From Android 8.0 a channel is required; its id is the package name, and its sound and
        // vibration are turned off.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {//Android 8.0
            NotificationChannel mChannel = new NotificationChannel(id,name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(new long[]{ 0 });
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setSound(null, null);
            manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(mChannel);
        }

        Notification.Builder builder = new Notification.Builder(context);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {//Android 8.0
            builder.setChannelId(id);
        }else{
            builder.setVibrate(new long[]{0});
        }
        builder.setSmallIcon(R.drawable.title_bar_icon);
        builder.setSound(null);
        builder.setContentText(contentText);
        builder.setContentIntent(pendingIntent);
        notification = builder.build();
        // Ongoing means the user cannot swipe it away. It is only posted once the service calls
        // startForeground.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

    }

    public static void stopNotification(Context context) {
        try{
            // Every handler also clears notification, so it ends null whether or not cancel
            // succeeds.
            manager.cancel(888);
            notification = null;
        }catch (Exception e){
            notification = null;
        }catch (Throwable e){
            notification = null;
        }

        try {
            Intent service = new Intent(context, DlanServices.class);
            context.stopService(service);
        } catch (Throwable e) {
        }
    }
}
