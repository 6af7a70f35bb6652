/*
 * Process-wide holder of the SQLite database opened by its parent helper. It defines the messages
 * table that PullSyncJob fills and that the message screens read. Callers call open, use the
 * database field, then call closeDatabase.
 */
package com.welmenex.service.pull.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class MessagesDatabase extends MessagesDbHelper {

    private static MessagesDatabase instance = null;

    private MessagesDatabase(Context context) {
        super(context);
    }

    public static MessagesDatabase getInstance(Context context) {
        // The application context is stored, so the static instance never keeps an activity alive.
        if (instance == null) {
            instance = new MessagesDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Column order matters: _id is 0, message_id is 1, and so on through message_read at 11.
        // The screens read rows by these positions.
        String createSql = "CREATE TABLE IF NOT EXISTS messages ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "message_id INTEGER, "
                + "title TEXT, "
                + "headline TEXT, "
                + "thumb TEXT, "
                + "image TEXT, "
                + "link TEXT, "
                + "body TEXT, "
                + "survey TEXT, "
                + "competition TEXT, "
                + "receive_time INTEGER, "
                + "message_read INTEGER "
                + ");";
        db.execSQL(createSql);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored message and recreates the table empty.
        String dropSql = "DROP TABLE IF EXISTS messages";
        db.execSQL(dropSql);
        onCreate(db);
    }

}
