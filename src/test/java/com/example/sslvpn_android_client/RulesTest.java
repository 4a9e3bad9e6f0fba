/*
 * Checks the rules under the tunnel without a gateway: packet encoding and decoding in MyIPSec,
 * then address, mask, range, port and route handling in SSLVPNService, then PullParseXml's
 * readers. Private service methods are reached by reflection through call. ip turns dotted text
 * into the long form that every address check takes. The codec test reuses one MyIPSec across
 * several ipsecInit calls, so each later init replaces the earlier setting.
 */
package com.example.sslvpn_android_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.VpnService;

import com.example.sslvpn_android_sdk.MyIPSec;
import com.example.sslvpn_android_sdk.PullParseXml;
import com.example.sslvpn_android_sdk.Res_IP;
import com.example.sslvpn_android_sdk.SSLVPNService;
import com.example.sslvpn_android_sdk.TapInfo;
import com.example.sslvpn_android_sdk.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import vpn.VpnDevice;

/** The rules the tunnel rests on: the ESP codec, SSLVPNService's address and port checks, the XML parsers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Two key fields appended after the numeric fields of each half of the ipsecInit setting
     * string; the same pair serves both directions.
     */
    private static final String KEYS = "00112233445566778899aabbccddeeff00112233 000102030405060708090a0b0c0d0e0f";
    /**
     * One service built by Robolectric but never started; the reflective calls below run against
     * it, and addRoute stores into its builder field.
     */
    private final SSLVPNService service = Robolectric.buildService(SSLVPNService.class).get();

    /**
     * Copies the packet to offset 24 of a maximum-size buffer, leaving room in front because
     * ipsecEncode writes its output into the same buffer and the encoded bytes begin ahead of the
     * plain packet.
     */
    private static byte[] withRoom(byte[] packet) {
        byte[] data = new byte[65535];
        System.arraycopy(packet, 0, data, 24, packet.length);
        return data;
    }

    @Test
    public void codecRoundTripsAndRefusesForeignOrAlteredPackets() {
        MyIPSec ipsec = new MyIPSec();
        byte[] packet = Packets.echoRequest("10.8.0.2", "10.1.0.9", 3);
        // The setting holds an outbound half and an inbound half split by "?="; here they mirror
        // each other, so what this MyIPSec encodes it can also decode, and init returns 0.
        assertEquals(0, ipsec.ipsecInit("52128 1701 33554690 4660 " + KEYS + "?=1701 52128 33554690 4660 " + KEYS, 0));
        byte[] data = withRoom(packet);
        int encoded = ipsec.ipsecEncode(data, data, 24, packet.length);
        // The result counts from index 0 of the buffer, so it includes the 24 bytes of room; it is
        // then passed to ipsecDecode as the encoded length.
        assertEquals(24 + 48 + 12, encoded);
        // 4660 from the outbound half is 0x1234, and it shows up in big-endian order in bytes 2
        // and 3 of the encoded output.
        assertEquals(0x1234, ((data[2] & 255) << 8) | (data[3] & 255));
        // Copied before decoding because ipsecDecode works in place and overwrites data with the
        // plain packet.
        byte[] altered = data.clone();
        assertEquals(packet.length, ipsec.ipsecDecode(data, 24, data, encoded));
        assertArrayEquals(packet, Arrays.copyOfRange(data, 24, 24 + packet.length));
        // Flipping one bit inside the encoded bytes must make decode return 0, so the packet is
        // refused rather than handed back altered.
        altered[40] ^= 1;
        assertEquals(0, ipsec.ipsecDecode(altered, 24, altered, encoded));

        // Now the inbound half expects 4661 while encoding still uses 4660, so the next decode
        // refuses its own output with 0.
        assertEquals(0, ipsec.ipsecInit("52128 1701 33554690 4660 " + KEYS + "?=1701 52128 33554690 4661 " + KEYS, 0));
        data = withRoom(packet);
        assertEquals(0, ipsec.ipsecDecode(data, 24, data, ipsec.ipsecEncode(data, data, 24, packet.length)));
        // A setting with no "?=" inbound half is rejected with -1.
        assertEquals(-1, ipsec.ipsecInit("52128 1701 33554690 4660 " + KEYS, 0));
        ipsec.ipsecCleanup();
        // After ipsecCleanup the codec holds no setting and encoding produces 0 bytes.
        assertEquals(0, ipsec.ipsecEncode(data, data, 24, packet.length));
    }

    /**
     * The result type is inferred from the assignment, so a wrong target type fails with
     * ClassCastException at the call site.
     */
    private <T> T call(String method, ClassParameter<?>... args) {
        return ReflectionHelpers.callInstanceMethod(service, method, args);
    }

    private long ip(String address) {
        return call("IP2Intl", ClassParameter.from(String.class, address));
    }

    @Test
    public void addressesMasksAndRangesAreComparedAsTheTunnelNeeds() throws Exception {
        assertEquals(0x0A010203L, ip("10.1.2.3"));
        assertEquals(0xC0A80001L, ip("192.168.0.1"));
        // Text that is not a dotted address gives 0, not an exception.
        assertEquals(0L, ip("vpn.example.org"));
        assertEquals("192.168.0.1", call("Intl2IP", ClassParameter.from(long.class, 0xC0A80001L)));
        assertEquals(16, (int) call("getMaskBit", ClassParameter.from(long.class, ip("255.255.0.0"))));
        assertEquals(32, (int) call("getMaskBit", ClassParameter.from(long.class, ip("255.255.255.255"))));
        assertTrue(SSLVPNService.isInRange(ip("10.1.200.3"), ip("10.1.0.0"), 16));
        assertFalse(SSLVPNService.isInRange(ip("10.2.0.3"), ip("10.1.0.0"), 16));
        assertFalse(SSLVPNService.isInRange(ip("10.1.0.3"), ip("10.1.0.2"), 32));

        Res_IP office = new Res_IP();
        office.setTcp_port_range(new JSONObject("{\"Number\":2,\"Range\":[{\"Min\":80,\"Max\":80},{\"Min\":443,\"Max\":443}]}"));
        office.setUdp_port_range(new JSONObject("{\"Number\":0,\"Range\":[]}"));
        office.setProtocol_port_range(new JSONObject("{\"Number\":1,\"Range\":[{\"Min\":1,\"Max\":1}]}"));
        // Each case is {IP protocol, port, expected}. TCP 443 is in the TCP list and 22 is not.
        // UDP 53 fails because the UDP list has Number 0. Protocol 1 passes through the protocol
        // list with port 0. Protocol 47 is in no list.
        Object[][] cases = {{6, 443, true}, {6, 22, false}, {17, 53, false}, {1, 0, true}, {47, 0, false}};
        for (Object[] c : cases) {
            assertEquals(Arrays.toString(c), c[2], call("isInPortRangeIPRes", ClassParameter.from(int.class, c[0]),
                    ClassParameter.from(Res_IP.class, office), ClassParameter.from(int.class, c[1])));
        }
        // A Res_IP with no ranges set lets any traffic through, here UDP port 9.
        assertTrue((boolean) call("isInPortRangeIPRes", ClassParameter.from(int.class, 17),
                ClassParameter.from(Res_IP.class, new Res_IP()), ClassParameter.from(int.class, 9)));
    }

    @Test
    public void routesAroundTheGatewaysOwnAddressAreExpanded() throws Exception {
        Res_IP net = new Res_IP(ip("10.1.0.0"), ip("255.255.0.0"), 0, "net");
        call("addRoute", ClassParameter.from(long.class, ip("10.1.2.3")), ClassParameter.from(Res_IP.class, net));
        call("addRoute", ClassParameter.from(long.class, ip("127.0.0.1")), ClassParameter.from(Res_IP.class, net));
        ((VpnService.Builder) ReflectionHelpers.getField(service, "builder")).establish();
        // establish() hands the builder's routes to VpnDevice.current, where the test reads them
        // in the order they were added.
        List<String> routes = VpnDevice.current.routes;
        assertEquals(17, routes.size());
        assertEquals("10.1.128.0/17", routes.get(0));
        assertEquals("10.1.2.2/32", routes.get(15));
        assertEquals("10.1.0.0/16", routes.get(16));
    }

    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void olderGatewaysXmlIsParsed() {
        PullParseXml parser = new PullParseXml();
        UserInfo user = parser.parseUserInfo(xml("<r><USER_INFO><username>bob</username><group_name>Staff</group_name>"
                + "<password_level>2</password_level><en_chpwd>1</en_chpwd></USER_INFO></r>"));
        assertEquals("bob", user.getUsername());
        assertEquals(2, user.getPassword_level());
        assertEquals(1, user.getEn_chpwd());
        // Two IP_RESES entries give two Res_IP objects; the mask 4294901760 exceeds the int range
        // and must survive as a long.
        List<Res_IP> ips = parser.parseRes_IP(xml("<r><IP_RESES><net>167837696</net><mask>4294901760</mask><hide>0</hide></IP_RESES>"
                + "<IP_RESES><net>1</net><mask>2</mask><hide>1</hide></IP_RESES></r>"));
        assertEquals(2, ips.size());
        assertEquals(4294901760L, ips.get(0).getMask());
        assertEquals("http://10.2.0.25/", parser.parseRes_ShortCut(xml("<r><SHORTCUT_RESES><name>Mail</name><shortcut>http://10.2.0.25/"
                + "</shortcut><net>167903257</net><mask>4294967295</mask></SHORTCUT_RESES></r>")).get(0).getShortcut());
        assertEquals(1, parser.parseRes_Web(xml("<r><WEB_RESES><name>Wiki</name><url>/wiki/</url></WEB_RESES></r>")).size());
        // TAP_INFO may be the root element itself; vNet and sDNS map to getNet and getSpareDNS.
        TapInfo tap = parser.parseTapInfo(xml("<TAP_INFO><vNet>168296450</vNet><vMask>4294967040</vMask><vDNS>1</vDNS><sDNS>2</sDNS></TAP_INFO>"));
        assertEquals(168296450L, tap.getNet());
        assertEquals(2L, tap.getSpareDNS());
        // A mismatched closing tag makes the parser return null instead of a partial list, and a
        // document without TAP_INFO also gives null.
        assertNull(parser.parseRes_IP(xml("<r><IP_RESES><net>1</mask></IP_RESES></r>")));
        assertNull(parser.parseTapInfo(xml("<r></r>")));
    }
}
