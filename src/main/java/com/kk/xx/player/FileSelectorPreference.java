/*
 * Preference row that, when tapped inside ActivitySettings, asks that activity to let the user
 * pick an external storage folder; in any other context a tap does only the base Preference work.
 * It also passes preference changes to one optional PreferenceChangeListener, but only when a
 * caller invokes onSharedChanged, since nothing here listens to SharedPreferences itself.
 */
package com.kk.xx.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;

public class FileSelectorPreference extends Preference {
    private Context context;

    public interface PreferenceChangeListener {
        public void onValueChanged(SharedPreferences prefs, String key);

    }

    /**
     * Single listener: setListener replaces any earlier one, and null turns relaying off.
     */
    private PreferenceChangeListener listener;

    public void setListener(PreferenceChangeListener listener) {
        this.listener = listener;
    }

    public void onSharedChanged(SharedPreferences prefs, String key) {
        if (listener != null) {
            listener.onValueChanged(prefs, key);
        }
    }

    public FileSelectorPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContext(context);
    }

    public FileSelectorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public FileSelectorPreference(Context context) {
        super(context);
        setContext(context);
    }

    @Override
    protected void onClick() {
        super.onClick();
        if (context instanceof ActivitySettings) {
            ((ActivitySettings) context).selectExternSdcardFolder();
        }
    }

    private void setContext(Context context) {
        this.context = context;
    }
}
