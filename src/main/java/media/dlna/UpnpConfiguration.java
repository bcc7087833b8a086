package media.dlna;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.DatagramIOConfigurationImpl;
import org.jupnp.transport.impl.DatagramIOImpl;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;

/**
 * jupnp settings shared by the media server browser and the renderer. HTTP listens on a free port.
 * Without a bind address jupnp uses every usable interface (Wi-Fi, Ethernet). The system property
 * "upnp.bind" names one address to use instead; a loopback address (127.0.0.1) is allowed and
 * then SSDP goes out with a multicast TTL of 0, so it stays on this machine.
 */
public class UpnpConfiguration extends DefaultUpnpServiceConfiguration {
    public static final String BIND_PROPERTY = "upnp.bind";

    private final InetAddress bindAddress;

    public UpnpConfiguration() {
        this(System.getProperty(BIND_PROPERTY));
    }

    public UpnpConfiguration(String bind) {
        super(0, 0, false);
        try {
            this.bindAddress = bind == null || bind.isEmpty() ? null : InetAddress.getByName(bind);
        } catch (Exception e) {
            throw new IllegalArgumentException(bind, e);
        }
    }

    @Override
    public StreamClient createStreamClient() {
        return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                if (bindAddress == null) {
                    return super.isUsableNetworkInterface(iface);
                }
                return iface.isUp() && Collections.list(iface.getInetAddresses()).contains(bindAddress);
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                return bindAddress == null ? super.isUsableAddress(iface, address) : bindAddress.equals(address);
            }
        };
    }

    @Override
    public DatagramIO createDatagramIO(NetworkAddressFactory networkAddressFactory) {
        int ttl = bindAddress != null && bindAddress.isLoopbackAddress() ? 0 : 4;
        return new DatagramIOImpl(new DatagramIOConfigurationImpl(ttl, 640));
    }
}
