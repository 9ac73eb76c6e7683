/*
 * Runs the app under Robolectric with a local HTTP server that answers with a Date header taken
 * from the test-controlled field now. Moving now forward by whole days shows from when after
 * install the ad rules allow ads. The test checks the fixed cut-off directly, then launches the
 * app repeatedly while the served time advances, and finally checks from the log that a banner was
 * requested. stopTimeServer closes the socket, which ends the server thread.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * Job: the ad rules: the time cut-off, ads only after the delay after install that the network
 * time tells, then the banner asked for and none served; remote config keeps the defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    /**
     * One day in milliseconds; the long literal keeps the product from overflowing int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** The web server the app takes the time from, on this machine: it answers each request with its Date. */
    private volatile long now = System.currentTimeMillis();
    /**
     * Port 0 lets the system pick a free port. Closing the socket in stopTimeServer makes accept
     * throw, which ends the server thread through the empty catch.
     */
    private ServerSocket timeServer;

    private void startTimeServer() throws Exception {
        // Bound to loopback with a backlog of 5, so only this machine reaches it.
        timeServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Java's proxy setting points the app's request for the time here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Java's proxy properties apply to plain http URLs, so every such request the app makes
        // lands on this server, whatever its host.
        System.setProperty("http.proxyPort", String.valueOf(timeServer.getLocalPort()));
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket client = timeServer.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        String line;
                        // Reads and discards the request line and headers up to the blank line,
                        // because every request gets the same answer.
                        while ((line = in.readLine()) != null && !line.isEmpty()) {
                        }
                        // Formats the Date header in the HTTP date format, which needs US locale
                        // day and month names and GMT. It has one-second resolution, which is why
                        // the install time is compared in seconds below.
                        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                        http.setTimeZone(TimeZone.getTimeZone("GMT"));
                        OutputStream out = client.getOutputStream();
                        // Connection: close with Content-Length 0 lets the client finish reading
                        // at once, and closing the socket frees the loop for the next request.
                        out.write(("HTTP/1.1 200 OK\r\nDate: " + http.format(new Date(now))
                                + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                        client.close();
                    }
                } catch (Exception closed) {
                }
            }
        }).start();
    }

    /**
     * Clears the proxy so later tests in the same JVM make direct requests again.
     */
    @After
    public void stopTimeServer() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        timeServer.close();
    }

    @Test
    public void cutOffDelayAfterInstallAndBanner() throws Exception {
        // The cut-off is exclusive: isAdAllowed is false at this instant and true one millisecond
        // later.
        long cutOff = new Date(123, 11, 2).getTime();
        assertFalse(Utils.isAdAllowed(cutOff));
        assertTrue(Utils.isAdAllowed(cutOff + 1));

        startTimeServer();
        final Context app = RuntimeEnvironment.getApplication();
        Launcher.storage();
        // Storage is prepared first, so the launch gets past the permission step before it records
        // the install time taken from the served Date.
        Launcher.launch();
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return Utils.getAppInstallTime(app) != -1;
            }
        });
        // Compared in whole seconds because the Date header drops milliseconds; right after
        // install no ad is shown and the start mode is 0.
        assertEquals(now / 1000, Utils.getAppInstallTime(app) / 1000);
        assertFalse(VipHelper.shouldShowAd(app));
        assertEquals(0, Utils.getAdStartMode(app));

        // One day after install ads are still withheld; three days after, shouldShowAd turns true,
        // so the delay is more than one day and at most three.
        now += DAY;
        Launcher.launch();
        Launcher.settle();
        assertFalse(VipHelper.shouldShowAd(app));
        now += 2 * DAY;
        Launcher.launch();
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return VipHelper.shouldShowAd(app);
            }
        });
        assertTrue(VipHelper.shouldShowAd(app));

        ShadowLog.clear();
        // With ads allowed, a fresh launch must log that the banner was asked for and none was
        // served, and the main screen must stay open.
        final Activity main = Launcher.launch();
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return logged("kkk:csj no ad");
            }
        });
        assertTrue(logged("kkk:csj no ad"));
        assertFalse(main.isFinishing());
    }

    /**
     * True if any captured log message starts with the prefix; entries with a null message are
     * skipped.
     */
    private static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }
}
