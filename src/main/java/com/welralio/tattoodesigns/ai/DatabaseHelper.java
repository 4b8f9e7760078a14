/*
 * Stores (category_id, path) pairs in one table whose unique constraint ignores repeats.
 * insertPath adds one address per call, getPaths returns all addresses for a category, and
 * clearData empties the table. Each call opens and closes its own connection.
 */
package com.welralio.tattoodesigns.ai;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welralio.tattoodesigns.utils.Logger;

import java.util.ArrayList;

/**
 * Keeps the image addresses of each sticker, tattoo, background and border category, as the
 * server listed them, so a category is asked for once. Every public method opens the database,
 * works and closes it; exceptions are logged.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "DirectoryPaths";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME = "Directory_Path";
    private static final String KEY_CATEGORY_ID = "category_id";
    private static final String KEY_PATH = "path";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IGNORE drops an exact repeat of a pair silently, so listing a category again does not
        // duplicate its rows; the same path under two categories is still stored twice.
        db.execSQL("CREATE TABLE " + TABLE_NAME + "(" + KEY_CATEGORY_ID + " TEXT," + KEY_PATH + " TEXT,"
                + "UNIQUE(" + KEY_CATEGORY_ID + "," + KEY_PATH + ") ON CONFLICT IGNORE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops every stored address, and they must be fetched again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public ArrayList<String> getPaths(String categoryId) {
        ArrayList<String> paths = new ArrayList<>();
        try {
            SQLiteDatabase db = getWritableDatabase();
            // There is no ORDER BY, so the order of the paths is not guaranteed. An empty result
            // looks the same whether the category was never saved or the read failed.
            Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_PATH}, KEY_CATEGORY_ID + "=?",
                    new String[]{categoryId}, null, null, null);
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            Logger.error(e);
        }
        return paths;
    }

    /**
     * One connection per path: storing a category of n addresses opens the database n times.
     */
    public void insertPath(String categoryId, String path) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_CATEGORY_ID, categoryId);
            values.put(KEY_PATH, path);
            db.insert(TABLE_NAME, null, values);
            db.close();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * No try here: an exception while opening or deleting reaches the caller.
     */
    public void clearData() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        db.close();
    }
}
