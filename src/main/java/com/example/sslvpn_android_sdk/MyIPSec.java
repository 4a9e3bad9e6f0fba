/*
 * Java side of a native packet codec. The static block loads three native libraries when the class
 * is first initialized, and the native methods are bound to them. Each instance holds two
 * 65535-byte buffers, for encoded and decoded data.
 */
package com.example.sslvpn_android_sdk;

public class MyIPSec
{
	public static final int MAX_PACKAGE = 65535;
	public byte []encBuf = null;
	public byte []decBuf = null;

	static
	{
		// Prints the library search path to standard output before loading.
		System.out.println(System.getProperty("java.library.path"));
		System.loadLibrary("crypto_1_1");
		System.loadLibrary("ssl_1_1");
		System.loadLibrary("sslvpncrypto");
	}

	public MyIPSec()
	{
		// 65535 is the largest value a 16-bit length field can hold.
		encBuf = new byte[MAX_PACKAGE];
		decBuf = new byte[MAX_PACKAGE];
	}

	public native int ipsecEncode(byte []buf, byte []dstBuf,int len,int mtu);
	public native int ipsecDecode(byte []buf,int len, byte []dstBuf,int dstLen);
	public native int ipsecInit(String key, int signature);

	public native int ipsecCleanup();
}
