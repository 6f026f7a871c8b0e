/*
 * Wraps an existing X509Certificate and forwards every query and check to it, except getEncoded,
 * which returns a byte array supplied at construction. The delegate's verify, checkValidity and
 * getTBSCertificate can throw checked exceptions. Their overrides here declare no throws clause,
 * so those exceptions are rethrown unchanged through sneakyThrow. Callers therefore see the
 * delegate's real exception types even though the signatures do not list them.
 */
package app.security;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

final class ForwardingX509Certificate extends X509Certificate {

  private final X509Certificate delegate;
  /**
   * Returned by getEncoded without copying, so every caller gets this same array; a change made by
   * one caller is seen by later calls.
   */
  private final byte[] encodedBytes;

  /**
   * Neither argument is checked for null; a null delegate fails on the first forwarded call.
   */
  public ForwardingX509Certificate(X509Certificate delegate, byte[] encodedBytes) {
    this.delegate = delegate;
    this.encodedBytes = encodedBytes;
  }

  @Override
  public final void checkValidity() {
    try {
      delegate.checkValidity();
    } catch (Throwable t) {
      // The throw keyword only satisfies the compiler; sneakyThrow always throws itself, so its
      // return value is never used.
      throw sneakyThrow(t);
    }
  }

  @Override
  public final int getBasicConstraints() {
    return delegate.getBasicConstraints();
  }

  @Override
  public final Set getCriticalExtensionOIDs() {
    return delegate.getCriticalExtensionOIDs();
  }

  @Override
  public final byte[] getExtensionValue(String oid) {
    return delegate.getExtensionValue(oid);
  }

  @Override
  public final Principal getIssuerDN() {
    return delegate.getIssuerDN();
  }

  @Override
  public final boolean[] getIssuerUniqueID() {
    return delegate.getIssuerUniqueID();
  }

  @Override
  public final boolean[] getKeyUsage() {
    return delegate.getKeyUsage();
  }

  @Override
  public final Set getNonCriticalExtensionOIDs() {
    return delegate.getNonCriticalExtensionOIDs();
  }

  @Override
  public final Date getNotAfter() {
    return delegate.getNotAfter();
  }

  @Override
  public final Date getNotBefore() {
    return delegate.getNotBefore();
  }

  @Override
  public final PublicKey getPublicKey() {
    return delegate.getPublicKey();
  }

  @Override
  public final BigInteger getSerialNumber() {
    return delegate.getSerialNumber();
  }

  @Override
  public final String getSigAlgName() {
    return delegate.getSigAlgName();
  }

  @Override
  public final String getSigAlgOID() {
    return delegate.getSigAlgOID();
  }

  @Override
  public final byte[] getSigAlgParams() {
    return delegate.getSigAlgParams();
  }

  @Override
  public final byte[] getSignature() {
    return delegate.getSignature();
  }

  @Override
  public final Principal getSubjectDN() {
    return delegate.getSubjectDN();
  }

  @Override
  public final boolean[] getSubjectUniqueID() {
    return delegate.getSubjectUniqueID();
  }

  @Override
  public final byte[] getTBSCertificate() {
    try {
      return delegate.getTBSCertificate();
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Override
  public final int getVersion() {
    return delegate.getVersion();
  }

  @Override
  public final boolean hasUnsupportedCriticalExtension() {
    return delegate.hasUnsupportedCriticalExtension();
  }

  @Override
  public final String toString() {
    // The text comes from the delegate, so the wrapper prints exactly like the wrapped
    // certificate.
    return delegate.toString();
  }

  @Override
  public final void verify(PublicKey key) {
    try {
      delegate.verify(key);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Override
  public final void checkValidity(Date date) {
    try {
      delegate.checkValidity(date);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Override
  public final void verify(PublicKey key, String sigProvider) {
    try {
      delegate.verify(key, sigProvider);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Override
  public final byte[] getEncoded() throws CertificateEncodingException {
    // The delegate's own encoding is ignored, so these bytes need not match what getTBSCertificate
    // and getSignature report.
    return encodedBytes;
  }

  /**
   * The cast to the type variable T is unchecked and erased at runtime, so any Throwable escapes
   * without being declared; the RuntimeException return type lets callers write throw and end the
   * method.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
