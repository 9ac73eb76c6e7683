package com.kk.xx.upnp;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.message.header.UDADeviceTypeHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.registry.Registry;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Finds the renderers (UPnP MediaRenderer devices) that a video can be sent to.
 */
public class UpnpDeviceManager {
    private static final UDADeviceType RENDERER_TYPE = new UDADeviceType("MediaRenderer");

    private static UpnpDeviceManager instance;

    public static synchronized UpnpDeviceManager getInstance() {
        if (instance == null) {
            instance = new UpnpDeviceManager();
        }
        return instance;
    }

    /**
     * Multicasts a search; answering renderers land in the registry. Does nothing before the
     * UPnP service is bound.
     */
    public void searchDevices() {
        ControlPoint controlPoint = DeviceRegistry.getInstance().getControlPoint();
        if (controlPoint != null) {
            controlPoint.search(new UDADeviceTypeHeader(RENDERER_TYPE));
        }
    }

    public Collection<Device> getDevices() {
        Registry registry = DeviceRegistry.getInstance().getRegistry();
        if (registry == null) {
            return new ArrayList<Device>();
        }
        return registry.getDevices(RENDERER_TYPE);
    }
}
