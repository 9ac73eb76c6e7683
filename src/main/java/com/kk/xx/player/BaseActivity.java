/*
 * Base for the app's activities: before the framework's onCreate it requests the orientation saved
 * in preferences, then tints the status bar, picks a theme with or without a title bar, and maps
 * the Up/Home button to back. Subclasses change these choices through lockOrientation and
 * disableTitleBar, which only matter if called before this onCreate runs.
 */
package com.kk.xx.player;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.kk.xx.newplayer.R;

public class BaseActivity extends AppCompatActivity {
    /**
     * When true, the saved orientation preference is ignored; it is also passed to
     * StatusBarTint.apply.
     */
    private  boolean orientationLocked = false;
    private  boolean titleBarEnabled = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Requested before super.onCreate so the preference applies as the activity is created.
        applyScreenOrientation();
        super.onCreate(savedInstanceState);
        StatusBarTint.apply(this,Color.parseColor("#0F9ADE"),orientationLocked);
        if (titleBarEnabled){
            setTheme(R.style.MyTheme);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            setTheme(R.style.MyThemeNoTitleBar);
        }
    }
    protected void applyScreenOrientation() {
        if (orientationLocked) return;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored values map "0" to landscape, "90" (also the default) to portrait, "180" to
        // reverse landscape and "360" to sensor landscape; any other value leaves the orientation
        // unchanged.
        String screenOrientation = preferences.getString("key_screen_orientation_all", "90");
        if (screenOrientation.equals("0")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (screenOrientation.equals("90")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (screenOrientation.equals("180")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else if (screenOrientation.equals("360")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
    /**
     * Must be called before BaseActivity.onCreate, which reads the flag once.
     */
    protected void disableTitleBar(){
        titleBarEnabled = false;
    }
    protected void lockOrientation(){
        orientationLocked = true;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
