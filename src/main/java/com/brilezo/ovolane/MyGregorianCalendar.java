/*
 * Precomputes a fixed grid of 523 weeks of seven days and converts between timestamps, day
 * indexes, week indexes and display rows. The constructor runs once per process through
 * getInstance. It fills a CalendarDay for every cell with the day of month, short weekday name,
 * alternating month flag and daylight-saving flag. It also builds a row table in which each week
 * holding the first of a month is split into two rows. Timestamps here are mostly seconds from the
 * 2001 epoch, and LOCAL_TIME or UNIVERSAL_TIME picks which calendar start a method measures from.
 * LOCAL_CALENDAR_START_TIMESTAMP is assigned in the constructor, so local-time results depend on
 * getInstance having run.
 */
package com.brilezo.ovolane;

import com.brilezo.ovolane.types.WeekIndexFlags;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MyGregorianCalendar {

  /**
   * Equals UTC_CALENDAR_START_TIMESTAMP plus EPOCH_OFFSET (504403200 + 978307200), so it is the
   * same instant counted from the 1970 epoch; cell arithmetic multiplies it straight into
   * milliseconds for Calendar and Date.
   */
  public static final int CALENDAR_START = 1482710400;

  /**
   * Values for a row's fragment field; the constructor turns a week containing a 1st into a
   * WEEK_HEAD row followed by a WEEK_TAIL row for the same week.
   */
  class WeekIndexFragment {
    public static final int WEEK_BODY = 0; // Rest of week
    public static final int WEEK_TAIL = 1; // From first day of month to sunday
    public static final int WEEK_HEAD = 2; // From monday to last day of last month
  }

  /**
   * Passed as timestampTimeZone: LOCAL_TIME measures from LOCAL_CALENDAR_START_TIMESTAMP, any
   * other value from UTC_CALENDAR_START_TIMESTAMP.
   */
  public static final int LOCAL_TIME = 1;
  public static final int UNIVERSAL_TIME = 0;

  public static final int NO_WEEKDAY_LABEL = 0;
  /**
   * Single-bit flags so sets of weekdays combine with OR; WEEKEND is 1 | 64 = 65.
   */
  public static final int SUNDAY = 1;
  public static final int MONDAY = 1<<1;
  public static final int TUESDAY = 1<<2;
  public static final int WEDNESDAY = 1<<3;
  public static final int THURSDAY = 1<<4;
  public static final int FRIDAY = 1<<5;
  public static final int SATURDAY = 1<<6;
  public static final int WEEKEND = SUNDAY | SATURDAY;

  /**
   * Seconds between the 1970 and 2001 epochs; adding it and multiplying by 1000 gives the
   * milliseconds java.util.Date expects.
   */
  public static final int EPOCH_OFFSET = 978307200;
  public static final int ONE_WEEK = 7*86400;
  public static final int ONE_DAY = 86400;
  public static final int ONE_HOUR = 3600;
  public static final int ONE_MINUTE = 60;
  /**
   * Grid start in 2001-based seconds: 834 × 604800 = 504403200.
   */
  public static final int UTC_CALENDAR_START_TIMESTAMP = ONE_WEEK * 834;
  /**
   * The grid start shifted by the default zone's UTC offset at that instant; assigned by the
   * constructor, not here.
   */
  public static int LOCAL_CALENDAR_START_TIMESTAMP;

  public static final int NUMBER_OF_CALENDAR_WEEKS = 523;
  public static final int NUMBER_OF_CALENDAR_DAYS = NUMBER_OF_CALENDAR_WEEKS * 7;
  public static final int NUMBER_OF_CALENDAR_SECONDS = NUMBER_OF_CALENDAR_WEEKS * ONE_WEEK;
  /**
   * 504403200 + 523 × 604800 = 820713600, the first second after the grid's last day.
   */
  public static final int LAST_CALENDAR_SECOND = UTC_CALENDAR_START_TIMESTAMP + NUMBER_OF_CALENDAR_SECONDS;
  /**
   * Capacity of the row table; the constructor fills one row per week plus one per 1st of a month
   * and counts the filled rows in _rowCount.
   */
  public static final int NUMBER_OF_ROWS = 644;  // Number of weeks including fragments

  /**
   * Rows are in ascending weekIndex order, and since every week adds at least one row, the row of
   * week w never has an index below w.
   */
  private WeekIndexFlags[] __weekIndexForRowIndex;

  private static boolean initialized = false;
  private static MyGregorianCalendar sInstance;
  private int _rowCount = 0;

  /**
   * Indexed [weekIndex][dayIndexOfWeek], the day index running 0 to 6 from the grid start.
   */
  private CalendarDay[][] __calendarDay;

  /**
   * UTC Calendar shared by every call to dayNumberForWeekIndex, which overwrites its time each
   * time.
   */
  private java.util.Calendar cal;

  /**
   * Each formatter is set to UTC in the constructor so labels follow the grid's UTC day
   * boundaries.
   */
  public SimpleDateFormat SDFShortDayLabel;
  public SimpleDateFormat SDFMonthAndYear;
  public SimpleDateFormat SDFDayWithLeadingZero;

  public static class CalendarDay {
    public String name;
    public int number;
    public boolean isDST;
    public boolean isOddMonth;
    CalendarDay() {}
  }

  private MyGregorianCalendar() {
    // Example: in a zone one hour ahead the offset is 3600, so the local start is the UTC start
    // minus 3600, local midnight of the first day in UTC seconds.
    LOCAL_CALENDAR_START_TIMESTAMP = UTC_CALENDAR_START_TIMESTAMP - localUTCOffsetForTimeStamp(UTC_CALENDAR_START_TIMESTAMP);

    TimeZone UTCTimeZone = TimeZone.getTimeZone("UTC");
    cal = java.util.Calendar.getInstance();
    cal.setTimeZone(UTCTimeZone);

    // Date formats
    SDFShortDayLabel = new SimpleDateFormat("EEE", Locale.getDefault());
    SDFShortDayLabel.setTimeZone(UTCTimeZone);
    SDFMonthAndYear = new SimpleDateFormat("MMMM - yyyy", Locale.getDefault());
    SDFMonthAndYear.setTimeZone(UTCTimeZone);
    SDFDayWithLeadingZero = new SimpleDateFormat("dd", Locale.getDefault());
    SDFDayWithLeadingZero.setTimeZone(UTCTimeZone);

    // Init weekIndexForRowIndex
    __weekIndexForRowIndex = new WeekIndexFlags[NUMBER_OF_ROWS];

    // Init matrix
    __calendarDay = new CalendarDay[NUMBER_OF_CALENDAR_WEEKS][7];

    // Init values
    for (int rowIndex = 0; rowIndex < NUMBER_OF_ROWS; rowIndex++) {
      // Every slot gets an object up front because the fill loop writes into rows _rowCount and
      // _rowCount + 1 without creating them.
      __weekIndexForRowIndex[rowIndex] = new WeekIndexFlags();
    }

    for (int weekIndex = 0; weekIndex < NUMBER_OF_CALENDAR_WEEKS; weekIndex++) {
      for (int dayIndexOfWeek = 0; dayIndexOfWeek < 7; dayIndexOfWeek++) {
        __calendarDay[weekIndex][dayIndexOfWeek] = new CalendarDay();
      }
    }

    // Fill in static calendar values
    boolean isOddMonth = true;

    // Walks the cells in time order; _rowCount points at the row being filled and advances once
    // per week and once more for each 1st.
    for (int weekIndex = 0; weekIndex < NUMBER_OF_CALENDAR_WEEKS; weekIndex++) {
      __weekIndexForRowIndex[_rowCount].weekIndex = weekIndex;
      __weekIndexForRowIndex[_rowCount].fragment = WeekIndexFragment.WEEK_BODY;

      for (int dayIndexOfWeek = 0; dayIndexOfWeek < 7; dayIndexOfWeek++) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeZone(UTCTimeZone);
        // Example: weekIndex 2, dayIndexOfWeek 3 gives CALENDAR_START + 1209600 + 259200 seconds,
        // multiplied by 1000 as a long.
        long dateInMilliSecs = (CALENDAR_START + weekIndex * ONE_WEEK + dayIndexOfWeek * ONE_DAY) * 1000L;
        cal.setTimeInMillis(dateInMilliSecs);
        int dayNumber = cal.get(java.util.Calendar.DAY_OF_MONTH);

        // A 1st closes the current row as WEEK_HEAD and opens a WEEK_TAIL row for the same week.
        // For days 29, 30, 31, 1, 2, 3, 4, rowIndexForTimestamp later maps 29–31 to the head row
        // and 1–4 to the tail row.
        if (dayNumber == 1) {
          __weekIndexForRowIndex[_rowCount].fragment = WeekIndexFragment.WEEK_HEAD;
          _rowCount++;
          __weekIndexForRowIndex[_rowCount].weekIndex = weekIndex;
          __weekIndexForRowIndex[_rowCount].fragment = WeekIndexFragment.WEEK_TAIL;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());
        sdf.setTimeZone(UTCTimeZone);

        __calendarDay[weekIndex][dayIndexOfWeek].number = dayNumber;
        __calendarDay[weekIndex][dayIndexOfWeek].name = sdf.format(new Date(dateInMilliSecs));
        // The flip comes before the assignment, so the 1st already carries the new month's value;
        // days before the first 1st in the grid get true.
        if (__calendarDay[weekIndex][dayIndexOfWeek].number == 1) isOddMonth = !isOddMonth;
        __calendarDay[weekIndex][dayIndexOfWeek].isOddMonth = isOddMonth;
        // Whether the default zone is on daylight saving time as this day ends.
        __calendarDay[weekIndex][dayIndexOfWeek].isDST = TimeZone.getDefault().inDaylightTime(new Date(dateInMilliSecs + ONE_DAY * 1000L));
      }
      _rowCount++;
    }
  }

  /**
   * Recomputes from the shared Calendar instead of reading __calendarDay, so it does not depend on
   * the grid arrays.
   */
  public int dayNumberForWeekIndex(int weekIndex, int weekDayIndex) {
    cal.setTimeInMillis((CALENDAR_START + weekIndex * ONE_WEEK + weekDayIndex * ONE_DAY) * 1000L);
    return cal.get(java.util.Calendar.DAY_OF_MONTH);
  }

  public String dayLabelForWeekIndex(int weekIndex, int weekDayIndex) {
    Date date = new Date((CALENDAR_START + weekIndex * ONE_WEEK + weekDayIndex * ONE_DAY) * 1000L);
    String abbreviatedDate = SDFShortDayLabel.format(date);
    // Keeps at most the first two characters of the abbreviated weekday name.
    abbreviatedDate = abbreviatedDate.substring(0,Math.min(2, abbreviatedDate.length()));
    return abbreviatedDate;
  }

  /**
   * The first call builds the whole grid, creating objects for each of the 3661 cells; later calls
   * return that same instance.
   */
  public static MyGregorianCalendar getInstance() {
    if(sInstance == null) {
      sInstance = new MyGregorianCalendar();
    }
    return sInstance;
  }

  /**
   * Example: start + 8 days + 5 hours gives weekIndex 1 and dayIndexOfWeek 1.
   */
  public int dayNumberForUTCTimestamp(int timestamp) {
    timestamp = timestamp - UTC_CALENDAR_START_TIMESTAMP;
    int weekIndex = timestamp / ONE_WEEK;
    int dayIndexOfWeek = (timestamp % ONE_WEEK) / ONE_DAY;
    return dayNumberForWeekIndex(weekIndex, dayIndexOfWeek);
  }

  public String dayLabelForUTCTimestamp(int timestamp) {
    timestamp = timestamp - UTC_CALENDAR_START_TIMESTAMP;
    int weekIndex = timestamp / ONE_WEEK;
    int dayIndexOfWeek = (timestamp % ONE_WEEK) / ONE_DAY;
    return dayLabelForWeekIndex(weekIndex, dayIndexOfWeek);
  }


  /**
   * Java division truncates toward zero, so a timestamp less than a week before the start still
   * yields 0.
   */
  public int weekIndexOfUTCTimestamp(int timestamp) {
    timestamp = timestamp - UTC_CALENDAR_START_TIMESTAMP;
    return timestamp / ONE_WEEK;
  }

  /**
   * For local time, the offset comes from the CalendarDay found at that timestamp: its isDST moves
   * the start one hour earlier, as a local midnight in daylight saving time lies an hour earlier
   * in UTC than the calendar start's offset gives.
   */
  public int dayIndexOfTimestamp(int timestamp, int timestampTimeZone) {

    int calendarStartTimeStamp = timestampTimeZone == LOCAL_TIME ? LOCAL_CALENDAR_START_TIMESTAMP : UTC_CALENDAR_START_TIMESTAMP;

    if (timestampTimeZone == LOCAL_TIME) {
      CalendarDay cd = calendarDayForLocalTimestamp(timestamp);
      calendarStartTimeStamp -= cd.isDST ? ONE_HOUR : 0;
    }

    // Example in UTC: start + 2 days + 10 hours gives 2; less than a day before the start also
    // gives 0.
    timestamp = timestamp - calendarStartTimeStamp;
    return timestamp / ONE_DAY;
  }

  public static boolean isDSTTimeStamp(int timeStamp){
    // Moves 2001-based seconds to Unix milliseconds, then asks the default zone whether daylight
    // saving applies at that instant.
    Date date = new Date((timeStamp + EPOCH_OFFSET) * 1000L);
    return TimeZone.getDefault().inDaylightTime(date);
  }

  public String monthStringForWeekIndex(int weekIndex, int weekDayIndex) {
    SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());
    // Like the other formatters, this SimpleDateFormat formats in UTC; the month is cut to at
    // most three characters.
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    // The date is the 2001-based start plus whole days, shifted by EPOCH_OFFSET and scaled to
    // milliseconds.
    String ret = sdf.format(new Date((UTC_CALENDAR_START_TIMESTAMP + ((weekIndex * 7) + weekDayIndex) * ONE_DAY + EPOCH_OFFSET) * 1000L));
    ret = ret.substring(0,Math.min(3, ret.length()));
    return ret;
  }

  public int dateStampOfDayWithUTCTimestamp(int timeStamp, int timestampTimeZone) {
    long timeStampWithEpochOffset = (timeStamp + EPOCH_OFFSET) * 1000L;
    // getOffset returns milliseconds for this instant, daylight saving included, hence the
    // division by 1000 below.
    long offset = timestampTimeZone == LOCAL_TIME ? TimeZone.getDefault().getOffset(timeStampWithEpochOffset) : 0;
    // Rounds down to the day start in the chosen zone. With offset 3600 s, k·86400 + 84600 becomes
    // (k+1)·86400 + 1800, floors to (k+1)·86400, and the next line subtracts 3600 to give local
    // midnight in UTC seconds.
    int dateStampWithoutTimezone = (int)((timeStamp + (offset/1000)) / ONE_DAY) * ONE_DAY;
    int dateStampWithTimezone = (int) (dateStampWithoutTimezone - (offset/1000L));
    return dateStampWithTimezone;
  }

  public int todaysDateStamp(int timestampTimeZone) {
    // Current Unix seconds moved to the 2001 epoch before flooring to the day.
    int ts = (int)(System.currentTimeMillis()/1000 - EPOCH_OFFSET);
    return dateStampOfDayWithUTCTimestamp(ts, timestampTimeZone);
  }

  public int todaysDayIndex(int timestampTimeZone) {
    int todaysDateStamp = todaysDateStamp(timestampTimeZone);
    // In LOCAL_TIME, dayIndexOfTimestamp also applies the one-hour daylight-saving shift from the
    // day's CalendarDay.
    return dayIndexOfTimestamp(todaysDateStamp, timestampTimeZone);
  }

  /**
   * timestampOfDayIndex - Retrieve local timestamp of day index.
   * This can be either in UTC or in local time
   * Add LOCAL_CALENDAR_START_TIMESTAMP for local timestamp.
   * Add UTC_CALENDAR_START_TIMESTAMP for UTC timestamp.
   */
  public int timestampOfDayIndex(int dayIndex, int timestampTimeZone) {
    int calendarStartTimeStamp = timestampTimeZone == LOCAL_TIME ? LOCAL_CALENDAR_START_TIMESTAMP : UTC_CALENDAR_START_TIMESTAMP;
    // Example: dayIndex 3 in UNIVERSAL_TIME gives UTC_CALENDAR_START_TIMESTAMP + 259200.
    return dayIndex * ONE_DAY + calendarStartTimeStamp;
  }

  public int utcTimestampOfWeekIndex(int weekIndex, int dayIndexOfWeek) {
    // Flattens to weekIndex × 7 + dayIndexOfWeek and always measures from the UTC start.
    return timestampOfDayIndex(weekIndex * 7 + dayIndexOfWeek, UNIVERSAL_TIME);
  }

  public WeekIndexFlags weekIndexForRowIndex(int rowIndex) {
    // Out-of-range indexes are clamped to the first or last slot instead of throwing.
    if (rowIndex < 0) rowIndex = 0;
    if (rowIndex > NUMBER_OF_ROWS - 1) rowIndex = NUMBER_OF_ROWS - 1;
    return __weekIndexForRowIndex[rowIndex];
  }

  public int rowIndexForDayIndex(int dayIndex, int timestampTimeZone) {
    int timeStamp = timestampOfDayIndex(dayIndex, timestampTimeZone);
    return rowIndexForTimestamp(timeStamp, timestampTimeZone);
  }

  public int rowIndexForTimestamp(int timeStamp, int timestampTimeZone) {
    int calendarStartTimeStamp = timestampTimeZone == LOCAL_TIME ? LOCAL_CALENDAR_START_TIMESTAMP : UTC_CALENDAR_START_TIMESTAMP;

    timeStamp = timeStamp - calendarStartTimeStamp;
    // Timestamps before the start map to the first day.
    if (timeStamp < 0) timeStamp = 0;

    int weekIndex = timeStamp / ONE_WEEK;
    int dayIndexOfWeek = (timeStamp % ONE_WEEK) / ONE_DAY;
    int rowIndex = weekIndex;

    // Starting at weekIndex is valid because no week's row lies below its week index; the scan
    // stops at the first row for the week, the WEEK_HEAD row in a split week, or at the last
    // filled row.
    for(;rowIndex < _rowCount - 1 && __weekIndexForRowIndex[rowIndex].weekIndex != weekIndex; rowIndex++) {}

    if (rowIndex < _rowCount && weekIndex < NUMBER_OF_CALENDAR_WEEKS) {
      int dayNr = __calendarDay[weekIndex][dayIndexOfWeek].number;
      // In a split week, day numbers up to 7 belong to the new month and so to the following
      // WEEK_TAIL row; in the week 29, 30, 31, 1, 2, 3, 4 the 2 moves on, the 30 stays.
      if (__weekIndexForRowIndex[rowIndex].fragment == WeekIndexFragment.WEEK_HEAD && dayNr <= 7) rowIndex++;
      // If the scan ended without finding the week, falls back to row 0.
      if (__weekIndexForRowIndex[rowIndex].weekIndex != weekIndex) rowIndex = 0;
    } else {
      rowIndex = 0;
    }
    return rowIndex;
  }

  public int localTimeStampForUTCTimeStamp(int utcTimeStamp) {
    utcTimeStamp += EPOCH_OFFSET; // Convert from midnight 2001 to 1970 in millis sec.
    long millis = utcTimeStamp * 1000L;
    // The offset in milliseconds is subtracted, so at +7200000 ms the result is 7200 seconds
    // smaller.
    long offset = TimeZone.getDefault().getOffset(millis);
    return (int)((millis - offset)/1000L - EPOCH_OFFSET);  // Return in seconds sinces midnight 2001
  }

  public int utcTimeStampForLocalTimeStamp(int localTimeStamp) {
    localTimeStamp += EPOCH_OFFSET; // Convert from midnight 2001 to 1970
    long millis = localTimeStamp * 1000L;
    // Adds the offset instead; each direction takes the offset at its own input instant, so around
    // a daylight-saving switch the two can differ by an hour.
    long offset = TimeZone.getDefault().getOffset(millis);
    return (int)((millis + offset)/1000L - EPOCH_OFFSET);  // Return in seconds sinces midnight 2001
  }

  public boolean isOddMonth(int timeStamp) {
    // The timestamp must lie inside the grid, or the array index is out of range.
    timeStamp = timeStamp - UTC_CALENDAR_START_TIMESTAMP;
    int weekIndex = timeStamp / ONE_WEEK;
    int dayIndexOfWeek = (timeStamp % ONE_WEEK) / ONE_DAY;
    return isOddMonth(weekIndex, dayIndexOfWeek);
  }

  public boolean isOddMonth(int weekIndex,int weekDayIndex) {
    return __calendarDay[weekIndex][weekDayIndex].isOddMonth;
  }

  public int rowCount() {
    return _rowCount;
  }

  public int currentTimeStamp(int timeStampTimeZone) {
    long currentTimeMillis = System.currentTimeMillis();
    if (timeStampTimeZone == LOCAL_TIME) {
      TimeZone timeZone = TimeZone.getDefault();
      // Adding the offset makes the result read as wall-clock seconds rather than UTC.
      currentTimeMillis += timeZone.getOffset(currentTimeMillis);
    }
    return (int)(currentTimeMillis / 1000) - EPOCH_OFFSET;
  }

  public int localUTCOffsetForTimeStamp(int timeStamp) {
    timeStamp += EPOCH_OFFSET;
    long millis = timeStamp * 1000L;
    long offset = TimeZone.getDefault().getOffset(millis);
    // Seconds, daylight saving included; 3600 for a zone one hour ahead.
    return (int)(offset / 1000L);
  }

  public String formattedLocalTimeStringWithUTCTimestamp(int timeStamp, String format) {
    return formattedLocalTimeStringWithUTCTimestamp(timeStamp, format, Locale.getDefault());
  }

  public String formattedLocalTimeStringWithUTCTimestamp(int timeStamp, String format, Locale locale) {
    SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
    return formattedLocalTimeStringWithUTCTimestamp(timeStamp, sdf);
  }

  public String formattedLocalTimeStringWithUTCTimestamp(int timeStamp, SimpleDateFormat sdf) {
    timeStamp += EPOCH_OFFSET;
    long time = timeStamp * 1000L; // Get UTC time
    // Formats in whatever zone sdf already has; a new SimpleDateFormat uses the default zone,
    // which is why the String overloads give local time.
    Date date = new Date(time);
    return sdf.format(date);
  }

  public String formattedUTCTimeStringWithUTCTimestamp(int timeStamp, String format) {
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    return formattedUTCTimeStringWithUTCTimestamp(timeStamp, sdf);
  }

  public String formattedUTCTimeStringWithUTCTimestamp(int timeStamp, SimpleDateFormat sdf) {
    // This changes the caller's formatter to UTC, and the change stays on it after the call.
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    timeStamp += EPOCH_OFFSET;
    long time = timeStamp * 1000L; // Get UTC time
    Date date = new Date(time);
    return sdf.format(date);
  }

  public void printUTCTimestampAsLocalTimeString(int timeStamp) {
    printUTCTimestampAsLocalTimeString(timeStamp, "yyyy-MM-dd HH:mm:ss");
  }

  public void printUTCTimestampAsLocalTimeString(int timeStamp, String format) {
    formattedLocalTimeStringWithUTCTimestamp(timeStamp, format);
  }

  public void printUTCTimestampAsUTCTimeString(int timeStamp) {
    printUTCTimestampAsUTCTimeString(timeStamp, "yyyy-MM-dd HH:mm:ss");
  }

  public void printUTCTimestampAsUTCTimeString(int timeStamp, String format) {
    formattedUTCTimeStringWithUTCTimestamp(timeStamp, format);
  }

  public CalendarDay calendarDayForLocalTimestamp(int timeStamp) {
    // Measures from the local start; the timestamp must fall inside the grid, and
    // dayIndexOfTimestamp relies on this to read isDST.
    timeStamp = timeStamp - LOCAL_CALENDAR_START_TIMESTAMP;
    int weekIndex = timeStamp / ONE_WEEK;
    int dayIndexOfWeek = (timeStamp % ONE_WEEK) / ONE_DAY;
    return __calendarDay[weekIndex][dayIndexOfWeek];
  }

}
