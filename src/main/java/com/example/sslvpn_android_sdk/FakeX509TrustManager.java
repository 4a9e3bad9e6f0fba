package com.example.sslvpn_android_sdk;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Keeps HttpsURLConnection on the platform's checks: server certificates against the trusted CAs
 * (a gateway with a self-signed certificate is trusted once its CA is installed on the device),
 * host names by the default verifier.
 */
public class FakeX509TrustManager {

	/**
	 * Makes every later HttpsURLConnection use the platform's default SSL context.
	 */
	public static synchronized void allowAllSSL() {
		try {
			HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
		} catch (Exception e) {
			LogTool.printStackTrace(e);
		}
	}
}
