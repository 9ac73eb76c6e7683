/*
 * Checks how the main list decorates its rows, using files written to the device storage, one
 * captured frame registered with Robolectric's media retriever and the launched main screen. A
 * folder row shows its name and video count, and the download folder is listed as "Downloads". A
 * long press pins a folder, which moves it to the top in bold. Inside a folder, a video with a
 * known frame gets a scaled thumbnail and one without gets a different image. Both on-disk caches
 * must hold entries afterwards.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Arrays;

/** Job: rows show thumbnails, and folders their video count, storage name and whether they are pinned. */
@RunWith(RobolectricTestRunner.class)
public class ListDecorationTest {

    @Test
    public void thumbnailsCountsStorageNamesAndPins() throws Exception {
        File storage = Launcher.storage();
        Launcher.file(new File(storage, "DCIM/Camera"), "c.mp4", ScanTest.VIDEO);
        Launcher.file(new File(storage, "Download"), "d.mp4", ScanTest.VIDEO);
        File shot = Launcher.file(new File(storage, "Holiday"), "h1.mp4", ScanTest.VIDEO);
        Launcher.file(new File(storage, "Holiday"), "h2.mp4", ScanTest.VIDEO);
        // Only h1.mp4 gets a frame, so h2.mp4 in the same folder has nothing to draw a thumbnail
        // from and must fall back to the placeholder.
        ShadowMediaMetadataRetriever.addFrame(shot.getAbsolutePath(), -1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        Activity main = Launcher.launch();

        // Each folder row gives two texts, its name and its count. The rows come in the order
        // Camera, Downloads, Holiday, with Holiday holding two videos.
        assertEquals(Arrays.asList("Camera", "1 videos", "Downloads", "1 videos", "Holiday", "2 videos"),
                Launcher.texts(Launcher.list(main)));
        // Row 2 is Holiday. The fourth entry of its long-press dialog pins it, so afterwards it
        // must be the first row.
        Launcher.longPress(main, 2);
        Launcher.choose(Launcher.dialog(), 3);
        TextView pinned = (TextView) Launcher.list(main).getChildAt(0).findViewById(R.id.name);
        assertEquals("Holiday", pinned.getText().toString());
        assertEquals(Typeface.BOLD, pinned.getTypeface().getStyle());

        // Opening the pinned folder lists h1.mp4 first, and settle lets the thumbnail work finish
        // before the icons are read.
        Launcher.tap(main, 0);
        Launcher.settle();
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) Launcher.list(main).getChildAt(0).findViewById(R.id.icon)).getDrawable()).getBitmap();
        // The 320x240 frame must come out exactly 200 by 138, so any change to the thumbnail
        // sizing shows up here.
        assertEquals(Arrays.asList(200, 138), Arrays.asList(thumbnail.getWidth(), thumbnail.getHeight()));
        Bitmap placeholder = ((BitmapDrawable) ((ImageView) Launcher.list(main).getChildAt(1).findViewById(R.id.icon)).getDrawable()).getBitmap();
        assertTrue(placeholder.getWidth() != 200);
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // The thumbnail and folder caches live under the app's cache directory, and both must have
        // written at least one file by now.
        assertTrue(new File(cache, "bitmap_lru").list().length > 0);
        assertTrue(new File(cache, "floder_Hint_lru").list().length > 0);
    }
}
