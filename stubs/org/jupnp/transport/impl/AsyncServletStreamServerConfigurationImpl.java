// Stand-in for Cling's AsyncServletStreamServerConfigurationImpl (absent from jupnp): the AndroidAsync server and port the stream server listens with.
package org.jupnp.transport.impl;

import com.koushikdutta.async.AsyncServer;

import org.jupnp.transport.spi.StreamServerConfiguration;

public class AsyncServletStreamServerConfigurationImpl implements StreamServerConfiguration {
    private final AsyncServer server;
    private final int listenPort;

    public AsyncServletStreamServerConfigurationImpl(AsyncServer server, int listenPort) {
        this.server = server;
        this.listenPort = listenPort;
    }

    public AsyncServer getServer() {
        return server;
    }

    @Override
    public int getListenPort() {
        return listenPort;
    }
}
