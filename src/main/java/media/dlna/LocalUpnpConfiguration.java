package media.dlna;

import android.content.Context;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.jetty.JettyTransportConfiguration;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;

import util.BindAddress;

/**
 * jupnp on a plain JVM or Android, bound to the one address BindAddress names (read again on each
 * router start, so a network change re-binds): loopback is allowed, so tests and runs stay on
 * 127.0.0.1 and SSDP goes out on lo only.
 */
public class LocalUpnpConfiguration extends DefaultUpnpServiceConfiguration {
    private final Context context;

    public LocalUpnpConfiguration(Context context, int streamListenPort) {
        super(streamListenPort);
        this.context = context;
    }

    @Override
    public StreamClient createStreamClient() {
        // The default hands the Jetty transport a null configuration and startup fails.
        return JettyTransportConfiguration.INSTANCE.createStreamClient(getSyncProtocolExecutorService(),
                new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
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
}
