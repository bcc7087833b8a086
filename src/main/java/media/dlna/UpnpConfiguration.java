/*
 * Configures jupnp for this app. Jetty serves as the HTTP client and as the servlet stream server,
 * datagram IO gets a chosen multicast TTL, and the network address factory can be narrowed to one
 * address. The bind address is resolved once in the constructor. It then drives both the interface
 * filtering and the TTL choice. jupnp calls the create methods during startup, so the instance
 * must be given to UpnpServiceImpl before startup().
 */
package media.dlna;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.DatagramIOConfigurationImpl;
import org.jupnp.transport.impl.DatagramIOImpl;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

/**
 * jupnp settings shared by the media server browser and the renderer. HTTP listens on a free port.
 * Without a bind address jupnp uses every usable interface (Wi-Fi, Ethernet). The system property
 * "upnp.bind" names one address to use instead; a loopback address (127.0.0.1) is allowed and
 * then SSDP goes out with a multicast TTL of 0, so it stays on this machine.
 */
public class UpnpConfiguration extends DefaultUpnpServiceConfiguration {
    public static final String BIND_PROPERTY = util.BindAddress.PROPERTY;

    private final InetAddress bindAddress;

    public UpnpConfiguration() {
        // An unset property means every usable interface.
        this(System.getProperty(BIND_PROPERTY));
    }

    public UpnpConfiguration(String bind) {
        // Keeps jupnp's default HTTP port.
        this(bind, NetworkAddressFactoryImpl.DEFAULT_TCP_HTTP_LISTEN_PORT);
    }

    /** As above, with HTTP on streamListenPort (0: a free port). */
    public UpnpConfiguration(String bind, int streamListenPort) {
        super(streamListenPort, NetworkAddressFactoryImpl.DEFAULT_MULTICAST_RESPONSE_LISTEN_PORT, false);
        try {
            // Resolving here makes a bad name fail at construction, as an IllegalArgumentException
            // carrying the name, rather than later inside jupnp.
            this.bindAddress = bind == null || bind.isEmpty() ? null : InetAddress.getByName(bind);
        } catch (Exception e) {
            throw new IllegalArgumentException(bind, e);
        }
    }

    @Override
    public StreamClient createStreamClient() {
        // HTTP requests to other devices go through Jetty on jupnp's synchronous protocol
        // executor.
        return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                // With a bind address, an interface is used only if it is up and carries exactly
                // that address; otherwise jupnp's own filter applies.
                if (bindAddress == null) {
                    return super.isUsableNetworkInterface(iface);
                }
                return iface.isUp() && Collections.list(iface.getInetAddresses()).contains(bindAddress);
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                // Of such an interface's addresses, only the bind address itself is used.
                return bindAddress == null ? super.isUsableAddress(iface, address) : bindAddress.equals(address);
            }
        };
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        // Each stream server gets its own JettyContainer, and with it its own Jetty Server.
        return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(new JettyContainer(),
                networkAddressFactory.getStreamListenPort()));
    }

    @Override
    public DatagramIO createDatagramIO(NetworkAddressFactory networkAddressFactory) {
        int ttl = bindAddress != null && bindAddress.isLoopbackAddress() ? 0 : 4;
        return new DatagramIOImpl(new DatagramIOConfigurationImpl(ttl, 640));
    }

    /**
     * One Jetty server for each stream server. jupnp's own JettyServletContainer is one shared
     * instance that opens no port by itself.
     */
    static class JettyContainer implements ServletContainerAdapter {
        private final Server server = new Server();

        @Override
        public void setExecutorService(ExecutorService executorService) {
        }

        @Override
        public int addConnector(String host, int port) throws IOException {
            // The socket is opened at once, so the port is bound on return. With port 0,
            // getLocalPort gives the port actually chosen, which jupnp then uses.
            ServerConnector connector = new ServerConnector(server);
            connector.setHost(host);
            connector.setPort(port);
            connector.open();
            server.addConnector(connector);
            return connector.getLocalPort();
        }

        @Override
        public void registerServlet(String contextPath, Servlet servlet) {
            // Each call replaces the server's handler, so the last servlet registered is the one
            // served. A null or empty path maps to the root.
            ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            handler.setContextPath(contextPath == null || contextPath.isEmpty() ? "/" : contextPath);
            ServletHolder holder = new ServletHolder(servlet);
            // Async is enabled on the holder, and the servlet takes every path under the context.
            holder.setAsyncSupported(true);
            handler.addServlet(holder, "/*");
            server.setHandler(handler);
        }

        @Override
        public synchronized void startIfNotRunning() {
            try {
                // Checking both flags keeps a second call made during startup from starting the
                // server again.
                if (!server.isStarted() && !server.isStarting()) {
                    server.start();
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public synchronized void stopIfRunning() {
            try {
                // Failures are wrapped in IllegalStateException, as in startIfNotRunning.
                server.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
