package com.teldetro.pos.techicalservices;

import android.app.Application;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * As the Application subclass, this runs once per process before any activity or service starts.
 */
public class PassApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Load SQLCipher native libraries before any encrypted database is opened
        SQLiteDatabase.loadLibs(this);
    }
}
