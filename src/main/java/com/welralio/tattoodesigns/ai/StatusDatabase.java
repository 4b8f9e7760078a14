/*
 * Keeps a local SQLite store with three tables: categories grouped by a parent id, statuses stored
 * per category and parent pair, and favourite statuses keyed by story id alone. Each public method
 * opens the helper's database, runs one read or write, and closes it again. Each save method is an
 * upsert: a private existence check opens and closes its own connection first, then a second
 * connection inserts or updates. getStatuses joins the two status tables in code by flagging each
 * returned status that also has a favourites row. clearData empties categories and statuses but
 * leaves favourites in place.
 */
package com.welralio.tattoodesigns.ai;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.objects.StatusCategoryData;
import com.android.objects.StatusData;
import com.welralio.tattoodesigns.utils.Logger;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Most methods catch and log every exception and return an empty or false result, so callers
 * cannot tell a failed query from an empty table.
 */
public class StatusDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "PixelStatus";

    /**
     * Any increase makes SQLiteOpenHelper call onUpgrade on the next open, which drops every
     * table, favourites included.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Category rows are keyed by id alone, so one id can hold only one parent_id at a time.
     */
    private static final String TABLE_NAME_1 = "Status_Category";
    private static final String KEY_CATEGORY_ID = "id";
    private static final String KEY_CATEGORY_NAME = "name";
    private static final String KEY_CATEGORY_IMAGE_URL = "category_image_url";
    private static final String KEY_STATUS_CATEGORY_PARENT_ID = "parent_id";

    /**
     * Status rows are keyed by the story, category and parent triple, so the same story may appear
     * in several rows.
     */
    private static final String TABLE_NAME_2 = "Status_Walls";
    private static final String KEY_STATUS_ID = "story_id";
    private static final String KEY_STATUS_TITLE = "title";
    private static final String KEY_STATUS_IMAGE = "image";
    private static final String KEY_STATUS_SHORT_DESCRIPTION = "short_description";
    private static final String KEY_STATUS_DESCRIPTION = "description";
    private static final String KEY_STATUS_SHAYARI_CATEGORY = "shayari_category";
    private static final String KEY_STATUS_CATEGORY_ID = "category_id";
    private static final String KEY_STATUS_PARENT_ID = "parent_id";

    /**
     * Favourite rows are keyed by story_id alone, so a story is a favourite or not regardless of
     * which category it was seen in.
     */
    private static final String TABLE_NAME_3 = "Status_Favourite";
    private static final String KEY_STATUS_FAVOURITE_ID = "story_id";
    private static final String KEY_STATUS_FAVOURITE_TITLE = "title";
    private static final String KEY_STATUS_FAVOURITE_IMAGE = "image";
    private static final String KEY_STATUS_FAVOURITE_SHORT_DESCRIPTION = "short_description";
    private static final String KEY_STATUS_FAVOURITE_DESCRIPTION = "description";
    private static final String KEY_STATUS_FAVOURITE_SHAYARI_CATEGORY = "shayari_category";

    /**
     * Tag passed to Logger on every debug line, taken from the runtime class name.
     */
    private String logTag = getClass().getSimpleName();

    /**
     * No database is opened here; SQLiteOpenHelper creates or upgrades the file on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    public StatusDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is INTEGER PRIMARY KEY, so SQLite stores it as the rowid and a numeric text value
        // such as "12" is kept as the integer 12.
        String CREATE_TABLE_1 = "CREATE TABLE " + TABLE_NAME_1 + "("
                + KEY_CATEGORY_ID + " INTEGER PRIMARY KEY,"
                + KEY_CATEGORY_NAME + " TEXT,"
                + KEY_CATEGORY_IMAGE_URL + " TEXT,"
                + KEY_STATUS_CATEGORY_PARENT_ID + " TEXT"
                + ")";
        db.execSQL(CREATE_TABLE_1);

        // story_id, category_id and parent_id together are the primary key, so one story can be
        // stored under each category and parent it is delivered for.
        String CREATE_TABLE_2 = "CREATE TABLE " + TABLE_NAME_2 + "("
                + KEY_STATUS_ID + " INTEGER,"
                + KEY_STATUS_CATEGORY_ID + " TEXT,"
                + KEY_STATUS_PARENT_ID + " TEXT,"
                + KEY_STATUS_TITLE + " TEXT,"
                + KEY_STATUS_IMAGE + " TEXT,"
                + KEY_STATUS_SHORT_DESCRIPTION + " TEXT,"
                + KEY_STATUS_DESCRIPTION + " TEXT,"
                + KEY_STATUS_SHAYARI_CATEGORY + " TEXT,"
                + "PRIMARY KEY (" + KEY_STATUS_ID + ", " + KEY_STATUS_CATEGORY_ID + ", " + KEY_STATUS_PARENT_ID + ")"
                + ")";
        db.execSQL(CREATE_TABLE_2);

        // story_id is the sole key, so inserting a second row with the same story_id fails;
        // saveFavourite avoids that by checking isFavourite first.
        String CREATE_TABLE_3 = "CREATE TABLE " + TABLE_NAME_3 + "("
                + KEY_STATUS_FAVOURITE_ID + " INTEGER PRIMARY KEY,"
                + KEY_STATUS_FAVOURITE_TITLE + " TEXT,"
                + KEY_STATUS_FAVOURITE_IMAGE + " TEXT,"
                + KEY_STATUS_FAVOURITE_SHORT_DESCRIPTION + " TEXT,"
                + KEY_STATUS_FAVOURITE_DESCRIPTION + " TEXT,"
                + KEY_STATUS_FAVOURITE_SHAYARI_CATEGORY + " TEXT"
                + ")";
        db.execSQL(CREATE_TABLE_3);
    }

    /**
     * Every upgrade takes the same path whatever the old and new versions are: drop all three
     * tables and rebuild them empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug(logTag, "onUpgrade:oldVersion:" + oldVersion);
        Logger.debug(logTag, "onUpgrade:newVersion:" + newVersion);

        // No foreign keys are declared, so the drop order does not matter; IF EXISTS keeps this
        // working when a table was never created.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_3);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_1);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_2);
        // Rebuilds the current schema on the same connection, so the upgraded database starts with
        // no rows.
        onCreate(db);
    }

    /**
     * Returns true when a favourites row has this story's id, and false when there is none or the
     * query throws.
     */
    public boolean isFavourite(StatusData statusData) {
        boolean isExists = false;
        // Opened outside the try, so a failure to open reaches the caller, while query errors are
        // caught and count as false.
        SQLiteDatabase db = getWritableDatabase();
        try {
            // sqlEscapeString wraps the id in single quotes, e.g. 12 becomes '12'; since the
            // column has INTEGER affinity, SQLite converts that text literal to 12 before
            // comparing, so it still matches.
            String selectQuery = "SELECT " + KEY_STATUS_FAVOURITE_ID
                    + "  FROM " + TABLE_NAME_3
                    + " where "+KEY_STATUS_FAVOURITE_ID+"=" + DatabaseUtils.sqlEscapeString(statusData.story_id);
            Logger.debug(logTag, "isStatusFavouriteDataExists:" + selectQuery);
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    Logger.debug(logTag, "isStatusFavouriteDataExists Count:" + cursor.getCount());
                    isExists = true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        // Closed before returning, so callers such as saveFavourite have to open the database
        // again for their own write.
        db.close();
        return isExists;
    }

    /**
     * Inserts a favourite when its story_id is absent, otherwise rewrites title, image and both
     * descriptions of the existing row.
     */
    public void saveFavourite(StatusData statusData) {
        Logger.debug(logTag, "saveStatusFavouriteData::" + new Gson().toJson(statusData, StatusData.class));

        // The existence check and the write run on separate connections with nothing wrapping them
        // in a transaction.
        if (!isFavourite(statusData)) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(KEY_STATUS_FAVOURITE_ID, statusData.story_id);
                values.put(KEY_STATUS_FAVOURITE_TITLE, statusData.title);
                values.put(KEY_STATUS_FAVOURITE_IMAGE, statusData.image);
                values.put(KEY_STATUS_FAVOURITE_SHORT_DESCRIPTION, statusData.short_description);
                values.put(KEY_STATUS_FAVOURITE_DESCRIPTION, statusData.description);
                // SQLiteDatabase.insert reports a constraint or type failure by returning -1
                // rather than throwing, so only the log shows it.
                long insertResponse = db.insert(TABLE_NAME_3, null, values);
                if (insertResponse != -1) {
                    Logger.debug(logTag, "saveStatusFavouriteData inserted");
                } else {
                    Logger.debug(logTag, "saveStatusFavouriteData failed to insert");
                }
                db.close();
            } catch (Exception e) {
                Logger.error(e);
            }
        } else {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                // The key column is left out, so the update touches the content columns of the
                // matched row only.
                values.put(KEY_STATUS_FAVOURITE_TITLE, statusData.title);
                values.put(KEY_STATUS_FAVOURITE_IMAGE, statusData.image);
                values.put(KEY_STATUS_FAVOURITE_SHORT_DESCRIPTION, statusData.short_description);
                values.put(KEY_STATUS_FAVOURITE_DESCRIPTION, statusData.description);
                // Uses a bound argument, unlike the quoted literal in isFavourite; SQLite applies
                // the same INTEGER affinity conversion, so "12" matches 12.
                int updateResponse = db.update(TABLE_NAME_3, values, KEY_STATUS_FAVOURITE_ID + " = ?", new String[]{String.valueOf(statusData.story_id)});
                // update returns the number of rows changed; 0 means no row matched at that moment
                // even though isFavourite had found one.
                if (updateResponse != 0) {
                    Logger.debug(logTag, "saveStatusFavouriteData updated");
                } else {
                    Logger.debug(logTag, "saveStatusFavouriteData failed to update");
                }
                db.close();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Deletes the favourites row for this story_id; no row matching is not an error and simply
     * changes nothing.
     */
    public void removeFavourite(StatusData statusData) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_NAME_3, KEY_STATUS_FAVOURITE_ID + " = ?", new String[]{String.valueOf(statusData.story_id)});
            db.close();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Returns every stored favourite, each flagged is_favourite true; there is no ORDER BY, so the
     * order is whatever SQLite yields.
     */
    public ArrayList<StatusData> getFavourites() {
        ArrayList<StatusData> statusDataArrayList = new ArrayList<>();
        try {
            String selectQuery = "SELECT  * FROM " + TABLE_NAME_3;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            // moveToFirst is false on an empty table, which skips the loop and returns an empty
            // list.
            if (cursor.moveToFirst()) {
                do {
                    StatusData statusData = new StatusData();
                    // getString on the integer key returns its text form, e.g. 12 comes back as
                    // "12", matching the String type of story_id.
                    statusData.story_id = cursor.getString(cursor.getColumnIndex(KEY_STATUS_FAVOURITE_ID));
                    statusData.title = cursor.getString(cursor.getColumnIndex(KEY_STATUS_FAVOURITE_TITLE));
                    statusData.image = cursor.getString(cursor.getColumnIndex(KEY_STATUS_FAVOURITE_IMAGE));
                    statusData.short_description = cursor.getString(cursor.getColumnIndex(KEY_STATUS_FAVOURITE_SHORT_DESCRIPTION));
                    statusData.description = cursor.getString(cursor.getColumnIndex(KEY_STATUS_FAVOURITE_DESCRIPTION));
                    statusData.is_favourite = true;
                    statusDataArrayList.add(statusData);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            // On an exception the rows already added are still returned, so the list may be
            // partial.
            Logger.error(e);
        }
        return statusDataArrayList;
    }

    /**
     * Matches on category id only; the parent_id column plays no part, unlike the three-column
     * check used for statuses.
     */
    private boolean isCategoryExists(StatusCategoryData categoryData) {
        boolean isExists = false;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            String selectQuery = "SELECT " + KEY_CATEGORY_ID
                    + "  FROM " + TABLE_NAME_1
                    + " where "+KEY_CATEGORY_ID+"=" + DatabaseUtils.sqlEscapeString(categoryData.id);
            Logger.debug(logTag, "isStatusCategoryDataExists:" + selectQuery);
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    Logger.debug(logTag, "isStatusCategoryDataExists Count:" + cursor.getCount());
                    isExists = true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        db.close();
        return isExists;
    }

    /**
     * Upserts a category under parent_id; because existence ignores the parent, saving id 7 under
     * parent "B" after "A" moves it to "B" instead of adding a row.
     */
    public void saveCategory(StatusCategoryData categoryData, String parent_id) {
        Logger.debug(logTag, "saveStatusCategoryData::" + new Gson().toJson(categoryData, StatusCategoryData.class));
        if (!isCategoryExists(categoryData)) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(KEY_CATEGORY_ID, categoryData.id);
                values.put(KEY_CATEGORY_NAME, categoryData.name);
                values.put(KEY_CATEGORY_IMAGE_URL, categoryData.category_image_url);
                values.put(KEY_STATUS_CATEGORY_PARENT_ID, parent_id);
                long insertResponse = db.insert(TABLE_NAME_1, null, values);
                if (insertResponse != -1) {
                    Logger.debug(logTag, "saveStatusCategoryData inserted");
                } else {
                    Logger.debug(logTag, "saveStatusCategoryData failed to insert");
                }
                db.close();
            } catch (Exception e) {
                Logger.error(e);
            }
        } else {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(KEY_CATEGORY_NAME, categoryData.name);
                values.put(KEY_CATEGORY_IMAGE_URL, categoryData.category_image_url);
                // parent_id is rewritten on update, which is how a category moves between parents.
                values.put(KEY_STATUS_CATEGORY_PARENT_ID, parent_id);
                int updateResponse = db.update(TABLE_NAME_1, values, KEY_CATEGORY_ID + " = ?", new String[]{String.valueOf(categoryData.id)});
                if (updateResponse != 0) {
                    Logger.debug(logTag, "saveStatusCategoryData updated");
                } else {
                    Logger.debug(logTag, "saveStatusCategoryData failed to update");
                }
                db.close();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Lists categories whose parent_id equals the argument, ordered by name with SQLite's default
     * BINARY collation, so "Zebra" sorts before "apple".
     */
    public ArrayList<StatusCategoryData> getCategories(String parent_id) {
        ArrayList<StatusCategoryData> statusCategoryDataArrayList = new ArrayList<>();

        try {
            // parent_id is stored as TEXT and compared to a quoted literal, so "5" and "05" count
            // as different parents.
            String query = "SELECT  * FROM " + TABLE_NAME_1 + " where "+KEY_STATUS_CATEGORY_PARENT_ID+"=" +
                    DatabaseUtils.sqlEscapeString(parent_id) + " ORDER BY " + KEY_CATEGORY_NAME + " ASC";
            SQLiteDatabase db = this.getWritableDatabase();
            // The value is already inlined into the SQL, so the selection arguments array is
            // empty.
            Cursor cursor = db.rawQuery(query, new String[]{});
            if (cursor.moveToFirst()) {
                do {
                    StatusCategoryData categoryData = new StatusCategoryData();
                    categoryData.id = cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_ID));
                    categoryData.name = cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_NAME));
                    categoryData.parent_id = cursor.getString(cursor.getColumnIndex(KEY_STATUS_CATEGORY_PARENT_ID));
                    categoryData.category_image_url = cursor.getString(cursor.getColumnIndex(KEY_CATEGORY_IMAGE_URL));
                    statusCategoryDataArrayList.add(categoryData);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // An empty result still closes the cursor and database here; the list is then simply
            // empty.
            db.close();
        } catch (Exception e) {
            Logger.error(e);
        }
        return statusCategoryDataArrayList;
    }

    /**
     * A row counts as existing only if story_id, category_id and parent_id all match. A story
     * stored under a different category returns false here and is inserted for this one too.
     */
    private boolean isStatusExists(StatusData statusData, String category_id, String parent_id) {
        boolean isExists = false;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // All three values go through sqlEscapeString, so a quote inside an id is doubled
            // rather than ending the literal.
            String query = "SELECT " + KEY_STATUS_ID
                    + "  FROM " + TABLE_NAME_2
                    + " where "+KEY_STATUS_ID+" = " + DatabaseUtils.sqlEscapeString(statusData.story_id)
                    + " AND " + KEY_STATUS_CATEGORY_ID + " = " + DatabaseUtils.sqlEscapeString(category_id)
                    + " AND " + KEY_STATUS_PARENT_ID + " = " + DatabaseUtils.sqlEscapeString(parent_id);
            Logger.debug(logTag, "isStatusDataExists:" + query);
            Cursor cursor = db.rawQuery(query, new String[]{});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    Logger.debug(logTag, "isStatusDataExists Count:" + cursor.getCount());
                    isExists = true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        // Closed after the check, so saveStatus reopens the database for its insert or update.
        db.close();
        return isExists;
    }

    /**
     * Stores a status under the given category and parent; those two values come from the
     * arguments, not from statusData, so the same object can be saved under several categories.
     */
    public void saveStatus(StatusData statusData, String category_id, String parent_id) {
        Logger.debug(logTag, "saveStatusData::" + new Gson().toJson(statusData, StatusData.class));
        if (!isStatusExists(statusData, category_id, parent_id)) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                // story_id goes into a plain INTEGER column that is not the rowid, so SQLite keeps
                // numeric text as an integer and stores other text unchanged.
                values.put(KEY_STATUS_ID, statusData.story_id);
                values.put(KEY_STATUS_TITLE, statusData.title);
                values.put(KEY_STATUS_IMAGE, statusData.image);
                values.put(KEY_STATUS_SHORT_DESCRIPTION, statusData.short_description);
                values.put(KEY_STATUS_DESCRIPTION, statusData.description);
                values.put(KEY_STATUS_CATEGORY_ID, category_id);
                values.put(KEY_STATUS_PARENT_ID, parent_id);
                long insertResponse = db.insert(TABLE_NAME_2, null, values);
                if (insertResponse != -1) {
                    Logger.debug(logTag, "saveStatusData inserted");
                } else {
                    Logger.debug(logTag, "saveStatusData failed to insert");
                }
                db.close();
            } catch (Exception e) {
                Logger.error(e);
            }
        } else {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                // Only content columns change; the three key columns stay as matched by the WHERE
                // clause below.
                values.put(KEY_STATUS_TITLE, statusData.title);
                values.put(KEY_STATUS_IMAGE, statusData.image);
                values.put(KEY_STATUS_SHORT_DESCRIPTION, statusData.short_description);
                values.put(KEY_STATUS_DESCRIPTION, statusData.description);
                // The WHERE clause uses the same three columns as isStatusExists, so the update
                // hits exactly the row that check found.
                int updateResponse = db.update(TABLE_NAME_2, values, KEY_STATUS_ID + " = ? AND  " +
                                KEY_STATUS_CATEGORY_ID + " = ?" + " AND " + KEY_STATUS_PARENT_ID + " = ?",
                        new String[]{String.valueOf(statusData.story_id), category_id, parent_id});
                if (updateResponse != 0) {
                    Logger.debug(logTag, "saveStatusData updated");
                } else {
                    Logger.debug(logTag, "saveStatusData failed to update");
                }
                db.close();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Returns statuses saved for this category and parent pair, sorted by title with BINARY
     * collation; pairs with no rows give an empty list.
     */
    public ArrayList<StatusData> getStatuses(String category_id, String parent_id) {
        ArrayList<StatusData> statusDataArrayList = new ArrayList<>();
        try {
            String selectQuery = "SELECT  * FROM " + TABLE_NAME_2 +
                    " where "+KEY_STATUS_PARENT_ID+"=" + DatabaseUtils.sqlEscapeString(parent_id)+
                    " AND " + KEY_STATUS_CATEGORY_ID + " = " + DatabaseUtils.sqlEscapeString(category_id) +
                    " ORDER BY " + KEY_STATUS_TITLE + " ASC";

            Logger.debug(logTag, "selectQuery:" + selectQuery);

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{});

            // getCount runs the query right away, so an SQL error is thrown and logged here before
            // any row is read.
            Logger.debug(logTag, "cursor:" + cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    StatusData statusData = new StatusData();
                    statusData.story_id = cursor.getString(cursor.getColumnIndex(KEY_STATUS_ID));
                    statusData.title = cursor.getString(cursor.getColumnIndex(KEY_STATUS_TITLE));
                    statusData.image = cursor.getString(cursor.getColumnIndex(KEY_STATUS_IMAGE));
                    statusData.short_description = cursor.getString(cursor.getColumnIndex(KEY_STATUS_SHORT_DESCRIPTION));
                    statusData.description = cursor.getString(cursor.getColumnIndex(KEY_STATUS_DESCRIPTION));
                    // Runs one count query on the favourites table per status, e.g. 20 statuses
                    // cost 20 extra queries; a count above zero marks the status as a favourite.
                    statusData.is_favourite = DatabaseUtils.queryNumEntries(db, TABLE_NAME_3, KEY_STATUS_FAVOURITE_ID + " = ?", new String[]{statusData.story_id}) > 0;
                    statusDataArrayList.add(statusData);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            Logger.error(e);
        }

        // The logged size is taken after the catch, so it also reports partial lists left by an
        // exception.
        Logger.debug(logTag, "statusDataArrayList:" + statusDataArrayList.size());
        return statusDataArrayList;
    }

    /**
     * Deletes every row from the category and status tables while leaving favourites; it has no
     * try block, so errors reach the caller, unlike the other methods.
     */
    public void clearData() {
        // SQLiteOpenHelper normally returns a writable database from getReadableDatabase, which is
        // what the delete calls need.
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete(TABLE_NAME_1, null, null);
        db.delete(TABLE_NAME_2, null, null);
        // Closes the helper's connection; the next call to any method reopens it.
        db.close();
    }
}
