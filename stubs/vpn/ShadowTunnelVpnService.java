/*
 * Stand-in for VpnService.protect(DatagramSocket) under Robolectric, which reaches for Android's
 * socket internals: the host routes nothing into the VPN, so the tunnel's own socket needs no
 * protection and protect() succeeds. The rest stays Robolectric's ShadowVpnService.
 */
package vpn;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowTunnelVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
