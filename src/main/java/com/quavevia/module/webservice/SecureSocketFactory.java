package com.quavevia.module.webservice;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.security.KeyStore;

/**
 * TLS socket factory trusting the certificates of the configured key store.
 */
public class SecureSocketFactory extends SSLSocketFactory {
    public SecureSocketFactory(KeyStore truststore) throws Exception {
        super(truststore);
    }
}
