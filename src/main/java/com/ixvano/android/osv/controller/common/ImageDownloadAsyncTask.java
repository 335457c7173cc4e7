/*
 * Downloads an embedded image in the background, stores it in the image cache, then notifies the
 * caller on the main thread. Before connecting, the server certificate is checked for revocation
 * unless the stored setting says to skip it. A download is accepted only if it returns HTTP 200,
 * its length matches the Content-Length header, and it decodes as a bitmap; the re-encoded bitmap
 * bytes are what get stored. When debug logging is enabled, marker files in the app's files
 * directory can force success, failure, an OutOfMemoryError or a given certificate result.
 */
package com.ixvano.android.osv.controller.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.ixvano.android.common.util.CertTool;
import com.ixvano.android.common.util.CertTool.VerifyResult;
import com.ixvano.android.common.util.DebugKit;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.intro.ImageUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 埋め込み画像をダウンロードする
 */
public class ImageDownloadAsyncTask extends AsyncTask<Void, Void, Boolean> {
  /**
   * Looks up debug marker files under the app's files directory; it is consulted only while debug
   * logging is enabled.
   */
  private DebugKit debug;
  private String mUrl;
  private ImageCache mCache;

  /**
   * Read once in the constructor. When true, checkCertRevoked returns true without calling
   * CertTool at all.
   */
  private boolean mSkipOcsp;

  // 制御クラスへのコールバック
  public interface Callback {
    public void onImageDownloadFinish();
  }

  private Callback mCallback;

  /**
   * コンストラクタ
   * 
   * @param url 画像URL
   * @param context コンテキスト
   * @param callback コールバックを返すインタフェース
   **/
  public ImageDownloadAsyncTask(String url, Context context, Callback callback) {
    debug = new DebugKit(context.getFilesDir().getPath());
    mSkipOcsp = CertTool.isSkipOcsp(context);
    mUrl = url;
    mCache = new ImageCache(context, ImageCache.DATABASE_NAME);
    mCallback = callback;
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    LogMgr.enter("");
    LogMgr.debug("downloadImage.");
    byte[] image = null;
    // 画像ダウンロード
    try {
      // An OutOfMemoryError, including the one forced by the "outofmemory" marker, is caught and
      // treated as a failed download; other errors still propagate.
      image = downloadImage(mUrl);
    } catch (OutOfMemoryError e) {
      LogMgr.error(e.getMessage());
    }
    // A failed download returns false and leaves the cache untouched.
    if (image == null) {
      LogMgr.exit("downloadImage failed.");
      return false;
    }
    // DBに保存する
    mCache.startTransaction();
    // The image is written under the fixed DEFAULT_ID key together with its URL, inside the
    // transaction opened on the line above.
    mCache.update(ImageCache.DEFAULT_ID, mUrl, image);
    mCache.commit();
    mCache.endTransaction();
    LogMgr.exit("");
    return true;
  }

  @Override
  protected void onPostExecute(Boolean ret) {
    // The callback fires whether ret is true or false, so the receiver cannot tell success from
    // failure through this call.
    super.onPostExecute(ret);
    // コールバック
    mCallback.onImageDownloadFinish();
  }

  /**
   * Webサーバから画像ファイルを取得する
   * 
   * @param url 取得元URLのアドレス
   * @return 取得結果の画像データ
   */
  private synchronized byte[] downloadImage(String url) {
    LogMgr.enter("downloadImage: url=" + url);
    // The markers are checked in order (success, failed, outofmemory), and the first one present
    // decides. The success marker returns a one-byte array that was never decoded as an image, and
    // doInBackground still stores it.
    if (LogMgr.isDebugEnabled()) {
      // デバッグ用に成功を返すとき
      if (debug.exists("downloadImage_success")) {
        return new byte[] {1};
      }
      // デバッグ用に失敗を返すとき
      if (debug.exists("downloadImage_failed")) {
        return null;
      }
      // 強制的にOutOfMemoryを引き起こすとき
      if (debug.exists("outofmemory")) {
        throw new OutOfMemoryError("Out of Memory Test.");
      }
    }

    byte[] imageByte = null;
    InputStream is = null;

    try {
      // 証明書検証
      boolean certVerified = checkCertRevoked(url);
      // A failed certificate check returns null before any connection is opened.
      if (!certVerified) {
        LogMgr.exit("");
        return null;
      }

      URL imageURL = new URL(url);
      HttpURLConnection urlConnection = (HttpURLConnection) imageURL.openConnection();

      try {
        int responseCode = urlConnection.getResponseCode();
        // Any status other than 200 is rejected, including other 2xx codes and redirects that the
        // connection does not follow.
        if (responseCode != HttpURLConnection.HTTP_OK) {
          LogMgr.exit("");
          return null;
        }

        is = new BufferedInputStream(urlConnection.getInputStream());

        // サイズ,ステータスチェック
        ByteArrayOutputStream os = convertInputStreamToByte(is);
        // A null stream result means reading threw an IOException; any partial data has already
        // been dropped.
        if (os == null) {
          LogMgr.exit("");
          return null;
        }
        int readBytes = os.size();
        // The body is accepted only when its byte count equals the Content-Length header. For
        // example, 5000 bytes read against a header of 5000 passes, and 4096 read against 5000
        // fails. If the header is absent, getContentLength returns -1, so no body can match.
        if (readBytes != urlConnection.getContentLength()) {
          LogMgr.exit("");
          return null;
        }

        // 画像としてデコードできるかチェック
        Bitmap bitmap = BitmapFactory.decodeByteArray(os.toByteArray(), 0, readBytes);
        // decodeByteArray returns null for bytes that are not a decodable image.
        if (bitmap == null) {
          LogMgr.exit("");
          return null;
        }
        // The stored bytes come from ImageUtil re-encoding the decoded bitmap, not from the raw
        // response body.
        imageByte = ImageUtil.convertFromBitmapToByte(bitmap);
      } catch (IOException e) {
        LogMgr.error(e.getMessage());
        LogMgr.exit("");
        return null;
      } finally {
        if (is != null) {
          is.close();
        }
        urlConnection.disconnect();
      }
    } catch (IOException e) {
      LogMgr.error(e.getMessage());
      LogMgr.exit("");
      return null;
    }
    return imageByte;
  }

  /**
   * Copies the stream in 4096-byte chunks until read returns -1. It returns null on any
   * IOException instead of returning a partial buffer.
   */
  private ByteArrayOutputStream convertInputStreamToByte(InputStream is) {
    LogMgr.debug("called.");
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    try {
      int readBytes;
      while ((readBytes = is.read(b, 0, b.length)) != -1) {
        os.write(b, 0, readBytes);
      }
    } catch (IOException e) {
      LogMgr.debug("IOException:" + e.getMessage());
      return null;
    }
    return os;
  }

  /**
   * 証明書の検証
   * 
   * @return {@code true}:証明書検証OK {@code false}:証明書検証NG
   */
  private boolean checkCertRevoked(String url) {
    LogMgr.enter("called.");
    // This starts as true, so skipping OCSP counts as a pass.
    boolean checkResult = true;

    // OCSP証明書失効処理
    if (!mSkipOcsp) {
      VerifyResult verify;
      try {
        verify = CertTool.verify(url);
      } catch (Exception e) {
        LogMgr.error("CertTool Exception.");
        verify = VerifyResult.FAILED;
      }

      // Debug overrides replace the real result, and later markers win: cert_failed beats
      // cert_revoked, which beats cert_good.
      if (LogMgr.isDebugEnabled()) {
        if (debug.exists("cert_good")) {
          verify = VerifyResult.GOOD;
        }
        if (debug.exists("cert_revoked")) {
          verify = VerifyResult.REVOKED;
        }
        if (debug.exists("cert_failed")) {
          verify = VerifyResult.FAILED;
        }
      }
      LogMgr.debug("verify = ", verify);

      // Both REVOKED and FAILED reject the download.
      if (verify != VerifyResult.GOOD) {
        LogMgr.error("Illegal certificate.");
        checkResult = false;
      }
    }
    LogMgr.exit("");
    return checkResult;
  }
}
