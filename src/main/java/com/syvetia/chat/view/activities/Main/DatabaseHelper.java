/*
 * Stores a last-read time for each user uuid and group channel in a single-table SQLite database.
 * createReadTimeEntry inserts a row with a default time, IsGroupExist checks for a row,
 * UpdateCurrentTimeEntry overwrites the time and getlastReadTime reads it back as a long. Each of
 * these four opens the database itself and closes it in finally, so no connection is held between
 * calls.
 */
package com.syvetia.chat.view.activities.Main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "chattime.db";
    private static final int DATABASE_VERSION = 1;
    private static final String DBH_TAG = "DatabaseHelper";

    private static final String GROUP_CHAT_INFO = "GROUP_CHAT_INFO";
    private static final String COLUMN_USER_ID = "USER_UUID";
    private static final String COLUMN_GROUP_CHANNEL = "CHANNEL_NAME";
    private static final String COLUMN_LAST_READ_TIME = "LAST_READ_TIME";

    /**
     * There is no primary key or unique constraint on uuid and channel, so duplicate pairs can be
     * stored; times are kept as TEXT and parsed back with Long.valueOf.
     */
    private String CREATE_USER_TABLE = "CREATE TABLE " + GROUP_CHAT_INFO + "("
            + COLUMN_USER_ID + " TEXT,"
            + COLUMN_GROUP_CHANNEL + " TEXT, "
            + COLUMN_LAST_READ_TIME + " TEXT)";

    private String DROP_USER_TABLE = "DROP TABLE IF EXISTS " + GROUP_CHAT_INFO;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_USER_TABLE);
        } catch (SQLException e) {
            Log.e(DBH_TAG, "onCreate: Unable to create User Table" + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Upgrading drops the table and recreates it, discarding every stored read time.
            db.execSQL(DROP_USER_TABLE);
            onCreate(db);
        } catch (SQLException e) {
            Log.e(DBH_TAG, "onUpgrade: Unable to drop User Table" + e.getMessage());
        }
    }
    public void UpdateCurrentTimeEntry(String user_uuid, String channel_name, long current_time) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            String[] whereArgs = new String[]{user_uuid, channel_name};
            // Only rows matching both uuid and channel change; update never inserts, so with no
            // matching row nothing is written.
            values.put(COLUMN_LAST_READ_TIME, current_time);
            db.update(GROUP_CHAT_INFO, values, COLUMN_USER_ID + " = ?  AND " + COLUMN_GROUP_CHANNEL + "=?", whereArgs);
        } catch (SQLException e) {
            Log.e(DBH_TAG, "UpdateCurrentTimeEntry: Unable to update time entry " + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void createReadTimeEntry(String user_uuid, String channel_name) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_USER_ID, user_uuid);
            values.put(COLUMN_GROUP_CHANNEL, channel_name);
            // The current millisecond time minus 2400 hours (8,640,000,000 ms), times 10000; now =
            // 1,000,000,000,000 gives 991,360,000,000 × 10,000 = 9,913,600,000,000,000.
            long time = (Calendar.getInstance().getTimeInMillis() - TimeUnit.HOURS.toMillis(2400)) * 10000;
            values.put(COLUMN_LAST_READ_TIME, time);
            // insertOrThrow raises SQLException on failure, which is caught here and only logged.
            db.insertOrThrow(GROUP_CHAT_INFO,null, values);
        } catch (SQLException e) {
            Log.e(DBH_TAG, "createReadTimeEntry: " + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public boolean IsGroupExist(String user_uuid, String channel_name) {
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();
        String[] COLUMNS = {COLUMN_LAST_READ_TIME};
        String[] whereArgs = new String[]{user_uuid, channel_name};
        try {
            Cursor cursor = db.query(GROUP_CHAT_INFO, COLUMNS, COLUMN_USER_ID + " = ? AND " + COLUMN_GROUP_CHANNEL + " = ?", whereArgs, null, null, null);
            if (cursor != null) {
                // One matching row is enough for true; a query error leaves the result false.
                result = cursor.getCount() > 0;
                cursor.moveToLast();
                cursor.close();
            }
        } catch (SQLException e) {
            Log.e(DBH_TAG, "IsGroupExist: " + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    public long getlastReadTime(String user_id, String channel_name) {

        // Falls back to "0" when no row matches, so the method then returns 0.
        String time = "0";
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM " + GROUP_CHAT_INFO + " WHERE " + COLUMN_USER_ID + " =? and " + COLUMN_GROUP_CHANNEL + " = ?",
                    new String[] {user_id, channel_name});
            if (cursor.moveToFirst()) {
                // If several rows match, each pass overwrites time, so the last row's value is
                // returned.
                do {
                    time = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_READ_TIME));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLException e) {
            Log.e(DBH_TAG, "getlastReadTime: " + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // Parses the stored text. Both writers in this class store long values, so their rows
        // parse cleanly.
        return Long.valueOf(time);
    }
}
