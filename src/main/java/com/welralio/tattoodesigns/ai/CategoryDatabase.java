/*
 * A local SQLite cache with three tables: sub-categories keyed by category id, images unique per
 * (id, category, parent), and totals keyed by (category, parent). Every save goes through insert,
 * which opens and closes its own connection. Reads sort by rowid, so rows come back in insertion
 * order, and clearData empties all three tables. The schema's conflict clauses decide what a
 * repeated save does: a category or total replaces its old row, while a repeated image is dropped.
 */
package com.welralio.tattoodesigns.ai;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.objects.DashboardCategoryData;
import com.android.objects.ImageData;
import com.welralio.tattoodesigns.utils.Logger;

import java.util.ArrayList;

/**
 * Keeps the dashboard's sub-categories, the image pages loaded so far (in the server's order) and
 * each category's total count. Every public method opens the database, works and closes it;
 * exceptions are logged.
 */
public class CategoryDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "DashboardCategories";
    /**
     * Raising this number runs onUpgrade, which drops all three tables and every cached row.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_CATEGORY = "Dashboard_Category";
    private static final String TABLE_IMAGES = "Dashboard_Images";
    private static final String TABLE_TOTAL = "Dashboard_Total";

    public CategoryDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // REPLACE on the primary key deletes the old row and inserts a new one with a new rowid. A
        // re-saved category therefore moves to the end of getSubCategories' order. Because
        // parent_id is not part of the key, saving the same id under another parent removes it
        // from the first parent's list.
        db.execSQL("CREATE TABLE " + TABLE_CATEGORY + "(category_id TEXT PRIMARY KEY ON CONFLICT REPLACE,"
                + "category_slug TEXT, category_name TEXT, category_image_url TEXT, is_parent INTEGER, parent_id TEXT)");
        // IGNORE keeps the first copy of an image and its rowid, so reloading a page leaves
        // positions unchanged; the same image id filed under another category or parent is a
        // separate row.
        db.execSQL("CREATE TABLE " + TABLE_IMAGES + "(id TEXT, category_id TEXT, parent_id TEXT, name TEXT,"
                + " image_url TEXT, UNIQUE(id, category_id, parent_id) ON CONFLICT IGNORE)");
        // One total per (category, parent): a new save overwrites the old count.
        db.execSQL("CREATE TABLE " + TABLE_TOTAL + "(category_id TEXT, parent_id TEXT, total_count INTEGER,"
                + " PRIMARY KEY(category_id, parent_id) ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOTAL);
        onCreate(db);
    }

    public ArrayList<DashboardCategoryData> getSubCategories(String parentId) {
        ArrayList<DashboardCategoryData> categories = new ArrayList<>();
        try {
            // getWritableDatabase is used for reads too; on the first call the helper runs
            // onCreate to build the tables.
            SQLiteDatabase db = getWritableDatabase();
            // A null parentId makes the query throw; the catch logs it and the empty list is
            // returned.
            Cursor cursor = db.query(TABLE_CATEGORY, null, "parent_id=?", new String[]{parentId}, null, null, "rowid");
            while (cursor.moveToNext()) {
                DashboardCategoryData data = new DashboardCategoryData();
                data.category_id = cursor.getString(cursor.getColumnIndexOrThrow("category_id"));
                data.category_slug = cursor.getString(cursor.getColumnIndexOrThrow("category_slug"));
                data.category_name = cursor.getString(cursor.getColumnIndexOrThrow("category_name"));
                data.category_image_url = cursor.getString(cursor.getColumnIndexOrThrow("category_image_url"));
                // SQLite has no boolean type, so the flag is stored as 0 or 1, and any value other
                // than 1 reads back as false. parent_id is not read back into the object.
                data.is_parent_id = cursor.getInt(cursor.getColumnIndexOrThrow("is_parent")) == 1;
                categories.add(data);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            // If reading fails partway, the rows read before the failure are still returned.
            Logger.error(e);
        }
        return categories;
    }

    public void saveSubCategory(DashboardCategoryData data, String parentId) {
        ContentValues values = new ContentValues();
        values.put("category_id", data.category_id);
        values.put("category_slug", data.category_slug);
        values.put("category_name", data.category_name);
        values.put("category_image_url", data.category_image_url);
        values.put("is_parent", data.is_parent_id ? 1 : 0);
        values.put("parent_id", parentId);
        // insert logs and swallows errors, so the caller cannot tell whether the row was stored.
        insert(TABLE_CATEGORY, values);
    }

    /**
     * The category and parent come from the arguments, not from the image, so the same ImageData
     * can be filed under several categories.
     */
    public void saveImage(ImageData image, String categoryId, String parentId) {
        ContentValues values = new ContentValues();
        values.put("id", image.id);
        values.put("category_id", categoryId);
        values.put("parent_id", parentId);
        values.put("name", image.name);
        values.put("image_url", image.image_url);
        insert(TABLE_IMAGES, values);
    }

    /**
     * The images of a category in the order they were saved, which is the server's order.
     */
    public ArrayList<ImageData> getImages(String categoryId, String parentId) {
        ArrayList<ImageData> images = new ArrayList<>();
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Rowid order keeps pages in the order they were saved. Example: page one stores
            // images 1 to 10 and page two stores 11 to 20, so the result is 1 to 20. If page one
            // is loaded again, its rows are ignored and the result stays the same.
            Cursor cursor = db.query(TABLE_IMAGES, null, "category_id=? AND parent_id=?",
                    new String[]{categoryId, parentId}, null, null, "rowid");
            while (cursor.moveToNext()) {
                ImageData image = new ImageData();
                image.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                image.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                image.image_url = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
                images.add(image);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            Logger.error(e);
        }
        return images;
    }

    public void saveTotalCount(String categoryId, String parentId, String total) {
        try {
            ContentValues values = new ContentValues();
            values.put("category_id", categoryId);
            values.put("parent_id", parentId);
            // A null or non-numeric total such as "12a" throws NumberFormatException; it is
            // logged, nothing is written, and any earlier total is kept.
            values.put("total_count", Integer.parseInt(total));
            insert(TABLE_TOTAL, values);
        } catch (NumberFormatException e) {
            Logger.error(e);
        }
    }

    public int getTotalCount(String categoryId, String parentId) {
        int total = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query(TABLE_TOTAL, new String[]{"total_count"}, "category_id=? AND parent_id=?",
                    new String[]{categoryId, parentId}, null, null, null);
            // With no stored row the result is 0, which is the same as a stored total of 0.
            if (cursor.moveToFirst()) {
                total = cursor.getInt(0);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            Logger.error(e);
        }
        return total;
    }

    /**
     * Unlike the other methods, this has no try, so a failure to open the database reaches the
     * caller.
     */
    public void clearData() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_CATEGORY, null, null);
        db.delete(TABLE_IMAGES, null, null);
        db.delete(TABLE_TOTAL, null, null);
        db.close();
    }

    /**
     * Each call opens and closes the database, so saving a page of images opens it once per image.
     */
    private void insert(String table, ContentValues values) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.insert(table, null, values);
            db.close();
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
