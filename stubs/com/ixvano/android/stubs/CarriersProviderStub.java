/*
 * Stand-in for the phone's telephony carriers provider (content://telephony/carriers), which the
 * host lacks: an in-memory table of APN rows and the preferred APN (.../preferapn), which a write
 * of apn_id selects. It starts with the carrier's own APN, preferred.
 */
package com.ixvano.android.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CarriersProviderStub extends ContentProvider {
    public static final String CARRIER_APN = "internet.carrier.example";
    private SQLiteDatabase db;
    private long preferred;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, apn TEXT, mcc TEXT,"
                + " mnc TEXT, numeric TEXT, current TEXT)");
        ContentValues carrier = new ContentValues();
        carrier.put("name", "Carrier");
        carrier.put("apn", CARRIER_APN);
        carrier.put("mcc", "440");
        carrier.put("mnc", "10");
        carrier.put("numeric", "44010");
        carrier.put("current", "1");
        preferred = db.insert("carriers", null, carrier);
        return true;
    }

    private boolean isPreferred(Uri uri) {
        return "preferapn".equals(uri.getLastPathSegment());
    }

    /** The preferred APN, as its row id. */
    public long getPreferred() {
        return preferred;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (isPreferred(uri)) {
            String where = "_id = " + preferred + (selection == null ? "" : " AND (" + selection + ")");
            return db.query("carriers", projection, where, args, null, null, sortOrder);
        }
        return db.query("carriers", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("carriers", null, values);
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        if (isPreferred(uri)) {
            Long id = values.getAsLong("apn_id");
            Cursor c = db.query("carriers", null, "_id = ?", new String[] {String.valueOf(id)}, null, null, null);
            boolean found = c.moveToFirst();
            c.close();
            if (found) {
                preferred = id;
            }
            return found ? 1 : 0;
        }
        return db.update("carriers", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("carriers", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
