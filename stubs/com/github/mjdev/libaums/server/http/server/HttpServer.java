// Stand-in for libaums' server.http.server.HttpServer (not in libaums 0.5.5): an HTTP server that serves what a UsbFileProvider names.
package com.github.mjdev.libaums.server.http.server;

import com.github.mjdev.libaums.server.http.UsbFileProvider;

import java.io.IOException;

public interface HttpServer {
    void start() throws IOException;

    void stop() throws IOException;

    boolean isAlive();

    int getPort();

    String getHostname();

    void setUsbFileProvider(UsbFileProvider provider);
}
