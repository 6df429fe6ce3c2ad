/*
 * Keeps serialized events in one SQLite table keyed by app id, with an autoincrementing row id and
 * the insert time in milliseconds. init must run once before any static method, since every query
 * goes through the single helper. Rows are read oldest first in batches, deleted by id up to the
 * last one sent, and trimmed by age and count in clearAppData.
 */
package com.zenratra.auth.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenratra.auth.core.SdkConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of built event JSON per app until the Uploader has sent it.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static DbHelper helper;

    private DbHelper(Context context) {
        // Schema version 1; raising it runs onUpgrade, which drops every stored event.
        super(context, "eas_events.db", null, 1);
    }

    public static synchronized void init(Context context) {
        if (helper == null) {
            helper = new DbHelper(context.getApplicationContext());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, appid TEXT, data TEXT, created INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: the table is rebuilt empty, so unsent events are lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS events");
        onCreate(db);
    }

    private static SQLiteDatabase db() {
        // The helper caches its open database, so repeated calls return the same connection; the
        // first call opens or creates the file.
        return helper.getWritableDatabase();
    }

    public static void insert(String appId, String data) {
        ContentValues values = new ContentValues();
        values.put("appid", appId);
        values.put("data", data);
        // Local device time rather than the corrected SdkInfo clock; clearAppData compares against
        // the same local clock, so ages stay consistent.
        values.put("created", System.currentTimeMillis());
        db().insert("events", null, values);
    }

    public static long count(String appId) {
        return DatabaseUtils.queryNumEntries(db(), "events", "appid = ?", new String[]{appId});
    }

    /**
     * Up to limit of the app's oldest rows, each as {id, data}.
     */
    public static List<String[]> read(String appId, int limit) {
        List<String[]> rows = new ArrayList<>();
        // Ordering by _id gives the oldest rows first because AUTOINCREMENT ids only grow.
        try (Cursor cursor = db().query("events", new String[]{"_id", "data"}, "appid = ?", new String[]{appId},
                null, null, "_id", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                rows.add(new String[]{cursor.getString(0), cursor.getString(1)});
            }
        }
        return rows;
    }

    /**
     * Deletes the app's rows up to and including lastId.
     */
    public static void delete(String appId, String lastId) {
        // The bound is numeric since _id is an integer column, so rows added after the read
        // survive; reading ids 5 to 7 and deleting up to 7 keeps a newer row 8.
        db().delete("events", "appid = ? AND _id <= ?", new String[]{appId, lastId});
    }

    public static List<String> appIds() {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = db().rawQuery("SELECT DISTINCT appid FROM events", null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    /**
     * Drops the app's rows older than SdkConfig.retentionMillis and all but its newest
     * SdkConfig.maxEventCount.
     */
    public static void clearAppData(String appId) {
        // Age cut first: with retentionMillis of seven days, a row created eight days ago is
        // removed.
        db().execSQL("DELETE FROM events WHERE appid = ? AND created < ?",
                new Object[]{appId, System.currentTimeMillis() - SdkConfig.retentionMillis});
        // Then the count cut keeps only the newest maxEventCount ids; with 1200 rows and a limit
        // of 1000, the 200 lowest ids go.
        db().execSQL("DELETE FROM events WHERE appid = ? AND _id NOT IN (SELECT _id FROM events WHERE appid = ? ORDER BY _id DESC LIMIT ?)",
                new Object[]{appId, appId, SdkConfig.maxEventCount});
    }
}
