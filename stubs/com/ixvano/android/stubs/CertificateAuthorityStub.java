/*
 * Stand-in for the certificate authority that issues the DM server's certificate (a third party
 * this machine lacks). One CA key and self-signed certificate for the whole run: the phone's CA
 * store (PhoneHost) holds the certificate, and OcspResponderStub answers for what it issues.
 */
package com.ixvano.android.stubs;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

public final class CertificateAuthorityStub {
    private static final String NAME = "CN=Stand-in Root CA,O=Stand-in";
    private static final KeyPair KEYS = newKeys();
    private static final X509Certificate CERTIFICATE = sign(NAME, KEYS.getPublic(), null, null);

    private CertificateAuthorityStub() {
    }

    public static X509Certificate certificate() {
        return CERTIFICATE;
    }

    public static PrivateKey key() {
        return KEYS.getPrivate();
    }

    /**
     * A server's key and certificate for this IP address, whose Authority Information Access
     * names the OCSP responder; in a key store under "server" with an empty password.
     */
    public static KeyStore issue(String ipAddress, String ocspUrl) throws Exception {
        KeyPair keys = newKeys();
        X509Certificate cert = sign("CN=" + ipAddress, keys.getPublic(), ipAddress, ocspUrl);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), new char[0], new Certificate[] {cert, CERTIFICATE});
        return store;
    }

    /** A CA certificate without an IP address, else a server's. */
    private static X509Certificate sign(String subject, PublicKey key, String ipAddress, String ocspUrl) {
        try {
            Date now = new Date();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(NAME),
                    new BigInteger(64, new SecureRandom()), new Date(now.getTime() - 60_000L),
                    new Date(now.getTime() + 30L * 86_400_000L), new X500Name(subject), key);
            if (ipAddress == null) {
                builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            } else {
                builder.addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.iPAddress, ipAddress)));
                builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                        AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
            }
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(KEYS.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
