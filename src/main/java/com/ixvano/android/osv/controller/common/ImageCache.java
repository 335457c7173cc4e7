package com.ixvano.android.osv.controller.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.BitmapDrawable;

import com.ixvano.android.common.util.DebugKit;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.intro.ImageUtil;

/**
 * Class for database of image data to display on OSV Screen
 */

public class ImageCache extends SQLiteOpenHelper {
	/** database name */
	public static final String DATABASE_NAME = "osv.db";
	/** database version */
	private static final int DATABASE_VERSION = 1;
	/** table name */
	private static final String TABLE_NAME = "osv";
	/** column name ID */
	private static final String ID = "id";
	/** column name URL */
	private static final String URL = "url";
	/** column name IMAGE(DATA) */
	private static final String IMAGE = "image";
	/** default Id */
	public static final String DEFAULT_ID = "0";

	/** Database reference */
	private SQLiteDatabase mDb;
	/**
	 * Used only to look for the debug marker file in getImage.
	 */
	private DebugKit debug = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context
	 * @param path
	 *            DB path
	 */
	public ImageCache(Context context, String path) {
		// The path is passed as the database name, so the caller decides where the file lives.
		super(context, path, null, DATABASE_VERSION);
		debug = new DebugKit(context.getFilesDir().getPath());
	}

	/**
	 * Callback method is called when creating DB is needed
	 * 
	 * @param db
	 *            Database reference
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		LogMgr.enter("");

		// Column order is id, url, image, and getImage reads columns 0 and 2 by index, so keep
		// this order. Id is the primary key, so inserting an existing id fails.
		String createTb = "CREATE TABLE " + TABLE_NAME + "(" + ID + " STRING PRIMARY KEY," + URL + " TEXT," + IMAGE
				+ " BLOB" + ")";
		db.execSQL(createTb);

		LogMgr.exit("");
	}

	/**
	 * Callback method is called when updating DB has version up is needed
	 * 
	 * @param db
	 *            Database reference
	 * @param oldVersion
	 *            before version
	 * @param newVersion
	 *            next version
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogMgr.enter("");

		// Any version change drops the table and all cached images with it.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);

		LogMgr.exit("");
	}

	/**
	 * Retrieves all data of DB
	 * 
	 * @return Cursor Cursor contained all DB data
	 */
	private Cursor select() {
		LogMgr.enter("");

		// As a side effect, mDb becomes the readable database. The caller must close the returned
		// cursor.
		mDb = getReadableDatabase();
		String sql = "SELECT * FROM " + TABLE_NAME;

		LogMgr.exit("");
		return mDb.rawQuery(sql, null);
	}

	/**
	 * Retrieves binary image data of the appointed Id
	 * 
	 * @param id
	 *            Id of which binary image data will retrieve
	 * 
	 * @return byte[] binary image data of the appointed Id (the last row's
	 *         data if no row matches), null if there is no data
	 */
	public byte[] getImage(String id) {
		LogMgr.enter("");
		// Debug-only fault injection: with debug logging on and the marker file present, every
		// call throws.
		if (LogMgr.isDebugEnabled() && debug.exists("exception_for_ImageCache_getImage")) {
			LogMgr.debug("throw SQLiteException");
			throw new SQLiteException("SQLiteException");
		}

		byte[] data = null;
		// retrieves data from database
		Cursor c = select();
		// retrieves data that mach with the appointed Id
		while (c.moveToNext()) {
			String colId = c.getString(0);
			data = c.getBlob(2);
			if (colId.equals(id)) {
				break;
			}
		}
		c.close();

		LogMgr.debug("return data is empty? " + (data == null));

		LogMgr.exit("");
		return data;
	}

	/**
	 * Inserts URL & image data to database
	 * 
	 * @param id
	 *            Id
	 * 
	 * @param url
	 *            URL
	 * 
	 * @param imageData
	 *            image data
	 */
	protected void insert(String id, String url, byte[] imageData) {
		LogMgr.enter("");

		LogMgr.debug("ID : " + id);
		LogMgr.debug("URL : " + url);
		LogMgr.debug("image is empty? " + (imageData == null));

		ContentValues values = new ContentValues();
		values.put(ID, id);
		values.put(URL, url);
		values.put(IMAGE, imageData);
		// Needs startTransaction first so that mDb is writable. SQLiteDatabase.insert returns -1
		// rather than throwing when the id already exists.
		mDb.insert(TABLE_NAME, null, values);

		LogMgr.exit("");
	}

	/**
	 * Update URL & image data of database
	 * 
	 * @param id
	 *            primary key (Id)
	 * @param url
	 *            url
	 * @param image
	 *            image data
	 * 
	 */
	void update(String id, String url, byte[] image) {
		LogMgr.enter("");

		LogMgr.debug("ID : " + id);
		LogMgr.debug("URL : " + url);
		LogMgr.debug("image is empty? " + (image == null));

		String whereClause = ID + " = ?";
		ContentValues values = new ContentValues();
		values.put(URL, url);
		values.put(IMAGE, image);
		// Needs startTransaction first. Only the row with this id changes, and an unknown id
		// changes nothing.
		mDb.update(TABLE_NAME, values, whereClause, new String[]{id});

		LogMgr.exit("");
	}

	/**
	 * Delete all the data that is stored cash information
	 * 
	 */
	private void delete() {
		LogMgr.enter("");

		String sql = "DELETE FROM " + TABLE_NAME;
		mDb.execSQL(sql);

		LogMgr.exit("");
	}

	/**
	 * commit the transaction that is made in Database
	 * 
	 */
	void commit() {
		LogMgr.enter("");

		if (mDb != null) {
			// This only marks the transaction; endTransaction commits it. Without this call,
			// endTransaction rolls the changes back.
			mDb.setTransactionSuccessful();
		}

		LogMgr.exit("");
	}

	/**
	 * Starts a transaction in which write to Database will be made
	 * 
	 */
	void startTransaction() {
		LogMgr.enter("");

		mDb = getWritableDatabase();
		mDb.beginTransaction();

		LogMgr.exit("");
	}

	/**
	 * Ends a transaction in which is started by start Transaction
	 * 
	 */
	void endTransaction() {
		LogMgr.enter("");

		if (mDb != null) {
			mDb.endTransaction();
			// Also closes the database, so each write sequence must begin again with
			// startTransaction.
			mDb.close();
		}

		LogMgr.exit("");
	}

	/**
	 * Closes Database
	 * 
	 */
	@Override
	public void close() {
		LogMgr.enter("");

		if (mDb != null) {
			mDb.close();
		}

		LogMgr.exit("");
	}

	/**
	 * Sets the default image in Db
	 * 
	 * @param id
	 *            Id
	 * @param context
	 *            Application Context
	 * @param url
	 *            URL
	 */
	public void setDefaultImage(String id, Context context, String url) {
		LogMgr.enter("");

		LogMgr.debug("ID : " + id);
		LogMgr.debug("URL : " + url);
		Resources r = context.getResources();
		// The resource must be a bitmap drawable, or the cast throws.
		BitmapDrawable drawable = (BitmapDrawable) r.getDrawable(R.drawable.osv_dialog_default_image, null);
		// Delete and insert share one transaction, so afterwards the table holds only this row.
		startTransaction();
		delete();
		insert(id, url, ImageUtil.convertFromBitmapToByte(drawable.getBitmap()));
		commit();
		endTransaction();

		LogMgr.exit("");
	}

	/**
	 * Initialize ImageCache
	 * 
	 */
	public void initialize() {
		LogMgr.enter("");

		// Empties the table, so getImage returns null until an image is stored.
		startTransaction();
		delete();
		commit();
		endTransaction();

		LogMgr.exit("");
	}
}
