/*
 * Drives the USB stick screen against a simulated stick that the UsbStick shadow formats, fills
 * and plugs in. Access is granted by broadcasting the app's own permission intent after the USB
 * manager grants permission. Videos are then fetched over HTTP from the bound OTG file server and
 * compared byte for byte with what was written. The main test keeps working through one screen
 * instance while the stick is removed and reinserted. The second test recreates the screen and
 * compares the counts of registered receivers and bound services.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mjdev.libaums.fs.UsbFile;
import com.kk.xx.encode.FileEncoder;
import com.kk.xx.newplayer.R;
import com.player.otg.OtgFileHttpServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Job: a USB stick (OTG): asking for access, its folders, Back, a video served on this machine and
 * played, the stick pulled out and put back, an encoded video served decoded, the long-press
 * remove and rename, and the screen turned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStick.class)
public class OtgTest {

    /**
     * The content is deterministic, so a fetched file can be compared with a fresh copy. For
     * example, i = 1000 gives 7000 + 1 = 7001, which the cast to byte truncates to 89.
     */
    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 7 + i / 1000);
        }
        return bytes;
    }

    private static void put(UsbFile file, byte[] content) throws Exception {
        // Closing the file after the write at offset 0 makes the content visible when the stick is
        // later read through the server.
        file.write(0, ByteBuffer.wrap(content));
        file.close();
    }

    /** Android asks the user, and the user allows the app to use the stick. */
    private static void allow(Activity otg, UsbManager usb, UsbDevice stick) throws Exception {
        usb.grantPermission(stick);
        // Granting permission in the USB manager alone changes nothing on screen. The screen
        // reacts to this broadcast, which carries the device and the granted flag.
        otg.sendBroadcast(new Intent("com.kk.xx.newplayer.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, stick)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        Launcher.settle();
    }

    /**
     * Only rows that exist as child views are read, so the names hold what is laid out on screen,
     * not every entry of the adapter.
     */
    private static List<String> names(Activity otg) {
        List<String> names = new ArrayList<String>();
        ListView list = Launcher.list(otg);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_text_view)).getText().toString());
        }
        return names;
    }

    @Test
    public void browseServePlayRenameRemoveAndLeave() throws Exception {
        Launcher.storage();
        UsbFile root = UsbStick.format();
        // The clip is 300 KiB (307200 bytes), large enough that serving it takes more than a
        // single small read.
        byte[] clip = bytes(300 * 1024);
        put(root.createDirectory("Movies").createFile("my clip.mp4"), clip);
        UsbDevice stick = UsbStick.plugIn();
        Launcher.bindable(OtgFileHttpServerService.class);
        Activity main = Launcher.launch();
        // An encoded video: its first megabyte XORed with the app's key, as FileEncoder does.
        byte[] plain = bytes(1200 * 1024);
        byte[] encoded = plain.clone();
        String key = FileEncoder.getDefaultKey();
        // Only the first 1048576 bytes are XORed, so the last 180224 bytes of the 1228800-byte
        // file stay plain. The server must undo exactly the encoded part.
        for (int i = 0; i < 1024 * 1024; i++) {
            encoded[i] ^= key.charAt(i % key.length());
        }
        put(root.createFile("secret.jmjmkx"), encoded);

        Launcher.menu(main, R.id.open_local);
        Launcher.choose(Launcher.dialog(), 1);
        final Activity otg = Launcher.follow(main);
        // Before access is granted the list is empty, even though the stick is already plugged in.
        assertTrue(names(otg).isEmpty());
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        allow(otg, usb, stick);
        assertEquals(Arrays.asList("Movies", "secret.jmjmkx"), names(otg));

        Launcher.tap(otg, 0);
        assertEquals(Arrays.asList("my clip.mp4"), names(otg));
        Launcher.tap(otg, 0);
        // The player intent is started only once the server is ready, so the test polls for it
        // instead of reading it right after the tap.
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(otg).peekNextStartedActivity() != null;
            }
        });
        Intent play = shadowOf(otg).getNextStartedActivity();
        assertEquals(VideoViewLocal.class.getName(), play.getComponent().getClassName());
        String url = play.getStringExtra("data.Extra.web.url");
        // The space in the file name is encoded as a plus sign in the served URL.
        assertEquals("http://127.0.0.1:8000/my+clip.mp4", url);
        assertArrayEquals(clip, Launcher.fetch(url));
        // The stick is pulled out and put back in while its folder shows: the list starts again at
        // its root, and Back at that root leaves the screen (checked at the end).
        shadowOf(usb).removeUsbDevice(stick);
        otg.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        Launcher.settle();
        stick = UsbStick.plugIn();
        otg.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        // The re-plugged stick is a new device object, so permission is granted again before the
        // list can refill from the stick's root.
        allow(otg, usb, stick);
        assertEquals(Arrays.asList("Movies", "secret.jmjmkx"), names(otg));
        Launcher.tap(otg, 0);
        assertEquals(Arrays.asList("my clip.mp4"), names(otg));
        otg.onBackPressed();
        Launcher.settle();
        assertEquals(Arrays.asList("Movies", "secret.jmjmkx"), names(otg));

        Launcher.tap(otg, 1);
        // Tapping the encoded file must not start anything; it is opened only through its
        // long-press menu.
        assertEquals(null, shadowOf(otg).getNextStartedActivity());
        Launcher.longPress(otg, 1);
        // Option 2 of the long-press dialog opens the file in another app, with an HTTP URL that
        // returns the decoded bytes.
        Launcher.choose(Launcher.dialog(), 2);
        Intent view = shadowOf(otg).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:8000/secret.jmjmkx", view.getData().toString());
        assertArrayEquals(plain, Launcher.fetch(view.getData().toString()));

        Launcher.longPress(otg, 1);
        // Option 1 renames the file through the dialog's first EditText. Option 0 removes an entry
        // after a confirmation.
        Launcher.choose(Launcher.dialog(), 1);
        Launcher.first(Launcher.dialog().getWindow().getDecorView(), EditText.class).setText("private.jmjmkx");
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Movies", "private.jmjmkx"), names(otg));
        Launcher.longPress(otg, 0);
        Launcher.choose(Launcher.dialog(), 0);
        Launcher.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("private.jmjmkx"), names(otg));

        // The list is back at the stick's root after the re-plug, so Back closes the screen
        // instead of climbing up.
        otg.onBackPressed();
        assertTrue(otg.isFinishing());
    }

    @Test
    public void turningTheScreenLeavesNoReceiverOrBindingBehind() throws Exception {
        Launcher.storage();
        UsbStick.format();
        UsbStick.plugIn();
        Launcher.bindable(OtgFileHttpServerService.class);
        Activity main = Launcher.launch();
        Launcher.menu(main, R.id.open_local);
        Launcher.choose(Launcher.dialog(), 1);
        Activity otg = Launcher.follow(main);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Receivers for the detach intent and bound service connections are counted before
        // recreation. If they are equal afterwards, the recreated screen has not added a second
        // registration or binding while the old one stayed in place.
        int receivers = app.getReceiversForIntent(detached).size();
        int bindings = app.getBoundServiceConnections().size();
        // The user turns the phone: Android recreates the screen.
        Launcher.controller(otg).recreate();
        Launcher.settle();
        assertEquals(receivers, app.getReceiversForIntent(detached).size());
        assertEquals(bindings, app.getBoundServiceConnections().size());
    }
}
