/*
 * Stand-in for the device side of VpnService.Builder under Robolectric (its String overloads need
 * Android's InetAddress and establish() gives no interface there): records what the app sets and
 * establishes a VpnDevice. Registered in src/test/resources/robolectric.properties.
 */
package vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;
    private final VpnDevice device = new VpnDevice();

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        device.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        device.addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        device.routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        device.dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        device.searchDomains.add(domain);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        device.session = session;
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        return device.open();
    }
}
