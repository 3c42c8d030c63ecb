/*
 * Holds eleven version strings for a reader's certificate files. Instances come only through
 * CertificateInfoBuilder, because the constructor is private. The builder creates one instance up
 * front, and each setter writes one field straight into it and returns the builder for chaining.
 * build returns that same instance.
 */
package model;

/**
 * Versions of the certificate files a reader holds.
 */
public class CertificateInfo {

  private String rootCertificateVersion;
  private String rootKeyVersion;
  private String issuerCertificateVersion;
  private String issuerKeyVersion;
  private String intermediateCertificateVersion;
  private String intermediateKeyVersion;
  private String productionCertificateVersion;
  private String extendedRootVersion;
  private String extendedIssuerVersion;
  private String extendedIntermediateVersion;
  private String extendedProductionVersion;

  /**
   * Private so that instances are made only by the nested builder, which can call it because it
   * sits in the same class.
   */
  private CertificateInfo() {}

  public static class CertificateInfoBuilder {
    /**
     * Created together with the builder, so one builder yields exactly one CertificateInfo. Any
     * field whose setter is never called stays null.
     */
    private final CertificateInfo info = new CertificateInfo();

    public CertificateInfoBuilder() {}

    /**
     * Calling a setter twice keeps only the last value.
     */
    public CertificateInfoBuilder rootCertificateVersion(String value) {
      info.rootCertificateVersion = value;
      return this;
    }

    public CertificateInfoBuilder rootKeyVersion(String value) {
      info.rootKeyVersion = value;
      return this;
    }

    public CertificateInfoBuilder issuerCertificateVersion(String value) {
      info.issuerCertificateVersion = value;
      return this;
    }

    public CertificateInfoBuilder issuerKeyVersion(String value) {
      info.issuerKeyVersion = value;
      return this;
    }

    public CertificateInfoBuilder intermediateCertificateVersion(String value) {
      info.intermediateCertificateVersion = value;
      return this;
    }

    public CertificateInfoBuilder intermediateKeyVersion(String value) {
      info.intermediateKeyVersion = value;
      return this;
    }

    public CertificateInfoBuilder productionCertificateVersion(String value) {
      info.productionCertificateVersion = value;
      return this;
    }

    public CertificateInfoBuilder extendedRootVersion(String value) {
      info.extendedRootVersion = value;
      return this;
    }

    public CertificateInfoBuilder extendedIssuerVersion(String value) {
      info.extendedIssuerVersion = value;
      return this;
    }

    public CertificateInfoBuilder extendedIntermediateVersion(String value) {
      info.extendedIntermediateVersion = value;
      return this;
    }

    public CertificateInfoBuilder extendedProductionVersion(String value) {
      info.extendedProductionVersion = value;
      return this;
    }

    /**
     * Returns the builder's own instance, not a copy. A setter called after build changes the
     * object already handed out, and a second build returns that same object.
     */
    public CertificateInfo build() {
      return info;
    }
  }
}
