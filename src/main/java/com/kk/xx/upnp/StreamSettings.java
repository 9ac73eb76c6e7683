package com.kk.xx.upnp;

import com.koushikdutta.async.AsyncServer;

/**
 * The server that KxBeyondUpnpService's UPnP stream server (descriptors, SOAP, GENA) runs on; its
 * own thread, so stopping AndroidAsync's default server (OTG) leaves it running.
 */
public class StreamSettings {
    public static final AsyncServer server = new AsyncServer("UpnpStreamServer");
}
