package com.kk.xx.player;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.kk.xx.newplayer.R;

/**
 * Help screen: the app's name and version.
 */
public class About extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(getString(R.string.app_name) + " " + Utils.getAppVersionName(this));
        setContentView(text);
    }
}
