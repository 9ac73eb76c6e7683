/*
 * Takes one screenshot each time the service is started. onStartCommand makes the service
 * foreground with a silent, ongoing notification, then posts captureScreen to the handler and
 * requests stopSelf as soon as that call returns. captureScreen reads its size, result code,
 * projection manager and permission intent from static fields on VideoViewLocal, which must
 * already hold a granted screen-capture result. After 300 ms it turns the latest mirrored frame
 * into a bitmap, saveScreenshot writes it as a JPEG into AppInitializer.appDir, and
 * insertIntoGallery registers the file with the media store.
 */
package com.kk.xx.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import com.kk.xx.newplayer.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class ScreenShotService extends Service {

	private Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);


		// The package name is used as the channel id; on API 26+ the channel is created first,
		// with vibration and sound turned off, so the notification that uses it stays silent.
		String channelId = getPackageName();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, "screen_shot", NotificationManager.IMPORTANCE_HIGH);
			channel.enableVibration(false);
			channel.setVibrationPattern(new long[]{0});
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.setSound(null, null);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
		Notification.Builder builder = new Notification.Builder(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(channelId);
		} else {
			builder.setVibrate(new long[]{0});
		}
		builder.setSmallIcon(R.drawable.title_bar_icon)
				.setSound(null)
				.setContentText("screen_shot");

		Notification notification = builder.build();
		// FLAG_ONGOING_EVENT keeps the notification from being swiped away while the service runs;
		// onDestroy removes it with stopForeground(true).
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		startForeground(7, notification);

		handler.post(new Runnable() {
			@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void run() {
				// Runs on the handler's looper after onStartCommand returns. captureScreen only
				// schedules the frame grab, so stopSelf is requested before the bitmap is saved.
				captureScreen(VideoViewLocal.screenShotWidth, VideoViewLocal.screenShotHeight,
						VideoViewLocal.screenCaptureResultCode);
				ScreenShotService.this.stopSelf();
			}
		});

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private void captureScreen(int w, int h, int resultCode) {
		try {
			MediaProjectionManager manager = VideoViewLocal.mediaProjectionManager;
			// RGBA_8888 gives 4 bytes per pixel, which the row-stride math below relies on; up to
			// 2 images are buffered, and acquireLatestImage discards the older ones.
			@SuppressLint("WrongConstant") final ImageReader imageReader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
			final MediaProjection mediaProjection = manager.getMediaProjection(resultCode, VideoViewLocal.screenCaptureIntent);
			// AUTO_MIRROR copies the default display into the reader's surface at the given size
			// and the screen's density; no callback or handler is passed.
			mediaProjection.createVirtualDisplay("ScreenCapture",
					w, h, getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
					imageReader.getSurface(), null, null);

			// Give the virtual display time to render a frame before grabbing it
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Image image = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						image = imageReader.acquireLatestImage();
					}
					// If no frame arrived within the delay, nothing is saved and the projection and
					// the reader are released.
					if (image == null) {
						mediaProjection.stop();
						imageReader.close();
						return;
					}

					Bitmap bitmap = null;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						int width = image.getWidth();
						int height = image.getHeight();
						final Image.Plane[] planes = image.getPlanes();
						final ByteBuffer buffer = planes[0].getBuffer();
						int pixelStride = planes[0].getPixelStride();
						int rowStride = planes[0].getRowStride();
						// Rows can be longer than the visible width. Example: width 1080,
						// pixelStride 4 and rowStride 4352 give rowPadding 32, so a bitmap 1088
						// pixels wide matches the buffer layout for copyPixelsFromBuffer, and the
						// next line crops it back to 1080.
						int rowPadding = rowStride - pixelStride * width;
						bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
						bitmap.copyPixelsFromBuffer(buffer);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
						image.close();
					}

					if (bitmap != null) {
						saveScreenshot(bitmap);
					}
					if (mediaProjection != null) {
						mediaProjection.stop();
					}
					if (imageReader != null) {
						imageReader.close();
					}
				}
			}, 300);

		} catch (Exception e) {
			// Only failures while setting up the projection or the virtual display land here; the
			// delayed runnable runs later, outside this try block.
			Log.d("", "shot error:e:" + e.toString());
			Toast.makeText(this, R.string.screen_shot_failed, Toast.LENGTH_LONG).show();
		}

	}

	private boolean saveScreenshot(Bitmap bitmap) {
		if (bitmap == null) {
			Toast.makeText(this, R.string.screen_shot_failed, Toast.LENGTH_LONG).show();
			return false;
		}

		File dir = AppInitializer.appDir;
		// mkdir creates only the last path element, so the parent of appDir must already exist.
		if (!dir.exists() && !dir.mkdir()) {
			Toast.makeText(this, R.string.screen_shot_save_failed, Toast.LENGTH_LONG).show();
			return false;
		}
		// The file is named by the current time in milliseconds; a leftover file with the same
		// name is deleted first.
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			// The stream is closed before the compress result is checked; any exception while
			// writing is reported as a save failure.
			out.close();
			if (!compressed) {
				Toast.makeText(this, R.string.screen_shot_save_failed, Toast.LENGTH_LONG).show();
				return false;
			}
		} catch (FileNotFoundException e) {
			Log.e("Panel", "FileNotFoundException", e);
			Toast.makeText(this, R.string.screen_shot_save_failed, Toast.LENGTH_LONG).show();
			return false;
		} catch (Exception e) {
			Log.e("Panel", "IOEception", e);
			Toast.makeText(this, R.string.screen_shot_save_failed, Toast.LENGTH_LONG).show();
			return false;
		}
		Toast.makeText(this, getString(R.string.screen_shot_success) + file.getAbsolutePath(), Toast.LENGTH_LONG).show();

		insertIntoGallery(file.getAbsolutePath());

		return true;

	}


	private void insertIntoGallery(String fileName) {
		try {
			// insertImage adds a copy to the media store under the file's name with an empty
			// description, and the broadcast asks the scanner to index the original file; any
			// failure is only printed.
			MediaStore.Images.Media.insertImage(getContentResolver(), fileName, new File(fileName).getName(), "");
			this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(fileName))));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
