package com.example.sslvpn_android_client;

import static com.example.sslvpn_android_client.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.example.sslvpn_android_sdk.SSLVPNService;
import com.example.sslvpn_android_sdk.VPNServiceManager;

import gateway.Gateway;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import vpn.VpnDevice;

/** The connection after login: SSLVPNService, the ESP tunnel through the VPN interface, the gateway's UDP side. */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        grantStorage();
        gateway = gateway();
        // These are the same two ports Gateway.main opens; the tunnel handshake and the ESP
        // traffic arrive on them.
        gateway.startUdp(1701, 442);
    }

    @After
    public void tearDown() throws Exception {
        disconnect();
        gateway.stop();
    }

    @Test
    public void loginConnectsTheTunnelAndOpensTheMainScreen() {
        connect("alice", "alice123");
        assertTrue(SSLVPNService.isOnline);
        VpnDevice device = VpnDevice.current;
        assertEquals(1300, device.mtu);
        assertEquals(Arrays.asList("10.8.0.2/24"), device.addresses);
        assertEquals(Arrays.asList("10.1.0.53", "10.1.0.54"), device.dnsServers);
        assertEquals(Arrays.asList("10.1.0.0/16", "10.3.0.0/24", "10.2.0.25/32"), device.routes);
        assertEquals("127.0.0.1", device.session);
        // The gateway logs the port a handshake arrived on, so this shows the app used 1701.
        assertTrue(logHas(gateway, "handshake of alice on port 1701"));
    }

    @Test
    public void refusedResourcesEndTheSetupWithTheirError() throws Exception {
        // The gateway from setUp is stopped before a new one is built with the refuse setting,
        // which makes Gateway.handle answer that path with 500.
        gateway.stop();
        gateway = gateway("refuse /sslvpn/action/UserResource");
        LoginActivity login = login(address(), "alice", "alice123");
        consentToVpn(login);
        // Robolectric does not run started services by itself, so the service is built by hand
        // from the intent the login started. It is destroyed at the end because the test owns it.
        ServiceController<SSLVPNService> failed = Robolectric.buildService(SSLVPNService.class, waitForStartedService()).create().startCommand(0, 1);
        assertEquals(login.getString(R.string.get_res_failed), message(waitForDialog()));
        failed.destroy();
    }

    @Test
    public void packetsInsideTheResourcesCrossTheTunnelAndOthersAreDropped() throws Exception {
        connect("alice", "alice123");
        VpnDevice device = VpnDevice.current;
        device.write(Packets.echoRequest("10.8.0.2", "10.1.0.9", 7));
        byte[] reply = device.read(5000);
        assertArrayEquals(Packets.echoReply("10.1.0.9", "10.8.0.2", 7), reply);

        device.write(Packets.echoRequest("10.8.0.2", "192.168.77.1", 8));
        device.write(Packets.tcpSyn("10.8.0.2", "10.1.0.9", 22));
        device.write(Packets.tcpSyn("10.8.0.2", "10.1.0.9", 443));
        // Waiting for the forwarded SYN makes sure it has arrived before the counts below are
        // checked.
        waitFor(() -> logHas(gateway, "protocol 6 10.8.0.2 -> 10.1.0.9"));
        // The gateway answers only pings inside the resources, so nothing comes back for the SYNs
        // or for 192.168.77.1.
        assertNull(device.read(200));
        assertFalse(logHas(gateway, "192.168.77.1"));
        assertEquals(1, gateway.log().stream().filter(l -> l.contains("protocol 6")).count());
        waitFor(() -> logHas(gateway, "access log alice: 10.1.0.9:"));
        assertEquals(1, gateway.log().stream().filter(l -> l.startsWith("access log alice: 10.1.0.9:")).count());
    }

    @Test
    public void sessionEndedOnTheGatewayEndsTheAppsSessionAtTheNextKeepAlive() {
        // A 300 ms keep-alive timer replaces the 30 s one so the test does not wait long. The
        // finally block puts 30000 back whatever the outcome.
        ReflectionHelpers.setStaticField(SSLVPNService.class, "TIMER_DELAY", 300);
        ReflectionHelpers.setStaticField(SSLVPNService.class, "TIMER_PERIOD", 300);
        try {
            MainActivity main = open(MainActivity.class, connect("alice", "alice123"));
            waitFor(() -> logHas(gateway, "keep-alive of alice: Recv_Bytes="));
            // The session is gone on the gateway, so the app's next keep-alive gets the answer
            // "0".
            gateway.endSessions("alice");
            assertEquals("The login session hsa been canceled by administrator or the account has been logged elsewhere!",
                    message(waitForDialog()));
            waitFor(() -> !SSLVPNService.isOnline);
        } finally {
            ReflectionHelpers.setStaticField(SSLVPNService.class, "TIMER_DELAY", 30000);
            ReflectionHelpers.setStaticField(SSLVPNService.class, "TIMER_PERIOD", 30000);
        }
    }

    @Test
    public void lostUdpSideShowsTheReconnectTipUntilItIsBack() throws Exception {
        MainActivity main = open(MainActivity.class, connect("alice", "alice123"));
        View tip = main.findViewById(R.id.reconnect_tip);
        assertEquals(View.GONE, tip.getVisibility());
        // Closing both UDP sockets should bring up the tip; reopening the same ports should clear
        // it.
        gateway.stopUdp();
        waitFor(() -> tip.getVisibility() == View.VISIBLE);
        gateway.startUdp(1701, 442);
        waitFor(() -> tip.getVisibility() == View.GONE);
        VpnDevice.current.write(Packets.echoRequest("10.8.0.2", "10.3.0.20", 9));
        assertArrayEquals(Packets.echoReply("10.3.0.20", "10.8.0.2", 9), VpnDevice.current.read(5000));
    }

    @Test
    public void olderGatewayIsReadFromXmlAndCarriesTheTunnel() throws Exception {
        // The gateway now answers /sslvpn/action/ paths with 404 and serves XML instead, so the
        // app reads everything through the older requests.
        gateway.setOld(true);
        connect("alice", "alice123");
        assertEquals(0f, SSLVPNService.sslvpnVersion, 0f);
        VPNServiceManager manager = VPNServiceManager.getVpnServiceManager();
        assertEquals("Staff", manager.getUserInfo().getGroup_name());
        assertEquals("http://10.2.0.25/", manager.getRes_ShortCuts().get(0).getShortcut());
        assertEquals(3, manager.getRes_Webs().size());
        assertEquals(Arrays.asList("10.1.0.0/16", "10.3.0.0/24", "10.2.0.25/32"), VpnDevice.current.routes);
        VpnDevice.current.write(Packets.echoRequest("10.8.0.2", "10.1.0.9", 1));
        assertArrayEquals(Packets.echoReply("10.1.0.9", "10.8.0.2", 1), VpnDevice.current.read(5000));
    }
}
