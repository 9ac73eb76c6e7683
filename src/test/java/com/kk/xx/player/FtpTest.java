/*
 * Drives the FTP screen end to end. A zero-filled a.mp4 goes under Movies, and the main screen's
 * ftp menu item opens the FTP activity, whose first button starts the server. A client on this
 * machine then lists Movies and downloads the file over port 2121, and a byte comparison checks
 * the transfer. A second tap stops the server, after which the same download must fail.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Job: the FTP screen starts a server sharing the storage, which a client logs into, lists and fetches from; it stops. */
@RunWith(RobolectricTestRunner.class)
public class FtpTest {

    @Test
    public void startListFetchAndStop() throws Exception {
        File video = Launcher.file(new File(Launcher.storage(), "Movies"), "a.mp4", ScanTest.VIDEO);
        Activity main = Launcher.launch();
        Launcher.menu(main, R.id.ftp);
        Activity ftp = Launcher.follow(main);
        final Button toggle = Launcher.first(ftp.getWindow().getDecorView(), Button.class);
        assertEquals("Start", toggle.getText().toString());

        toggle.performClick();
        // until gives up after 100 rounds without failing, so a server that never starts is caught
        // by the assertions below, not here.
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return "Stop".equals(toggle.getText().toString());
            }
        });
        String status = Launcher.first(ftp.getWindow().getDecorView(), TextView.class).getText().toString();
        assertTrue(status, status.startsWith("Running: ftp://") && status.contains(":2121/"));
        // The ;type=d suffix is the FTP URL type code that asks for a directory listing instead of
        // a file.
        String listing = new String(Launcher.fetch("ftp://127.0.0.1:2121/Movies/;type=d")).trim();
        assertTrue(listing, listing.contains(" 1228800 ") && listing.endsWith(" a.mp4"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Launcher.fetch("ftp://127.0.0.1:2121/Movies/a.mp4"));

        toggle.performClick();
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return "Start".equals(toggle.getText().toString());
            }
        });
        // Reaching the catch is the pass: once the server is stopped, the connection must fail.
        try {
            Launcher.fetch("ftp://127.0.0.1:2121/Movies/a.mp4");
            fail("the server still answers");
        } catch (IOException stopped) {
        }
    }
}
