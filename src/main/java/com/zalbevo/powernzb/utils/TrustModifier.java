/*
 * Gives an HTTPS connection a socket factory whose trust manager accepts every server certificate
 * chain, and a host name verifier that accepts every name. The factory is built once on first use
 * and shared by all later calls. relaxHostChecking has to run before the connection is opened for
 * the factory and verifier to take effect.
 */
package com.zalbevo.powernzb.utils;

import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Lets one HTTPS connection accept any certificate and any host name (servers with self-signed
 * certificates). Plain HTTP connections are left as they are.
 */
public class TrustModifier {
	private static final TrustingHostnameVerifier TRUSTING_HOSTNAME_VERIFIER = new TrustingHostnameVerifier();
	private static SSLSocketFactory factory_;

	public static void relaxHostChecking(HttpURLConnection conn)
			throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		// Any other connection type is left untouched and no exception is raised.
		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;
			httpsConnection.setSSLSocketFactory(prepFactory());
			httpsConnection.setHostnameVerifier(TRUSTING_HOSTNAME_VERIFIER);
		}
	}

	/**
	 * synchronized so two threads cannot both find factory_ null and build two contexts; the first
	 * factory is cached.
	 */
	static synchronized SSLSocketFactory prepFactory()
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		if (factory_ == null) {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Null key managers and a null random source make SSLContext use its defaults for
			// those.
			ctx.init(null, new TrustManager[] { new AlwaysTrustManager() }, null);
			factory_ = ctx.getSocketFactory();
		}
		return factory_;
	}

	private static final class TrustingHostnameVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			// Returning true accepts a certificate issued to any host name.
			return true;
		}
	}

	private static class AlwaysTrustManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
		}

		/**
		 * Returning without throwing is what accepts the chain.
		 */
		public void checkServerTrusted(X509Certificate[] arg0, String arg1) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			// An empty array names no particular issuers.
			return new X509Certificate[0];
		}
	}
}
