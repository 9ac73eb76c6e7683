// Stand-in for libaums' server.http.UsbFileHttpServer (not in libaums 0.5.5): serves a USB file, or a directory's files, through an HttpServer.
package com.github.mjdev.libaums.server.http;

import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.server.http.exception.NotAFileException;
import com.github.mjdev.libaums.server.http.server.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;

public class UsbFileHttpServer implements UsbFileProvider {

    private final UsbFile rootFile;
    private final HttpServer server;

    public UsbFileHttpServer(UsbFile rootFile, HttpServer server) {
        this.rootFile = rootFile;
        this.server = server;
    }

    public void start() throws IOException {
        server.setUsbFileProvider(this);
        server.start();
    }

    public void stop() throws IOException {
        server.stop();
    }

    public boolean isAlive() {
        return server.isAlive();
    }

    public String getBaseUrl() {
        String host = server.getHostname() == null ? "127.0.0.1" : server.getHostname();
        return "http://" + host + ":" + server.getPort() + "/";
    }

    /**
     * A single file as root is served for any path; a directory root resolves the path below it.
     */
    @Override
    public UsbFile determineFileToServe(String path) throws IOException {
        if (!rootFile.isDirectory()) {
            return rootFile;
        }
        String name = path.startsWith("/") ? path.substring(1) : path;
        UsbFile file = name.isEmpty() ? rootFile : rootFile.search(name);
        if (file == null) {
            throw new FileNotFoundException("Not found: " + path);
        }
        if (file.isDirectory()) {
            throw new NotAFileException();
        }
        return file;
    }
}
