/*
 * Shows one picture in a zoomable PhotoView: the path comes from the intent extra
 * ActivityShotScreen sets, the file is decoded into a Bitmap, and zoom is capped at 4.0.
 */
package com.kk.xx.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.bm.library.PhotoView;
import com.kk.xx.newplayer.R;

public class ActivityViewPic extends BaseAdActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.shot_screen_title);
        setContentView(R.layout.view_pic);
        PhotoView img= findViewById(R.id.img);

        String filePath = getIntent().getStringExtra("com.kk.xx.newplayer.ActivityViewPic.filePath");
        try {
            // An exception anywhere in this block is caught and leaves the view without an image.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            img.setImageBitmap(bitmap);
            img.a();
            img.setMaxScale(4.0f);
        } catch (Exception e){

        }

    }
}
