/*
 * Stand-in for a certificate authority's OCSP responder (a server this machine lacks).
 * A loopback HTTP server that answers OCSP requests from its own list of revoked serials
 * and signs the answers with the CA key it was given. A certificate of another issuer is
 * UNKNOWN. It prints one line a request: the serial (hex) and the answer.
 */
package com.ixvano.android.stubs;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class OcspResponderStub {
    private final HttpServer server;
    private final Set<BigInteger> revoked = new CopyOnWriteArraySet<>();
    private final List<String> answers = new CopyOnWriteArrayList<>();

    public OcspResponderStub(X509Certificate caCert, PrivateKey caKey) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            try {
                OCSPReq request = new OCSPReq(exchange.getRequestBody().readAllBytes());
                X509CertificateHolder ca = new X509CertificateHolder(caCert.getEncoded());
                BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(ca.getSubject()));
                Date now = new Date();
                for (Req req : request.getRequestList()) {
                    BigInteger serial = req.getCertID().getSerialNumber();
                    String answer = !req.getCertID().matchesIssuer(ca, new JcaDigestCalculatorProviderBuilder().build())
                            ? "UNKNOWN" : revoked.contains(serial) ? "REVOKED" : "GOOD";
                    // A revoked serial is reported as revoked at the time of the answer, always
                    // with reason code 1, whereas a real responder gives the time and reason
                    // recorded when the certificate was revoked.
                    builder.addResponse(req.getCertID(), "GOOD".equals(answer) ? CertificateStatus.GOOD
                            : "REVOKED".equals(answer) ? new RevokedStatus(now, 1) : new UnknownStatus(),
                            now, new Date(now.getTime() + 3600_000L));
                    System.out.println("[OCSP responder] " + serial.toString(16) + ": " + answer);
                    answers.add(answer);
                }
                body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey), null, now)).getEncoded();
            } catch (Exception e) {
                // A body that fails to parse or sign gets a bare HTTP 400 here, where RFC 6960 has
                // a responder send an OCSPResponse of status malformedRequest or internalError.
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";
    }

    /** The answers given, in order: GOOD, REVOKED or UNKNOWN. */
    public List<String> getAnswers() {
        return answers;
    }

    public void revoke(BigInteger serial) {
        revoked.add(serial);
    }

    public void stop() {
        server.stop(0);
    }
}
