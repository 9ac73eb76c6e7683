// Stand-in for libaums' server.http.server.AsyncHttpServer (not in libaums 0.5.5): hands on to AndroidAsync's AsyncHttpServer on the loopback address.
package com.github.mjdev.libaums.server.http.server;

import android.util.Log;

import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.server.http.UsbFileProvider;
import com.github.mjdev.libaums.server.http.exception.NotAFileException;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;

public class AsyncHttpServer implements HttpServer, HttpServerRequestCallback {
    private static final String TAG = "UsbAsyncHttpServer";

    private final com.koushikdutta.async.http.server.AsyncHttpServer server =
            new com.koushikdutta.async.http.server.AsyncHttpServer();
    private final int port;
    private UsbFileProvider provider;
    private AsyncServerSocket socket;

    public AsyncHttpServer(int port) {
        this.port = port;
        server.get("/.*", this);
    }

    @Override
    public void start() throws IOException {
        socket = AsyncServer.getDefault().listen(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}),
                port, server.getListenCallback());
    }

    /**
     * A closed listening channel keeps its port until its selector runs again, so the default
     * server stops too and the port is free for the next server at once.
     */
    @Override
    public void stop() throws IOException {
        server.stop();
        if (socket != null) {
            socket.stop();
        }
        socket = null;
        AsyncServer.getDefault().stop();
    }

    @Override
    public boolean isAlive() {
        return socket != null;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getHostname() {
        return "127.0.0.1";
    }

    @Override
    public void setUsbFileProvider(UsbFileProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        try {
            UsbFile file = provider.determineFileToServe(URLDecoder.decode(request.getPath(), "UTF-8"));
            response.sendStream(new UsbFileInputStream(file), file.getLength());
        } catch (FileNotFoundException e) {
            response.code(404);
            response.send(e.getMessage());
        } catch (NotAFileException e) {
            response.code(400);
            response.send(e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "serve failed", e);
            response.code(500);
            response.send(e.getMessage());
        }
    }
}
