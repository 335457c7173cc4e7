/*
 * Stand-in for the device's OTA signing certificate (on a phone, in /system/etc/security/otacerts.zip)
 * and the vendor's key that signs update packages for it. Made once per run.
 */
package com.ixvano.android.stubs;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

public final class DeviceKeys {
    private static KeyPair keys;
    private static X509Certificate certificate;

    private DeviceKeys() {
    }

    private static synchronized void make() {
        if (keys != null) {
            return;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            X500Name name = new X500Name("CN=OTA release key");
            Date now = new Date();
            certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.ONE, new Date(now.getTime() - 86_400_000L), new Date(now.getTime() + 3_650L * 86_400_000L),
                    name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static X509Certificate certificate() {
        make();
        return certificate;
    }

    public static PrivateKey privateKey() {
        make();
        return keys.getPrivate();
    }
}
