/*
 * Robolectric shadows that make screen capture work in tests. The shadow of MediaProjectionManager
 * turns a granted consent into a MediaProjection. Projection records each surface that a virtual
 * display is created on, in the shared mirrored list. Reader returns a full frame only for an
 * ImageReader whose surface is in that list, so capture code must create the virtual display on
 * the reader's surface before acquiring images.
 */
package com.kk.xx.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's screen capture, which Robolectric lacks: a granted consent gives a projection whose
 * virtual display mirrors the screen into a surface, and the image reader of that surface then
 * holds a frame of the screen.
 */
@Implements(MediaProjectionManager.class)
public class DeviceScreenCapture {

    /**
     * Static, so a surface recorded by any projection counts for every reader in the same process
     * until it is removed.
     */
    private static final List<Surface> mirrored = new ArrayList<Surface>();

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        // A cancelled consent or missing result data gives null, which is what capture code gets
        // when the user denies.
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        try {
            // IMediaProjection is a hidden interface, so it is named by string. The null binder
            // and DisplayManager are never used, because Projection's __constructor__ replaces the
            // real constructor.
            return Shadow.newInstance(MediaProjection.class, new Class<?>[] {Context.class,
                    Class.forName("android.media.projection.IMediaProjection"), DisplayManager.class},
                    new Object[] {RuntimeEnvironment.getApplication(), null, null});
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A projection of the screen. */
    @Implements(MediaProjection.class)
    public static class Projection {

        @Implementation
        protected void __constructor__(Context context,
                @ClassName("android.media.projection.IMediaProjection") Object impl, DisplayManager displayManager) {
        }

        /**
         * Returns no VirtualDisplay, so callers get null and must not call methods on the result.
         * The surface is kept for Reader to match against.
         */
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            mirrored.add(surface);
            return null;
        }

        @Implementation
        protected void stop() {
        }
    }

    /** An image reader that a virtual display may mirror the screen into. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {

        @RealObject
        private ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            // Any reader whose surface was mirrored gets a new frame on every call; other readers
            // get null, as when no frame is ready yet.
            return mirrored.contains(reader.getSurface()) ? new Frame(reader.getWidth(), reader.getHeight()) : null;
        }
    }

    /** One frame of the screen, in RGBA with four bytes a pixel and no row padding. */
    private static class Frame extends Image {
        private final int width;
        private final int height;
        private final ByteBuffer pixels;

        Frame(int width, int height) {
            this.width = width;
            this.height = height;
            // Four bytes for each pixel with no padding: a 1080 by 1920 frame takes 8,294,400
            // bytes.
            pixels = ByteBuffer.allocate(width * height * 4);
            for (int i = 0; i < width * height; i++) {
                // Writes the same four bytes for every pixel, in RGBA order, so every pixel of a
                // frame is identical.
                pixels.put((byte) 0x20).put((byte) 0x40).put((byte) 0xC0).put((byte) 0xFF);
            }
            // Rewinding puts the position back at 0, so whoever reads the buffer starts at the
            // first pixel.
            pixels.rewind();
        }

        @Override
        public int getFormat() {
            return PixelFormat.RGBA_8888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            // A single plane whose row stride is width * 4 bytes and whose pixel stride is 4,
            // which matches the unpadded buffer. The buffer is shared across calls, so a reader
            // that moves its position changes it for the next getPlanes.
            return new Plane[] {new Plane() {
                @Override
                public int getRowStride() {
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            }};
        }

        /**
         * Nothing to release, since the pixels are an ordinary heap buffer.
         */
        @Override
        public void close() {
        }
    }
}
