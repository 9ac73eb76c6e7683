/*
 * Shows the priv_menu2 layout with nothing else to do. A click on priv_back calls finish, ending
 * this activity and returning to the previous screen.
 */
package com.kk.xx.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.kk.xx.newplayer.R;

public class ActivityPrivMenu2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.priv_menu2);
        findViewById(R.id.priv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
