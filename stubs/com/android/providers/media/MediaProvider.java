/*
 * Stand-in for the platform's media store (content://media) and the media scanner's part in it,
 * which Robolectric does not provide. Video rows live in an SQLite table with the MediaStore
 * column names; queries take the caller's projection, selection and sort order. scan() plays the
 * media scanner: it lists the video files below a mounted disk's folder, one row each, and
 * notifies the video URI. The host registers it with Robolectric.setupContentProvider.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MediaProvider extends ContentProvider {
    private static final String TABLE = "video";
    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "mp4", "m4v", "mov", "3gp", "3gpp", "3g2", "webm", "ts", "avi", "divx", "flv", "f4v",
            "mkv", "mpg", "mpeg", "vob", "wmv"));

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + MediaStore.Video.Media._ID
                        + " INTEGER PRIMARY KEY, " + MediaStore.Video.Media.DISPLAY_NAME + " TEXT, "
                        + MediaStore.Video.Media.TITLE + " TEXT, " + MediaStore.Video.Media.DATA + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Rescans the disk mounted at folder: drops its old rows, adds a row per video file below
     * it (hidden folders skipped) and notifies the video URI.
     */
    public int scan(String folder) {
        File root = new File(folder);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.delete(TABLE, MediaStore.Video.Media.DATA + " LIKE ?", new String[]{root.getPath() + "/%"});
        int count = insertVideos(db, root);
        getContext().getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        return count;
    }

    private int insertVideos(SQLiteDatabase db, File folder) {
        int count = 0;
        File[] files = folder.listFiles();
        if (files == null)
            return 0;
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) {
                if (!name.startsWith("."))
                    count += insertVideos(db, f);
                continue;
            }
            int dot = name.lastIndexOf('.');
            if (dot <= 0 || !VIDEO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.US)))
                continue;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Video.Media.TITLE, name.substring(0, dot));
            values.put(MediaStore.Video.Media.DATA, f.getPath());
            db.insert(TABLE, null, values);
            count++;
        }
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
