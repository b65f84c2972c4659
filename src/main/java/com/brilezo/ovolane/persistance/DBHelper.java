/*
 * Defines the app's SQLite schema and keeps it up to date through Android's open-helper lifecycle.
 * The CREATE and DROP statements are built from the names in DayReportContract and
 * SessionContract, so renaming a constant there changes the schema made here. When no database
 * file exists yet, onCreate builds all three tables. When DATABASE_VERSION is raised above the
 * stored version, onUpgrade drops every table and rebuilds it, and all stored rows are lost.
 */
package com.brilezo.ovolane.persistance;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brilezo.ovolane.R;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Day index is an INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns a rising row id when
     * none is given and never reuses the id of a deleted row.
     */
    private static final String SQL_CREATE_DAYREPORTS =
            "CREATE TABLE " + DayReportContract.DayReportEntry.TABLE_NAME + " (" +
                    DayReportContract.DayReportEntry.COLUMN_NAME_DAY_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    DayReportContract.DayReportEntry.COLUMN_NAME_BIOFLAGS + " INT," +
                    DayReportContract.DayReportEntry.COLUMN_NAME_NOTES + " TEXT)";

    /**
     * IF EXISTS keeps the drop from failing when the table was never created.
     */
    private static final String SQL_DELETE_DAYREPORTS =
            "DROP TABLE IF EXISTS " + DayReportContract.DayReportEntry.TABLE_NAME;

    /**
     * The sessions table has no primary key or unique constraint, so two rows with the same uuid
     * are both kept; the raw session payload goes into the BLOB data column.
     */
    private static final String SQL_CREATE_SESSION =
            "CREATE TABLE " + SessionContract.SessionEntry.TABLE_NAME + " (" +
                    SessionContract.SessionEntry.COLUMN_NAME_UUID + " TEXT," +
                    SessionContract.SessionEntry.COLUMN_NAME_DELIVERED + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_ZONE + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_RSSI + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_POWERED + " INT, " +
                    SessionContract.SessionEntry.COLUMN_NAME_TIME + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_VOLTAGE + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_FIRMWARE + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_FLAGS + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_DELAY + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_IDLE + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_GAP + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_THRESHOLD + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_ATTEMPTS + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_MIN_COUNT + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_MAX_COUNT + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_COUNT + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_DATA + " BLOB)";

    private static final String SQL_DELETE_SESSION =
            "DROP TABLE IF EXISTS " + SessionContract.SessionEntry.TABLE_NAME;

    /**
     * Uses the same column list as the sessions table, so the SessionEntry column names read and
     * write either table.
     */
    private static final String SQL_CREATE_UNSUBMITTED_SESSION =
            "CREATE TABLE " + SessionContract.SessionEntry.UNSUBMITTED_TABLE_NAME + " (" +
                    SessionContract.SessionEntry.COLUMN_NAME_UUID + " TEXT," +
                    SessionContract.SessionEntry.COLUMN_NAME_DELIVERED + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_ZONE + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_RSSI + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_POWERED + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_TIME + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_VOLTAGE + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_FIRMWARE + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_FLAGS + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_DELAY + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_IDLE + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_GAP + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_THRESHOLD + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_ATTEMPTS + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_MIN_COUNT + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_MAX_COUNT + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_COUNT + " INT," +
                    SessionContract.SessionEntry.COLUMN_NAME_DATA + " BLOB)";

    private static final String SQL_DELETE_UNSUBMITTED_SESSION =
            "DROP TABLE IF EXISTS " + SessionContract.SessionEntry.UNSUBMITTED_TABLE_NAME;

    /**
     * This number is stored in the database file; raising it makes the framework call onUpgrade on
     * the next open.
     */
    public static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        // The file name comes from a string resource, so context must not be null; the null
        // factory selects the default cursor.
        super(context, context.getString(R.string.database_file), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_DAYREPORTS);
        db.execSQL(SQL_CREATE_SESSION);
        db.execSQL(SQL_CREATE_UNSUBMITTED_SESSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drops run before onCreate, so an upgrade from any oldVersion discards all day
        // reports and sessions.
        db.execSQL(SQL_DELETE_DAYREPORTS);
        db.execSQL(SQL_DELETE_SESSION);
        db.execSQL(SQL_DELETE_UNSUBMITTED_SESSION);
        // Rebuilding through onCreate keeps an upgraded schema identical to a freshly created one.
        onCreate(db);
    }
}
