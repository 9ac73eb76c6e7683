/*
 * Exercises the local network screen, reached from the main menu, against the device storage,
 * which is the only share it finds. Each level is entered by tapping a row and waiting until the
 * rows load, and it goes down to a single video. Tapping that video starts the player with a file
 * URI, and a long press hands the video to another app. Back climbs one level at a time. The
 * forget-login menu entry deletes the saved login file, and Back at the top closes the screen.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Job: the local network screen: the shares found, browsing into folders, Back going up, a video
 * opening in the player or, on a long press, in another app, and forgetting the saved logins.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNetworkTest {

    @Test
    public void browseSharesPlayAndForgetLogins() throws Exception {
        File storage = Launcher.storage();
        File video = Launcher.file(new File(storage, "Movies"), "a.mp4", ScanTest.VIDEO);
        Activity main = Launcher.launch();
        Launcher.menu(main, R.id.local_network);
        final Activity network = Launcher.follow(main);
        Launcher.settle();
        // At the top the only row is the storage folder itself, named by its directory name.
        assertEquals(Arrays.asList(storage.getName()), Launcher.rows(network));

        Launcher.tap(network, 0);
        // Folder contents load asynchronously, so the test polls with until rather than reading
        // the rows right after the tap.
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return Launcher.rows(network).contains("Movies");
            }
        });
        // The position of Movies among the storage rows is not fixed, so it is looked up by name
        // instead of tapping a fixed index.
        Launcher.tap(network, Launcher.rows(network).indexOf("Movies"));
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return !Launcher.rows(network).isEmpty();
            }
        });
        assertEquals(Arrays.asList("a.mp4"), Launcher.rows(network));
        Launcher.tap(network, 0);
        Activity player = Launcher.follow(network);
        assertTrue(player instanceof VideoViewLocal);
        // A network video is handed to the player as a URL string under the web URL extra, not as
        // a path, so a local file arrives in file URI form.
        assertEquals(Uri.fromFile(video).toString(), player.getIntent().getStringExtra("data.Extra.web.url"));
        Launcher.finish(player);
        // A long press opens the video in another app.
        Launcher.longPress(network, 0);
        // The started intent carries the one for the other app under EXTRA_INTENT, as a chooser
        // does, and that inner intent points at the same file URI.
        Intent open = shadowOf(network).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(video), open.getData());

        // The first Back goes from Movies up to the storage root, which lists Movies again. The
        // second Back returns to the share list.
        network.onBackPressed();
        Launcher.settle();
        assertTrue(Launcher.rows(network).contains("Movies"));
        network.onBackPressed();
        Launcher.settle();
        assertEquals(Arrays.asList(storage.getName()), Launcher.rows(network));

        // Saved logins are a file named "file" in the app's private "keystore" directory. An empty
        // one is made so its deletion can be observed.
        File logins = new File(network.getDir("keystore", Context.MODE_PRIVATE), "file");
        assertTrue(logins.createNewFile());
        Launcher.menu(network, R.id.forget_login);
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(logins.exists());

        // With the share list at its top level, Back has nothing to climb and finishes the screen.
        network.onBackPressed();
        assertTrue(network.isFinishing());
    }
}
