/*
 * Downloads a URL into a file and can resume a partial one. getDownloadFileSize sends a HEAD
 * request to record the total size and Last-Modified, or these can be set directly. execute then
 * takes the file's current length and calls download, which sends a GET with Range/If-Range when
 * bytes already exist, appends data to the file and reports progress through ProgressListener.
 * cancel() from another thread stops the read loop at the next chunk, and any status other than
 * 200 or 206 is thrown as HttpConnectException.
 */
package com.ixvano.android.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpDownloader {

	/**
	 * Bytes read per chunk in download (16 KB).
	 */
	public static final int BUF_SIZE = 16*1024;

	private URL mUrl = null;
	private Map<String, String> mHeaderMap = new HashMap<String, String>();
	private File path;
	private int connectTimeout = 20*1000;
	private int readTimeout = 20*1000;
	/**
	 * Volatile so a cancel() from another thread is seen by the read loop; it is never reset, so
	 * later downloads on this instance connect but write nothing.
	 */
	private volatile boolean cancel = false;
	/**
	 * -1 means the total size is unknown.
	 */
	private long downloadFileSize = -1;
	private String lastModified;
	private DebugKit debug = null;


	public HttpDownloader() {
		debug = new DebugKit("/data/data/com.ixvano.android.osv/files/");
	}

	public interface ProgressListener {
		void progress(long current, long size);
	}

	/**
	 * Reads the stream to its end in 1 KB chunks; the stream is left open for the caller to close.
	 */
	public static byte[] getBytes(InputStream in) throws IOException {
		byte[] buf = new byte[1024];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (;;) {
			int n = in.read(buf);
			if (n < 0) break;
			out.write(buf, 0, n);
		}
		out.close();
		return out.toByteArray();
	}

	//------------------------------------------------------------
	public void setUrl(String url) throws MalformedURLException {
		mUrl = new URL(url);
	}

	//------------------------------------------------------------
	public void addHeader(String name, String value) {
		mHeaderMap.put(name, value);
	}

	//------------------------------------------------------------
	public void addHeaders(Map<String, String> headers) {
		mHeaderMap.putAll(headers);
	}

	//------------------------------------------------------------
	public void setFilePath(String path) {
		this.path = new File(path);
	}

	//------------------------------------------------------------
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	//------------------------------------------------------------
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	//------------------------------------------------------------
	public void cancel() {
		cancel = true;
	}

	//------------------------------------------------------------
	public long getDownloadFileSize() throws IOException {
		LogMgr.debug("called.", mUrl);

		//debug start
		if (LogMgr.isDebugEnabled()){
			// With debug logging on, DebugKit markers return 1 or 0 without any request.
			if (debug.exists("download_file_size_enough")) {
				LogMgr.debug("download_file_size_enough has been found");
				return 1;
			}
			if (debug.exists("download_file_size_not_enough")) {
				LogMgr.debug("download_file_size_not_enough has been found");
				return 0;
			}
		}
		//debug end

		HttpURLConnection httpConn = (HttpURLConnection)mUrl.openConnection();
		// GETではなくヘッダオンリーのHEADメソッドを使う
		httpConn.setRequestMethod ("HEAD");
		setupHeaders(httpConn);

		httpConn.connect();

		// Throws before the fields are updated, so a failed HEAD leaves the earlier size and
		// Last-Modified in place.
		checkResponseCode(httpConn);

		if (LogMgr.isDebugEnabled()) {
			DebugTool.dumpResponseHeaders("download HEAD", httpConn);
		}

		downloadFileSize = getContentLength(httpConn);
		lastModified = httpConn.getHeaderField("Last-Modified");
		return downloadFileSize;
	}

	public void setDownloadFileSize(long downloadFileSize) {
		this.downloadFileSize = downloadFileSize;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	//------------------------------------------------------------
	long getContentLength(HttpURLConnection httpConn) {
		String len = httpConn.getHeaderField("Content-Length");
		LogMgr.debug("Content-Length =", len);
		try {
			// A missing header also lands here, since parseLong(null) throws
			// NumberFormatException, so the result is -1.
			return Long.parseLong(len);
		} catch (NumberFormatException e1) {
			return -1;
		}
	}

	void download(long current, long size, ProgressListener listener) throws IOException {

		LogMgr.debug("called.", current, size, mUrl);

		// Example: a 5000-byte file with size 5000 reports progress(5000, 5000) once and returns
		// without connecting.
		if (current == size) {
			listener.progress(current, size);
			return;
		}

		HttpURLConnection httpConn = (HttpURLConnection)mUrl.openConnection();
		httpConn.setRequestMethod ("GET");
		setupHeaders(httpConn);

		// Example: current 4096, size 10000 sends "bytes=4096-10000"; If-Range is sent only when a
		// Last-Modified value is known.
		if (current > 0) {
			if (lastModified != null && !lastModified.isEmpty())
				httpConn.setRequestProperty("If-Range", lastModified);
			String range;
			if (size > 0) {
				range = String.format("bytes=%d-%d", current, size);
			} else {
				range = String.format("bytes=%d-", current);
			}
			httpConn.setRequestProperty("Range", range);
			LogMgr.debug("If-Range, Range =", lastModified, range);
		}

		httpConn.connect();

		checkResponseCode(httpConn);

		if (LogMgr.isDebugEnabled()) {
			DebugTool.dumpResponseHeaders("download GET", httpConn);
		}

		String range = httpConn.getHeaderField("Content-Range");

		// No Content-Range means the server is sending the whole body, so the partial file is
		// deleted and counting restarts at 0.
		if (current > 0 && range == null) {
			// cancel, delete, zero
			boolean b = path.delete();
			if (!b) throw new IOException("delete failed. "+path);
			current = 0;
		}

		// Example: size unknown, current 0, Content-Length 5000 gives size 5000.
		if (size <= 0) size  = current + getContentLength(httpConn);

		byte[] buf = new byte[BUF_SIZE];
		InputStream in = httpConn.getInputStream();
		try {
			// Append mode puts resumed bytes after the existing ones.
			FileOutputStream out = new FileOutputStream(path, true);
			try {
				while (!cancel) {
					int n;
					try {
						n = in.read(buf);
					} catch (IOException e) {
						// Read failures are wrapped in HttpConnectException; write failures
						// propagate as they are.
						throw new HttpConnectException("Network error.", e);
					}
					if (n < 0) break;
					out.write(buf, 0, n);
					current += n;
					listener.progress(current, size);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	//------------------------------------------------------------
	public void execute(ProgressListener listener) throws IOException {
		LogMgr.debug("called.");

		// File.length is 0 for a missing file, so a first run downloads everything; setFilePath
		// must be called first.
		long current = this.path.length();

		download(current, downloadFileSize, listener);
	}

	private void setupHeaders(HttpURLConnection httpConn) {
		httpConn.setInstanceFollowRedirects(true);
		httpConn.setUseCaches(false);
        httpConn.setConnectTimeout(connectTimeout);
        httpConn.setReadTimeout(readTimeout);

		// ヘッダー情報
		for (Map.Entry<String, String> entry : mHeaderMap.entrySet()) {
			httpConn.setRequestProperty(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Accepts only 200 and 206; for any other code, the error stream text, or the read failure
	 * text, becomes the exception message.
	 */
	private void checkResponseCode(HttpURLConnection httpConn) throws IOException {
		int responseCode = httpConn.getResponseCode();
		LogMgr.debug("responseCode =", responseCode);

		// HTTP response code is defined as 200 or 206.
		if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
			InputStream err = httpConn.getErrorStream();
			if (err == null) {
				throw new HttpConnectException(responseCode, null);
			}

			try {
				byte[] errBytes = getBytes(err);
				throw new HttpConnectException(responseCode, StringUtils.toUtf8String(errBytes));
			} catch (IOException e) {
				// ex: Read timed out
				throw new HttpConnectException(responseCode, e.toString());
 			} finally {
				err.close();
			}
		}
	}

}
