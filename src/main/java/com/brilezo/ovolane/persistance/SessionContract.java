/*
 * Holds the table and column names for stored sessions and for sessions still waiting to be
 * submitted. DBHelper builds both tables from these constants with identical columns, so one set
 * of names serves both.
 */
package com.brilezo.ovolane.persistance;

public class SessionContract {
    private SessionContract() {
    }

    public static class SessionEntry {
        public static final String TABLE_NAME = "sessions";
        /**
         * This second table uses the same SessionEntry columns as TABLE_NAME; only the table name
         * tells the two apart.
         */
        public static final String UNSUBMITTED_TABLE_NAME = "unsubmitted_sessions";
        public static final String COLUMN_NAME_UUID = "uuid";
        public static final String COLUMN_NAME_DELIVERED = "delivered";
        public static final String COLUMN_NAME_ZONE = "zone";
        public static final String COLUMN_NAME_RSSI = "rssi";
        public static final String COLUMN_NAME_POWERED = "powered";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_VOLTAGE = "voltage";
        public static final String COLUMN_NAME_FIRMWARE = "firmware";
        public static final String COLUMN_NAME_FLAGS = "flags";
        public static final String COLUMN_NAME_DELAY = "delay";
        public static final String COLUMN_NAME_IDLE = "idle";
        public static final String COLUMN_NAME_GAP = "gap";
        public static final String COLUMN_NAME_THRESHOLD = "threshold";
        public static final String COLUMN_NAME_ATTEMPTS = "attempts";
        public static final String COLUMN_NAME_MIN_COUNT = "min_count";
        public static final String COLUMN_NAME_MAX_COUNT = "max_count";
        public static final String COLUMN_NAME_COUNT = "count";
        /**
         * The data column is declared BLOB in both tables and holds the raw session payload bytes.
         */
        public static final String COLUMN_NAME_DATA = "data";
    }
}
