/*
 * Holds one token entry built by findTokenObjects: the CKA_ID it is keyed by, an optional X.509
 * certificate and an optional private-key handle. A nonzero handle makes isOpen true, and toString
 * returns the certificate subject's name, or an empty string when there is no certificate.
 */
package com.calsanix.quavevia.approval.session;

import javax.security.cert.X509Certificate;

public class TokenObject {

  private byte[] id;
  private X509Certificate certificate;
  private long handle;

  public void setHandle(long handle)
  {
    this.handle = handle;
  }

  public void setCertificate(X509Certificate certificate)
  {
    this.certificate = certificate;
  }

  public void setId(byte[] id) {
    // Stores a copy, so later changes to the caller's array leave the stored ID unchanged.
    this.id = new byte[id.length];
    System.arraycopy(id, 0, this.id, 0, id.length);
  }

  public byte[] getId() {
    return this.id;
  }

  public long getHandle()
  {
    return this.handle;
  }

  public X509Certificate getCertificate()
  {
    return this.certificate;
  }

  public boolean hasCertificate()
  {
    return this.certificate != null;
  }

  public boolean isOpen()
  {
    return this.handle != 0L;
  }

  @Override
  public String toString() {
    if (this.certificate != null) {
      return this.certificate.getSubjectDN().getName();
    }
    return "";
  }

}
