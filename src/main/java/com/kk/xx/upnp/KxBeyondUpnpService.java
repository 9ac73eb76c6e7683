/*
 * Android UPnP service that, alongside the jupnp stack, publishes a media server device exposing
 * ContentDirectoryService and keeps it in the static localDevice that DlanActivity browses.
 * onCreate reads the annotated service class, derives the device identity from the wlan0 hardware
 * address and registers the device. It then installs a LocalBinder so bound clients can reach this
 * instance, its registry and its control point. Streams are served by an async servlet server
 * configured in UpnpConfiguration.
 */
package com.kk.xx.upnp;

import android.content.Intent;
import android.os.IBinder;

import java.util.UUID;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.Registry;
import org.jupnp.transport.impl.AsyncServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.AsyncServletStreamServerImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;

public class KxBeyondUpnpService extends AndroidUpnpServiceImpl {
    private static final String TAG = "KxBeyondUpnpService";
    
    
    /**
     * Stays null until onCreate builds the device, so readers such as browseAndPlay check it
     * first.
     */
    public static LocalDevice localDevice=null;

    @Override
    public void onCreate() {
        super.onCreate();       
        LocalService localService = null;
        AnnotationLocalServiceBinder serviceBinder = new AnnotationLocalServiceBinder();
        // Builds the service model from ContentDirectoryService's annotations. The
        // DefaultServiceManager then provides the instances that handle its actions.
        localService = serviceBinder.read(ContentDirectoryService.class);
        localService.setManager(new DefaultServiceManager<ContentDirectoryService>(localService,
                ContentDirectoryService.class));

        UDN udn = null;
        // name-based UUID derived from the wlan0 address
        String hwAddress = NetworkAddressProvider.getHardwareAddress("wlan0");
        // nameUUIDFromBytes yields a name-based (MD5) UUID, so the same hardware address gives the
        // same UDN on every start.
        UUID uuid = UUID.nameUUIDFromBytes(hwAddress.getBytes());
        udn = UDN.valueOf(uuid.toString());
        try {
            // The friendly name gets the current time in milliseconds appended, so it changes on
            // each start while the UDN stays the same.
            localDevice =new LocalDevice(
                    new DeviceIdentity(udn),
                    new UDADeviceType("MediaServer"),
                    new DeviceDetails("Acme Server"+System.currentTimeMillis()),
                    new LocalService[] {
                            localService});
            upnpService.getRegistry().addDevice(localDevice);
        } catch (Exception e) {
            // If the LocalDevice constructor throws, localDevice keeps its previous value, which
            // is null on a first start.
            e.printStackTrace();
        }        
        // Set after super.onCreate so that onBind returns this LocalBinder, whose getService gives
        // callers this instance.
        binder = new LocalBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected UpnpServiceConfiguration createConfiguration() {
        return new UpnpConfiguration();
    }

    public class LocalBinder extends Binder {
        public KxBeyondUpnpService getService() {
            return KxBeyondUpnpService.this;
        }
    }

    /**
     * Serves streams through the async servlet server using StreamSettings.server on the
     * factory's listen port.
     */
    class UpnpConfiguration extends AndroidUpnpServiceConfiguration {
        @Override
        public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
            return new AsyncServletStreamServerImpl(
                    new AsyncServletStreamServerConfigurationImpl(
                            StreamSettings.server,
                            networkAddressFactory.getStreamListenPort()
                    )
            );
        }
    }

    public Registry registry() {
        return upnpService.getRegistry();
    }

    public ControlPoint controlPoint() {
        return upnpService.getControlPoint();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
