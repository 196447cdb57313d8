// Stand-in for the maker's database library (com.Renrivo.android.database, not available): the app's SQLite database with the album, album image and beacon tables.
package com.Renrivo.android.database.manager;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "renrivo.db";
    private static final int VERSION = 1;
    private static DatabaseHelper instance;
    private static Application application;

    private DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    /** The helper on the running application's context (the managers are reached without one); one per application. */
    static synchronized DatabaseHelper get() {
        Application app;
        try {
            app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to open the database with", e);
        }
        if (instance == null || application != app) {
            instance = new DatabaseHelper(app);
            application = app;
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE albums (id INTEGER PRIMARY KEY, name TEXT, description TEXT)");
        db.execSQL("CREATE TABLE album_images (album_id INTEGER NOT NULL, position INTEGER NOT NULL, url TEXT NOT NULL, PRIMARY KEY (album_id, position))");
        db.execSQL("CREATE TABLE beacons (beacon_id TEXT PRIMARY KEY, location_id INTEGER, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
