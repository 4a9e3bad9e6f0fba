package com.example.sslvpn_android_sdk;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts every server certificate: gateways commonly use self-signed ones.
 */
public class FakeX509TrustManager implements X509TrustManager {
	private static SSLContext sslContext;

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	/**
	 * Makes every later HttpsURLConnection accept any server certificate and any host name.
	 */
	public static synchronized void allowAllSSL() {
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
		try {
			if (sslContext == null) {
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[]{new FakeX509TrustManager()}, null);
			}
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
			LogTool.printStackTrace(e);
		}
	}
}
