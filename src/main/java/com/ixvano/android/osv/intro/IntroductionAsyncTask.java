/*
 * Rebuilds the introduction cache from an XML document in the background. doInBackground hands the
 * string to introCache, which opens a write transaction on the DATABASE_NAME cache, deletes every
 * row and streams the XML. Each P element yields one row from its TXT text and IMG URL, with the
 * image fetched by downloadImage after checkCertRevoked accepts the URL. The transaction is
 * committed only when parsing reaches the end of the document, so a parse, I/O or SQLite error
 * rolls back the deletion and leaves the old rows in place. The result is the string Success or
 * Failed, which onPostExecute only logs.
 */
package com.ixvano.android.osv.intro;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.ixvano.android.common.util.CertTool;
import com.ixvano.android.common.util.CertTool.VerifyResult;
import com.ixvano.android.common.util.DebugKit;
import com.ixvano.android.common.util.LogMgr;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IntroductionAsyncTask extends AsyncTask<String, Void, String> {

    private Context mContext;

    private static final String KEY_TXT = "TXT";
    private static final String KEY_IMG = "IMG";
    private static final String KEY_P = "P";

    private DebugKit debug = null;
    /**
     * When true, certificate checking is skipped and every image URL is accepted.
     */
    private boolean mSkipOcsp = false;

    /**
     * コンストラクタ
     * @param context
     */
    public IntroductionAsyncTask(Context context) {

        mContext = context;
        debug = new DebugKit(mContext.getFilesDir().getPath());
        mSkipOcsp = CertTool.isSkipOcsp(context);
    }


    @Override
    protected String doInBackground(String... params) {
        LogMgr.debug("start...");
        String result = "";

        // A null argument is parsed as an empty string.
        if( params[0] != null ) {
            result = params[0];
        }

        result = introCache(result);

        LogMgr.debug("end...");
        return result;
    }


    @Override
    protected void onPostExecute(String result) {
        LogMgr.debug("onPostExecute:" + result);
    }

    /**
     * Intro情報をキャッシュに保存する
     * @param data
     * @return
     */
    synchronized private String introCache(String data) {
        String[] intro;
        String text = null;
        byte[] img = null;
        IntroductionCache db = new IntroductionCache(mContext, IntroductionCache.DATABASE_NAME);
        LogMgr.debug("introCache:data=" + data);
        String result = "Failed";
        // startTransaction opens the writable database and must run before delete and insert,
        // which use the handle it stores.
        db.startTransaction();

        // 今までのデータを削除する
        db.delete();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser pullParser = factory.newPullParser();
            pullParser.setInput(new StringReader(data));
            intro = null;
            // The parser starts at START_DOCUMENT. getName returns null for text events, but
            // tagName is only read for tags.
            int eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = pullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (tagName.equalsIgnoreCase(KEY_P)) {
                            LogMgr.debug("introCache:tag=P");
                            // Slot 0 holds the TXT text and slot 1 the IMG URL. text is reset so
                            // values from the previous P are not carried over.
                            intro = new String[2];
                            text = null;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Keeps only the latest text event, which the next TXT or IMG end tag
                        // takes. An empty element therefore takes the whitespace or text seen
                        // before it within the same P.
                        text = pullParser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagName.equalsIgnoreCase(KEY_TXT)) {
                            // A TXT or IMG outside any P is logged but not stored.
                            if (intro != null) {
                                intro[0] = text;
                            }
                            LogMgr.debug("introCache:text=" + text);
                        } else if (tagName.equalsIgnoreCase(KEY_IMG)) {
                            if (intro != null) {
                                intro[1] = text;
                            }
                            LogMgr.debug("introCache:img=" + text);
                        } else if (tagName.equalsIgnoreCase(KEY_P)) {
                            // 画像URLがある場合のみ画像をダウンロードする
                            img = null;
                            if (intro[1] != null) {
                                img = downloadImage(intro[1]);
                            }
                            // A P without IMG is still stored, with null URL and image, and
                            // getIntroductionInfoList skips such rows later.
                            db.insert(intro[1], img, intro[0]);
                            intro = null;
                        }
                        break;
                    default:
                        break;
                }
                eventType = pullParser.next();

                // Checked right after advancing, so commit runs once, when the document ends
                // without error.
                if ( eventType == XmlPullParser.END_DOCUMENT ) {
                    // コミット
                    db.commit();
                    result = "Success";
                }
            }
        } catch (XmlPullParserException e) {
            LogMgr.debug(e.getMessage());
        } catch (IOException e) {
            LogMgr.debug(e.getMessage());
        } catch (SQLiteException e) {
            LogMgr.debug(e.getMessage());
        } finally {
            // Ends the transaction and closes the database. Without the successful mark set by
            // commit, SQLite rolls back and restores the deleted rows.
            db.endTransaction();
        }
        return result;
    }

    /**
     * 証明書検証を行う
     * @return true:検証OK false:検証NG
     */
    private boolean checkCertRevoked(String url) {
        LogMgr.debug("called.");

        // Starts valid, so skipping the check accepts the URL.
        boolean isValid = true;

        if (!mSkipOcsp) {
            VerifyResult result;
            try {
                result = CertTool.verify(url);
            } catch (Exception e) {
                LogMgr.error("CertTool Exception.");
                // Any exception from verify counts as a failed check.
                result = VerifyResult.FAILED;
            }
            if (LogMgr.isDebugEnabled()) {
                // When debug logging is on, marker files override the result. Later checks win, so
                // cert_failed beats cert_revoked, which beats cert_good.
                if (debug.exists("cert_good")) result = VerifyResult.GOOD;
                if (debug.exists("cert_revoked")) result = VerifyResult.REVOKED;
                if (debug.exists("cert_failed")) result = VerifyResult.FAILED;
            }
            LogMgr.debug("verify = ", result);

            // Only GOOD passes, and REVOKED and FAILED both reject the URL.
            if (result != VerifyResult.GOOD) {
                LogMgr.error("Illegal certificate.");
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * 画像情報をダウンロードする。同期呼び出し
     *
     * @param urlPath
     *            URL
     * @return 画像のバイト配列
     */
    synchronized private byte[] downloadImage(String urlPath) {

        LogMgr.debug("downloadImage: url=" + urlPath);

        // 証明書検証
        if (!checkCertRevoked(urlPath)) return null;

        try {
            URL url = new URL(urlPath);
            HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
            InputStream is = null;
            try {
                // Only HTTP 200 is read, and any other status falls through to the final null.
                if (urlCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = new BufferedInputStream(urlCon.getInputStream());
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    if (bitmap != null) {
                        // The decoded image is re-encoded as PNG, so the stored bytes are PNG
                        // whatever format the server sent.
                        return ImageUtil.convertFromBitmapToByte(bitmap);
                    } else {
                        return null;
                    }
                }
            } catch (IOException e) {
                LogMgr.error(e.getMessage());
            } finally {
                // Runs on the return paths above as well as after a caught read error.
                if (is != null) {
                    is.close();
                }
                urlCon.disconnect();
            }
        } catch (MalformedURLException e) {
            LogMgr.error(e.getMessage());
        } catch (IOException e) {
            LogMgr.error(e.getMessage());
        }
        return null;
    }
}
