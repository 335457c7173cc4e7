/*
 * Sends one HTTP POST built from the stored URL, headers and body, and either returns the response
 * body bytes or throws HttpConnectException carrying the status code and the body text. Callers
 * set the URL, headers, body, retry count and read timeout first, then call executePost or
 * executePostIgnoreOcspError. Each records the method and delegates to its invokeRequest variant,
 * which builds the connection via buildPostConnection and createConnection, connects (optionally
 * through OcspURLConnection), writes the body, then reads the normal or error stream by status.
 * Status, body and response headers are kept in fields that each attempt overwrites, and retries
 * recurse through the public method while sharing mRetryCounter.
 */
package com.ixvano.android.common.util;

import com.ixvano.android.ocsplib.OcspURLConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;


public class HttpConnector {

    /**
     * Only POST exists; the value is stored in mMethod solely so dumpRequest can log it.
     */
    enum MethodType {POST}

    private static final String CHAR_ENCODING_UTF8 = "UTF-8";
    /**
     * Connect and default read timeouts, in milliseconds (20 seconds each).
     */
    private static final int CONNECTION_TIMEOUT = 20 * 1000;
	private static final int READ_TIMEOUT = 20 * 1000;
	
	/**
	 * Inclusive status ranges: 200..299 is success and 400..599 reads the error stream; any other
	 * code, such as 3xx or -1, is read from the normal stream and still thrown as an error.
	 */
	private static final int HTTP_STATUS_OK_START = 200;
	private static final int HTTP_STATUS_OK_END = 299;
	private static final int HTTP_STATUS_ERROR_STREAM_START = 400;
	private static final int HTTP_STATUS_ERROR_STREAM_END = 599;
	
    private static final int READ_BUFF_SIZE = 1024;
    
    private URL mUrl = null;
    private MethodType mMethod;
    private Map<String, String> mHeaderMap = null;
    
    private byte[] mRequestBody = null;
    private byte[] mResponseBody;
    private int mResponseCode;
    /**
     * Extra attempts after the first one fail; 0 or below disables retrying.
     */
    private int mRetryCountMax = 0;
    private int mReadTimeOut = READ_TIMEOUT;
    /**
     * Filled only on 2xx responses and never cleared by this class, so names from earlier
     * responses stay unless overwritten.
     */
    private Map<String, String> mResponseHeaderMap;

    /**
     * Depth of the current retry recursion; finally blocks reset it to 0 so each new public call
     * starts fresh.
     */
    private int mRetryCounter = 0;

	private DebugKit debug = null;

    public HttpConnector() {
        // Both maps exist from construction, so addHeader can be called before any request.
        this.mHeaderMap = new HashMap<String, String>();
        this.mResponseHeaderMap = new HashMap<String, String>();

		debug = new DebugKit("/data/data/com.ixvano.android.osv/files/");
    }

    /**
     * Must be called before executing, because createConnection reads mUrl's protocol directly.
     */
    public void setUrl(String url) throws MalformedURLException {
        mUrl = new URL(url);
    }

    public void addHeader(String name, String value) {
        mHeaderMap.put(name, value);
    }

    /**
     * Names already present are overwritten by the new values.
     */
    public void addHeaders(Map<String, String> headers) {
        mHeaderMap.putAll(headers);
    }
    /**
     * Stored by reference and required: a null body makes the request fail with
     * ERROR_STATUS_NO_REQUEST_BODY.
     */
    public void setRequestBody(byte[] bytes) {
        this.mRequestBody = bytes;
    }

    public void setRetryCount(int retryCount) {
        this.mRetryCountMax = retryCount;
    }
    
    /**
     * Affects only connections built after the call; the connect timeout stays fixed at 20
     * seconds.
     */
    public void setReadTimeout(int timeoutMill) {
    	this.mReadTimeOut = timeoutMill;
    }

    /**
     * レスポンスヘッダを登録
     */
    private void setResponseHeaderMap(HttpURLConnection httpconn) {
        // For a header sent more than once, only the single value getHeaderField returns for that
        // name is stored, not the whole list.
        Map<String, List<String>> headerFields = httpconn.getHeaderFields();
        for (String key : headerFields.keySet()) {
            String value = httpconn.getHeaderField(key);
            mResponseHeaderMap.put(key, value);
        }
    }

    public byte[] executePost(boolean ocsp) throws IOException {
        LogMgr.enter("executePost(" + ocsp + ")");

		// When debug logging is on, DebugKit markers can short-circuit the call with a one-byte
		// body or a forced exception, without touching the network.
		if (LogMgr.isDebugEnabled()) {

			if(debug.exists("executePost_debug")) {
				LogMgr.debug("executePost_debug has been found");
				byte[] ok = {1};
				return ok;
			}
			if(debug.exists("io_exception")) {
				LogMgr.debug("io_exception has been found");
				throw new IOException();
			}
			if(debug.exists("http_connect_exception")) {
				LogMgr.debug("http_connect_exception has been found");
				throw new HttpConnectException("");
			}
		}

        try {
        	// Set before the request so dumpRequest logs the method.
        	this.mMethod = MethodType.POST;
        	return invokeRequest(ocsp);
        } catch (IOException e) {
            // With no retries configured, the first failure propagates unchanged.
            if (mRetryCountMax <= 0) {
                throw e;
            }
            if (e instanceof HttpConnectException) {
            	HttpConnectException he = (HttpConnectException)e;
            	// Certificate failures are never retried, since repeating the handshake cannot
            	// change the result.
            	if (he.getResponseCode() == HttpConnectException.ERROR_STATUS_SERVER_CERT_FAILED) {
            		throw e;
            	}
            }
            LogMgr.debug("retry count " + mRetryCounter + "/" + mRetryCountMax);
            // Example: setRetryCount(2) allows three attempts; the counter goes 0→1→2, and the
            // third failure is thrown because 2 >= 2.
            if (mRetryCounter >= mRetryCountMax) {
                throw e;
            } else {
                mRetryCounter++;
                LogMgr.debug("connection retry.");
                return executePost(ocsp);
            }
        } finally {
            // Runs at every recursion level, so after the outermost call returns or throws, the
            // counter is 0 again for the next request.
            mRetryCounter = 0;
            LogMgr.exit("executePost()");
        }
    }
    
    /**
     * OCSPエラーを抑止して接続する
     */
    public byte[] executePostIgnoreOcspError(boolean ocsp) throws IOException {
        LogMgr.enter("executePostIgnoreOcspError(" + ocsp + ")");
        try {
        	// Same retry rules as executePost, but without the debug shortcuts, and each attempt
        	// goes through invokeRequestIgnoreOcspError.
        	this.mMethod = MethodType.POST;
        	return invokeRequestIgnoreOcspError(ocsp);
        } catch (IOException e) {
            if (mRetryCountMax <= 0) {
                throw e;
            }
            if (e instanceof HttpConnectException) {
            	HttpConnectException he = (HttpConnectException)e;
            	if (he.getResponseCode() == HttpConnectException.ERROR_STATUS_SERVER_CERT_FAILED) {
            		throw e;
            	}
            }
            LogMgr.debug("retry count " + mRetryCounter + "/" + mRetryCountMax);
            if (mRetryCounter >= mRetryCountMax) {
                throw e;
            } else {
                mRetryCounter++;
                LogMgr.debug("connection retry.");
                return executePostIgnoreOcspError(ocsp);
            }
        } finally {
            mRetryCounter = 0;
            LogMgr.exit("executePostIgnoreOcspError()");
        }
    }

    /**
     * HttpConnection処理
     */
    private byte[] invokeRequest(boolean ocsp) throws IOException {
    	LogMgr.enter("invokeRequest(" + ocsp + ")");

    	LogMgr.debug(dumpRequest());

    	// openConnection does not open the network, so building the connection before the
    	// null-body check sends nothing.
    	HttpURLConnection httpconn = buildPostConnection();

        if (mRequestBody == null) {
            LogMgr.error("invokeRequest() request body is empty.");
            throw new HttpConnectException(HttpConnectException.ERROR_STATUS_NO_REQUEST_BODY, "HTTP Request body is empty.");
        }

        // An SSLHandshakeException becomes ERROR_STATUS_SERVER_CERT_FAILED, which the callers
        // never retry; any other exception from the OCSP connect is logged and the request
        // continues.
        if (ocsp) {
	        try {
	            OcspURLConnection ocspconn = new OcspURLConnection(httpconn);
	            ocspconn.setUseCache(false);
	            ocspconn.connect();
	        } catch (SSLHandshakeException e) {
           		LogMgr.error("OcspURLConnection.connect() failed.", e);
           		throw new HttpConnectException(HttpConnectException.ERROR_STATUS_SERVER_CERT_FAILED, 
           				"OcspURLConnection throws SSLHandshakeException.");
	        } catch (Exception e) {
           		LogMgr.debug("OcspURLConnection.connect() failed. but continue communication.", e);
	        }
        } else {
        	httpconn.connect();
        }

        // getOutputStream connects implicitly if connect() did not complete, so writing the body
        // also covers the case where the OCSP connect failed silently.
        invokeOutput(httpconn, mRequestBody);

        // After the 2xx branch, codes below -1 become ERROR_STATUS_CONNECTION_FAILED, while -1 and
        // the remaining codes fall through to the else branch.
        mResponseCode = httpconn.getResponseCode();
        LogMgr.debug("invokeRequest() responseCode: " + mResponseCode);
        if (mResponseCode >= HTTP_STATUS_OK_START && mResponseCode <= HTTP_STATUS_OK_END) {
        	// 正常終了
        	LogMgr.trace("HTTP Response OK.");
            mResponseBody = invokeNormalInput(httpconn);
            // Response headers are captured only on success.
            setResponseHeaderMap(httpconn);

        	LogMgr.debug(dumpResponse());

        	LogMgr.exit("invokeRequest()");
            return mResponseBody;
        
        } else if (mResponseCode < -1) {
			LogMgr.error("invokeRequest() Network connection failed.");
			throw new HttpConnectException(HttpConnectException.ERROR_STATUS_CONNECTION_FAILED, "Network connection failed.");
        } else {
        	
            // エラー
        	LogMgr.trace("Http Response Error.");
            // Example: a 404 reads the error stream and throws HttpConnectException(404, body
            // decoded as UTF-8); a 302 reaching here is read from the normal stream instead.
            if (mResponseCode >= HTTP_STATUS_ERROR_STREAM_START && mResponseCode <= HTTP_STATUS_ERROR_STREAM_END) {
            	mResponseBody = invokeErrorInput(httpconn);
                throw new HttpConnectException(mResponseCode, StringUtils.toString(mResponseBody, CHAR_ENCODING_UTF8));
            } else {
            	// 300番台だがエラーとして処理
            	mResponseBody = invokeNormalInput(httpconn);
                throw new HttpConnectException(mResponseCode, StringUtils.toString(mResponseBody, CHAR_ENCODING_UTF8));
            }
        }
    }
    
    /**
     * OCSPエラーを無視して接続する
     */
    private byte[] invokeRequestIgnoreOcspError(boolean ocsp) throws IOException {
    	LogMgr.enter("invokeRequestIgnoreOcspError(" + ocsp + ")");

    	LogMgr.debug(dumpRequest());

    	HttpURLConnection httpconn = buildPostConnection();

        if (mRequestBody == null) {
            LogMgr.error("invokeRequestIgnoreOcspError() request body is empty.");
            throw new HttpConnectException(HttpConnectException.ERROR_STATUS_NO_REQUEST_BODY, "HTTP Request body is empty.");
        }

        if (ocsp) {
	        try {
	            OcspURLConnection ocspconn = new OcspURLConnection(httpconn);
	            ocspconn.setUseCache(false);
	    		// Identical to invokeRequest except that FLAG_IGNORE_OCSP_ERROR is passed to the
	    		// OCSP connect.
	    		ocspconn.connect(OcspURLConnection.FLAG_IGNORE_OCSP_ERROR);
	        } catch (SSLHandshakeException e) {
           		LogMgr.error("OcspURLConnection.connect() failed.", e);
           		throw new HttpConnectException(HttpConnectException.ERROR_STATUS_SERVER_CERT_FAILED, 
           				"OcspURLConnection throws SSLHandshakeException.");
	        } catch (Exception e) {
           		LogMgr.debug("OcspURLConnection.connect() failed. but continue communication.", e);
	        }
        } else {
        	httpconn.connect();
        }

        invokeOutput(httpconn, mRequestBody);

        mResponseCode = httpconn.getResponseCode();
        LogMgr.debug("invokeRequestIgnoreOcspError() responseCode: " + mResponseCode);
        if (mResponseCode >= HTTP_STATUS_OK_START && mResponseCode <= HTTP_STATUS_OK_END) {
        	// 正常終了
        	LogMgr.trace("HTTP Response OK.");
            mResponseBody = invokeNormalInput(httpconn);
            setResponseHeaderMap(httpconn);

        	LogMgr.debug(dumpResponse());

        	LogMgr.exit("invokeRequestIgnoreOcspError()");
            return mResponseBody;
        
        } else if (mResponseCode < -1) {
			LogMgr.error("invokeRequestIgnoreOcspError() Network connection failed.");
			throw new HttpConnectException(HttpConnectException.ERROR_STATUS_CONNECTION_FAILED, "Network connection failed.");
        } else {
        	
            // エラー
        	LogMgr.trace("Http Response Error.");
            if (mResponseCode >= HTTP_STATUS_ERROR_STREAM_START && mResponseCode <= HTTP_STATUS_ERROR_STREAM_END) {
            	mResponseBody = invokeErrorInput(httpconn);
                throw new HttpConnectException(mResponseCode, StringUtils.toString(mResponseBody, CHAR_ENCODING_UTF8));
            } else {
            	// 300番台だがエラーとして処理
            	mResponseBody = invokeNormalInput(httpconn);
                throw new HttpConnectException(mResponseCode, StringUtils.toString(mResponseBody, CHAR_ENCODING_UTF8));
            }
        }
    }
    
    private HttpURLConnection buildPostConnection() throws IOException {
    	LogMgr.enter("buildPostConnection()");
    	
        // The fixed settings are applied first, and the caller's headers are copied afterwards as
        // request properties.
        HttpURLConnection httpconn = createConnection();
        //required
        httpconn.setRequestMethod("POST");
        // Required so getOutputStream can be used to send the body.
        httpconn.setDoOutput(true);
        httpconn.setInstanceFollowRedirects(true);
        httpconn.setUseCaches(false);
        httpconn.setConnectTimeout(CONNECTION_TIMEOUT);
        httpconn.setReadTimeout(this.mReadTimeOut);

        // ヘッダー情報
        for (Map.Entry<String, String> entry : mHeaderMap.entrySet()) {
            httpconn.setRequestProperty(entry.getKey(), entry.getValue());
        }

        LogMgr.exit("buildPostConnection()");
        return httpconn;
    }

    /**
     * POSTコネクションを生成する
     */
    private HttpURLConnection createConnection() throws IOException {
    	LogMgr.enter("createConnection()");

    	HttpURLConnection conn = null;
    	// Only http and https are handled; for any other scheme conn stays null and is returned as
    	// it is.
    	if ("http".equals(mUrl.getProtocol())) {
    		LogMgr.debug("createConnection() HTTP connection.");
            conn = (HttpURLConnection) mUrl.openConnection();
    	} else if ("https".equals(mUrl.getProtocol())) {
    		LogMgr.debug("createConnection() HTTPS connection.");
    		// System properties are JVM-wide, so this protocol restriction is set again on every
    		// HTTPS request and is seen by any other code that reads https.protocols.
    		System.setProperty("https.protocols", "TLSv1.2,TLSv1.3");
    		conn = (HttpsURLConnection) mUrl.openConnection();
    	}

    	LogMgr.exit("createConnection()");
        return conn;
    }

    private void invokeOutput(HttpURLConnection httpConnection, byte[] inData) throws IOException {
    	LogMgr.enter("invokeOutput()");
    	
        OutputStream os = httpConnection.getOutputStream();

        os.write(inData);

        // Closing the stream finishes the body before getResponseCode is read.
        os.close();
        
        LogMgr.exit("invokeOutput()");
    }

    private byte[] invokeErrorInput(HttpURLConnection httpconn) throws IOException {
    	LogMgr.enter("invokeErrorInput()");
    	
        // With no error stream, an empty array is used, so the exception message is built from
        // empty bytes.
        InputStream es = httpconn.getErrorStream();
        // エラーストリームが無い場合は空のボディとする
        byte[] b = (es != null) ? invokeInput(es) : new byte[0];
        
        LogMgr.exit("invokeErrorInput()");
        return b;
    }

    private byte[] invokeNormalInput(HttpURLConnection httpconn) throws IOException {
    	LogMgr.enter("invokeNormalInput()");
    	
        byte[] b = invokeInput(httpconn.getInputStream());
        
        LogMgr.exit("invokeNormalInput()");
        return b;
    }

    /**
     * Reads in 1 KB chunks until read returns -1, gathers them in memory, and closes the stream
     * when done.
     */
    private byte[] invokeInput(InputStream in) throws IOException {
    	LogMgr.enter("invokeInput()");
    	
        byte[] readData = new byte[READ_BUFF_SIZE];
        int readLen = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        while ((readLen = in.read(readData)) >= 0) {
            bos.write(readData, 0, readLen);
        }              
        in.close();
        
        LogMgr.exit("invokeInput()");
        return bos.toByteArray();
    }
    
    /**
     * POSTリクエストを出力する。
     */
    private String dumpRequest() {
        // Produces a one-line log string of the URL, method and request headers; it is built only
        // for LogMgr.debug.
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP-Request [");
        
        sb.append("URL=");
        sb.append(mUrl);
        sb.append(", ");

        sb.append("METHOD=");
        sb.append(mMethod);
        sb.append(", ");

        sb.append("HEADERS=");
        if(mHeaderMap != null) {
        	for (Map.Entry<String, String> entry : mHeaderMap.entrySet()) {
        		sb.append("{");
        		sb.append(entry.getKey());
        		sb.append("=");
        		sb.append(entry.getValue());
        		sb.append("}");
        	}
        }
        sb.append(", ");

        sb.append("BODY=");
        sb.append(mRequestBody);
        
        sb.append("]");
        
        return sb.toString();
    }
    
    /**
     * POSTレスポンスを出力する。
     */
    private String dumpResponse() {
        // Called only on the success path, after mResponseBody has been set; the body is decoded
        // as UTF-8, falling back to the platform charset.
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP-Response [");

        sb.append("RESPONSE_CODE=");
        sb.append(mResponseCode);
        sb.append(", ");

        sb.append("HEADERS=");
        if(mResponseHeaderMap != null) {
        	for (Map.Entry<String, String> entry : mResponseHeaderMap.entrySet()) {
        		sb.append("{");
        		sb.append(entry.getKey());
        		sb.append("=");
        		sb.append(entry.getValue());
        		sb.append("}");
        	}
        }
        sb.append(", ");

        sb.append("BODY=");
        try {
            sb.append(new String(mResponseBody, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            sb.append(new String(mResponseBody));
        }
        sb.append("]");

        return sb.toString();
    }
}
