package com.kk.xx.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job: search filters the video names as the user types; a pick opens its folder at that video. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void typingFiltersAndAPickOpensItsFolderAtThatVideo() throws Exception {
        File storage = Launcher.storage();
        Launcher.file(new File(storage, "Alpha"), "intro.mp4", ScanTest.VIDEO);
        for (int i = 10; i <= 21; i++) {
            Launcher.file(new File(storage, "Series"), "episode " + i + ".mp4", ScanTest.VIDEO);
        }
        Activity main = Launcher.launch();

        Launcher.menu(main, R.id.menu_search);
        AutoCompleteTextView search = (AutoCompleteTextView) main.findViewById(R.id.autoTextView);
        search.setText("SODE 1");
        Launcher.settle();
        ListAdapter found = search.getAdapter();
        assertEquals(10, found.getCount());
        assertEquals("episode 13.mp4", found.getItem(3));
        // The row the user taps in the drop-down list.
        search.getOnItemClickListener().onItemClick(null, null, 3, 3);
        Launcher.settle();

        assertEquals("Series", main.getTitle());
        ListView list = (ListView) main.findViewById(R.id.listview);
        assertEquals("episode 13.mp4", Launcher.texts(list.getChildAt(0)).get(0));
        // The pick empties the search box, so every name is listed again, each at its own place.
        assertEquals(12, ((FilterableListAdapter<?>) found).getOriginalPosition(12));
    }
}
