/*
 * Stand-in for the device's VPN interface (the TUN device Android hands out from
 * VpnService.Builder.establish()), which the host (Robolectric) doesn't have. It keeps what the app
 * set on the builder and is one file that behaves as the interface does for SSLVPNService's loop:
 * a read with nothing waiting returns at once (end of file) without an exception; write() puts in a
 * packet as the system does with one routed into the VPN, and read() gives the packets the app
 * wrote back, one at a time. The app's reads and writes share the file's offset, as they share
 * the interface's descriptor.
 */
package vpn;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.nio.channels.FileChannel;
import java.util.List;

public class VpnDevice {
    /** The interface the app established last. */
    public static volatile VpnDevice current;

    public int mtu;
    public String session;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> searchDomains = new ArrayList<>();

    private RandomAccessFile file;
    private FileChannel appSide;
    private long readPosition;
    private final List<long[]> putIn = new ArrayList<>();

    ParcelFileDescriptor open() throws IOException {
        File device = File.createTempFile("vpn", ".tun");
        device.deleteOnExit();
        file = new RandomAccessFile(device, "rw");
        current = this;
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        appSide = new FileInputStream(descriptor.getFileDescriptor()).getChannel();
        return descriptor;
    }

    /** Puts an IP packet into the interface and waits (up to 5 s) until the app has read it. */
    public void write(byte[] packet) throws IOException, InterruptedException {
        long end;
        synchronized (this) {
            long at = file.length();
            file.seek(at);
            file.write(packet);
            end = at + packet.length;
            putIn.add(new long[]{at, end});
        }
        for (int i = 0; i < 500 && appSide.position() < end; i++) {
            Thread.sleep(10);
        }
    }

    /** The next IP packet the app wrote into the interface, or null when none came in time. */
    public byte[] read(long timeoutMillis) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            synchronized (this) {
                for (long[] range : putIn) {
                    if (readPosition == range[0]) {
                        readPosition = range[1];
                    }
                }
                if (file.length() >= readPosition + 4) {
                    file.seek(readPosition + 2);
                    int total = file.readUnsignedShort();
                    if (file.length() >= readPosition + total) {
                        byte[] packet = new byte[total];
                        file.seek(readPosition);
                        file.readFully(packet);
                        readPosition += total;
                        return packet;
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            Thread.sleep(10);
        }
    }
}
