/*
 * Stores photos as image blobs in a two-column SQLite table keyed by a text id. The instance from
 * getInstance holds a raw connection that creates the table, plus a PhotoDatabaseHandler (a
 * SQLiteOpenHelper) whose synchronized methods do the reads and writes. Photos are turned into
 * bytes and back through BitmapUtils. readAsync runs a read on a background thread and delivers
 * the result through AsyncResult. close releases only the raw connection held by the singleton.
 */
package com.telvono.parkeasy_android.helpers.database.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.telvono.parkeasy_android.debug.Log;
import com.telvono.parkeasy_android.entities.Photo;
import com.telvono.parkeasy_android.generic_class_interface.AsyncResult;
import com.telvono.parkeasy_android.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class PhotoDatabaseHelper {

    private static final String TAG = "PhotoDatabaseHelper";

    /**
     * Column 0 is the text id and column 1 the image bytes; read and all rely on this order when
     * they index the cursor.
     */
    private static final String PRIMARY_KEY_COLUMN_NAME = "ImageId",
            IMAGE_COLUMN_NAME = "Image";

    // singleton ==================================================================================
    public static PhotoDatabaseHelper getInstance(Context context, String databaseName) {
        // Double-checked creation guarded by the PhotoDatabaseHandler class lock; after the first
        // call the context and databaseName arguments are ignored and the first instance is
        // returned.
        if (singleton == null) {
            synchronized (PhotoDatabaseHandler.class) {
                if (singleton == null) {
                    singleton = new PhotoDatabaseHelper(context, databaseName);
                }
            }
        }
        return singleton;
    }
    private static PhotoDatabaseHelper singleton;

    /**
     * Does nothing before the first getInstance; it does not clear singleton, so getInstance keeps
     * returning the same instance afterwards.
     */
    public static void close() {
        if (singleton == null) {
            return;
        } else if (singleton.mySQLite.isOpen()) {
            singleton.mySQLite.close();
        }
    }
    // ============================================================================================

    private SQLiteDatabase mySQLite;

    /**
     * Each helper has a single handler, so its synchronized methods serialize all reads and writes
     * made through that helper.
     */
    private PhotoDatabaseHandler photoDatabaseHandler;

    /**
     * The constructor is public, so instances built directly bypass the singleton and open their
     * own raw connection.
     */
    public PhotoDatabaseHelper(Context context, String databaseName){

        String createTableStatement = "CREATE TABLE IF NOT EXISTS " + databaseName + "(";
        createTableStatement += PRIMARY_KEY_COLUMN_NAME + " TEXT PRIMARY KEY,";
        // The table gets the same name as the database file and has a TEXT primary key and a BLOB
        // column.
        createTableStatement += IMAGE_COLUMN_NAME + " BLOB" + ")";

        Log.d(TAG, "sql statement for create if " +
                "not exist: " + createTableStatement);
//                create table if not exist
        mySQLite = context.openOrCreateDatabase(databaseName, 0, null);

        // Unlike DatabaseHelper, this raw connection stays open after construction; close() is
        // what releases it.
        mySQLite.execSQL(createTableStatement);

        // A new file has version 0, which SQLiteOpenHelper rejects, so the handler asks for 1; an
        // existing file keeps its version, and onUpgrade is not triggered.
        Log.d(TAG, "photo db version: " + mySQLite.getVersion());

//                instantiate handler
        if (mySQLite.getVersion() == 0)
            photoDatabaseHandler = new PhotoDatabaseHandler(context, databaseName,
                    1);
        else
            photoDatabaseHandler = new PhotoDatabaseHandler(context, databaseName,
                    mySQLite.getVersion());
    }

    public void create(Photo photo) {
        photoDatabaseHandler.create(photo);
    }

    public Photo read(String entityIdValue) {

        return photoDatabaseHandler.read(entityIdValue);
    }

    /**
     * read runs in doInBackground, off the main thread, and onComplete receives the Photo, or
     * null, on the main thread in onPostExecute.
     */
    public void readAsync(final String primaryKeyValue, final AsyncResult<Photo> readResult) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            Photo output = null;
            @Override
            protected Void doInBackground(Void... voids) {
                output = read(primaryKeyValue);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                readResult.onComplete(output);
            }
        };

        task.execute();

    }

    public void update(Photo photo) {
        photoDatabaseHandler.update(photo);
    }

    public void delete(String entityIdValue) {
        photoDatabaseHandler.delete(entityIdValue);
    }


    static class PhotoDatabaseHandler extends SQLiteOpenHelper {

        String tableName;

        private PhotoDatabaseHandler(Context context, String tableName, int version) {
            super(context, tableName, null, version);
            this.tableName = tableName;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        /**
         * Only logs and calls the empty onCreate, so stored photos survive a version change.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "photo db on upgrade");
            onCreate(db);
        }

        //        CRUD process
        @Deprecated
        synchronized List<Photo> all() {
            // Loads every photo into memory at once, decoding each blob to a Bitmap.
            List<Photo> dataList = new ArrayList<>();
            String selectQuery = "SELECT  * FROM " + tableName;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    Log.d(TAG, "read all, id: " + cursor.getString(0));
                    Bitmap bitmap = BitmapUtils.getImage(cursor.getBlob(1));
                    Photo photo = new Photo(cursor.getString(0), bitmap);
                    dataList.add(photo);
                } while (cursor.moveToNext());
            }
            cursor.close();
            if(db.isOpen())
                db.close();
            return dataList;
        }

        synchronized void create(Photo photo) {
            Log.d(TAG, "create new entry");
            // The bitmap is converted before any database work, so a conversion failure leaves the
            // table untouched.
            byte[] imageBytes = BitmapUtils.getBytes(photo.getBitmap());
            Log.d(TAG, "byte count into db: " + imageBytes.length);
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put(PhotoDatabaseHelper.PRIMARY_KEY_COLUMN_NAME, photo.getId());
            values.put(PhotoDatabaseHelper.IMAGE_COLUMN_NAME, imageBytes);

            Log.d(TAG, "inserting row");
            try{
                // insert returns -1 rather than throwing on a duplicate id, so creating an
                // existing photo keeps the stored image; update is what replaces it.
                db.insert(tableName, null, values);
            } finally{
                if(db.isOpen())
                    db.close();
            }
        }

        /**
         * Query the image using its id
         *
         * @param photoId id of the image (same as the vehicle it belongs to)
         * @return photo object matching that value
         */
        synchronized Photo read(String photoId) {
            SQLiteDatabase db = this.getReadableDatabase();
            Photo returnPhoto;
            // Selects id and image explicitly, so cursor index 0 is the id and index 1 the blob.
            Cursor cursor = db.query(tableName,
                    new String[]{PhotoDatabaseHelper.PRIMARY_KEY_COLUMN_NAME, PhotoDatabaseHelper.IMAGE_COLUMN_NAME},
                    PRIMARY_KEY_COLUMN_NAME + "=?",
                    new String[]{photoId}, null, null, null, null);

            // Any exception in this block, including a decode failure, is swallowed and the method
            // returns null, the same as when no row matches.
            try{
                // data exists
                Log.v(TAG, "read, cursor count: "+ cursor.getCount());
                if (cursor.getCount() > 0) {
                    Log.v(TAG, "read, cursor count: " + cursor.getColumnCount());
                    cursor.moveToFirst();
                    Bitmap bitmap = BitmapUtils.getImage(cursor.getBlob(1));

                    returnPhoto =new Photo(cursor.getString(0), bitmap);
                    if(!cursor.isClosed())
                        cursor.close();
                    if(db.isOpen())
                        db.close();
                    return returnPhoto;
                } else {
                    if(!cursor.isClosed())
                        cursor.close();
                    if(db.isOpen())
                        db.close();
                    android.util.Log.d(TAG, "no data found");
                }
            } catch (Exception e){
            }
            return null;
        }

        synchronized void update(Photo photo) {
            // read and create are synchronized on this same handler; Java monitors are reentrant,
            // so the nested calls proceed without blocking.
            if (read(photo.getId()) == null) {
//                create new if not in database
                create(photo);
            } else {
                Log.d(TAG, "update db, no exist entry, create new");
                byte[] imageBytes = BitmapUtils.getBytes(photo.getBitmap());
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put(PhotoDatabaseHelper.PRIMARY_KEY_COLUMN_NAME, photo.getId());
                values.put(PhotoDatabaseHelper.IMAGE_COLUMN_NAME, imageBytes);
                // Rewrites both columns of the row with this id, replacing the stored image.
                db.update(tableName, values, PRIMARY_KEY_COLUMN_NAME + " = ?", new String[]{
                        photo.getId()});

                if(db.isOpen())
                    db.close();
            }
        }

        /**
         * An unknown id deletes nothing and raises no error.
         */
        synchronized void delete(String entityIdValue) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(tableName, PRIMARY_KEY_COLUMN_NAME + " = ?",
                    new String[]{entityIdValue});

            if(db.isOpen())
                db.close();
        }

    }
}
