/*
 * Checks two ways of playing from the main screen. The floating button plays the last video: it
 * toasts while nothing has been played, and afterwards it starts the player on that file's path.
 * The open-URL dialog starts nothing for a malformed address. It starts the player with a valid
 * URL as the web URL extra, and the next time it opens it is filled with that URL.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs: the button that plays the last played video, and opening a stream by its URL. */
@RunWith(RobolectricTestRunner.class)
public class PlayLastAndUrlTest {

    /**
     * The dialog's first EditText is the address field, found by type because the test uses no id
     * for it.
     */
    private static EditText urlInput() {
        return Launcher.first(Launcher.dialog().getWindow().getDecorView(), EditText.class);
    }

    @Test
    public void playTheLastVideoAndOpenAUrl() throws Exception {
        File video = Launcher.file(new File(Launcher.storage(), "Clips"), "a.mp4", ScanTest.VIDEO);
        Activity main = Launcher.launch();
        // The button sits at the bottom right, under the list's first rows, while no edit bar shows.
        View fab = main.findViewById(R.id.fab);
        int margin = ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin;
        // The button's bottom edge must be its parent's height minus its bottom margin, which
        // means it is laid out flush with the bottom.
        assertEquals(((View) fab.getParent()).getHeight() - margin, fab.getBottom());
        fab.performClick();
        assertEquals("No video has been played yet", ShadowToast.getTextOfLatestToast());

        // Opening the folder and then the video records it as the last played, which the button
        // relies on.
        Launcher.tap(main, 0);
        Launcher.tap(main, 0);
        Launcher.follow(main).finish();
        main.findViewById(R.id.fab).performClick();
        Intent last = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoViewLocal.class.getName(), last.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), last.getStringExtra("data.Extra.path"));

        Launcher.menu(main, R.id.open_url);
        // "rtsp:/" has a scheme but no host, and it must be refused without starting any screen.
        urlInput().setText("rtsp:/");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(main).getNextStartedActivity());
        Launcher.menu(main, R.id.open_url);
        urlInput().setText("http://example.com/live.m3u8");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        Intent stream = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoViewLocal.class.getName(), stream.getComponent().getClassName());
        assertEquals("http://example.com/live.m3u8", stream.getStringExtra("data.Extra.web.url"));
        Launcher.menu(main, R.id.open_url);
        // The dialog reopens with the previously entered URL already filled in.
        assertEquals("http://example.com/live.m3u8", urlInput().getText().toString());
    }
}
