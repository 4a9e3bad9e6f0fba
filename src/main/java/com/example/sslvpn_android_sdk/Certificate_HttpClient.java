/*
 * Builds an Apache HttpClient that presents a client certificate from a PKCS#12 file. The file is
 * loaded into a KeyStore through the "BC" provider and passed to SSLSocketFactoryEx, which uses it
 * as key material in its own TLS context. Server trust comes from the platform's default trust
 * managers. That factory serves https on port 443 beside plain http on 80. The client uses
 * 5-second connect and read timeouts, HTTP/1.1, UTF-8 content and no automatic redirects.
 */
package com.example.sslvpn_android_sdk;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class Certificate_HttpClient {
    private static final String TAG = "Certificate_HttpClient";
    public HttpClient getNewHttpClient(String p12path, String p12pwd) {
    	SSLSocketFactoryEx sf = null;
    	// try-with-resources closes the stream on both paths. Any failure, such as a missing file,
    	// a wrong password or no "BC" provider, is logged and returns null, so callers must check
    	// for null.
    	try (FileInputStream instream = new FileInputStream(p12path)) {
				KeyStore trustStore = KeyStore.getInstance("PKCS12", "BC");
				// The same password opens the store here and, in the factory, unlocks its private
				// keys.
				trustStore.load(instream, p12pwd.toCharArray());
				sf = new SSLSocketFactoryEx(trustStore, p12pwd.toCharArray());
			} catch (Exception e) {
				LogTool.Log(Log.INFO, TAG, "certificate is Error");
				LogTool.printStackTrace(e);
				return null;
			}

        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
        // With redirects off, 3xx responses reach the caller unchanged.
        params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http",PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https",sf, 443));

        // The thread-safe pooled manager lets one client be shared across threads.
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);

        return new DefaultHttpClient(manager, params);
    }

    public class SSLSocketFactoryEx extends SSLSocketFactory
    {
        /**
         * Field initializers run as part of each constructor, so its NoSuchAlgorithmException has
         * to be in the constructor's throws clause.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public SSLSocketFactoryEx(KeyStore truststore,char[] passwd)
                throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException
        {
            // The keystore also goes to the parent, but both createSocket overrides below take
            // their sockets from sslContext.
            super(truststore);

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			// A null keystore makes the factory use the platform's default trusted CAs to check
			// the server.
			tmf.init((KeyStore) null);
			TrustManager[] trustManagers = tmf.getTrustManagers();

			// With no password no client key is offered. From getNewHttpClient it is never null,
			// since toCharArray always returns an array.
			if (passwd != null) {
				String defaultType = KeyManagerFactory.getDefaultAlgorithm();

				KeyManagerFactory kmf = KeyManagerFactory.getInstance(defaultType);
				kmf.init(truststore, passwd);
				KeyManager[] keyManagers = kmf.getKeyManagers();
				sslContext.init(keyManagers, trustManagers,
						new SecureRandom());
			} else {
				sslContext.init(null, trustManagers, null);
			}
        }

        /**
         * Used for layered connections over an existing socket, so these also go through
         * sslContext, and their host name is checked as the parent checks its own sockets.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException
        {
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
                    .createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException
        {
            // Returns an unconnected socket from sslContext, which the connection manager then
            // connects.
            return sslContext.getSocketFactory().createSocket();
        }
    }

}
