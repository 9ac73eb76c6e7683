/*
 * Launches the main screen, then, for each of three privacy menu items, opens the page it leads
 * to, checks that page's leading texts and clicks its back button. Finally it opens the screen
 * behind the help item and looks for the app's name-and-version text. The two arrays are matched
 * by index, so item i must stay paired with title i.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job: the three privacy pages show their text and their back button closes them; About shows the app's name and version. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyAndAboutTest {

    @Test
    public void privacyPagesAndAbout() throws Exception {
        Launcher.storage();
        Activity main = Launcher.launch();
        int[] items = {R.id.priv_menu1, R.id.priv_menu2, R.id.priv_menu3};
        String[] titles = {"Personal information collected", "Permissions used", "Third-party services"};
        for (int i = 0; i < items.length; i++) {
            Launcher.menu(main, items[i]);
            Activity page = Launcher.follow(main);
            // The list comparison is ordered, so "Back" has to come before the title in the page's
            // view tree, and both have to be its first two texts.
            assertEquals(Arrays.asList("Back", titles[i]), Launcher.texts(page.getWindow().getDecorView()).subList(0, 2));
            page.findViewById(R.id.priv_back).performClick();
            // Checking isFinishing only needs the click to request finish; the page does not have
            // to be destroyed yet.
            assertTrue(page.isFinishing());
        }
        Launcher.menu(main, R.id.help);
        Activity about = Launcher.follow(main);
        assertTrue(Launcher.texts(about.getWindow().getDecorView()).contains("KK Player 1.0"));
    }
}
