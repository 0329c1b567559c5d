/*
 * Builds a pooled HttpClient whose https connections trust the certificates of a given key store,
 * allow only TLS 1.1 and 1.2, and check host names strictly. getHttpClient asks getRegistry for
 * the http and https socket factories; getRegistry gets its SSL context from getSSLContexts.
 * getHttpClient then wraps the factories in a connection pool.
 */
package com.quavevia.module.webservice;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

@SuppressWarnings("deprecation")
public class SSLSocketFactoryEx {

	/**
	 * 构建 http/https 连接套接字工厂注册表
	 */
	private Registry getRegistry(KeyStore trustStore) throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext sslContext = null;
		try {
			sslContext = getSSLContexts(trustStore);
		} catch (Exception e) {
			e.printStackTrace();
		}

		SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(
			sslContext,new String[] { "TLSv1.1", "TLSv1.2" }, null,SSLConnectionSocketFactory.STRICT_HOSTNAME_VERIFIER);

		return RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.INSTANCE)
				.register("https", socketFactory)
				.build();
	}


	private SSLContext getSSLContexts(KeyStore trustStore)throws KeyStoreException, NoSuchAlgorithmException, 
				CertificateException, IOException, KeyManagementException{
		SSLContextBuilder builder = new SSLContextBuilder();
		SSLContext sslContext = builder.loadTrustMaterial(trustStore).build();
		return sslContext;
	}

	public HttpClient getHttpClient(KeyStore trustStore) {
		PoolingHttpClientConnectionManager connMgr = null;
		try {
			Registry<ConnectionSocketFactory> r = getRegistry(trustStore);
			// The two nulls keep the manager's default connection factory and DNS resolver.
			connMgr = new PoolingHttpClientConnectionManager(r,null,null);
		} catch (Exception e) {
			e.printStackTrace();
			// Setup failures surface as IllegalStateException, so callers never get a client
			// without a connection manager.
			throw new IllegalStateException("Unable to build the connection manager", e);
		}
		connMgr.setMaxTotal(100);
		// With 100 total and 20 per route, at most five routes can each use their full 20
		// connections at once.
		connMgr.setDefaultMaxPerRoute(20);
		HttpClient httpClient = HttpClients.custom().setConnectionManager(connMgr).build();
		return httpClient;
	}

}
