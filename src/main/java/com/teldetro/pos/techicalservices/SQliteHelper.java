package com.teldetro.pos.techicalservices;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The encrypted registration database (myregdata): table reguser, one row a machine id, with the
 * registered day count in column 5 and its start "yyyy-MM-dd HH:mm:ss" in column 6.
 */
public class SQliteHelper extends SQLiteOpenHelper {

    public SQliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE reguser (_id INTEGER PRIMARY KEY, mid TEXT, code TEXT, name TEXT, phone TEXT,"
                + " days TEXT, datein TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
