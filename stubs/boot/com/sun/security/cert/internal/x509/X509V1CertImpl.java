/*
 * Stand-in for the platform's implementation of the legacy javax.security.cert.X509Certificate,
 * which Android has and JDK 17 no longer ships: javax.security.cert.X509Certificate.getInstance
 * loads this class by name. It reads the certificate with java.security.cert and answers from it.
 * The build puts it on the boot class path of the tests and the start, where the JDK looks for it.
 */
package com.sun.security.cert.internal.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;

public class X509V1CertImpl extends javax.security.cert.X509Certificate {
    private final java.security.cert.X509Certificate certificate;

    public X509V1CertImpl(byte[] encoded) throws CertificateException {
        this(new ByteArrayInputStream(encoded));
    }

    public X509V1CertImpl(InputStream in) throws CertificateException {
        try {
            certificate = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        try {
            return certificate.getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new CertificateEncodingException(e.getMessage());
        }
    }

    public void verify(PublicKey key) throws CertificateException {
        verify(key, null);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException {
        try {
            if (sigProvider == null)
                certificate.verify(key);
            else
                certificate.verify(key, sigProvider);
        } catch (Exception e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public String toString() {
        return certificate.toString();
    }

    public PublicKey getPublicKey() {
        return certificate.getPublicKey();
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        checkValidity(new Date());
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        try {
            certificate.checkValidity(date);
        } catch (java.security.cert.CertificateExpiredException e) {
            throw new CertificateExpiredException(e.getMessage());
        } catch (java.security.cert.CertificateNotYetValidException e) {
            throw new CertificateNotYetValidException(e.getMessage());
        }
    }

    public int getVersion() {
        return certificate.getVersion() - 1;
    }

    public BigInteger getSerialNumber() {
        return certificate.getSerialNumber();
    }

    /**
     * The issuer and subject names come back as the X500Principal of the certificate parsed by
     * java.security.cert, whereas the JDK's own X509V1CertImpl returns the name object of its
     * wrapped X509CertImpl, so a caller that casts these values or relies on their class may see a
     * difference.
     */
    public Principal getIssuerDN() {
        return certificate.getIssuerX500Principal();
    }

    public Principal getSubjectDN() {
        return certificate.getSubjectX500Principal();
    }

    public Date getNotBefore() {
        return certificate.getNotBefore();
    }

    public Date getNotAfter() {
        return certificate.getNotAfter();
    }

    public String getSigAlgName() {
        return certificate.getSigAlgName();
    }

    public String getSigAlgOID() {
        return certificate.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return certificate.getSigAlgParams();
    }
}
