/*
 * Implements the library's HttpServer interface on an AndroidAsync router that listens on the
 * loopback address, so only clients on the device itself can connect. The library gives it a
 * UsbFileProvider through setUsbFileProvider. Each GET path is URL-decoded, resolved through that
 * provider, and streamed through UsbFileInputStream with the file's length. Errors become
 * responses with codes 404, 400 or 500.
 */
package com.player.otg;

import android.util.Log;

import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.server.http.UsbFileProvider;
import com.github.mjdev.libaums.server.http.exception.NotAFileException;
import com.github.mjdev.libaums.server.http.server.HttpServer;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;

/**
 * HTTP server that streams the requested file through {@link UsbFileInputStream}.
 */
public class OtgHttpHandler implements HttpServerRequestCallback, HttpServer {

    /**
     * The pattern "/.*" sends every GET path to onRequest.
     */
    private AsyncHttpServer router;

    private static final String TAG = "OtgHttpHandler";
    /**
     * Set to true only after listen returns, and cleared by stop; isAlive reports it to
     * UsbFileHttpServer.
     */
    private boolean alive;
    private UsbFileProvider provider;
    private int port;

    public OtgHttpHandler(int port) {
        router = new AsyncHttpServer();
        alive = false;
        this.port = port;
        router.get("/.*", this);
    }

    @Override
    public void start() {
        try {
            // If the address lookup throws, the error is only logged and alive stays false.
            AsyncServer.getDefault().listen(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}),
                    port, router.getListenCallback());
            alive = true;
        } catch (UnknownHostException e) {
            Log.e(TAG, "could not resolve loopback address", e);
        }
    }

    @Override
    public void stop() {
        router.stop();
        // Stops the default AsyncServer, the same one that start listens on.
        AsyncServer.getDefault().stop();
        alive = false;
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getHostname() {
        // Returns null, so no hostname is supplied to the caller.
        return null;
    }

    @Override
    public void setUsbFileProvider(UsbFileProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String path;

        try {
            // Example: "/my+clip.mp4" decodes to "/my clip.mp4", the reverse of the URLEncoder
            // step in OtgActivity.
            path = URLDecoder.decode(request.getPath(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "could not decode URL", e);
            response.code(404);
            response.send(e.getMessage());
            return;
        }

        Log.d(TAG, "Uri: " + path);
        try {
            // Needs setUsbFileProvider to have been called first. FileNotFoundException is a
            // subclass of IOException, so it has to be caught before the IOException clause to get
            // 404 instead of 500.
            final UsbFile file = provider.determineFileToServe(path);
            // The stream yields the XORed bytes, and the file length is sent as the body size.
            response.sendStream(new UsbFileInputStream(file), file.getLength());
        } catch (FileNotFoundException e) {
            response.code(404);
            response.send(e.getMessage());
        } catch (NotAFileException e) {
            response.code(400);
            response.send(e.getMessage());
        } catch (IOException e) {
            response.code(500);
            response.send(e.getMessage());
        }
    }

}
