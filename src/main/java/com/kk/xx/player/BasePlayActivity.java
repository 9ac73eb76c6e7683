/*
 * Base for playback screens that calls lockOrientation before the inherited onCreate runs.
 */
package com.kk.xx.player;

import android.os.Bundle;
import android.support.annotation.Nullable;

public class BasePlayActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        lockOrientation();
        super.onCreate(savedInstanceState);
    }
}
