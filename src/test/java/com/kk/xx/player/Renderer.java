/*
 * Publishes a UPnP MediaRenderer device on a jupnp service bound to loopback, with an AVTransport
 * and an audio RenderingControl service that tests can find and send actions to. The two inner
 * service classes write what control points send into the outer object's public fields, and answer
 * query actions from those same fields. The fields are volatile so that writes made while serving
 * UPnP requests are visible to the test thread. The constructor starts the service before it
 * registers the device, and stop shuts the whole service down.
 */
package com.kk.xx.player;

import com.koushikdutta.async.AsyncServer;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.android.AndroidUpnpServiceConfiguration;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.transport.impl.AsyncServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.AsyncServletStreamServerImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;

import java.util.UUID;

/**
 * Stand-in for a DLNA renderer (a TV) on this machine: a UPnP MediaRenderer built from jupnp's
 * AVTransport and RenderingControl support. It plays nothing, but keeps what it is sent and
 * answers as a renderer does; the track's length comes from the DIDL metadata it is sent.
 */
public class Renderer {
    /**
     * Used as the friendly name and, through UUID.nameUUIDFromBytes, as the seed of the UDN, so
     * the device gets the same identity on every run.
     */
    public static final String NAME = "Living room TV";

    public volatile String uri;
    public volatile String metadata;
    /**
     * Stays NO_MEDIA_PRESENT until setAVTransportURI moves it to STOPPED; after that, play, pause
     * and stop switch it between the three states.
     */
    public volatile TransportState state = TransportState.NO_MEDIA_PRESENT;
    /**
     * Held as HH:MM:SS text. Only setAVTransportURI and seek change it; play does not advance it.
     */
    public volatile String position = "00:00:00";
    /**
     * Returned by getVolume until a setVolume call replaces it.
     */
    public volatile int volume = 40;
    /** A control point on the network, as other devices of the home have. */
    public final UpnpService upnp;

    public Renderer() throws Exception {
        // jupnp's setting: UPnP runs on this machine's loopback interface only, the app's too.
        System.setProperty("org.jupnp.network.useInterfaces", "lo");
        // Overriding createStreamServer makes jupnp serve HTTP through an async servlet stream
        // server on its own AsyncServer, listening on the port the address factory gives.
        upnp = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration() {
            @Override
            public StreamServer createStreamServer(NetworkAddressFactory factory) {
                return new AsyncServletStreamServerImpl(new AsyncServletStreamServerConfigurationImpl(
                        new AsyncServer("Renderer"), factory.getStreamListenPort()));
            }
        });
        // The service is started before its registry is used to add the device below.
        upnp.startup();
        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        // The binder builds the service's metadata from the annotations on the abstract class; the
        // manager set next supplies the object that handles the actions.
        LocalService<AbstractAVTransportService> transport = binder.read(AbstractAVTransportService.class);
        // The class argument is null and createServiceInstance is overridden because Transport is
        // a non-static inner class: only code that has this Renderer can create it.
        transport.setManager(new DefaultServiceManager<AbstractAVTransportService>(transport, null) {
            @Override
            protected AbstractAVTransportService createServiceInstance() {
                return new Transport();
            }
        });
        LocalService<AbstractAudioRenderingControl> rendering = binder.read(AbstractAudioRenderingControl.class);
        rendering.setManager(new DefaultServiceManager<AbstractAudioRenderingControl>(rendering, null) {
            @Override
            protected AbstractAudioRenderingControl createServiceInstance() {
                return new Rendering();
            }
        });
        // Both services go into one LocalDevice, so a control point that finds the renderer gets
        // transport and volume control together.
        upnp.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(NAME.getBytes()))),
                new UDADeviceType("MediaRenderer"), new DeviceDetails(NAME), new LocalService[]{transport, rendering}));
    }

    public void stop() {
        upnp.shutdown();
    }

    /**
     * Takes the first item's first resource from the DIDL text. Null metadata, unparsable metadata
     * or an empty item list throw, and getPositionInfo turns that into an empty PositionInfo.
     */
    private String duration() throws Exception {
        return new DIDLParser().parse(metadata).getItems().get(0).getFirstResource().getDuration();
    }

    private class Transport extends AbstractAVTransportService {
        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes id, String currentURI, String currentURIMetaData) {
            uri = currentURI;
            metadata = currentURIMetaData;
            state = TransportState.STOPPED;
            position = "00:00:00";
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String nextURI, String nextURIMetaData) {
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
            // Both values are null until a URI has been set.
            return new MediaInfo(uri, metadata);
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
            return new TransportInfo(state);
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
            try {
                // Track 1, with the relative and the absolute time both set to position; for
                // example, after a seek to "0:01:05" both read "00:01:05".
                return new PositionInfo(1, duration(), metadata, uri, position, position, 0, 0);
            } catch (Exception e) {
                return new PositionInfo();
            }
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
            // Only NETWORK is reported as a play medium.
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes id) {
            state = TransportState.STOPPED;
        }

        @Override
        public void play(UnsignedIntegerFourBytes id, String speed) {
            // The speed argument is ignored; only the state changes.
            state = TransportState.PLAYING;
        }

        @Override
        public void pause(UnsignedIntegerFourBytes id) {
            state = TransportState.PAUSED_PLAYBACK;
        }

        @Override
        public void record(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void seek(UnsignedIntegerFourBytes id, String unit, String target) {
            // The unit argument is ignored. The target is parsed to seconds and then formatted
            // again, so "0:01:05" is parsed as 65 seconds and stored as "00:01:05".
            position = ModelUtil.toTimeString(ModelUtil.fromTimeString(target));
        }

        @Override
        public void next(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void previous(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes id, String newPlayMode) {
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes id, String newRecordQualityMode) {
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
            // Play, Pause, Seek and Stop are offered whatever the current state is.
            return new TransportAction[]{TransportAction.Play, TransportAction.Pause, TransportAction.Seek,
                    TransportAction.Stop};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            // A single instance exists, the default id, for both services.
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }
    }

    private class Rendering extends AbstractAudioRenderingControl {
        @Override
        public boolean getMute(UnsignedIntegerFourBytes id, String channel) {
            // Mute always reads false, and setMute stores nothing.
            return false;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes id, String channel, boolean desiredMute) {
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) {
            return new UnsignedIntegerTwoBytes(volume);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes desiredVolume) {
            // Keeps the plain int of the unsigned two-byte value so getVolume can wrap it again.
            volume = desiredVolume.getValue().intValue();
        }

        @Override
        protected Channel[] getCurrentChannels() {
            // Only the Master channel is offered.
            return new Channel[]{Channel.Master};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }
    }
}
