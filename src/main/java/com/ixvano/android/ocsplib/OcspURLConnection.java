package com.ixvano.android.ocsplib;

import android.annotation.SuppressLint;
import android.os.Build;

import com.ixvano.android.ocsplib.exception.OcspLibraryException;
import com.ixvano.android.ocsplib.exception.OcspParameterException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Provides the function of OCSP check.
 * 
 * 
 */
@SuppressLint("NewApi")
public class OcspURLConnection {

    /**
     * Flag for not doing OCSP check
     */
    public static final int FLAG_NO_OCSP_CHECK = 1;

    /**
     * Flag for ignoring OCSP error
     */
    public static final int FLAG_IGNORE_OCSP_ERROR = 2;

    /**
     * Default value for flag (internal)
     */
    private static final int FLAG_DEFAULT = 0;

    /**
     * US: SSLSocketFactory instance for OCSP with cache
     */
    private static SSLSocketFactory sSocketFactoryWithCache = null;

    /**
     * US: SSLSocketFactory instance for OCSP with cache (for ignoring OCSP error)
     */
    private static SSLSocketFactory sSocketFactoryWithCacheIgnoreError = null;

    /**
     * US: SSLSocketFactory instance for OCSP without cache
     */
    private static SSLSocketFactory sSocketFactoryWithoutCache = null;

    /**
     * US: SSLSocketFactory instance for OCSP without cache (for ignoring OCSP error)
     */
    private static SSLSocketFactory sSocketFactoryWithoutCacheIgnoreError = null;

    /**
     * US: Lock object for sSocketFactory
     */
    private static final Object sLockSocketFactory = new Object();

    /**
     * US: HostnameVerifier instance
     */
    private static HostnameVerifier sHostnameVerifier = null;

    /**
     * US: Lock object for sHostnameVerifier
     */
    private static final Object sLockHostnameVerifier = new Object();

    /**
     * HttpURLConnection object
     */
    private final HttpURLConnection mUrlConnection;

    /**
     * Flag to use cache
     */
    private boolean mIsUseCache = true;

    /**
     * Creates instance
     * 
     * @param conn
     *            Instance of URLConnection object
     */
    public OcspURLConnection(HttpURLConnection conn) {
        // Set connection
        mUrlConnection = conn;
    }

    /**
     * Sets to use OCSP cache.
     * 
     * @param isUseCache
     */
    public void setUseCache(boolean isUseCache) {
        LogUtil.d("setUseCache() start");
        LogUtil.d("useCache : " + isUseCache);

        // Set flag
        mIsUseCache = isUseCache;

        LogUtil.d("setUseCache() end");
    }

    /**
     * Begins connection with OCSP check.
     * 
     * @throws IOException
     * @see java.net.URLConnection.connect()
     */
    public void connect() throws IOException {
        // OCSP check is performed by default.
        connect(FLAG_DEFAULT);
    }

    /**
     * Begins connection with OCSP check.
     * 
     * @param flag
     *            Flags for OcspURLConnection. (OcspURLConnection.FLAG_***)
     * @throws IOException
     * @see java.net.URLConnection.connect()
     */
    public void connect(int flag) throws IOException {
        LogUtil.d("connect() start");
        // Flags are compared with ==, not tested as bits, so a combined value such as
        // FLAG_NO_OCSP_CHECK | FLAG_IGNORE_OCSP_ERROR (3) gets the default behaviour: OCSP is
        // checked and errors are not ignored.
        LogUtil.d("flag : " + flag);

        // Confirm OCSP library is initialized
        if (!OcspUtil.isInitialized()) {
            // This check runs before the flag is read, so even FLAG_NO_OCSP_CHECK throws here when
            // OcspUtil is not initialized.
            LogUtil.d("OcspUtil has not been initialized.");
            throw new SSLPeerUnverifiedException("OcspUtil has not been initialized.");
        }

        // Do nothing if FLAG_NO_OCSP_CHECK is set
        if (flag == FLAG_NO_OCSP_CHECK) {
            LogUtil.d("FLAG_NO_OCSP_CHECK found. Skip OCSP check.");
        } else {
            // Check the connection is HTTPS
            if (mUrlConnection instanceof HttpsURLConnection) {
                // mIsUseCache is read here at connect time, so setUseCache must be called before
                // connect to take effect.
                try {
                    // Set socket factory
                    ((HttpsURLConnection) mUrlConnection).setSSLSocketFactory(getSSLSocketFactory(mIsUseCache, flag));

                    // Set HostnameVerifier for certificate pinning when SDK < 24
                    if (OcspUtil.isPinningCertificatesEnabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        // Wrap default HostnameVerifier
                        // Verify host name first, then check certificate pins
                        ((HttpsURLConnection) mUrlConnection).setHostnameVerifier(getHostNameVerifier());
                    }
                } catch (GeneralSecurityException e) {
                    LogUtil.d("Failed to create socket factory. " + e.getMessage());

                    // Throw exception unless FLAG_IGNORE_OCSP_ERROR is set
                    if (flag != FLAG_IGNORE_OCSP_ERROR) {
                        throw new SSLPeerUnverifiedException("Failed to create socket factory. " + e.getMessage());
                    }

                    // The connection keeps its previous socket factory, so it connects without the
                    // OCSP check.
                    LogUtil.d("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
                }
            } else {
                // Plain HTTP gets no socket factory or OCSP check and connects as is.
                LogUtil.d("Connection is HTTP.");
            }
        }

        // Connect to server
        LogUtil.d("Connect to server...");
        // The TLS handshake, and so the trust manager and OCSP checks, happen during this call.
        mUrlConnection.connect();

        LogUtil.d("connect() end");
    }

    /**
     * Gets SSLSocketFactory instance created by SSLContext.
     * 
     * @param isUseCache
     *            Flag to enable OCSP cache
     * @param flag
     *            Flag for error handling
     * @return SSLSocketFactory instance
     * @throws GeneralSecurityException
     */
    private SSLSocketFactory getSSLSocketFactory(boolean isUseCache, int flag) throws GeneralSecurityException {
        synchronized (sLockSocketFactory) {
            // There are four cached factories, keyed by the cache setting and by whether flag
            // equals FLAG_IGNORE_OCSP_ERROR. Every other flag value shares the non-ignoring
            // factory.
            if (isUseCache) {
                if (flag == FLAG_IGNORE_OCSP_ERROR) {
                    // Create instance if it is null
                    if (null == sSocketFactoryWithCacheIgnoreError) {
                        // If creation throws, the field stays null, so the next call tries again.
                        // A factory once created is reused for the life of the process.
                        sSocketFactoryWithCacheIgnoreError = createSSLSocketFactory(isUseCache, flag);
                    }
                    return sSocketFactoryWithCacheIgnoreError;
                } else {
                    // Create instance if it is null
                    if (null == sSocketFactoryWithCache) {
                        sSocketFactoryWithCache = createSSLSocketFactory(isUseCache, flag);
                    }
                    return sSocketFactoryWithCache;
                }
            } else {
                if (flag == FLAG_IGNORE_OCSP_ERROR) {
                    // Create instance if it is null
                    if (null == sSocketFactoryWithoutCacheIgnoreError) {
                        sSocketFactoryWithoutCacheIgnoreError = createSSLSocketFactory(isUseCache, flag);
                    }
                    return sSocketFactoryWithoutCacheIgnoreError;
                } else {
                    // Create instance if it is null
                    if (null == sSocketFactoryWithoutCache) {
                        sSocketFactoryWithoutCache = createSSLSocketFactory(isUseCache, flag);
                    }
                    return sSocketFactoryWithoutCache;
                }
            }
        }
    }

    /**
     * Creates SSLSocketFactory instance
     * 
     * @param isUseCache
     *            Flag for OCSP cache
     * @param flag
     *            Flag for ignoring OCSP error
     * @return SSLSocketFactory instance
     * @throws GeneralSecurityException
     */
    private SSLSocketFactory createSSLSocketFactory(boolean isUseCache, int flag) throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        TrustManager[] tms;
        // Before Android N the plain X509TrustManager is used. From N on, the extended manager is
        // used so that checks can be tied to the socket.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            tms = new TrustManager[] { X509TrustManagerUtil.createTrustManager(isUseCache, flag) };
        } else {
            tms = new TrustManager[] { X509ExtendedTrustManagerUtil.createTrustManager(isUseCache, flag) };
        }
        // With no key managers the client offers no certificate of its own.
        sslContext.init(null, tms, new SecureRandom());

        // Create SSLSocketFactory
        return sslContext.getSocketFactory();
    }

    /**
     * Gets HostnameVerifier instance
     * 
     * @return HostnameVerifier instance
     */
    private HostnameVerifier getHostNameVerifier() {
        synchronized (sLockHostnameVerifier) {
            // Create instance if it is NULL
            if (null == sHostnameVerifier) {
                // A single verifier is shared by all connections. It is only installed before
                // Android N when pinning is enabled.
                sHostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession sslSession) {
                        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                        // The standard host name check runs first, and pins are checked only if it
                        // passes.
                        boolean status = hv.verify(hostname, sslSession);

                        if (status) {
                            try {
                                // Create trust chain
                                Certificate[] certificates = sslSession.getPeerCertificates();
                                List<X509Certificate> trustedChain = OcspUtil.getTrustedChain(certificates);
                                // A chain that cannot be built is rejected rather than passed
                                // without a pin check.
                                if (null == trustedChain) {
                                    LogUtil.d("Failed to generate certificate chain.");
                                    return false;
                                }

                                // Check certificate pins
                                status = OcspUtil.checkPins(trustedChain, hostname);
                            } catch (SSLPeerUnverifiedException e) {
                                // Any failure to read certificates or check pins rejects the host.
                                LogUtil.d("Failed to get certificates from server.");
                                status = false;
                            } catch (OcspParameterException e) {
                                LogUtil.d("Failed to check pinning certificates.");
                                status = false;
                            }
                        }

                        return status;
                    }
                };
            }
            return sHostnameVerifier;
        }
    }

    /**
     * Utility class for X509ExtendedTrustManager
     * 
     */
    private static final class X509ExtendedTrustManagerUtil {

        /**
         * Creates X509ExtendedTrustManager instance with OCSP check
         * 
         * @param isUseCache
         *            Flag to enable OCSP cache
         * @param flag
         *            Flag for error handling
         * @return X509ExtendedTrustManager instance
         * @throws GeneralSecurityException
         */
        private static X509ExtendedTrustManager createTrustManager(final boolean isUseCache, final int flag)
                throws GeneralSecurityException {
            final X509ExtendedTrustManager defaultTrustManager = createDefaultTrustManager();

            return new X509ExtendedTrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
                        throws CertificateException {
                    defaultTrustManager.checkClientTrusted(chain, authType, socket);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
                        throws CertificateException {
                    // The default chain validation runs first and throws on failure whatever the
                    // flag is, so OCSP is only asked about chains the platform already trusts.
                    defaultTrustManager.checkServerTrusted(chain, authType, socket);

                    int status;
                    try {
                        // Execute OCSP check
                        status = OcspUtil.verifyCert(chain, null, isUseCache);
                    } catch (OcspLibraryException e) {
                        LogUtil.d("Failed to verify server certificate. " + e.getMessage());

                        // Throw exception unless FLAG_IGNORE_OCSP_ERROR is set
                        if (flag != FLAG_IGNORE_OCSP_ERROR) {
                            throw new CertificateException("Failed to verify server certificate. (" + e.getMessage()
                                    + ")", e);
                        }

                        // The OCSP result is treated as success, but the default chain validation
                        // above has already passed.
                        LogUtil.d("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");

                        // Treat as success when FLAG_IGNORE_OCSP_ERROR is set
                        status = OcspUtil.STATUS_GOOD;
                    }

                    // Throw exception unless the status is succeeded
                    if (status != OcspUtil.STATUS_GOOD) {
                        // A non-zero status rejects the certificate even with
                        // FLAG_IGNORE_OCSP_ERROR, which only covers OcspLibraryException.
                        LogUtil.d("Certificate is not valid.");
                        throw new CertificateException("Certificate is not valid.");
                    }

                }

                // Override methods of X509ExtendedTrustManager

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine)
                        throws CertificateException {
                    defaultTrustManager.checkClientTrusted(chain, authType, sslEngine);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine)
                        throws CertificateException {
                    // Only the Socket overload of checkServerTrusted runs the OCSP check; this
                    // SSLEngine overload and the two-argument overload below apply the default
                    // checks alone.
                    defaultTrustManager.checkServerTrusted(chain, authType, sslEngine);
                }

                // Override methods of X509TrustManager

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTrustManager.checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }
            };
        }

        /**
         * Gets default X509ExtendedTrustManager instance
         * 
         * @return X509ExtendedTrustManager instance
         * @throws GeneralSecurityException
         */
        private static X509ExtendedTrustManager createDefaultTrustManager() throws GeneralSecurityException {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted CAs.
            tmf.init((KeyStore) null);
            TrustManager[] tms = tmf.getTrustManagers();
            // The first manager of the required type is used. If there is none, a
            // GeneralSecurityException is thrown, and connect turns it into
            // SSLPeerUnverifiedException unless errors are ignored.
            for (TrustManager tm : tms) {
                if (tm instanceof X509ExtendedTrustManager) {
                    return (X509ExtendedTrustManager) tm;
                }
            }
            throw new GeneralSecurityException("X509TrustManager is not found in " + Arrays.toString(tms));
        }
    }

    /**
     * Utility class for X509TrustManager
     * 
     */
    private static final class X509TrustManagerUtil {

        /**
         * Creates X509TrustManager instance with OCSP check
         * 
         * @param isUseCache
         *            Flag to enable OCSP cache
         * @param flag
         *            Flag for error handling
         * @return X509TrustManager instance
         * @throws GeneralSecurityException
         */
        private static X509TrustManager createTrustManager(final boolean isUseCache, final int flag)
                throws GeneralSecurityException {
            final X509TrustManager defaultTrustManager = createDefaultTrustManager();

            return new X509TrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // The default chain validation runs first and throws on failure whatever the
                    // flag is.
                    defaultTrustManager.checkServerTrusted(chain, authType);

                    int status;
                    try {
                        // Execute OCSP check
                        status = OcspUtil.verifyCert(chain, null, isUseCache);
                    } catch (OcspLibraryException e) {
                        LogUtil.d("Failed to verify server certificate. " + e.getMessage());

                        // Throw exception unless FLAG_IGNORE_OCSP_ERROR is set
                        if (flag != FLAG_IGNORE_OCSP_ERROR) {
                            throw new CertificateException("Failed to verify server certificate. (" + e.getMessage()
                                    + ")", e);
                        }

                        LogUtil.d("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");

                        // Treat as success when FLAG_IGNORE_OCSP_ERROR is set
                        status = OcspUtil.STATUS_GOOD;
                    }

                    // Throw exception unless the status is succeeded
                    if (status != OcspUtil.STATUS_GOOD) {
                        // A non-zero status rejects the certificate even with
                        // FLAG_IGNORE_OCSP_ERROR.
                        LogUtil.d("Certificate is not valid.");
                        throw new CertificateException("Certificate is not valid.");
                    }

                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }
            };
        }

        /**
         * Gets default X509TrustManager instance
         * 
         * @return X509TrustManager instance
         * @throws GeneralSecurityException
         */
        private static X509TrustManager createDefaultTrustManager() throws GeneralSecurityException {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] tms = tmf.getTrustManagers();
            for (TrustManager tm : tms) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
            throw new GeneralSecurityException("X509TrustManager is not found in " + Arrays.toString(tms));
        }
    }
}
