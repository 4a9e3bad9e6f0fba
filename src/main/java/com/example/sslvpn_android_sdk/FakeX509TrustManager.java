package com.example.sslvpn_android_sdk;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks server certificates against the platform's trusted CAs; a gateway with a self-signed
 * certificate is trusted once its CA is installed on the device.
 */
public class FakeX509TrustManager implements X509TrustManager {
	private static SSLContext sslContext;
	private final X509TrustManager platform;

	private FakeX509TrustManager() throws GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		platform = (X509TrustManager) tmf.getTrustManagers()[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platform.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platform.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return platform.getAcceptedIssuers();
	}

	/**
	 * Makes every later HttpsURLConnection check the server's certificate against the platform's
	 * CAs; host names stay checked by the platform's default verifier.
	 */
	public static synchronized void allowAllSSL() {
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
