// Stand-in for Cling's AndroidUpnpServiceConfiguration (absent from jupnp): jupnp's default configuration with an HttpURLConnection stream client instead of Jetty.
package org.jupnp.android;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.AbstractStreamClient;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Unlike Cling's Android configuration, this keeps jupnp's registry maintenance interval (Cling's
 * runs every 3000 ms) and jupnp's namespace (Cling's is /upnp).
 */
public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    /**
     * Cling's Android configuration also sets the org.xml.sax.driver system property here; this
     * one does not.
     */
    public AndroidUpnpServiceConfiguration() {
        // false: jupnp's own configuration refuses to run on Android when asked to check.
        super(false);
    }

    /**
     * jupnp's own interface choice, and also the loopback interface when jupnp's
     * org.jupnp.network.useInterfaces setting names it (UPnP between apps of this one machine).
     */
    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                return iface.isLoopback() && useInterfaces.contains(iface.getName())
                        || super.isUsableNetworkInterface(iface);
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                return address instanceof Inet4Address && address.isLoopbackAddress()
                        && useInterfaces.contains(iface.getName()) || super.isUsableAddress(iface, address);
            }
        };
    }

    @Override
    public StreamClient createStreamClient() {
        return new UrlStreamClient(new UrlStreamClientConfiguration(getSyncProtocolExecutorService()));
    }

    static class UrlStreamClientConfiguration extends AbstractStreamClientConfiguration {
        UrlStreamClientConfiguration(ExecutorService executor) {
            super(executor);
        }
    }

    /**
     * Sends UPnP stream requests (descriptors, SOAP actions, GENA) with HttpURLConnection.
     */
    static class UrlStreamClient extends AbstractStreamClient<UrlStreamClientConfiguration, HttpURLConnection> {
        private final UrlStreamClientConfiguration configuration;

        UrlStreamClient(UrlStreamClientConfiguration configuration) {
            this.configuration = configuration;
        }

        @Override
        public UrlStreamClientConfiguration getConfiguration() {
            return configuration;
        }

        @Override
        protected HttpURLConnection createRequest(StreamRequestMessage message) {
            try {
                HttpURLConnection connection = (HttpURLConnection) message.getUri().toURL().openConnection();
                connection.setConnectTimeout(configuration.getTimeoutSeconds() * 1000);
                connection.setReadTimeout(configuration.getTimeoutSeconds() * 1000);
                connection.setInstanceFollowRedirects(false);
                return connection;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected Callable<StreamResponseMessage> createCallable(final StreamRequestMessage message,
                                                                 final HttpURLConnection connection) {
            return new Callable<StreamResponseMessage>() {
                @Override
                public StreamResponseMessage call() throws Exception {
                    return send(message, connection);
                }
            };
        }

        private StreamResponseMessage send(StreamRequestMessage message, HttpURLConnection connection)
                throws IOException {
            String method = message.getOperation().getHttpMethodName();
            // HttpURLConnection knows GET and POST; GENA's SUBSCRIBE and NOTIFY fail here.
            connection.setRequestMethod(method);
            for (Map.Entry<String, List<String>> entry : message.getHeaders().entrySet()) {
                for (String value : entry.getValue()) {
                    connection.addRequestProperty(entry.getKey(), value);
                }
            }
            if (!message.getHeaders().containsKey("User-Agent")) {
                connection.setRequestProperty("User-Agent", configuration.getUserAgentValue(
                        message.getUdaMajorVersion(), message.getUdaMinorVersion()));
            }
            if (message.hasBody()) {
                byte[] body = message.getBodyType() == UpnpMessage.BodyType.STRING
                        ? message.getBodyString().getBytes("UTF-8") : message.getBodyBytes();
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            StreamResponseMessage response = new StreamResponseMessage(
                    new UpnpResponse(code, connection.getResponseMessage()));
            UpnpHeaders headers = new UpnpHeaders();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null) {
                    headers.put(entry.getKey(), entry.getValue());
                }
            }
            response.setHeaders(headers);
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                in.close();
                byte[] bytes = buffer.toByteArray();
                if (bytes.length > 0) {
                    if (response.isContentTypeMissingOrText()) {
                        response.setBodyCharacters(bytes);
                    } else {
                        response.setBody(UpnpMessage.BodyType.BYTES, bytes);
                    }
                }
            }
            return response;
        }

        @Override
        protected void abort(HttpURLConnection connection) {
            connection.disconnect();
        }

        @Override
        protected boolean logExecutionException(Throwable t) {
            return false;
        }

        @Override
        public void stop() {
        }
    }
}
