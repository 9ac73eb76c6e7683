/*
 * Serves the media that DlanActivity plays to renderers over HTTP on its own AsyncServer thread.
 * run builds the server and registers one route for every /video/ path. A local file is sent with
 * Range support, an http(s) path gets a redirect, and anything else gets 404. stop needs run to
 * have run first, because only run sets both fields.
 */
package com.kk.xx.upnp;

import android.util.Log;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;

/**
 * HTTP server for renderers: every /video/* request gets the file that DlanActivity plays
 * (DlanActivity.mediaPath); ContentDirectoryService hands out those URLs on {@link #port}.
 */
public class VideoHttpServer implements Runnable {
    private static final String TAG = "VideoHttpServer";

    /**
     * Public and mutable; the port has to be set before run, because listen reads it only once.
     */
    public static int port = 8192;

    private AsyncServer asyncServer;
    private AsyncHttpServer httpServer;

    @Override
    public void run() {
        // A dedicated AsyncServer, so this server's sockets and callbacks do not share
        // AndroidAsync's default server.
        asyncServer = new AsyncServer(TAG);
        httpServer = new AsyncHttpServer();
        // The pattern ignores everything after /video/, so /video/a.mp4 and /video/x both get the
        // current mediaPath.
        httpServer.get("/video/.*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                // Read on each request, so a renderer fetching after DlanActivity switches media
                // gets the new file.
                String path = DlanActivity.mediaPath;
                Log.d(TAG, "serve " + request.getPath() + " -> " + path);
                if (path != null && new File(path).isFile()) {
                    // sendFile answers Range requests, so renderers can seek.
                    response.sendFile(new File(path));
                } else if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
                    // For a remote stream the renderer is sent to the source URL, and this server
                    // carries none of the data.
                    response.redirect(path);
                } else {
                    response.code(404);
                    response.end();
                }
            }
        });
        // Starts listening on the dedicated AsyncServer and returns, so run finishes while the
        // server keeps running.
        httpServer.listen(asyncServer, port);
    }

    /**
     * Stops the HTTP server before its AsyncServer, which would otherwise leave the listener
     * without its thread.
     */
    public void stop() {
        httpServer.stop();
        asyncServer.stop();
    }
}
