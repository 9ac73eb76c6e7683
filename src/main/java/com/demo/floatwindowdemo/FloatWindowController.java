package com.demo.floatwindowdemo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.kk.xx.newplayer.R;

import java.io.File;

/**
 * Opens and closes the floating player. showFloatWindow starts FloatWindowService, whose timer
 * calls createWindow on the main thread to add a FloatWindowView to the window manager;
 * removeWindow saves the position, takes the view away and stops the service.
 */
public class FloatWindowController {

    private static final String TAG = "FloatWindowController";

    /**
     * Shown by FloatWindowService while the floating player runs.
     */
    public static Notification notification;

    private static FloatWindowView floatView;
    /**
     * The path asked for by the last showFloatWindow, null after removeWindow. createWindow builds
     * a window for this path only, so a service tick left over from an earlier file adds nothing.
     */
    private static String requestedPath;

    public static boolean isIdle() {
        return requestedPath == null && floatView == null;
    }

    public static boolean isWindowShowing() {
        return floatView != null && floatView.getVisibility() == View.VISIBLE;
    }

    public static boolean isWindowHidden() {
        return floatView != null && floatView.getVisibility() != View.VISIBLE;
    }

    /**
     * May be called off the main thread. The extras are the ones FloatWindowService reads.
     */
    public static void showFloatWindow(Context context, String path, float ratio, boolean portrait,
                                       int audioTrack, int subTrack, int audioChannel) {
        Log.d(TAG, "showFloatWindow " + path + " ratio " + ratio + " portrait " + portrait);
        Context appContext = context.getApplicationContext();
        notification = buildNotification(appContext, path);
        Intent intent = new Intent(appContext, FloatWindowService.class);
        intent.putExtra("EXTRA FLOA_PATH", path);
        intent.putExtra("data.Extra.audio.track.index", audioTrack);
        intent.putExtra("data.Extra.sub.title.index", subTrack);
        intent.putExtra("data.Extra.audio.channedl", audioChannel);
        intent.putExtra("EXTRA_WH", ratio);
        requestedPath = path;
        appContext.startService(intent);
    }

    /**
     * Called by FloatWindowService on the main thread when no window exists.
     */
    public static void createWindow(Handler handler, Context context, String path, float ratio,
                                    int audioTrack, int subTrack, int audioChannel) {
        if (floatView != null || path == null || !path.equals(requestedPath)) {
            return;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        FloatWindowView view = new FloatWindowView(handler, context, path, ratio, audioTrack, subTrack, audioChannel);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = FloatWindowView.windowWidth;
        params.height = FloatWindowView.windowHeight;
        params.x = 0;
        params.y = 0;
        view.setParams(params);
        try {
            windowManager.addView(view, params);
            floatView = view;
        } catch (Exception e) {
            // No overlay permission: give up instead of retrying every 500 ms.
            Log.d(TAG, "addView failed: " + e);
            view.savePlaybackState();
            removeWindow(context);
        }
    }

    /**
     * Returns true when a window was open and has been closed.
     */
    public static boolean removeWindow(Context context) {
        Context appContext = context.getApplicationContext();
        boolean removed = false;
        FloatWindowView view = floatView;
        floatView = null;
        requestedPath = null;
        if (view != null) {
            try {
                view.savePlaybackState();
            } catch (Exception e) {
                Log.d(TAG, "savePlaybackState failed: " + e);
            }
            WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            try {
                windowManager.removeView(view);
            } catch (Exception e) {
                Log.d(TAG, "removeView failed: " + e);
            }
            removed = true;
        }
        appContext.stopService(new Intent(appContext, FloatWindowService.class));
        notification = null;
        return removed;
    }

    public static void close(Context context) {
        removeWindow(context);
    }

    private static Notification buildNotification(Context context, String path) {
        String channelId = context.getPackageName();
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Same channel as the background-playback notification of VideoViewLocal.
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }
        builder.setSmallIcon(R.drawable.title_bar_icon)
                .setContentTitle(path == null ? "" : new File(path).getName());
        return builder.build();
    }
}
