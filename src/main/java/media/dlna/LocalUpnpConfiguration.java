package media.dlna;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.impl.jetty.JettyTransportConfiguration;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

import util.BindAddress;

/**
 * jupnp on a plain JVM or Android, bound to the one address BindAddress names (read again on each
 * router start, so a network change re-binds): loopback is allowed, so tests and runs stay on
 * 127.0.0.1 and SSDP goes out on lo only.
 */
public class LocalUpnpConfiguration extends DefaultUpnpServiceConfiguration {
    private final Context context;
    private final HttpContainer container = new HttpContainer();

    public LocalUpnpConfiguration(Context context, int streamListenPort) {
        // false: skip jupnp's refusal to run where Android classes are present.
        super(streamListenPort, 0, false);
        this.context = context;
    }

    @Override
    public StreamClient createStreamClient() {
        // The default hands the Jetty transport a null configuration and startup fails.
        return JettyTransportConfiguration.INSTANCE.createStreamClient(getSyncProtocolExecutorService(),
                new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(container,
                networkAddressFactory.getStreamListenPort()));
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        final InetAddress bind = BindAddress.get(context);
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                return iface.isUp() && iface.equals(NetworkInterface.getByInetAddress(bind));
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                return address.equals(bind);
            }
        };
    }

    /** The HTTP server of the UPnP stream server (jupnp 2.7.1's own Jetty adapter never listens). */
    static class HttpContainer implements ServletContainerAdapter {
        private Server server = new Server();

        @Override
        public void setExecutorService(ExecutorService executorService) {
        }

        @Override
        public synchronized int addConnector(String host, int port) throws IOException {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost(host);
            connector.setPort(port);
            connector.open();
            server.addConnector(connector);
            return connector.getLocalPort();
        }

        @Override
        public synchronized void registerServlet(String contextPath, Servlet servlet) {
            ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            if (contextPath != null && contextPath.length() > 0) {
                handler.setContextPath(contextPath);
            }
            handler.addServlet(new ServletHolder(servlet), "/*");
            server.setHandler(handler);
        }

        @Override
        public synchronized void startIfNotRunning() {
            try {
                if (!server.isStarted()) {
                    server.start();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public synchronized void stopIfRunning() {
            try {
                server.stop();
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                // A new server for the next start, which adds its connectors again.
                server = new Server();
            }
        }
    }
}
