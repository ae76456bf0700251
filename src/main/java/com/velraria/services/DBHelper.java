/*
 * Opens a SQLite database file and makes sure it holds one table of readings, with uid, subid, tem
 * and hum as text and in_time as an integer.
 */
package com.velraria.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velraria.util.Logger;

public class DBHelper extends SQLiteOpenHelper {

    String TAG = DBHelper.class.getSimpleName();

    private final static String DB_NAME = "humiture_rec.db";
    private final static int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " +
                "humiture_rec" + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, uid varchar(32),subid varchar(32),tem varchar(32),hum varchar(32),in_time int)");
        Logger.debug(TAG, "onCreate database");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        Logger.debug(TAG, "onUpgrade database");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Runs the CREATE TABLE IF NOT EXISTS on every open, so the table comes back after a drop
        // the next time the database is opened.
        onCreate(db);
        Logger.debug(TAG, "DatabaseHelper onOpen");
    }
}
