/*
 * Stores resume information for downloads in one SQLite table keyed by file name, holding URL,
 * path, bytes received and total size. findProgressByFileName reads one row back into a
 * ProgressBean and saveProgress inserts or replaces one. Both close the helper in a finally block,
 * so no database connection stays open between calls. Because rows are keyed only by file name,
 * two downloads with the same name in different directories share one row.
 */
package com.jxywl.sdk.util.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jxywl.sdk.bean.ProgressBean;

/**
 * Progress of each download, one row per file name. Each call opens and closes the database.
 */
public class DownloadDbHelper extends SQLiteOpenHelper {
    private static final String TABLE = "download";

    public DownloadDbHelper(Context context) {
        super(context, "aw_download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (file_name TEXT PRIMARY KEY, url TEXT, path TEXT, progress INTEGER, size INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The saved progress of fileName, or null.
     */
    public ProgressBean findProgressByFileName(String fileName) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, "file_name = ?",
                new String[]{fileName}, null, null, null)) {
            // No row for this name returns null, and DownloadManager then skips its resume
            // shortcut.
            if (!cursor.moveToFirst()) return null;
            ProgressBean bean = new ProgressBean();
            bean.fileName = fileName;
            bean.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
            bean.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
            bean.progress = cursor.getLong(cursor.getColumnIndexOrThrow("progress"));
            bean.size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
            return bean;
        } finally {
            close();
        }
    }

    /**
     * Inserts or replaces the row of bean.fileName.
     */
    public void saveProgress(ProgressBean bean) {
        ContentValues values = new ContentValues();
        values.put("file_name", bean.fileName);
        values.put("url", bean.url);
        values.put("path", bean.path);
        values.put("progress", bean.progress);
        values.put("size", bean.size);
        try {
            // CONFLICT_REPLACE makes the insert an upsert on the file_name primary key: an
            // existing row is deleted and the new values are written.
            getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            close();
        }
    }
}
