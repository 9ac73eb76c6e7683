/*
 * Tries a change on each of three settings entries without the licence and checks that each is
 * refused. A refusal leaves the entry's value as it was and shows a dialog whose positive button
 * starts ActivityShareWare. refusedAndLedToTheVipScreen checks that dialog and the next started
 * activity, so it runs after each attempt.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

/** Job: without the licence, the entries behind a VIP function refuse a change and lead to the VIP screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsVipTest {

    /** The refusal on screen: the user goes on to activate. */
    private void refusedAndLedToTheVipScreen(Activity settings) throws Exception {
        assertTrue(Launcher.dialogTexts().contains("This feature needs activation."));
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity reads the intent that the positive button started.
        Intent vip = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityShareWare.class.getName(), vip.getComponent().getClassName());
    }

    @Test
    public void keysSubtitleColourAndSoundAreRefusedWithoutTheLicence() throws Exception {
        Launcher.storage();
        Activity settings = SettingsScreen.open(Launcher.launch());

        MultiSelectListPreference keys = (MultiSelectListPreference) SettingsScreen.entry(settings, "key_map_type");
        HashSet<String> before = new HashSet<String>(keys.getValues());
        SettingsScreen.tap(settings, "key_map_type");
        ListView rows = ((AlertDialog) Launcher.dialog()).getListView();
        // Row 8 of the key map list is ticked through the list's item click, using a view from its
        // adapter, as a user's tap would.
        rows.performItemClick(rows.getAdapter().getView(8, null, rows), 8, 8);
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        // The chosen keys are compared with a copy taken before the dialog, so any change fails
        // the test.
        assertEquals(before, keys.getValues());
        refusedAndLedToTheVipScreen(settings);

        // Yellow stays White.
        SettingsScreen.choose(settings, "subtitle_color_vlc", "16776960");
        assertEquals("16777215", ((ListPreference) SettingsScreen.entry(settings, "subtitle_color_vlc")).getValue());
        refusedAndLedToTheVipScreen(settings);

        ListPreference sound = (ListPreference) SettingsScreen.entry(settings, "sound_type_vlc");
        // At index 9 the stored value and the shown label differ in case; choose looks rows up by
        // stored value, not by label.
        assertEquals("Large Hall", sound.getEntryValues()[9].toString());
        assertEquals("Large hall", sound.getEntries()[9].toString());
        SettingsScreen.choose(settings, "sound_type_vlc", "Rock");
        assertEquals("Default", sound.getValue());
        refusedAndLedToTheVipScreen(settings);
    }
}
