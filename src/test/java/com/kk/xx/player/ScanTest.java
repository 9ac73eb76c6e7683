/*
 * Places video and non-video files in primary storage, on a folder registered as an external card
 * through a stored setting, and on a removable volume added to the shadow StorageManager. It then
 * launches and checks the folder rows. After that it switches to the flat list and checks which
 * names appear: size, type and hidden folders decide it, while the app-data folder and both extra
 * storages are included.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;

import com.kk.xx.newplayer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Job: the scan lists the videos of every storage by folder, and all of them in the flat list. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * 1200 × 1024 = 1,228,800 bytes, the size these tests give files that should pass the size
     * filter; the 1000-byte files are meant to fail it.
     */
    static final int VIDEO = 1200 * 1024;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void listsTheVideosOfEveryStorageOfTheSizeAndTypesByFolder() throws Exception {
        File storage = Launcher.storage();
        Launcher.file(new File(storage, "Holiday"), "beach.mp4", VIDEO);
        Launcher.file(new File(storage, "Holiday"), "hills.mkv", VIDEO);
        Launcher.file(new File(storage, "Holiday"), "tiny.mp4", 1000);
        Launcher.file(new File(storage, "Holiday"), "notes.txt", VIDEO);
        Launcher.file(new File(storage, ".private"), "secret.mp4", VIDEO);
        Launcher.file(new File(storage, "Android/data/org.example/clips"), "intro.mp4", VIDEO);
        File card = temp.newFolder("card");
        Launcher.file(new File(card, "Trip"), "road.mov", VIDEO);
        // The card is found only through this stored path, unlike the USB folder, which is a
        // mounted removable storage volume.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("extern_sdcard", card.getPath()).commit();
        File usb = temp.newFolder("usb");
        Launcher.file(new File(usb, "Party"), "dance.avi", VIDEO);
        StorageManager storageManager = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("usb", usb, "USB drive",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());

        Activity main = Launcher.launch();

        List<String> folders = Launcher.texts(main.getWindow().getDecorView());
        // "2 videos" can only be Holiday: beach.mp4 and hills.mkv count, tiny.mp4 is too small and
        // notes.txt is not a video. Every other folder holds one.
        assertTrue(folders.toString(), folders.containsAll(Arrays.asList("Holiday", "2 videos", "clips", "Trip", "Party")));
        // A folder whose name starts with a dot stays out under the default settings, unlike in
        // RescanTest after its setting changes.
        assertFalse(folders.toString(), folders.contains(".private"));

        Launcher.menu(main, R.id.show_mode);
        List<String> videos = Launcher.texts(main.getWindow().getDecorView());
        assertTrue(videos.toString(), videos.containsAll(Arrays.asList("beach.mp4", "hills.mkv", "intro.mp4", "road.mov", "dance.avi")));
        assertFalse(videos.toString(), videos.contains("tiny.mp4") || videos.contains("notes.txt") || videos.contains("secret.mp4"));
    }
}
