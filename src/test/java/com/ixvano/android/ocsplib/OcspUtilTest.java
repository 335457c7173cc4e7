/*
 * Builds a throwaway RSA certificate authority and a local OCSP responder stub that signs with the
 * authority's key. It then checks verification of a chain and of a single certificate against
 * them, plus how the responder's HTTP answer is parsed. OcspUtil is initialised with the
 * application before each test, and the responder is stopped after each test.
 */
package com.ixvano.android.ocsplib;

import static org.junit.Assert.assertEquals;

import com.ixvano.android.stubs.OcspResponderStub;
import com.ixvano.android.stubs.PhoneHost;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

/** Job 22: the OCSP check's branches that the app's report does not take, and the responder's HTTP answer. */
@RunWith(RobolectricTestRunner.class)
public class OcspUtilTest {
    private KeyPair caKeys;
    private X509Certificate ca;
    private OcspResponderStub responder;

    @Before
    public void setUp() throws Exception {
        caKeys = newKeys();
        // Self-signed: the subject and issuer names match and the CA's own key signs it. Passing
        // no OCSP URL makes the helper mark it as a CA.
        ca = certificate("CN=Test CA", caKeys, BigInteger.ONE, "CN=Test CA", caKeys, null);
        responder = new OcspResponderStub(ca, caKeys.getPrivate());
        OcspUtil.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        responder.stop();
    }

    @Test
    public void chainWhoseRootIsNotInThePhonesStoreIsUnknown() throws Exception {
        // The CA was generated in this test, so its root cannot be among the phone's certificates
        // and the result must be unknown.
        PhoneHost.setUp(RuntimeEnvironment.getApplication(), true);
        // The peer names the stub responder in its authority information access, so the check has
        // a responder to ask.
        X509Certificate peer = certificate("CN=peer", newKeys(), BigInteger.valueOf(2), "CN=Test CA", caKeys, responder.getUrl());
        assertEquals(OcspUtil.STATUS_UNKNOWN, OcspUtil.verifyCert(new Certificate[] {peer, ca}, "127.0.0.1", false));
    }

    @Test(expected = com.ixvano.android.ocsplib.exception.OcspResponseException.class)
    public void answerSignedByAnotherKeyIsRejected() throws Exception {
        KeyPair otherKeys = newKeys();
        // This certificate has the same name as the real CA but a different key. The issuer
        // matches by name, yet the responder's answer, signed with the real CA key, does not
        // verify under this key and must throw.
        X509Certificate other = certificate("CN=Test CA", otherKeys, BigInteger.TEN, "CN=Test CA", otherKeys, null);
        X509Certificate peer = certificate("CN=peer", newKeys(), BigInteger.valueOf(4), "CN=Test CA", caKeys, responder.getUrl());
        OcspUtil.verifyCert(peer, other, false);
    }

    @Test
    public void responderContentLengthIsReadOrTheResponseFails() {
        // Spaces after the length value are tolerated, and exactly two body bytes are read.
        assertEquals("ok", new String(parse("HTTP/1.1 200 OK\r\nContent-Length: 2 \r\n\r\nok").getContentBytes()));
        // A non-numeric length marks the whole response as failed, with code -1.
        assertEquals(-1, parse("HTTP/1.1 200 OK\r\nContent-Length: two\r\n\r\nok").getResponseCode());
    }

    /**
     * Feeds a literal response to the parser as ASCII bytes, with no network involved.
     */
    private static HttpResponseParser parse(String response) {
        return new HttpResponseParser(new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(response.getBytes(java.nio.charset.StandardCharsets.US_ASCII))));
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String subject, KeyPair keys, BigInteger serial, String issuer,
            KeyPair issuerKeys, String ocspUrl) throws Exception {
        // Validity runs from one minute ago (60,000 ms) to one day ahead (86,400,000 ms), so the
        // certificate is already valid when made.
        Date now = new Date();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), serial,
                new Date(now.getTime() - 60_000L), new Date(now.getTime() + 86_400_000L), new X500Name(subject),
                keys.getPublic());
        // Without an OCSP URL the certificate gets critical CA basic constraints. Otherwise it
        // gets only the OCSP access extension.
        if (ocspUrl == null) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        } else {
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
        }
        // The issuer is only a name in the certificate; the signature always comes from
        // issuerKeys.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }
}
