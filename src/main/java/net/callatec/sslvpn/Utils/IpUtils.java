/*
 * Converts between dotted IPv4 strings and longs holding the address in their low 32 bits, and
 * counts the set bits of a mask to get its prefix length.
 */
package net.callatec.sslvpn.Utils;

public class IpUtils {
	public static int getMaskLen(String strIP) {
		return getMasklen(IP2Intl(strIP));
	}

	public static long IP2Intl(String strIP) {
		long[] ip = new long[4];
		int position1 = strIP.indexOf(".");
		int position2 = strIP.indexOf(".", position1 + 1);
		int position3 = strIP.indexOf(".", position2 + 1);
		ip[0] = Long.parseLong(strIP.substring(0, position1));
		ip[1] = Long.parseLong(strIP.substring(position1 + 1, position2));
		ip[2] = Long.parseLong(strIP.substring(position2 + 1, position3));
		ip[3] = Long.parseLong(strIP.substring(position3 + 1));
		return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
	}

	public static String Intl2IP(long lIP) {
		// Each part is shifted down and masked to one byte, so bits above the low 32 are ignored.
		return new StringBuffer("").append(String.valueOf((lIP >>> 24) & 0xFFL)).append(".")
				.append(String.valueOf(((lIP & 0x00FFFFFFL) >>> 16))).append(".")
				.append(String.valueOf((lIP & 0x0000FFFFL) >>> 8)).append(".")
				.append(String.valueOf((lIP & 0x000000FFL))).toString();
	}

	public static int getMasklen(long mask) {
		long m = mask;
		int temp = 0;
		for (int i = 0; i < 32; i++) {
			if ((m & 1) == 1)
				++temp;
			m = m >> 1;
		}
		return temp;
	}
}
