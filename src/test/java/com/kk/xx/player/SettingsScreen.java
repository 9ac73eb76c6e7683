package com.kk.xx.player;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.kk.xx.newplayer.R;

import java.util.Arrays;

/** Opens the settings screen from the main menu and works its entries as a user would. */
public class SettingsScreen {

    public static Activity open(Activity main) throws Exception {
        Launcher.menu(main, R.id.open_settings);
        Activity settings = Launcher.follow(main);
        Launcher.settle();
        return settings;
    }

    public static PreferenceFragment fragment(Activity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    public static Preference entry(Activity settings, String key) {
        return fragment(settings).findPreference(key);
    }

    /** Taps an entry. */
    public static void tap(Activity settings, String key) throws InterruptedException {
        entry(settings, key).performClick(fragment(settings).getPreferenceScreen());
        Launcher.settle();
    }

    /** Opens a list entry and picks the row that stands for a value. */
    public static void choose(Activity settings, String key, String value) throws InterruptedException {
        ListPreference list = (ListPreference) entry(settings, key);
        tap(settings, key);
        Launcher.choose(Launcher.dialog(), Arrays.asList(list.getEntryValues()).indexOf(value));
    }
}
