package com.kk.xx.player;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The storage layout of a device, which Robolectric's own differs from: an app's external cache
 * is Android/data/(package)/cache on the storage volume.
 */
@Implements(Environment.class)
public class DeviceStorageLayout extends ShadowEnvironment {

    @Implementation
    protected static File[] buildExternalStorageAppCacheDirs(String packageName) {
        return new File[] {new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/cache")};
    }
}
