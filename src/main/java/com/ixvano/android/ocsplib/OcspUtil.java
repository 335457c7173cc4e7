package com.ixvano.android.ocsplib;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.security.NetworkSecurityPolicy;
import android.support.annotation.NonNull;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import com.ixvano.android.ocsplib.exception.OcspParameterException;
import com.ixvano.android.ocsplib.exception.OcspRequestException;
import com.ixvano.android.ocsplib.exception.OcspResponseException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateRevokedException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Utility class for OCSP (Online Certificate Status Protocol).
 * <br>
 * OCSP is used to verify that X.509 certificates have not been revoked.
 * <br>
 * <p>
 * Usage example;
 * <pre>
 * try {
 *  // initialize
 *  OcspUtil.init(context);
 *  // set connect timeout (milliseconds), option setting
 *  OcspUtil.setConnectTimeout(5000);
 *  // set read timeout (milliseconds), option setting
 *  OcspUtil.setReadTimeout(5000);
 *  // verify HTTPS server certificate
 *  OcspUtil.verifyUrl(targetUrl, true);
 * } catch (OcspParameterException e) {
 *   // Exception which generated when calling method with illegal parameter.
 *   e.printStackTrace();
 * } catch (OcspRequestException e) {
 *   // Exception which generated during request OCSP response from server.
 *   e.printStackTrace();
 * } catch (OcspResponseException e) {
 *   // Exception which generated during verify OCSP response from server.
 *   e.printStackTrace();
 * }
 * </pre>
 */
public class OcspUtil {

    /**
     * The certificate is valid.
     */
    public static final int STATUS_GOOD = 0;

    /**
     * The certificate has been revoked.
     */
    public static final int STATUS_REVOKED = 1;

    /**
     * The validity of the certificate cannot be determined.
     */
    public static final int STATUS_UNKNOWN = 2;

    /**
     * The certificate is rejected by certificate pinning validation.
     */
    public static final int STATUS_PIN_VERIFICATION_FAILED = 3;

    private static final String OCSP_SIGNING_OID = "1.3.6.1.5.5.7.3.9";
    private static final int RESPONSE_BUFFER_SIZE = 4096;
    /**
     * Shared by the HTTPS handshake and every OCSP request. Changed only through setConnectTimeout
     * and setReadTimeout.
     */
    private static int sConnectTimeout = 5000;
    private static int sReadTimeout = 5000;

    /**
     * Keys are rewritten subject DNs and values are aliases in sKeyStore. Null until first use,
     * and again after a failed load.
     */
    private static HashMap<String, String> sCertNameMap = null;

    private static final String DN_REPLACE_FROM = "[^\\\\], +";
    private static final String DN_REPLACE_TO = ",";
    private static final String CA_PROVIDER_NAME_AFTER_ICS = "AndroidCAStore";
    private static final String CA_PROVIDER_NAME_BEFORE_HONEYCOMB = "BKS";
    private static final String KEYSTORE_PATH_PROPERTY_NAME = "javax.net.ssl.trustStore";
    private static final String KEYSTORE_PATH_DEFAULT = "/system/etc/security/cacerts.bks";

    private static KeyStore sKeyStore = null;
    private static PinningCertificates sPinningCertificates = null;

    private static final int REDIRECT_LIMIT = 20;
    private static final String USER_AGENT;

    static {
        // The agent string goes straight into a raw header line on the socket path, so it is
        // reduced to printable ASCII; a CR or LF would otherwise end the header early. Falls back
        // to "ocsp client" when http.agent is unset.
        USER_AGENT = toHumanReadableAscii(System.getProperty("http.agent", "ocsp client"));
    }
    private static final String PROVIDER_NAME;

    static {
        // Below API 28 signature checks name the "BC" provider explicitly. From API 28 on, null is
        // passed so no provider name is forced, since Android 9 restricts access to BC algorithms
        // by provider name.
        PROVIDER_NAME = (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) ? "BC" : null;
    }

    private static final Object sLockCert = new Object();
    private static final Object sLockPinning = new Object();

    /**
     * Initialize the resources required for verifying OCSP responses.
     * Must be called before call other methods.
     *
     * @param context Context to use Only the Cache directory is reference.
     * @throws OcspParameterException Thrown if the parameter is invalid.
     */
    public static void init(Context context) throws OcspParameterException {
        LogUtil.d("init() start");
        // Repeated calls return here, so a later context is ignored and null is accepted once
        // initialised.
        if (isInitialized()) {
            // Already initialized, do nothing.
            LogUtil.d("Already initialized.");
            LogUtil.d("init() end");
            return;
        }

        if (context == null) {
            // cache path is null. cache can not be used.
            LogUtil.d("Failed to initialize library.");
            throw new OcspParameterException("Failed to initialize library.");
        }

        // Initialize cache
        CacheUtil.init(context.getCacheDir());
        LogUtil.d("init() end");
    }

    /**
     * Initialisation state lives entirely in CacheUtil.
     */
    static boolean isInitialized() {
        return CacheUtil.isInitialized();
    }

    static boolean isPinningCertificatesEnabled() {
        return (sPinningCertificates != null);
    }

    /**
     * <p>
     * Initialize the resources required for verifying OCSP responses.
     * Must be called before call other methods.
     *
     * <p>
     * This method initializes the certificate pinning for Android OS versions
     * earlier than Nougat.
     * The pins set by this method will not be validated by this library on OS Nougat or later.
     *
     * @param context Context to use Only the Cache directory is reference.
     * @param resourceId XML resource id. Id of the information necessary for certificate pinning.
     * @throws OcspParameterException Thrown if the parameter is invalid.
     */
    public static void init(Context context, int resourceId) throws OcspParameterException {
        LogUtil.d("init() with PinningCertificates start");
        // Initialises the cache first, so the plain init rules hold even when pinning setup then
        // fails.
        init(context);
        synchronized(sLockPinning) {
            // Only the first call to reach this block creates the pinning set. Later calls keep it
            // and ignore their resourceId.
            if (sPinningCertificates == null) {
                sPinningCertificates = new PinningCertificates();
                try {
                    sPinningCertificates.init(context, resourceId);
                } catch (RuntimeException e) {
                    LogUtil.d("PinningCertificates initialization failed. " + e.getMessage());
                    throw new OcspParameterException("PinningCertificates initialization failed. " + e.getMessage());
                }
            } else {
                LogUtil.d("PinningCertificates instance already initialized.");
            }
        }
        LogUtil.d("init() with PinningCertificates end");
    }

    /**
     * Set socket timeout (in milliseconds) in connect to OCSP responder.
     * Connect timeout is 5 seconds (default).
     *
     * @param timeout Connect timeout. (Set 0 not to use timeout.)
     * @throws OcspParameterException Thrown if the parameter is invalid.
     */
    public static void setConnectTimeout(int timeout) throws OcspParameterException {
        LogUtil.d("setConnectTimeout() start");
        LogUtil.d("Timeout : " + timeout);
        // 0 means no timeout for both HttpURLConnection and Socket. The value applies to
        // connections opened after this call and is shared by all threads.
        if (timeout < 0) {
            LogUtil.d("Connect timeout must be zero or higher.");
            throw new OcspParameterException("Connect timeout must be zero or higher.");
        }
        sConnectTimeout = timeout;
        LogUtil.d("setConnectTimeout() end");
    }

    /**
     * Set read (socket receive buffer) timeout (in milliseconds) in connect to OCSP responder.
     * Read timeout is 5 seconds (default).
     *
     * @param timeout Read timeout. (Set 0 not to use timeout.)
     * @throws OcspParameterException Thrown if the parameter is invalid.
     */
    public static void setReadTimeout(int timeout) throws OcspParameterException {
        LogUtil.d("setReadTimeout() start");
        LogUtil.d("Timeout : " + timeout);
        if (timeout < 0) {
            LogUtil.d("Read timeout must be zero or higher.");
            throw new OcspParameterException("Read timeout must be zero or higher.");
        }
        sReadTimeout = timeout;
        LogUtil.d("setReadTimeout() end");
    }

    /**
     * Verify the specified URLs certificate by OCSP.
     * <br>
     * If the target URL is HTTPS, verify server certificate.
     * If the target URL is not HTTPS, skip verify and return STATUS_GOOD.
     *
     * @param targetUrl A string representation of URL of HTTPS server. (certificate verify target)
     * @param useCache true:Use OCSP response cache. (If a cache exists, no connection is made to the OCSP responder)
     *                 false:Do not use OCSP response cache.
     * @return Verify result. (STATUS_GOOD and STATUS_REVOKED or STATUS_UNKNOWN or STATUS_PIN_VERIFICATION_FAILED.)
     * @throws OcspParameterException Thrown if the parameter is invalid.
     * @throws OcspRequestException Thrown if a call/communication to OCSP responder has failed.
     * @throws OcspResponseException Thrown if the signature of OCSP response is invalid.
     */
    public static int verifyUrl(String targetUrl, boolean useCache) throws OcspParameterException,
            OcspRequestException, OcspResponseException {
        LogUtil.d("verifyUrl() start");
        int ret;
        LogUtil.d("Target URL : " + targetUrl);
        LogUtil.d("useCache : " + useCache);

        if (!isInitialized()) {
            // invalid state. this method cannot use.
            LogUtil.d("OcspUtil has not been initialized.");
            throw new OcspParameterException("OcspUtil has not been initialized.");
        }
        URL url;
        try {
            url = new URL(targetUrl);
        } catch (MalformedURLException e) {
            // url is malformed
            LogUtil.d("URL is malformed. " + e.getMessage());
            throw new OcspParameterException("URL is malformed.", e);
        }

        String protocol = url.getProtocol();
        if (!protocol.equals("https")) {
            // protocol is not HTTPS, skip verify.
            LogUtil.d("Target protocol is " + url.getProtocol() + ". Skip verify.");
            return STATUS_GOOD;
        }

        Certificate[] chain;
        try {
            chain = getServerCertificates(url);
        } catch (OcspRequestException e) {
            // On API 24 and above, a CertificateRevokedException anywhere in the cause chain
            // becomes STATUS_REVOKED. Every other failure is rethrown unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ExceptionUtil.containsCause(e, CertificateRevokedException.class)) {
                // The handshake itself reported a revoked certificate.
                LogUtil.d("CertificateRevokedException. " + e.getMessage());
                return STATUS_REVOKED;
            }
            throw e;
        }

        if (chain == null || chain.length == 0) {
            // Failed to get server certificates
            LogUtil.d("Failed to get server certificates. (chain is null or length 0)");
            throw new OcspRequestException("Failed to get server certificates. (chain is null or length 0)");
        }
        ret = verifyCert(chain, url.getHost(), useCache);
        LogUtil.d("verifyUrl() end");
        return ret;
    }

    private static Certificate[] getServerCertificates(URL url) throws OcspRequestException {
        // Tags only if the thread had no tag. isTagged records whether this call must clear it in
        // the finally block.
        boolean isTagged = setThreadStatsTagIfNeeded();

        Certificate[] ret = null;
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) url.openConnection();
            // Redirects are not followed, so the certificates come from the TLS session with this
            // host and not with a redirect target.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(sConnectTimeout);
            LogUtil.d("Get server certificates connect timeout : " + connection.getConnectTimeout());
            connection.setReadTimeout(sReadTimeout);
            LogUtil.d("Get server certificates read timeout : " + connection.getReadTimeout());

            LogUtil.d("Connect to server to get certificates. (HttpsURLConnection)");
            connection.connect();

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // On API level 14 and 15 the response code is fetched before reading the certificates.
                connection.getResponseCode();
            }

            //noinspection ConstantConditions
            ret = connection.getServerCertificates();
        } catch (IOException e) {
            // Failed to HttpsURLConnection.connect()
            LogUtil.d("Failed to get server certificates. " + e.getMessage());
            throw new OcspRequestException("Failed to get server certificates.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (isTagged) {
                clearThreadStatsTag();
            }
        }
        return ret;
    }

    /**
     * Verify server certificate by OCSP.
     * This method can only determine the revocation status of the peerCert
     * certificate that has the rootCert certificate as the parent.
     * Before using this method, you need to verify the child-parent relationship of the certificates.
     * In addition, the signature of the root certificate must be verified in advance.
     * (Such a certificate check is done internally by the HTTPS server certificate check in android.)
     *
     * @param peerCert Certificate target of verification.
     * @param rootCert The parent certificate of the certificate to verify. (generally root certificate)
     * @param useCache true:Use OCSP response cache. (If a cache exists, no connection is made to the OCSP responder)
     *                 false:Do not use OCSP response cache.
     * @return Verify result.
     *         (STATUS_GOOD and STATUS_REVOKED or STATUS_UNKNOWN)
     * @throws OcspParameterException Thrown if the parameter is invalid.
     * @throws OcspRequestException Thrown if a call/communication to OCSP responder has failed.
     * @throws OcspResponseException Thrown if the signature of OCSP response is invalid.
     */
    @Deprecated
    public static int verifyCert(X509Certificate peerCert, X509Certificate rootCert, boolean useCache)
            throws OcspParameterException, OcspRequestException, OcspResponseException {
        LogUtil.d("verifyCert() start");
        int ret;
        // Both certificates are dereferenced for logging before any other check, so neither may be
        // null.
        LogUtil.d("Issuer : " + rootCert.getSubjectX500Principal().getName());
        LogUtil.d("Target : " + peerCert.getSubjectX500Principal().getName());
        LogUtil.d("Target serial : " + peerCert.getSerialNumber().toString(16));
        LogUtil.d("useCache : " + useCache);

        if (!isInitialized()) {
            // Invalid state. this method cannot use.
            LogUtil.d("OcspUtil has not been initialized.");
            throw new OcspParameterException("OcspUtil has not been initialized.");
        }
        // check cache to avoid OCSP server load in case of cache
        String cacheKey = CacheUtil.generateCacheKey(peerCert);
        // A cached GOOD or REVOKED returns at once. Any other cache status, or a null key, falls
        // through to a live query even when useCache is true.
        if (useCache && cacheKey != null) {
            int cacheStatus = CacheUtil.verifyCertFromCache(cacheKey);
            if (cacheStatus == STATUS_GOOD) {
                LogUtil.d("verifyCert() end");
                return STATUS_GOOD;
            } else if (cacheStatus == STATUS_REVOKED) {
                LogUtil.d("verifyCert() end");
                return STATUS_REVOKED;
            }
            LogUtil.d("No valid cache found.");
        }

        String ocspServerUrlStr = getOcspServerUrl(peerCert);
        // A certificate without a responder URL is reported as GOOD, not UNKNOWN.
        if (ocspServerUrlStr == null) {
            // No OCSP responder URL, no verifiable target.
            LogUtil.d("No OCSP responder URL. Skip verify.");
            LogUtil.d("verifyCert() end");
            return STATUS_GOOD;
        }

        LogUtil.d("OCSP responder URL : " + ocspServerUrlStr);
        // generate request from only peer and issuer certificates
        OCSPReq request = generateOCSPRequest(peerCert, rootCert);

        // send request and get response
        OCSPResp response = sendOCSPRequest(request, ocspServerUrlStr);

        // check response
        ret = analyseResponse(response, rootCert.getPublicKey(), peerCert.getSerialNumber().toString(16), cacheKey);
        LogUtil.d("verifyCert() end");
        return ret;
    }

    /**
     * Verify server certificate by OCSP.
     * For the root certificate determination, certificates included in the android system KeyStore are used.
     *
     * <p>
     * Verify the SSLSocket certificate in handshake as shown below.
     * <pre>
     * SSLSocket socket = (SSLSocket) socketFactory.createSocket(...);
     * SSLSession ss = socket.getSession();
     * Certificate[] chain = ss.getPeerCertificates();
     * int ret = OcspUtil.verifyCert(chain, hostname, true);
     * </pre>
     *
     * <p>
     * The certificate pinning (SPKI SHA-256 pin) check is done when calling verifyCert()
     * on Android API level 23 or below.
     *
     * @param chain Array of certificate objects. Issuer-subject relationship is continuous. Root certificate shall be set in the last.
     * @param domainName Server domain name. (Only necessary to check the pinned certificate.)
     * @param useCache true:Use OCSP response cache. (If cache exists, do not connect to OCSP responder)
     *                 false:Do not use OCSP response cache.
     * @return Verify result.
     *         (STATUS_GOOD and STATUS_REVOKED or STATUS_UNKNOWN or STATUS_PIN_VERIFICATION_FAILED)
     * @throws OcspParameterException Thrown if the parameter is invalid.
     * @throws OcspRequestException Thrown if a call/communication to OCSP responder has failed.
     * @throws OcspResponseException Thrown if the signature of OCSP response is invalid.
     * @see javax.net.ssl.SSLSocket
     */
    public static int verifyCert(Certificate[] chain, String domainName, boolean useCache)
            throws OcspParameterException, OcspRequestException, OcspResponseException {
        LogUtil.d("verifyCert(chain) start");
        LogUtil.d("useCache : " + useCache);

        if (!isInitialized()) {
            // Invalid state. this method cannot use.
            LogUtil.d("OcspUtil has not been initialized.");
            throw new OcspParameterException("OcspUtil has not been initialized.");
        }

        if (chain == null || chain.length == 0) {
            // Certificate chain is null.
            LogUtil.d("Certificate chain is null or length 0.");
            throw new OcspParameterException("Certificate chain is null or length 0.");
        }

        List<X509Certificate> trustedChain = getTrustedChain(chain);
        if (trustedChain == null) {
            // Failed to get root certificate
            LogUtil.d("Failed to generate certificate chain.");
            return STATUS_UNKNOWN;
        }

        // chainの最後の証明書はルートCAの自己署名証明書(信頼できることが既に証明済のため検証はスキップ)
        int ret = STATUS_GOOD;
        // Each certificate is checked with the next one as its issuer, and the loop stops at the
        // first result other than STATUS_GOOD. The last element, the store root, is never checked
        // itself. For [leaf, intermediate, root] this makes two OCSP checks: (leaf, intermediate)
        // and (intermediate, root).
        for (int i = 0; i < trustedChain.size() - 1 && ret == STATUS_GOOD; i++) {
            ret = verifyCert(trustedChain.get(i), trustedChain.get(i + 1), useCache);
        }

        // Pins are checked only after every revocation check returned GOOD, only when
        // init(context, resourceId) was used, and only when a host name is given. A revoked or
        // unknown result is never replaced by the pin result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && domainName != null && sPinningCertificates != null && ret == STATUS_GOOD) {
            // on Android API level 23 or below, check that SPKI SHA-256 pin matches.
            boolean checkPinsResult = checkPins(trustedChain, domainName);
            if (!checkPinsResult) {
                LogUtil.d("Pin verification failed");
                ret = STATUS_PIN_VERIFICATION_FAILED;
            }
        }

        LogUtil.d("verifyCert(chain) end");
        return ret;
    }

    /**
     * Verify that the SPKI SHA-256 pin set in the XML file matches the certificate chain.
     * If pinning certificates are not initialized or domainName is null, the check is skipped and true is returned.
     *
     * <p>
     * Checking whether or not a certificate is revoked is not done (pin check only).
     * @param trustedChain Generated certificate chain by getTrustedChain() (OcspUtil internal use method).
     * @param domainName Server domain name.
     * @return true:Certificate validation succeeded or skipped. false:Certificate validation failed.
     * @throws OcspParameterException Thrown if the pin check fails with a runtime error.
     */
    static boolean checkPins(List<X509Certificate> trustedChain, String domainName)
            throws OcspParameterException {
        LogUtil.d("checkPins start.");
        boolean ret;
        if (domainName == null || sPinningCertificates == null) {
            LogUtil.d("Pinning certificates is disabled or no hostname found. Skip checkPins.");
            return true;
        }

        // A RuntimeException from the pin check reaches callers as OcspParameterException.
        try {
            ret = sPinningCertificates.checkPins(trustedChain, domainName);
        } catch (RuntimeException e) {
            throw new OcspParameterException(e.getMessage());
        }
        LogUtil.d("checkPins end. ret : " + ret);
        return ret;
    }

    /**
     * Builds the subject-DN-to-alias map once, under sLockCert. On any load failure the map is
     * reset to null, so the next caller retries from scratch. When two store entries share a
     * subject DN, the later alias replaces the earlier one.
     */
    private static void ensureCertNameMapGenerated() {
        synchronized (sLockCert) {
            if (sCertNameMap == null) {
                sCertNameMap = new HashMap<String, String>();
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        // android 4.0 or above
                        sKeyStore = KeyStore.getInstance(CA_PROVIDER_NAME_AFTER_ICS);
                        //noinspection ConstantConditions
                        sKeyStore.load(null, null);
                    } else {
                        // android 3.x or below
                        sKeyStore = KeyStore.getInstance(CA_PROVIDER_NAME_BEFORE_HONEYCOMB);
                        // Below API 14 the BKS store file path comes from the
                        // javax.net.ssl.trustStore property, with KEYSTORE_PATH_DEFAULT when it is
                        // unset.
                        String path = System.getProperty(KEYSTORE_PATH_PROPERTY_NAME);
                        if (path == null) {
                            LogUtil.d("TrustStore path not found. set default.");
                            path = KEYSTORE_PATH_DEFAULT;
                        }
                        LogUtil.d("TrustStore path : " + path);
                        //noinspection ConstantConditions
                        sKeyStore.load(new FileInputStream(path), null);
                    }
                    Enumeration<String> aliases = sKeyStore.aliases();
                    LogUtil.d("Load root certificate list ...");
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        X509Certificate cert = (X509Certificate)sKeyStore.getCertificate(alias);
                        String dn = cert.getSubjectX500Principal().getName();
                        dn = dn.replaceAll(DN_REPLACE_FROM, DN_REPLACE_TO);
                        sCertNameMap.put(dn, alias);
                        LogUtil.d("  " + dn);
                    }
                } catch (KeyStoreException e) {
                    LogUtil.d("Failed to get root certificate. KeyStoreException : " + e.getMessage());
                    sCertNameMap = null;
                } catch (CertificateException e) {
                    LogUtil.d("Failed to get root certificate. CertificateException : " + e.getMessage());
                    sCertNameMap = null;
                } catch (NoSuchAlgorithmException e) {
                    LogUtil.d("Failed to get root certificate. NoSuchAlgorithmException : " + e.getMessage());
                    sCertNameMap = null;
                } catch (IOException e) {
                    LogUtil.d("Failed to get root certificate. IOException : " + e.getMessage());
                    sCertNameMap = null;
                }
            }
        }
    }

    /**
     * Walks the presented chain in order, adding each certificate, and stops at the first one
     * whose issuer DN names a certificate in the system store. That store certificate is appended
     * last. For example, [leaf, intermediate] with the intermediate's issuer in the store gives
     * [leaf, intermediate, root]. If the leaf's issuer is already in the store, the result is
     * [leaf, root] and the intermediate is dropped. Returns null when no issuer is found, which
     * verifyCert reports as STATUS_UNKNOWN. Every element must be an X509Certificate, or the cast
     * throws ClassCastException.
     */
    static List<X509Certificate> getTrustedChain(Certificate[] chain) {
        List<X509Certificate> trustedChain = new ArrayList<X509Certificate>();

        for (Certificate targetCert : chain) {
            trustedChain.add((X509Certificate) targetCert);
            X509Certificate rootCert;
            rootCert = getRootCertificate((X509Certificate) targetCert);
            if (rootCert != null) {
                LogUtil.d("Root certificate found. DN : " + rootCert.getSubjectX500Principal().getName());
                trustedChain.add(rootCert);
                return trustedChain;
            }
        }
        return null;
    }

    /**
     * A store certificate is matched only by its subject DN equalling the target's issuer DN. Both
     * DNs go through the same DN_REPLACE_FROM rewrite, so the map keys and the lookup key must
     * keep using the same rewrite.
     */
    private static X509Certificate getRootCertificate(X509Certificate targetCert) {
        String targetDN = targetCert.getIssuerX500Principal().getName();
        targetDN = targetDN.replaceAll(DN_REPLACE_FROM, DN_REPLACE_TO);
        String alias;
        ensureCertNameMapGenerated();
        if (sCertNameMap != null && sKeyStore != null) {
            try {
                alias = sCertNameMap.get(targetDN);
                if (alias != null) {
                    return (X509Certificate)sKeyStore.getCertificate(alias);
                }
            } catch (KeyStoreException e) {
                LogUtil.d("Failed to get root certificate. KeyStoreException : " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Builds a one-entry request whose CertID holds SHA-1 hashes of the issuer's name and public
     * key plus the target serial. Any failure, including a missing SHA1 digest, becomes
     * OcspRequestException.
     */
    private static OCSPReq generateOCSPRequest(X509Certificate cert, X509Certificate intCert) throws OcspRequestException {
        OCSPReq request;
        try {
            OCSPReqBuilder gen = new OCSPReqBuilder();
            CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                    new X509CertificateHolder(intCert.getEncoded()), cert.getSerialNumber());
            gen.addRequest(id);
            request = gen.build();
        } catch (Exception e) {
            LogUtil.d("Failed to generate OCSP request. " + e.getMessage());
            throw new OcspRequestException("Failed to generate OCSP request. ", e);
        }
        return request;
    }

    // Sends the OCSP request through HttpURLConnection.
    private static OCSPResp sendOCSPRequestWithUrlConnection(OCSPReq request, String uri) throws OcspRequestException {
        HttpURLConnection connection = null;
        boolean isTagged = setThreadStatsTagIfNeeded();

        try {
            URL url = new URL(uri);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty("Content-Type", "application/ocsp-request");
            connection.setRequestProperty("Accept", "application/ocsp-response");
            connection.setDoOutput(true);
            connection.setConnectTimeout(sConnectTimeout);
            LogUtil.d("OCSP request connect timeout : " + connection.getConnectTimeout());
            connection.setReadTimeout(sReadTimeout);
            LogUtil.d("OCSP request read timeout : " + connection.getReadTimeout());

            LogUtil.d("Send OCSP request.");
            // send request
            DataOutputStream os = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));

            os.write(request.getEncoded());
            os.flush();
            os.close();
            // read response
            LogUtil.d("OCSP response responseCode : " + connection.getResponseCode());
            LogUtil.d("OCSP response Content-Length : " + connection.getContentLength());
            LogUtil.d("OCSP response Content-Type : " + connection.getContentType());
            // Any code but 200 throws before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // http error
                LogUtil.d("Failed to send OCSP request. response code : " + connection.getResponseCode());
                throw new OcspRequestException("Failed to send OCSP request. response code : " + connection.getResponseCode());
            }

            InputStream is = connection.getInputStream();
            ByteArrayOutputStream byteResponse = new ByteArrayOutputStream();
            byte[] buf;
            int readBytes;
            // Reads to end of stream, at most RESPONSE_BUFFER_SIZE (4096) bytes per read, so the
            // Content-Length header is never relied on.
            while(true) {
                buf = new byte[RESPONSE_BUFFER_SIZE];
                readBytes = is.read(buf);
                if (readBytes < 0) {
                    break;
                }
                byteResponse.write(buf, 0, readBytes);
            }
            is.close();
            // A body that does not parse as an OCSP response raises IOException, which the catch
            // below reports as OcspRequestException.
            OCSPResp response = new OCSPResp(byteResponse.toByteArray());
            LogUtil.d("OCSP response status : " + response.getStatus());
            return response;
        } catch (IOException e) {
            // failed to send request
            LogUtil.d("Failed to send OCSP request. " + e.getMessage());
            throw new OcspRequestException("Failed to send OCSP request.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (isTagged) {
                clearThreadStatsTag();
            }
        }
    }

    private static int analyseResponse(OCSPResp response, PublicKey rootKey, String targetSerial, String cacheKey)
            throws OcspResponseException {
        // Any status other than 0 (successful) means the responder sent no signed body, for
        // example malformedRequest or tryLater, so there is nothing to verify.
        if (response.getStatus() != OCSPResp.SUCCESSFUL) {
            // an exception response.
            LogUtil.d("OCSP response exception found. Status : " + response.getStatus());
            throw new OcspResponseException("OCSP response exception found. Status : " + response.getStatus());
        }

        try {
            BasicOCSPResp basicResponse = (BasicOCSPResp) response.getResponseObject();
            boolean result = false;
            X509CertificateHolder[] certs;
            certs = basicResponse.getCerts();

            // With embedded certificates, the signature counts only if one certificate both passes
            // isAuthorizedResponder and verifies it. A certificate that verifies the signature but
            // is not authorized is skipped.
            if (certs.length != 0) {
                // certificates are included in the OCSP response signature
                for (X509CertificateHolder cert : certs) {
                    // try to verify signature with each included certificate issued for OCSP signing by the issuer
                    if (isAuthorizedResponder(cert, rootKey)
                            && basicResponse.isSignatureValid(verifierProviderBuilder().build(cert))) {
                        // signature success
                        result = true;
                        break;
                    }
                }
            } else {
                // certificates are not included in the OCSP response signature
                if (basicResponse.isSignatureValid(verifierProviderBuilder().build(rootKey))) {
                    // signature success
                    result = true;
                }
            }

            if (!result) {
                // an exception response.
                LogUtil.d("OCSP response signature is incorrect.");
                throw new OcspResponseException("OCSP response signature is incorrect.");
            }

            SingleResp[] responses = basicResponse.getResponses();
            SingleResp targetResponse = null;
            if (responses != null && responses.length != 0) {
                if (responses.length == 1) {
                    // one target DN, check serial.
                    targetResponse = responses[0];
                    // Serials are compared as the hex strings both sides get from
                    // BigInteger.toString(16). Callers must pass targetSerial in that same form,
                    // which has no leading zeros.
                    if (!targetSerial.equals(targetResponse.getCertID().getSerialNumber().toString(16))) {
                        LogUtil.d("No valid OCSP response found.");
                        throw new OcspResponseException("No valid OCSP response found.");
                    }
                } else {
                    // find response which match target serial
                    LogUtil.d("Number of OCSP responses : " + responses.length);
                    // With several single responses, the first one whose serial matches is used
                    // and the rest are ignored.
                    for (SingleResp singleResponse : responses) {
                        if (targetSerial.equals(singleResponse.getCertID().getSerialNumber().toString(16))) {
                            targetResponse = singleResponse;
                            break;
                        }
                    }
                    if (targetResponse == null) {
                        LogUtil.d("No valid OCSP response found.");
                        throw new OcspResponseException("No valid OCSP response found.");
                    }
                }
            } else {
                // No response
                LogUtil.d("No OCSP response found.");
                throw new OcspResponseException("No OCSP response found.");
            }

            LogUtil.d("OCSP response target certificate serial number : " + targetResponse.getCertID().getSerialNumber().toString(16));
            Date thisUpdate = targetResponse.getThisUpdate();
            LogUtil.d("thisUpdate : " + thisUpdate.toString());
            Date nextUpdate = targetResponse.getNextUpdate();
            if (nextUpdate != null) {
                LogUtil.d("nextUpdate : " + nextUpdate.toString());
            } else {
                LogUtil.d("nextUpdate : not set");
            }

            int ret;
            // Identity comparison with the library's GOOD constant. A status that is neither good
            // nor revoked returns STATUS_UNKNOWN before the cache write, so unknown results are
            // never cached.
            if (targetResponse.getCertStatus() == CertificateStatus.GOOD) {
                LogUtil.d("OCSP status : GOOD");
                ret = OcspUtil.STATUS_GOOD;
            } else if (targetResponse.getCertStatus() instanceof RevokedStatus) {
                LogUtil.d("OCSP status : Revoked");
                ret = OcspUtil.STATUS_REVOKED;
            } else {
                LogUtil.d("OCSP status : " + targetResponse.getCertStatus());
                return OcspUtil.STATUS_UNKNOWN;
            }

            // only GOOD and REVOKED results are cached
            CacheUtil.createCache(cacheKey, ret, thisUpdate, nextUpdate);
            return ret;
        } catch (CertificateException | OperatorCreationException e) {
            // signature verification failed
            LogUtil.d("Failed to validate OCSP response signature. " + e.getMessage());
            throw new OcspResponseException("Failed to validate OCSP response signature.", e);
        } catch (OCSPException e) {
            // OCSP response is incorrect or signature is incorrect.
            LogUtil.d("OCSP response is not valid or signature validation failed. " + e.getMessage());
            throw new OcspResponseException("OCSP response is not valid or signature validation failed.", e);
        }
    }

    /**
     * A null PROVIDER_NAME leaves the builder on the default provider.
     */
    private static JcaContentVerifierProviderBuilder verifierProviderBuilder() {
        JcaContentVerifierProviderBuilder builder = new JcaContentVerifierProviderBuilder();
        return PROVIDER_NAME == null ? builder : builder.setProvider(PROVIDER_NAME);
    }

    /**
     * The issuer's own key is accepted at once. Any other certificate must be a delegated
     * responder: it carries the OCSP-signing extended key usage (1.3.6.1.5.5.7.3.9), is within its
     * validity period now, and is signed by the issuer key. Failures return false instead of
     * throwing, so the caller moves on to the next embedded certificate.
     */
    private static boolean isAuthorizedResponder(X509CertificateHolder holder, PublicKey issuerKey) {
        try {
            X509Certificate responderCert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(holder.getEncoded()));
            if (responderCert.getPublicKey().equals(issuerKey)) {
                return true;
            }
            List<String> extendedKeyUsage = responderCert.getExtendedKeyUsage();
            if (extendedKeyUsage == null || !extendedKeyUsage.contains(OCSP_SIGNING_OID)) {
                LogUtil.d("OCSP responder certificate is not authorized for OCSP signing.");
                return false;
            }
            // checkValidity and verify throw GeneralSecurityException subclasses, which the catch
            // below turns into false.
            responderCert.checkValidity();
            responderCert.verify(issuerKey);
            return true;
        } catch (GeneralSecurityException | IOException e) {
            LogUtil.d("OCSP responder certificate is not issued by the issuer. " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the OCSP responder URI from the authority information access extension. It returns
     * null when the extension is absent, unreadable or has no OCSP entry, and verifyCert then
     * reports STATUS_GOOD without contacting any responder.
     */
    private static String getOcspServerUrl(X509Certificate cert) {
        // Retrieve the DER encoded AIA field of the x509 certificate.
        byte[] aiaBytes =
                cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (aiaBytes == null) {
            LogUtil.d("Certificate doesn't have authority information access points.");
            return null;
        }

        // Convert a DER encoded AIA field into a ASN1 object.
        AuthorityInformationAccess aia;
        try {
            // getExtensionValue returns the value still wrapped in a DER OCTET STRING, so it is
            // unwrapped once here and the inner bytes are parsed again as the access SEQUENCE.
            DEROctetString oct = (DEROctetString)(new ASN1InputStream(aiaBytes).readObject());
            ASN1Sequence asn1Seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(oct.getOctets()));
            aia = AuthorityInformationAccess.getInstance(asn1Seq);
        } catch (IOException e) {
            LogUtil.d("Cannot read authority information access points.");
            return null;
        }

        // Iterate over the ASN1 access descriptions looking for a OCSP responder access description.
        AccessDescription[] descriptions = aia.getAccessDescriptions();
        // The first description with a URI location and the OCSP access method wins. CA-issuers
        // entries and non-URI locations are skipped.
        for (AccessDescription description : descriptions) {
            GeneralName location = description.getAccessLocation();
            if (location.getTagNo() != GeneralName.uniformResourceIdentifier) {
                continue;
            }
            if (X509ObjectIdentifiers.ocspAccessMethod.getId().equals(description.getAccessMethod().getId())) {

                DERIA5String str = DERIA5String.getInstance(location.getName());
                return str.getString();
            }
        }
        LogUtil.d("Cannot find OCSP responder URL from certificate.");
        return null;
    }

    /**
     * Delete the OCSP response cache file.
     */
    public static void deleteCache() {
        LogUtil.d("deleteCache() start");
        // Before init there is no cache location, so this returns quietly instead of throwing.
        if (!isInitialized()) {
            LogUtil.d("OcspUtil has not been initialized. No cache file deleted.");
            return;
        }
        CacheUtil.deleteCache();
        LogUtil.d("deleteCache() end");
    }

    private static OCSPResp sendOCSPRequest(OCSPReq request, String uri) throws OcspRequestException {
        OCSPResp response = null;
        Socket socket = null;
        boolean isTagged = false;

        try {
            String accessURL = uri;
            // At most REDIRECT_LIMIT (20) requests are sent. If every hop answers with a redirect,
            // the loop ends with response still null and the check after the finally block throws.
            for(int redirectCount = 0; redirectCount < REDIRECT_LIMIT; redirectCount++){
                URL url = new URL(accessURL);
                int port;
                String path;

                // The raw socket is used only on API 23 and above, when the app's network security
                // policy forbids cleartext and the responder URL is not https; every other case
                // goes through HttpURLConnection. The test is redone on each hop, so a redirect to
                // an https responder leaves the loop through the else branch.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                    !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted() &&
                    !"https".equals(url.getProtocol())) {
                    // Android 6.0 or above and http access and cleartext traffic is not permitted.
                    LogUtil.d("OCSP request send by socket");
                    // getPort() returns -1 when the URL has no explicit port, so the HTTP default
                    // 80 is used.
                    port = url.getPort();
                    path = url.getPath();
                    if (port == -1) {
                        port = 80;
                    }

                    // An empty path would leave the request line without a target, so "/" is sent
                    // instead.
                    if (path == null || path.equals("")) {
                        path = "/";
                    }

                    // Later hops find the tag this method already set, so the call returns false
                    // there. OR-ing keeps isTagged true, and the finally block clears the tag
                    // exactly once. The call sits left of || so it runs on every hop.
                    isTagged = setThreadStatsTagIfNeeded() || isTagged;

                    InetSocketAddress sockaddr = new InetSocketAddress(url.getHost(), port);
                    socket = new Socket();
                    socket.connect(sockaddr, sConnectTimeout);
                    socket.setSoTimeout(sReadTimeout);

                    // Create a stream to send and receive
                    DataOutputStream os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                    DataInputStream is = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

                    // send a post
                    os.writeBytes("POST " + path + " HTTP/1.1" +"\r\n");
                    os.writeBytes("Content-Type: application/ocsp-request\r\n");
                    os.writeBytes("Accept: application/ocsp-response\r\n");
                    // Must equal the exact DER length of the body written below, since the body is
                    // sent without chunked encoding.
                    os.writeBytes("Content-Length: " + request.getEncoded().length + "\r\n");
                    os.writeBytes("User-Agent: " + USER_AGENT + "\r\n");
                    // HTTP/1.1 requires a Host header. Only the host name is sent, without the
                    // port.
                    os.writeBytes("Host: " + url.getHost() + "\r\n");
                    os.writeBytes("\r\n");
                    os.write(request.getEncoded());

                    os.flush();
                    // The streams and socket are closed right below, so everything read later from
                    // responseParser (status code, redirect URL, body) must already be held by the
                    // parser once it is constructed.
                    HttpResponseParser responseParser = new HttpResponseParser(is);

                    os.close();
                    is.close();
                    socket.close();

                    switch(responseParser.getResponseCode()) {
                    // Only 300, 301, 302 and 303 are followed. 307, 308 and every other code
                    // except 200 fall to the default branch and throw.
                    case HttpURLConnection.HTTP_MULT_CHOICE:
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                        // Redirect case.
                        accessURL = responseParser.getRedirectURL();
                        if (accessURL == null) {
                            // Redirect URL is null. Unknown.
                            LogUtil.d("Failed to send OCSP request. response code : " + responseParser.getResponseCode());
                            throw new OcspRequestException("Failed to send OCSP request. response code : " + responseParser.getResponseCode());
                        }
                        break;

                    case HttpURLConnection.HTTP_OK:
                        response = new OCSPResp(responseParser.getContentBytes());
                        break;

                    default:
                        // http error
                        LogUtil.d("Failed to send OCSP request. response code : " + responseParser.getResponseCode());
                        throw new OcspRequestException("Failed to send OCSP request. response code : "
                                + responseParser.getResponseCode());
                    }
                    // A redirect leaves response null, so the loop goes on with the new accessURL;
                    // a 200 sets it and ends the loop.
                    if (response != null) {
                        break;
                    }
                } else {
                    // Android 5.1 or below, https, or http with cleartext traffic permitted
                    LogUtil.d("OCSP request send by HttpURLConnection");
                    return sendOCSPRequestWithUrlConnection(request, accessURL);
                }
            }
        } catch (IOException e) {
            // failed to send request
            LogUtil.d("Failed to send OCSP request. " + e.getMessage());
            throw new OcspRequestException("Failed to send OCSP request.", e);
        } finally {
            // Closes the last hop's socket when an exception skipped the close inside the loop.
            // Closing an already closed Socket has no effect.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    LogUtil.d("Failed to socket close. " + e.getMessage());
                }
            }
            if (isTagged) {
                clearThreadStatsTag();
            }
        }
        // If the redirection limit is exceeded
        if (response == null) {
            LogUtil.d("Redirect count limit over");
            throw new OcspRequestException("Failed to send OCSP request. " + "Redirect count limit over");
        }
        return response;
    }

    /**
     * Treats -1 as "no tag set" and only then tags with 0. It returns true so the caller knows it
     * owns the tag and must call clearThreadStatsTag. A tag the thread already had is left
     * untouched.
     */
    private static boolean setThreadStatsTagIfNeeded() {
        // Tag the thread's traffic only if no tag is set yet
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH && TrafficStats.getThreadStatsTag() == -1) {
            TrafficStats.setThreadStatsTag(0);
            return true;
        }
        return false;
    }

    /**
     * Uses the same API guard as setThreadStatsTagIfNeeded, so every set has a matching clear.
     */
    private static void clearThreadStatsTag() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            TrafficStats.clearThreadStatsTag();
        }
    }

    private static String toHumanReadableAscii(@NonNull String s) {
        int n = s.length();
        for (int i = 0; i < n; ) {
            int c = s.codePointAt(i);
            if (c > 0x1f && c < 0x7f) {
                i += Character.charCount(c);
                continue;
            }
            StringBuilder buffer = new StringBuilder();
            // Copies the prefix already found printable, so the inner loop starts at the first
            // code point that needs replacing.
            buffer.append(s, 0, i);
            for (int j = i; j < n; j += Character.charCount(c)) {
                c = s.codePointAt(j);
                buffer.appendCodePoint(c > 0x1f && c < 0x7f ? c : '?');
            }
            return buffer.toString();
        }
        return s;
    }
}
