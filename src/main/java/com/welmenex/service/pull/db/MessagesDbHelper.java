/*
 * Opens the MESSAGES database at version 1 and keeps the writable handle in a public field. open
 * sets that field and closeDatabase closes it, so open must come before any use.
 */
package com.welmenex.service.pull.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class MessagesDbHelper extends SQLiteOpenHelper {

    public SQLiteDatabase database;

    public MessagesDbHelper(Context context) {
        super(context, "MESSAGES", null, 1);
    }

    public final void open() {
        database = getWritableDatabase();
    }

    public final void closeDatabase() {
        if (database != null) {
            database.close();
        }
    }

}
