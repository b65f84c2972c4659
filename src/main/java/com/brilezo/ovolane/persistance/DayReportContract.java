/*
 * Holds the day-report table and column names that DBHelper uses to build its schema; the private
 * constructor stops anyone from creating an instance.
 */
package com.brilezo.ovolane.persistance;

public class DayReportContract {
    private DayReportContract() {
    }

    public static class DayReportEntry {
        public static final String TABLE_NAME = "dayreports";
        public static final String COLUMN_NAME_DAY_INDEX = "day_index";
        public static final String COLUMN_NAME_BIOFLAGS = "bioflags";
        public static final String COLUMN_NAME_NOTES = "notes";
    }
}
