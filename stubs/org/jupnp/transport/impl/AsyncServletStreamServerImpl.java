// Stand-in for Cling's AsyncServletStreamServerImpl (absent from jupnp; its servlet server needs Jetty): serves UPnP stream requests through AndroidAsync's AsyncHttpServer.
package org.jupnp.transport.impl;

import android.util.Log;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.body.AsyncHttpRequestBody;
import com.koushikdutta.async.http.body.StringBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import org.jupnp.model.message.Connection;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.transport.Router;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.UpnpStream;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;

public class AsyncServletStreamServerImpl implements StreamServer<AsyncServletStreamServerConfigurationImpl> {
    private static final String TAG = "UpnpStreamServer";

    private final AsyncServletStreamServerConfigurationImpl configuration;
    private AsyncHttpServer httpServer;
    private AsyncServerSocket socket;

    public AsyncServletStreamServerImpl(AsyncServletStreamServerConfigurationImpl configuration) {
        this.configuration = configuration;
    }

    @Override
    public AsyncServletStreamServerConfigurationImpl getConfiguration() {
        return configuration;
    }

    @Override
    public synchronized void init(final InetAddress bindAddress, final Router router) throws InitializationException {
        httpServer = new AsyncHttpServer() {
            @Override
            protected AsyncHttpRequestBody onUnknownBody(Headers headers) {
                // SOAP and GENA bodies are XML: keep them as text.
                return new StringBody();
            }
        };
        HttpServerRequestCallback callback = new HttpServerRequestCallback() {
            @Override
            public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
                // The protocols may block (actions, descriptor retrieval), so they run off the server thread.
                router.getConfiguration().getStreamServerExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        handle(bindAddress, router, request, response);
                    }
                });
            }
        };
        for (UpnpRequest.Method method : new UpnpRequest.Method[]{UpnpRequest.Method.GET, UpnpRequest.Method.POST,
                UpnpRequest.Method.NOTIFY, UpnpRequest.Method.SUBSCRIBE, UpnpRequest.Method.UNSUBSCRIBE}) {
            httpServer.addAction(method.getHttpName(), "/.*", callback);
        }
        // Listening starts here in init, so run has nothing to start; Cling's server only adds its
        // connector in init and starts the servlet container in run.
        socket = configuration.getServer().listen(bindAddress, configuration.getListenPort(),
                httpServer.getListenCallback());
        if (socket == null) {
            throw new InitializationException("Could not listen on " + bindAddress);
        }
    }

    private void handle(final InetAddress bindAddress, Router router, final AsyncHttpServerRequest request,
                        AsyncHttpServerResponse response) {
        try {
            StreamRequestMessage message = new StreamRequestMessage(
                    UpnpRequest.Method.getByHttpName(request.getMethod()), URI.create(request.getPath()));
            message.setHeaders(new UpnpHeaders(request.getHeaders().getMultiMap()));
            Object body = request.getBody() == null ? null : request.getBody().get();
            if (body != null) {
                // Every body reaches jupnp as UTF-8 text, whatever its content type; Cling's
                // stream keeps a body whose content type is not text as bytes.
                message.setBodyCharacters(body.toString().getBytes("UTF-8"));
            }
            message.setConnection(new Connection() {
                @Override
                public boolean isOpen() {
                    return true;
                }

                @Override
                public InetAddress getRemoteAddress() {
                    return request.getSocket() instanceof AsyncNetworkSocket
                            ? ((AsyncNetworkSocket) request.getSocket()).getRemoteAddress().getAddress() : null;
                }

                @Override
                public InetAddress getLocalAddress() {
                    return bindAddress;
                }
            });
            StreamResponseMessage result = new UpnpStream(router.getProtocolFactory()) {
                @Override
                public void run() {
                }
            }.process(message);
            if (result == null) {
                response.code(404);
                response.end();
                return;
            }
            response.code(result.getOperation().getStatusCode());
            for (Map.Entry<String, List<String>> entry : result.getHeaders().entrySet()) {
                for (String value : entry.getValue()) {
                    response.getHeaders().add(entry.getKey(), value);
                }
            }
            String contentType = result.getContentTypeHeader() == null
                    ? "text/xml" : result.getContentTypeHeader().getString();
            response.send(contentType, result.hasBody() ? result.getBodyBytes() : new byte[0]);
        } catch (Exception e) {
            Log.d(TAG, "request failed", e);
            response.code(500);
            response.end();
        }
    }

    @Override
    public synchronized int getPort() {
        return socket == null ? configuration.getListenPort() : socket.getLocalPort();
    }

    @Override
    public synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop();
        }
        if (socket != null) {
            socket.stop();
        }
    }

    @Override
    public void run() {
        // AndroidAsync serves on its own thread.
    }
}
