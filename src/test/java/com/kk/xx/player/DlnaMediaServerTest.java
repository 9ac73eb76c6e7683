/*
 * Checks the app's own UPnP media server from the renderer's side. After the player casts a
 * 600,000 ms video, the test Renderer's control point searches for a MediaServer and browses its
 * ContentDirectory. The Browse result must give the video's title, duration and size, and its URL
 * must serve the same bytes. Finishing DlanActivity must then release the wake lock.
 */
package com.kk.xx.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.kk.xx.newplayer.R;
import com.kk.xx.upnp.DlanActivity;
import com.kk.xx.upnp.KxBeyondUpnpService;
import com.kk.xx.upnp.KxSystemService;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UDADeviceTypeHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.Item;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Job: the app's media server. Cast from the player, the app's MediaServer is found on the
 * network; a Browse of its ContentDirectory gives the video, and the URL in it serves the file.
 * When the casting screen goes, the device may sleep again.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaMediaServerTest {

    @Test
    public void browseGivesTheVideoAndItsUrlServesTheFile() throws Exception {
        final Renderer tv = new Renderer();
        File video = Player.video(new File(Launcher.storage(), "Clips"), "a.mp4", 600000);
        Launcher.wifi();
        Launcher.bindable(KxBeyondUpnpService.class);
        Launcher.bindable(KxSystemService.class);
        AppCompatActivity player = (AppCompatActivity) Player.open(video);
        Player.press(R.id.mediacontroller_dlan);
        DialogFragment devices = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("dialog");
        final ListView list = (ListView) devices.getDialog().findViewById(android.R.id.list);
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() > 0;
            }
        });
        list.performItemClick(null, 0, 0);
        // Choosing a device closes the player, and follow returns the DlanActivity that takes its
        // place.
        assertTrue(player.isFinishing());
        Activity dlan = Launcher.follow(player);
        assertTrue(dlan instanceof DlanActivity);

        final UDADeviceType mediaServer = new UDADeviceType("MediaServer");
        // The search runs on the renderer's own UPnP stack, so the app's server shows up there as
        // a remote device; exactly one MediaServer is expected.
        tv.upnp.getControlPoint().search(new UDADeviceTypeHeader(mediaServer));
        Launcher.until(new Callable<Boolean>() {
            public Boolean call() {
                return !tv.upnp.getRegistry().getRemoteDevices().isEmpty();
            }
        });
        Collection<Device> servers = tv.upnp.getRegistry().getDevices(mediaServer);
        assertEquals(1, servers.size());
        // A one-element array lets the anonymous callback hand its result out, and get() blocks
        // until the action has run. Status updates and failures are ignored, so a failed Browse
        // leaves found[0] null and the next line throws.
        final DIDLContent[] found = new DIDLContent[1];
        tv.upnp.getControlPoint().execute(new Browse(servers.iterator().next().findService(new UDAServiceType("ContentDirectory")),
                DlanActivity.browseContainerId, BrowseFlag.DIRECT_CHILDREN, video.getAbsolutePath(), 600000, null) {
            @Override
            public void received(ActionInvocation invocation, DIDLContent content) {
                found[0] = content;
            }

            @Override
            public void updateStatus(Status status) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        }).get();

        Item item = found[0].getItems().get(0);
        assertEquals("a.mp4", item.getTitle());
        assertEquals("0/20", item.getParentID());
        Res res = item.getFirstResource();
        // 600,000 ms, the length given to Player.video, formats as 00:10:00.
        assertEquals("00:10:00", res.getDuration());
        assertEquals(Long.valueOf(video.length()), res.getSize());
        assertTrue(res.getValue(), res.getValue().startsWith("http://127.0.0.1:8192/video/"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Launcher.fetch(res.getValue()));
        // Android finishes the casting screen, not by Back: the device may sleep again.
        Launcher.finish(dlan);
        // The lock must be released when the screen is finished, even though Back was never
        // pressed.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        tv.stop();
    }
}
