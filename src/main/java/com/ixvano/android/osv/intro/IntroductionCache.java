/*
 * SQLite store for introduction entries, each row holding an image URL, image bytes and a text.
 * All methods share one SQLiteDatabase handle in mDb: startTransaction or select opens it, so
 * delete, insert, update and commit must follow one of them, and endTransaction or close releases
 * it. Writers go startTransaction, delete, insert, commit, endTransaction, and readers call
 * getIntroductionInfoList, then close. The same class serves both file names in its constants.
 */
package com.ixvano.android.osv.intro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvano.android.common.util.LogMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * IntroductionInfo のキャッシュDB
 */
public class IntroductionCache extends SQLiteOpenHelper {
    // DB Info
    public static final String DATABASE_NAME = "swipe.db";
    /**
     * The fragment reads from this file, while IntroductionAsyncTask writes to DATABASE_NAME.
     */
    public static final String DATABASE_BK_NAME = "swipe_intro.db";
    private static final int DATABASE_VERSION = 1;

    // Table/Column
    private static final String TABLE_NAME = "swipe";
    private static final String ID = "id";
    private static final String URL = "url";
    private static final String IMAGE = "image";
    private static final String TEXT = "text";

    /**
     * Cap on valid entries returned by getIntroductionInfoList.
     */
    private static final int MAX_NUMBER_OF_INFO = 20;

    /**
     * Set by select to a readable handle and by startTransaction to a writable one, and null until
     * one of them runs.
     */
    private SQLiteDatabase mDb;

    /**
     * コンストラクタ
     * @param context Context
     * @param name DB名
     */
    public IntroductionCache(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
    }

    /*
     * (空のDBから)テーブルを作成する
     *
     * @param sqliteDatabase
     *
     */
    @Override
    public void onCreate(SQLiteDatabase sqliteDatabase) {
        // テーブルを作成
        String createTb = "CREATE TABLE " + TABLE_NAME + "(" + ID
                + " INTEGER PRIMARY KEY," + URL + " TEXT," + IMAGE + " BLOB," + TEXT
                + " TEXT)";
        // The id column is an INTEGER PRIMARY KEY, so SQLite assigns it when insert leaves it out.
        sqliteDatabase.execSQL(createTb);
    }

    /*
     * (既にDBが存在する状態で)テーブルを再作成する
     *
     * @param sqliteDatabase
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion,
                          int newVersion) {
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        // Upgrades discard all cached rows rather than migrate them.
        sqliteDatabase.execSQL(sql);
        this.onCreate(sqliteDatabase);
    }

    /**
     * 全レコードを取得する
     * @return Cursor
     */
    private Cursor select() {
        mDb = this.getReadableDatabase();
        String sql = "SELECT * FROM " + TABLE_NAME;
        return mDb.rawQuery(sql, null);
    }

    /**
     * IntroductionInfoを取得する。(20まで)
     * @return IntroductionInfoのList
     */
    public List<IntroductionInfo> getIntroductionInfoList() {
        Cursor c = select();
        List<IntroductionInfo> infoList = new ArrayList<>();
        while (c.moveToNext()) {
            IntroductionInfo info = new IntroductionInfo();
            // Columns are read by position, which matches the CREATE TABLE order: id, url, image,
            // text.
            info.setId(c.getInt(0));
            info.setUrl(c.getString(1));
            info.setImage(c.getBlob(2));
            info.setText(c.getString(3));

            // A row needs a non-blank URL, non-blank text and an image. Otherwise it is skipped
            // and does not count toward the cap.
            if ((info.getUrl() == null || info.getUrl().trim().equals(""))
                    || (info.getText() == null || info.getText().trim()
                    .equals("")) || (info.getImage() == null)) {
                LogMgr.warn("This introduction content is invalid. Skip to add list. id=" + info.getId());
                continue;
            }

            infoList.add(info);
            // 20件のみ返す
            if (infoList.size() >= MAX_NUMBER_OF_INFO) {
                LogMgr.debug("Number of Introduction reached max number(20)");
                break;
            }
        }
        c.close();
        return infoList;
    }

    /**
     * DBに行を追加する
     * @param url
     * @param image
     * @param text
     */
    public void insert(String url, byte[] image, String text) {
        ContentValues val = new ContentValues();
        val.put(URL, url);
        val.put(IMAGE, image);
        val.put(TEXT, text);
        // Requires the writable handle opened by startTransaction.
        mDb.insert(TABLE_NAME, null, val);
    }

    /**
     * DBの全行を更新する
     * @param url
     * @param image
     * @param text
     */
    @SuppressWarnings({"unused"})
    public void update(String url, byte[] image, String text) {
        ContentValues val = new ContentValues();
        val.put(URL, url);
        val.put(IMAGE, image);
        val.put(TEXT, text);
        // There is no where clause, so every row gets the same values.
        mDb.update(TABLE_NAME, val, null, null);
    }

    public void delete() {
        String sql = "DELETE FROM " + TABLE_NAME;
        // Removes every row. Inside a transaction, this is undone unless the transaction is marked
        // successful.
        mDb.execSQL(sql);
    }

    /**
     * コミット
     */
    public void commit() {
        if ( mDb != null ) {
            // Only marks the transaction, and the actual commit happens in endTransaction.
            mDb.setTransactionSuccessful();
        }
    }

    public void startTransaction() {
        mDb = this.getWritableDatabase();
        mDb.beginTransaction();
    }

    public void endTransaction() {
        if ( mDb != null ) {
            // Commits if commit was called and otherwise rolls back, then closes the handle.
            mDb.endTransaction();
            mDb.close();
        }
    }

    @Override
    public void close() {
        if ( mDb != null ) {
            mDb.close();
        }
    }
}
