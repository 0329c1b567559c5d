/*
 * An HttpClient whose connection manager serves http on port 80 and https on port 443 over a
 * single connection. The https factory trusts the configured key store when there is one and an
 * empty store otherwise; both paths use strict hostname checks. Connect and read timeouts come
 * from Configuration.
 */
package com.quavevia.module.webservice;

import com.quavevia.module.common.Configuration;

import java.security.KeyStore;
import java.util.HashMap;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;

public class QuaveviaHttpsClient extends DefaultHttpClient {
	private final HashMap hmRootCert;

	QuaveviaHttpsClient() {
		super();
		hmRootCert = new HashMap();
	}

	private SSLSocketFactory newSslSocketFactory() {
		KeyStore kStore;
		SSLSocketFactory factory;
		SSLSocketFactory sslSocketFactory;
		try {
			Configuration config = Configuration.getInstance();
			kStore = config.getConnectionKeyStore();

			if (kStore != null) {
				sslSocketFactory = new SecureSocketFactory(kStore);
				sslSocketFactory
						.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
				return sslSocketFactory;
			}

			// no configured key store: fall back to an empty trust store
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream and password creates an empty store; a KeyStore must be
			// loaded before it can be used.
			trusted.load(null, null);
			factory = new SSLSocketFactory(trusted);
			factory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			return factory;
		} catch (Exception e) {
			// Any setup failure becomes an AssertionError, an Error that catch blocks for
			// Exception do not stop.
			throw new AssertionError(e);
		}
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		registry.register(new Scheme("https", newSslSocketFactory(), 443));
		// The configured timeout is in seconds: a value of 30 becomes 30000 ms for both connecting
		// and reading.
		HttpConnectionParams.setConnectionTimeout(getParams(),
				Configuration.getInstance().getTimeout() * 1000);
		HttpConnectionParams.setSoTimeout(getParams(), Configuration
				.getInstance().getTimeout() * 1000);
		return new SingleClientConnManager(getParams(), registry);
	}
}
