package com.kk.xx.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.kk.xx.media.MediaStoreHelper;

import java.io.IOException;

public class VideoThumbnail {
    // Allow the bitmap to be scaled up to fill the target size
    private static final int OPTIONS_SCALE_UP = 0x1;

    public static Bitmap createThumbnail(Context context, String path, int kind)
            throws IOException {
        Bitmap bm = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            if (Utils.isDocumentMode()) {
                retriever.setDataSource(MediaStoreHelper.toDataSource(path));
            } else {
                retriever.setDataSource(path);
            }
            bm = retriever.getFrameAtTime(-1);
        } catch (Exception ex) {
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException ex) {
            }
        }
        if (bm != null) {
            if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
                bm = scaleBitmap(bm, 200, 138,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            } else if (kind == MediaStore.Images.Thumbnails.MINI_KIND) {
                bm = scaleBitmap(bm, 426, 320,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
        }
        return bm;
    }

    public static Bitmap scaleBitmap(Bitmap input, int targetWidth,
            int targetHeight, int options) {
        if (input == null) {
            return null;
        }
        Matrix m = new Matrix();
        float scale;
        if (input.getWidth() < input.getHeight()) {
            scale = targetWidth / (float) input.getWidth();
        } else {
            scale = targetHeight / (float) input.getHeight();
        }
        m.setScale(scale, scale);
        return VideoThumbnail.cropBitmap(m, input, targetWidth,
                targetHeight,
                options | OPTIONS_SCALE_UP);
    }

    private static Bitmap cropBitmap(Matrix scaleMatrix, Bitmap input,
            int targetWidth, int targetHeight, int options) {
        boolean scaleUp = (options
                & OPTIONS_SCALE_UP) != 0;
        boolean recycle = (options
                & ThumbnailUtils.OPTIONS_RECYCLE_INPUT) != 0;
        int deltaX = input.getWidth() - targetWidth;
        int deltaY = input.getHeight() - targetHeight;
        if (!scaleUp && (deltaX < 0 || deltaY < 0)) {
            /**
             * In this case the bitmap is smaller, at least in one dimension, than the target. Transform it by
             * placing as much of the image as possible into the target and leaving the top/bottom or left/right
             * (or both(!)) margins empty.
             */
            Bitmap bmp = Bitmap.createBitmap(targetWidth, targetHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            // Determine the corners of the image rect to copy
            int dwidth = input.getWidth();
            int dheight = input.getHeight();
            int x1 = Math.max(0, deltaX / 2);
            int y1 = Math.max(0, deltaY / 2);
            int x2 = Math.min(dwidth, x1 + targetWidth);
            int y2 = Math.min(dheight, y1 + targetHeight);
            Rect src = new Rect(x1, y1, x2, y2);
            x1 = (targetWidth - src.width()) / 2;
            y1 = (targetHeight - src.height()) / 2;
            x2 = targetWidth - x1;
            y2 = targetHeight - y1;
            Rect dst = new Rect(x1, y1, x2, y2);
            c.drawBitmap(input, src, dst, null);
            if (recycle) {
                input.recycle();
            }
            return bmp;
        } else {
            /**
             * If the image is bigger, scale it first so the smaller dimension matches the tile then crop the middle.
             * If the image is too small, that essentially just enlarges it then crops the middle.
             */
            float dw = input.getWidth();
            float dh = input.getHeight();
            float scale;
            if (dw / dh > targetWidth / (float) targetHeight) {
                scale = targetHeight / dh;
            } else {
                scale = targetWidth / dw;
            }
            Matrix m;
            if (scale < 0.9F || scale > 1.0F) {
                m = scaleMatrix;
                m.setScale(scale, scale);
            } else {
                m = null;
            }
            Bitmap scaled = input;
            if (m != null) {
                // Scale the input so it covers the target size
                scaled = Bitmap.createBitmap(input, 0, 0, input.getWidth(),
                        input.getHeight(), m, true);
            }
            if (recycle && scaled != input) {
                input.recycle();
            }
            // Create the final appropriately sized bitmap from the middle.
            int availableWidth = scaled.getWidth() - targetWidth;
            int availableHeight = scaled.getHeight() - targetHeight;
            int x = Math.max(0, availableWidth);
            int y = Math.max(0, availableHeight);
            Bitmap cropped = Bitmap.createBitmap(scaled, x / 2, y / 2,
                    targetWidth, targetHeight);
            if (cropped != scaled && (recycle || scaled != input)) {
                scaled.recycle();
            }
            return cropped;
        }
    }
}
