/*
 * Stores DatabaseEntity subclasses in SQLite, with one entity type per database file and a table
 * of the same name. The constructor creates the entity class through its no-argument constructor
 * to learn its database name and columns. It creates a table whose first column is a TEXT primary
 * key and whose other columns are TEXT. It then builds a DatabaseHandler, a SQLiteOpenHelper that
 * the public CRUD methods delegate to. Every value is written and read as a string through the
 * entity's getter and setter, keyed by column name.
 */
package com.telvono.parkeasy_android.helpers.database.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvono.parkeasy_android.debug.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper<Entity extends DatabaseEntity> {
    private static final String TAG = "DatabaseHelper";
    private SQLiteDatabase mySQLite;
    /**
     * Template instance used to read the database name, primary key and column list, and whose
     * runtime class the handler copies; its own column values are never stored.
     */
    Entity entityInstance;

    private DatabaseHandler<Entity> entityDatabaseHandler;

    public DatabaseHelper(Context context, Class<Entity> clazz) throws RuntimeException {
//        if a class is assignable from
        if (DatabaseEntity.class.isAssignableFrom(clazz)) {

//            prepare instance
            try {
                Log.d("DatabaseHandler", "attempt to instantiate");
                // newInstance needs an accessible no-argument constructor; a failure is rethrown
                // as a RuntimeException carrying only the message.
                entityInstance = clazz.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }

            String primaryKey = entityInstance.getPrimaryKey();
            String[] columns = entityInstance.getColumns();

            // A null key or column list aborts construction before any database file is opened.
            if (primaryKey != null && columns != null) {
//                try to create database table
                String sqlCommand = "CREATE TABLE IF NOT EXISTS "
                        + entityInstance.getDbName() + "(";
                // Example: dbName "Cars" with columns {"Plate", "Model", "Time"} builds "CREATE
                // TABLE IF NOT EXISTS Cars(Plate TEXT PRIMARY KEY,Model TEXT,Time TEXT)"; the loop
                // starts at 1 because column 0 was already added as the key.
                sqlCommand += primaryKey + " TEXT PRIMARY KEY,";
                for (int i = 1; i < columns.length; i++) {
                    sqlCommand += columns[i] + " TEXT,";
                }
                // Removes the trailing comma left by the last column before closing the
                // parenthesis.
                sqlCommand = sqlCommand.substring(0, sqlCommand.length() - 1) + ")";
                Log.d(TAG, "sql statement for create if " +
                        "not exist: " + sqlCommand);

//                create table if not exist

                mySQLite = context
                        .openOrCreateDatabase(entityInstance.getDbName(), 0, null);
                // IF NOT EXISTS makes this a no-op for an existing table, so later changes to
                // getColumns do not alter a table already on the device.
                mySQLite.execSQL(sqlCommand);

//                instantiate handler
                if (mySQLite.getVersion() == 0)
                    entityDatabaseHandler = new DatabaseHandler<>
                            (context,
                                    1
                                    , entityInstance);
                else
                    entityDatabaseHandler = new DatabaseHandler
                            <>(context,
                                    mySQLite.getVersion(),
                                    entityInstance);
                // A fresh file reports version 0, which SQLiteOpenHelper does not accept, so the
                // handler above is given 1. An existing file passes its current version, so
                // onUpgrade is not triggered. The raw connection is closed here, and the handler
                // opens its own connections on demand.
                mySQLite.close();
            } else {
//              invalid info from entity definition
                throw new RuntimeException("Unknown primary key or columns key");
            }
        } else
//            invalid class received
            throw new RuntimeException(clazz.getName() + " not assignable from " +
                    "clazz");
    }

    /**
     * Because the constructor closed mySQLite, this opens a separate read-only connection by file
     * path just to read the stored version, and closes it in finally.
     */
    public int getVersion() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mySQLite.getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return db.getVersion();
        } finally {
            db.close();
        }
    }

    public void create(Entity entity) {
        entityDatabaseHandler.create(entity);
    }

    public Entity read(String primaryKeyValue) {
        return entityDatabaseHandler.read(primaryKeyValue);
    }

    public void update(Entity entity) {
        entityDatabaseHandler.update(entity);
    }

    public void delete(String primaryKeyValue) {
        entityDatabaseHandler.delete(primaryKeyValue);
    }

    public List<Entity> readAll() {
        return entityDatabaseHandler.all();
    }

    /**
     * Deletes every row; the table stays for later use.
     */
    public void deleteAll(){
        entityDatabaseHandler.deleteAll();
    }

    /**
     * Table name and database name are the same string, taken from the entity's getDbName.
     */
    static class DatabaseHandler<Entity extends DatabaseEntity> extends SQLiteOpenHelper {

        private String dbTableName;
        private Entity entityTypeInstance;

        private DatabaseHandler(Context context, int version, Entity entityTypeInstance) {
            super(context, entityTypeInstance.getDbName(), null, version);
            this.dbTableName = entityTypeInstance.getDbName();
            this.entityTypeInstance = entityTypeInstance;
        }

        /**
         * Left empty because the outer constructor already created the table before this helper
         * first opens the file.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        /**
         * Runs when the requested version is higher than the stored one and drops the table along
         * with its rows.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS " + dbTableName);
            // Create tables again
            onCreate(db);
        }

        //        CRUD process
        List<Entity> all() {
            // Returns an empty list, not null, when the table has no rows.
            List<Entity> dataList = new ArrayList<>();
            String selectQuery = "SELECT  * FROM " + dbTableName;
            SQLiteDatabase db = this.getWritableDatabase();
            // Cursor column i is paired with getColumns()[i], which holds while SELECT * returns
            // columns in the order the constructor created them.
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            @SuppressWarnings("unchecked")
                            DatabaseEntity currentItem =
                                    entityTypeInstance.getClass().newInstance();
                            for (int i = 0; i < entityTypeInstance
                                    .getColumns().length; i++) {
                                currentItem.setter(entityTypeInstance
                                                .getColumns()[i],
                                        cursor.getString(i));
                            }
                            dataList.add((Entity) currentItem);
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null)
                cursor.close();
            // Closing here means the next call reopens the database through the helper.
            db.close();
            return dataList;
        }

        void create(Entity entity) {
            Log.d(TAG, "create new entry");
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            for (String column : entity.getColumns()) {
                Log.d(TAG, "inserting column: " + column +
                        " data: " + entity.getter(column));
                // Every column in getColumns is written, so a getter returning null stores SQL
                // NULL for that column.
                values.put(column, entity.getter(column));
            }
            Log.d(TAG, "inserting row");
            // db.insert reports a conflict by returning -1 instead of throwing, so creating an
            // entity whose primary key already exists leaves the stored row unchanged and the
            // caller is not told.
            db.insert(dbTableName, null, values);
            db.close();
        }

        Entity
        read(String primaryKeyValue) {
            SQLiteDatabase db = this.getReadableDatabase();

            // The projection is getColumns, so cursor column i matches getColumns()[i]; the key
            // goes in as a bound argument rather than being spliced into the SQL.
            Cursor cursor = db.query(dbTableName, entityTypeInstance.getColumns(),
                    entityTypeInstance.getPrimaryKey() + "=?",
                    new String[]{primaryKeyValue}, null, null, null, null);

            // Only the first row is read; with a TEXT primary key there is at most one.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                try {
                    @SuppressWarnings("unchecked") DatabaseEntity resultEntity =
                            entityTypeInstance.getClass().newInstance();
                    for (int i = 0; i < entityTypeInstance
                            .getColumns().length; i++) {
                        resultEntity.setter(entityTypeInstance
                                .getColumns()[i], cursor.getString(i));
                    }
                    cursor.close();
                    return (Entity) resultEntity;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else
                android.util.Log.d(TAG, "no data found");
            cursor.close();
            // Reached when no row matches or when the entity could not be instantiated.
            return null;
        }

        void update(Entity entity) {
            // Works as insert-or-update: the existence check and the write each open and close the
            // database separately.
            if (read(entity.getId()) == null) {
                Log.d(TAG, "update db, no exist entry, create new");
//                create new if not in database
                create(entity);
            } else {
                Log.d(TAG, "update db, existing entry");
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                for (String column : entity.getColumns()) {
                    values.put(column, entity.getter(column));
                }
                // All columns are written, including the primary key, and matched against
                // entity.getId(); e.g. an entity with Plate "AB12" rewrites the row whose Plate is
                // "AB12".
                db.update(dbTableName, values, entity.getPrimaryKey() + " = ?", new String[]{
                        entity.getId()});
                db.close();
            }
        }

        void delete(String primaryKeyValue) {
            SQLiteDatabase db = this.getWritableDatabase();
            // A key with no matching row deletes nothing and raises no error.
            db.delete(dbTableName, entityTypeInstance.getPrimaryKey() + " = ?",
                    new String[]{primaryKeyValue});
            db.close();
        }

        void deleteAll(){
            SQLiteDatabase db = this.getWritableDatabase();
            // A null where clause and null arguments select every row.
            db.delete(dbTableName, null, null);
        }
    }
}
