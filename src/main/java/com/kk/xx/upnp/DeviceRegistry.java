package com.kk.xx.upnp;

import android.content.Intent;

import com.kk.xx.player.KKApplication;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.Registry;

/**
 * Holds the bound UPnP services, the renderer that DlanActivity plays on and its volume (0..100).
 */
public class DeviceRegistry {
    public static final ServiceType contentDirectoryType = new UDAServiceType("ContentDirectory");

    private static DeviceRegistry instance;

    private KxBeyondUpnpService upnpService;
    private KxSystemService systemService;
    private Device device;
    private int volume;

    public static synchronized DeviceRegistry getInstance() {
        if (instance == null) {
            instance = new DeviceRegistry();
        }
        return instance;
    }

    public void setUpnpService(KxBeyondUpnpService upnpService) {
        this.upnpService = upnpService;
    }

    public void setSystemService(KxSystemService.LocalBinder binder) {
        this.systemService = binder == null ? null : binder.getService();
    }

    /**
     * Sends a first search, so renderers answer before the device list asks for them.
     */
    public void startControlPoint() {
        UpnpDeviceManager.getInstance().searchDevices();
    }

    public ControlPoint getControlPoint() {
        return upnpService == null ? null : upnpService.controlPoint();
    }

    public Registry getRegistry() {
        return upnpService == null ? null : upnpService.registry();
    }

    public Device getDevice() {
        return device;
    }

    /**
     * DlanActivity's receiver answers the broadcast by reading the new renderer's volume and state.
     */
    public void setDevice(Device device) {
        this.device = device;
        KKApplication.getInstance().sendBroadcast(new Intent("com.example.beyondupup.action.change_device"));
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
