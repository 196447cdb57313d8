// Stand-in for the maker's database library (com.Renrivo.android.database, not available): reads the site's photo albums and their images from SQLite.
package com.Renrivo.android.database.manager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Renrivo.android.slitte.data.model.Album;

import java.util.ArrayList;

public final class DBAlbumsManager {
    private static final DBAlbumsManager INSTANCE = new DBAlbumsManager();

    private DBAlbumsManager() {
    }

    public static DBAlbumsManager getInstance() {
        return INSTANCE;
    }

    /** The album with the id and its images, or null. */
    public Album getAlbum(long id) {
        return queryAlbum("SELECT id, name, description FROM albums WHERE id = ?", String.valueOf(id));
    }

    /** The album with the name and its images, or null. */
    public Album getAlbum(String name) {
        return queryAlbum("SELECT id, name, description FROM albums WHERE name = ? ORDER BY id LIMIT 1", name);
    }

    /** The image urls of the album, in their order. */
    public ArrayList<String> getAlbumImages(long albumId) {
        ArrayList<String> urls = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.get().getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT url FROM album_images WHERE album_id = ? ORDER BY position", new String[]{String.valueOf(albumId)})) {
            while (cursor.moveToNext()) {
                urls.add(cursor.getString(0));
            }
        }
        return urls;
    }

    private Album queryAlbum(String sql, String arg) {
        SQLiteDatabase db = DatabaseHelper.get().getReadableDatabase();
        try (Cursor cursor = db.rawQuery(sql, new String[]{arg})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            long id = cursor.getLong(0);
            return new Album(id, cursor.getString(1), cursor.getString(2), getAlbumImages(id));
        }
    }
}
