/*
 * Checks the note screen, opened from the main menu. It has two tabs, labelled Notes and Privacy.
 * The instruction text holds a clickable span that starts a view intent for a fixed web address.
 * Switching to the second tab brings up the privacy dialog, and agreeing there finishes the
 * screen. Started directly with the note_extra value "tab2", the screen opens on the second tab
 * and shows the dialog at once.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TabHost;
import android.widget.TextView;

import com.kk.xx.newplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

import java.util.Arrays;

/** Job: the note screen: its instructions with the record link, the privacy tab that closes on agree, and "tab2". */
@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    @Test
    public void instructionsLinkPrivacyTabAndTab2() throws Exception {
        // Storage is set up even though no files are needed, because the main screen is launched
        // against it.
        Launcher.storage();
        Activity main = Launcher.launch();
        Launcher.menu(main, R.id.note);
        Activity note = Launcher.follow(main);
        TabHost tabs = (TabHost) note.findViewById(R.id.tabhost);
        ShadowTabHost shadowTabs = shadowOf(tabs);
        assertEquals(Arrays.asList("Notes", "Privacy"), Arrays.asList(shadowOf(shadowTabs.getSpecByTag("tab1")).getIndicatorLabel(),
                shadowOf(shadowTabs.getSpecByTag("tab2")).getIndicatorLabel()));
        TextView instructions = (TextView) note.findViewById(R.id.note_instruction1);
        assertEquals("Registration record", instructions.getText().toString());
        Spanned text = (Spanned) instructions.getText();
        // The first ClickableSpan is clicked directly, because a plain performClick on the
        // TextView would not trigger a span.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(instructions);
        assertEquals(Uri.parse("https://beian.miit.gov.cn"), shadowOf(note).getNextStartedActivity().getData());

        // Index 1 is the tab tagged "tab2", whose label is Privacy.
        tabs.setCurrentTab(1);
        assertTrue(Launcher.dialogTexts().contains("Privacy policy"));
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(note.isFinishing());

        // A fresh Note instance started with this extra must open on tab index 1 without any tab
        // switch.
        Activity second = Launcher.start(new Intent(main, Note.class).putExtra("note_extra", "tab2"));
        assertEquals(1, ((TabHost) second.findViewById(R.id.tabhost)).getCurrentTab());
        assertTrue(Launcher.dialogTexts().contains("Privacy policy"));
    }
}
