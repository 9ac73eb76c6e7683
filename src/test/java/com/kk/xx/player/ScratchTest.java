package com.kk.xx.player;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test public void a() throws Exception {
        long t = Utils.getAppInstallTime(org.robolectric.RuntimeEnvironment.getApplication());
        long a = System.currentTimeMillis();
        long s = android.os.SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        System.out.println("DELTA " + (System.currentTimeMillis() - a) + " uptime " + (android.os.SystemClock.uptimeMillis() - s));
        System.out.println("APPNOW " + Utils.isAdAllowed(0));
    }
}
