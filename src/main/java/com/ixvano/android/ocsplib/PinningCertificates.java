/*
 * Loads SHA-256 public key pins per domain from an XML resource and checks a certificate chain
 * against them. init walks the resource with a pull parser, opening a DomainPins group at each
 * domain-config and filling it from the text of its domain and pin elements. checkPins merges the
 * pins of every group whose domains match the host and passes when any certificate's public key
 * hash is among them. init must run first; until then no group exists and every host passes.
 */
package com.ixvano.android.ocsplib;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Base64;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 証明書ピンニング(SPKI SHA-256)の情報を保持するクラスです.
 * <p>
 * XMLリソースの形式:
 * <pre>
 * &lt;pin-config&gt;
 *   &lt;domain-config&gt;
 *     &lt;domain includeSubdomains="true"&gt;example.com&lt;/domain&gt;
 *     &lt;pin-set&gt;&lt;pin digest="SHA-256"&gt;(Base64)&lt;/pin&gt;&lt;/pin-set&gt;
 *   &lt;/domain-config&gt;
 * &lt;/pin-config&gt;
 * </pre>
 */
class PinningCertificates {

    /** ドメインとピンの組 */
    private static class DomainPins {
        /**
         * domains and includeSubdomains are parallel lists filled together, so index i of one
         * belongs to index i of the other.
         */
        final List<String> domains = new ArrayList<String>();
        final List<Boolean> includeSubdomains = new ArrayList<Boolean>();
        final Set<String> pins = new HashSet<String>();

        boolean matches(String hostname) {
            for (int i = 0; i < domains.size(); i++) {
                String domain = domains.get(i);
                // Case-insensitive; with includeSubdomains, a.example.com matches example.com
                // through the .example.com suffix, while badexample.com does not because of the
                // dot. A null hostname throws NullPointerException once any domain is listed.
                if (hostname.equalsIgnoreCase(domain)
                        || (includeSubdomains.get(i) && hostname.toLowerCase().endsWith("." + domain.toLowerCase()))) {
                    return true;
                }
            }
            return false;
        }
    }

    private final List<DomainPins> mConfigs = new ArrayList<DomainPins>();

    /**
     * XMLリソースからピンを読み込みます.
     *
     * @param context コンテキスト
     * @param resourceId XMLリソースID
     * @throws RuntimeException 読み込めないとき
     */
    void init(Context context, int resourceId) {
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            DomainPins current = null;
            String tag = null;
            boolean subdomains = false;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("domain-config".equals(tag)) {
                        current = new DomainPins();
                        // Groups are appended, so calling init again adds to the groups already
                        // loaded.
                        mConfigs.add(current);
                    } else if ("domain".equals(tag)) {
                        // Kept until the domain's text arrives; false when the attribute is
                        // absent.
                        subdomains = parser.getAttributeBooleanValue(null, "includeSubdomains", false);
                    } else if ("pin".equals(tag) && !"SHA-256".equals(parser.getAttributeValue(null, "digest"))) {
                        // A pin with another or missing digest stops loading; this exception is
                        // not caught below, which handles only parser and I/O errors.
                        throw new IllegalArgumentException("Unsupported pin digest.");
                    }
                } else if (type == XmlPullParser.TEXT && current != null && tag != null) {
                    String text = parser.getText().trim();
                    if ("domain".equals(tag)) {
                        current.domains.add(text);
                        current.includeSubdomains.add(subdomains);
                    } else if ("pin".equals(tag)) {
                        current.pins.add(text);
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read pinning resource. " + e.getMessage(), e);
        } finally {
            // The parser is closed on success and on every failure.
            parser.close();
        }
    }

    /**
     * 証明書チェーンのいずれかの公開鍵がドメインのピンに一致するか調べます.
     * ピンが設定されていないドメインは検証しません.
     *
     * @param trustedChain 証明書チェーン
     * @param domainName ドメイン名
     * @return true:一致した、または検証対象外 false:一致しない
     */
    boolean checkPins(List<X509Certificate> trustedChain, String domainName) {
        // Pins of all matching groups are merged, so overlapping domain-config entries widen the
        // accepted set.
        Set<String> pins = new HashSet<String>();
        for (DomainPins config : mConfigs) {
            if (config.matches(domainName)) {
                pins.addAll(config.pins);
            }
        }
        if (pins.isEmpty()) {
            // A host with no pins is not checked at all.
            return true;
        }
        try {
            // digest() resets the MessageDigest, so one instance serves the whole loop.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (X509Certificate cert : trustedChain) {
                // Hashes the encoded public key (SubjectPublicKeyInfo), so a new certificate with
                // the same key still matches.
                byte[] spki = digest.digest(cert.getPublicKey().getEncoded());
                // NO_WRAP gives single-line Base64 to compare with the pin text; an empty chain
                // falls through to false.
                if (pins.contains(Base64.encodeToString(spki, Base64.NO_WRAP))) {
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available.", e);
        }
        // Reached when pins exist for the host but no certificate in the chain matches any of
        // them.
        return false;
    }
}
