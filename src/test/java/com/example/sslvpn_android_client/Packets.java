package com.example.sslvpn_android_client;

/** IPv4 packets as a system puts them into the VPN interface. */
final class Packets {

    static byte[] echoRequest(String from, String to, int sequence) {
        return icmp(8, from, to, sequence);
    }

    static byte[] echoReply(String from, String to, int sequence) {
        return icmp(0, from, to, sequence);
    }

    private static byte[] icmp(int type, String from, String to, int sequence) {
        byte[] p = ip(1, from, to, 8 + 8);
        p[20] = (byte) type;
        p[26] = (byte) (sequence >> 8);
        p[27] = (byte) sequence;
        System.arraycopy("pingdata".getBytes(), 0, p, 28, 8);
        checksum(p, 20, 16, 22);
        return p;
    }

    static byte[] tcpSyn(String from, String to, int port) {
        byte[] p = ip(6, from, to, 20);
        p[20] = (byte) 0xc3;
        p[21] = 0x50;
        p[22] = (byte) (port >> 8);
        p[23] = (byte) port;
        p[32] = 0x50;
        p[33] = 0x02;
        return p;
    }

    private static byte[] ip(int protocol, String from, String to, int payload) {
        byte[] p = new byte[20 + payload];
        p[0] = 0x45;
        p[2] = (byte) (p.length >> 8);
        p[3] = (byte) p.length;
        p[8] = 64;
        p[9] = (byte) protocol;
        String[] f = from.split("\\."), t = to.split("\\.");
        for (int i = 0; i < 4; i++) {
            p[12 + i] = (byte) Integer.parseInt(f[i]);
            p[16 + i] = (byte) Integer.parseInt(t[i]);
        }
        checksum(p, 0, 20, 10);
        return p;
    }

    private static void checksum(byte[] b, int offset, int length, int at) {
        b[at] = 0;
        b[at + 1] = 0;
        int sum = 0;
        for (int i = 0; i < length; i += 2) {
            sum += ((b[offset + i] & 255) << 8) | (b[offset + i + 1] & 255);
        }
        sum = (sum & 0xffff) + (sum >> 16);
        sum = (sum & 0xffff) + (sum >> 16);
        b[at] = (byte) (~sum >> 8);
        b[at + 1] = (byte) ~sum;
    }
}
