/*
 * Keeps a process-wide grid of DayReport objects, NUMBER_OF_CALENDAR_WEEKS rows of 7 days, which
 * the constructor loads from the dayreports table. Callers look up days by timestamp, by day index
 * (week * 7 + day) or by week and day, and the menstruation queries walk this grid one day at a
 * time, backward or forward, to find period starts, neighbouring periods and period lengths. The
 * selected day report and the day in focus are shared mutable state for callers, and the session
 * methods hand their work to the application's network helper.
 */
package com.brilezo.ovolane;

import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Calendar {
	private DayReport[][] mDayReports = new DayReport[MyGregorianCalendar.NUMBER_OF_CALENDAR_WEEKS][7];
	/**
	 * Built eagerly, so the database read in the constructor happens when the class is first
	 * initialised, and the application database must already be reachable then.
	 */
	private static Calendar sInstance = new Calendar();
	private DayReport mSelectedDayReport = null;
	private int mDayInFocus;
	
	public void setSelectedDayReport(DayReport dayReport) {
		mSelectedDayReport = dayReport;
	}
	
	public DayReport getSelectedDayReport() {
		return mSelectedDayReport;
	}
	
	
	public static Calendar getInstance() {
		return sInstance;
	}
	
	private Calendar() {
		// The focus starts on today's local-time day index; the grid is filled in the next step.
		mDayInFocus = MyGregorianCalendar.getInstance().todaysDayIndex(MyGregorianCalendar.LOCAL_TIME);
		doCacheDayReports();
	}
	
	public DayReport getDayReport(int week, int day) {
		return mDayReports[week][day];
	}
	
	DayReport[] getWeek(int weekIndex) {
		return mDayReports[weekIndex];
	}
	
	/**
	 * The week is the offset from the calendar start divided by ONE_WEEK, and the day is the
	 * remainder divided by ONE_DAY. For example, an offset of ONE_WEEK + 2*ONE_DAY + 100 gives
	 * week 1, day 2, as long as that remainder stays below ONE_WEEK.
	 */
	public DayReport getDayReportForUTCTimestamp(int timestamp) {
		int weekIndex;
		int dayOfWeekIndex;
		DayReport dayReport;
		
		if (timestamp <= 0) {
			dayReport = null;
		} else {
			timestamp -= MyGregorianCalendar.UTC_CALENDAR_START_TIMESTAMP;
			dayOfWeekIndex = timestamp % MyGregorianCalendar.ONE_WEEK;
			weekIndex = timestamp / MyGregorianCalendar.ONE_WEEK;
			
			// Java's % keeps the sign of the dividend, so a timestamp before the calendar start
			// gives a negative remainder and is answered with null here.
			if (weekIndex < 0 || weekIndex >= MyGregorianCalendar.NUMBER_OF_CALENDAR_WEEKS || dayOfWeekIndex < 0) { // prevent IndexOutOfBounds exception
				dayReport = null;
			} else {
				dayReport = this.getDayReport(weekIndex, dayOfWeekIndex / MyGregorianCalendar.ONE_DAY);
			}
		}

		return dayReport;
	}
	
	/**
	 * Uses the same arithmetic as getDayReportForUTCTimestamp, including the subtraction of the
	 * UTC start timestamp.
	 */
	public DayReport getDayReportForLocalTimestamp(int timestamp) {
		int weekIndex;
		int dayOfWeekIndex;
		DayReport dayReport;
		
		if (timestamp <= 0) {
			dayReport = null;
		} else {
			timestamp -= MyGregorianCalendar.UTC_CALENDAR_START_TIMESTAMP;
			dayOfWeekIndex = timestamp % MyGregorianCalendar.ONE_WEEK;
			weekIndex = timestamp / MyGregorianCalendar.ONE_WEEK;
			
			if (weekIndex < 0 || weekIndex >= MyGregorianCalendar.NUMBER_OF_CALENDAR_WEEKS || dayOfWeekIndex < 0) { // prevent IndexOutOfBounds 
				dayReport = null;
			} else {
				dayReport = this.getDayReport(weekIndex, dayOfWeekIndex / MyGregorianCalendar.ONE_DAY);
			}
		}

		return dayReport;
	}
	
	
	/**
	 * Day index 15 maps to week 2, day 1. Indices past the last week give null, and callers must
	 * keep the index non-negative.
	 */
	public DayReport getDayReportForDayIndex(int dayIndex) {
		int WEEK_LEN = 7;
		int day = dayIndex % WEEK_LEN;
		int week = dayIndex / WEEK_LEN;
		return week < MyGregorianCalendar.NUMBER_OF_CALENDAR_WEEKS ? getDayReport(week, day) : null;
	}
	
	/**
	 * Writes one toByte value per day in week-then-day order, zips the bytes and base64-encodes
	 * them. If any cell is still null, the whole result is an empty string.
	 */
	String getAllDayReportsAsUrlString() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DayReport dayReport;
		
	    for (int week = 0; week < MyGregorianCalendar.NUMBER_OF_CALENDAR_WEEKS; week++) {
		    for (int day = 0; day < 7; day++) {
	    		dayReport = getDayReport(week, day);
	    		if (dayReport == null) {
	    			return "";
	    		}
	    		try {
	    			baos.write(dayReport.toByte());
	    		} catch (IOException e) {
	    			// ignore -- do nothing
	    		}
		    }
	    }
	    return Util.base64Encode(Util.zip(baos.toByteArray()));
	}
	
	/**
	 * Cursor rows are assigned to grid cells purely by their position in the result, week by week
	 * and day by day. Each cell's value is built as a query string with the bioflags number and
	 * the URL-encoded notes.
	 */
	public void doCacheDayReports() {
		Cursor dayReports = OvolaneApplication.getInstance().getReadableDatabase()
				.rawQuery("SELECT * FROM dayreports", null);

	    DayReport dayReport;
	    String value;
	    int iBioFlags;
	    int iNotes;
	    for (int week = 0; week < MyGregorianCalendar.NUMBER_OF_CALENDAR_WEEKS; week++) {
		    for (int day = 0; day < 7; day++) {
	    		dayReports.moveToNext();
	    		iBioFlags = dayReports.getColumnIndex("bioflags");
	    		iNotes = dayReports.getColumnIndex("notes");
	    		value = "bioflags=" + dayReports.getInt(iBioFlags) + 
		    				"&notes=" + Util.urlencode(dayReports.getString(iNotes));
	    		dayReport = new DayReport(MyGregorianCalendar.getInstance().utcTimestampOfWeekIndex(week, day), value);
	    		mDayReports[week][day] = dayReport;
		    }
	    }
	    // The cursor is released only after every grid cell has been written.
	    dayReports.close();
	}
	
	/**
	 * Submitted and unsubmitted sessions go out as two separate log sends, tagged "sessions" and
	 * "unsubmitted_sessions".
	 */
	public void doSubmitAllSessionsToServerForDebug() {
		String[] sessions = Session.getSubmittedAsString();
		OvolaneApplication.getNetworkHelper().sendLogSession(sessions, "sessions");
		
		sessions = Session.getUnsubmittedAsString();
		OvolaneApplication.getNetworkHelper().sendLogSession(sessions, "unsubmitted_sessions");
	}
	
	public void doSubmitAllUnsubmittedSessionsToServer() {
		// Nothing is sent unless the permissions allow remote session writes.
		if (OvolaneApplication.getInstance().getPermissions().writeRemoteSessions()) {
			String[] sessions = Session.getUnsubmittedAsString();
			OvolaneApplication.getNetworkHelper().sendAddSession(sessions);
		}
	}
	
	public void doRetrieveSessionsFromServer() {
		// Only sessions after the latest delivered timestamp are requested.
		OvolaneApplication.getNetworkHelper().fetchSessions(Session.latestDeliveredTimestamp());
	}
	
	/**
	 * Requires every grid cell to be filled, as doCacheDayReports does, or resetCycleStatus is
	 * called on null.
	 */
	public void doResetAllPredictions() {
		DayReport dayReport;
		for (int w = 0; w < MyGregorianCalendar.NUMBER_OF_CALENDAR_WEEKS; w++) {
			for (int d = 0; d < 7; d++) {
				dayReport = getDayReport(w, d);
				dayReport.resetCycleStatus();
			}
		}
	}
	

	public int getDayInFocus() {
		return this.mDayInFocus;
	}
	
	public void setDayInFocus(int dayIndex) {
		this.mDayInFocus = dayIndex;
	}
	
	
	/**
	 * Steps back one day at a time while the day is menstruating. It stops at a non-menstruating
	 * or unmapped day, or at ts <= 0, and the period start is one day after the stop. For example,
	 * if days 10 to 12 are menstruating and the timestamp falls on day 12, the walk stops on day 9
	 * and the method returns day 10.
	 */
	public int getDayIndexOfFirstMenstruationDayOfPeriodWithTimeStamp(int timestamp) {
		int ts = timestamp;
		int dayIndex = -1;
		boolean keep_searching = true;
		DayReport dayReport;
		
		while (keep_searching && ts > 0) {
			dayReport = getDayReportForUTCTimestamp(ts);
			keep_searching = dayReport != null && dayReport.isMenstruating();
			if (keep_searching) {
				ts -= MyGregorianCalendar.ONE_DAY;
			}
		}
		
		// ts has moved only if the starting day was menstruating; otherwise the result stays -1.
		if (ts < timestamp) {
			dayIndex = MyGregorianCalendar.getInstance().dayIndexOfTimestamp(ts + MyGregorianCalendar.ONE_DAY, MyGregorianCalendar.UNIVERSAL_TIME); // plus einen Tag vom letzten Tag vor der Periode
		}

		return dayIndex;
	}
	
	
	/**
	 * Skips past the menstruation run that contains the timestamp, then hands the first later day
	 * to getDayIndexOfNextMenstruationDayOf. Because that method advances before it checks, its
	 * search begins one day after the skipped run.
	 */
	public int getDayIndexOfNextMenstruationStartAfter(int timeStamp) {
		int ts = timeStamp;
		int dayIndex = -1;
		boolean keep_searching = true;
		DayReport dayReport;
		
		// find first nonmenstruation day after last menstruation day
		while (keep_searching && ts < 820627200) {
			dayReport = getDayReportForUTCTimestamp(ts);
			keep_searching = dayReport != null && dayReport.isMenstruating();
			if (keep_searching) {
				ts += MyGregorianCalendar.ONE_DAY;
			}
		}

		dayIndex = this.getDayIndexOfNextMenstruationDayOf(ts);
		return dayIndex;
	}
	
	
	
	/**
	 * Advances before checking, so the starting day itself is never returned. The result is -1 if
	 * the fixed upper timestamp bound is reached first.
	 */
	public int getDayIndexOfNextMenstruationDayOf(int timeStamp) {
		int ts = timeStamp;
		int dayIndex = -1;
		boolean keep_searching = true;
		DayReport dayReport;
		
		while (keep_searching && ts < 820627200) {
			ts += MyGregorianCalendar.ONE_DAY;
			dayReport = getDayReportForUTCTimestamp(ts);
			keep_searching = dayReport == null || !dayReport.isMenstruating();
			if (!keep_searching) { // stop when menstruation day found
				dayIndex = MyGregorianCalendar.getInstance().dayIndexOfTimestamp(ts, MyGregorianCalendar.UNIVERSAL_TIME);
			}
		}

		return dayIndex;
	}
	

	
	/**
	 * The backward mirror of getDayIndexOfNextMenstruationDayOf, bounded by a fixed lower
	 * timestamp, and the starting day is excluded.
	 */
	public int getDayIndexOfPreviousMenstruationDayOf(int timeStamp) {
		int ts = timeStamp;
		int dayIndex = -1;
		boolean keep_searching = true;
		DayReport dayReport;
		
		while (keep_searching && ts >= 504489600) {
			ts -= MyGregorianCalendar.ONE_DAY;
			dayReport = getDayReportForUTCTimestamp(ts);
			keep_searching = dayReport == null || !dayReport.isMenstruating();
			if (!keep_searching) { // stop when menstruation day found
				dayIndex = MyGregorianCalendar.getInstance().dayIndexOfTimestamp(ts, MyGregorianCalendar.UNIVERSAL_TIME);
			}
		}

		return dayIndex;
	}
	
	
	/**
	 * Counts consecutive menstruating day indices from the period start. If days 10 to 13
	 * menstruate and day 14 does not, the result is 4; a non-menstruating starting day gives 0.
	 */
	public int getPeriodLengthForTimeStamp(int timeStamp) {
		int length = 0;
		int dayIndex = getDayIndexOfFirstMenstruationDayOfPeriodWithTimeStamp(timeStamp);
		boolean keep_counting = dayIndex >= 0;
		DayReport dayReport;
		
		if (keep_counting) {
			length = 1;
			dayIndex++; // try next day
			while (keep_counting) {
				dayReport = getDayReportForDayIndex(dayIndex);
				keep_counting = dayReport != null && dayReport.isMenstruating();
				if (keep_counting) {
					length++;
					dayIndex++; // try next day
				}
			}
		}
		
		return length;
	}
	
	
	public boolean getDayIndexIsFirstMenstruationDay(final int dayIndex) {
		DayReport dayReport;
		
		// hvis igår ikke var menstrationsdag, er idag nu menstruationsdag
		dayReport = getDayReportForDayIndex(dayIndex);
		// The dayIndex must map to a grid cell. Day 0 has no yesterday, so it counts as a first
		// day whenever it is menstruating.
		boolean is_first = dayReport.isMenstruating();
		if (is_first) {
			dayReport = dayIndex > 0 ? getDayReportForDayIndex(dayIndex - 1) : null;
			if (dayReport != null) {
				is_first = !dayReport.isMenstruating();
			}
		}
		
		return is_first;
	}
	
	
	public boolean getDayIndexIsFirstOrLastMenstruationDay(final int dayIndex) {
		boolean is_first_or_last = getDayIndexIsFirstMenstruationDay(dayIndex);
		
		if (!is_first_or_last) { // idag var ikke første mens. dag, men være sidste mens. dag?
			DayReport dayReport;
			// The last grid day has no next day, so a menstruating last day counts as a last day.
			dayReport = getDayReportForDayIndex(dayIndex + 1);
			is_first_or_last = getDayReportForDayIndex(dayIndex).isMenstruating() && (dayReport == null || !dayReport.isMenstruating());
		}
		
		return is_first_or_last;
	}
	
	
	/**
	 * Returnerer seneste indeks-menstruationsdag.
	 * 
	 * @param dayIndex
	 * @return dayIndex, eller -1
	 */
	public int getDayIndexOfPreviousMenstrationDayWithIndex(int dayIndex) {
		final int MIN = 0;
		boolean is_menstruating = false;
		DayReport dayReport;
		
		// Decrements before reading, so the starting index is excluded while day 0 can still be
		// tested. For example, starting at 5 with only day 3 menstruating, the method returns 3.
		while (!is_menstruating && dayIndex > MIN) {
			dayIndex--;
			dayReport = getDayReportForDayIndex(dayIndex);
			if (dayReport == null) {
				is_menstruating = false;
			} else {
				is_menstruating = dayReport.isMenstruating();
			}
		}

		return !is_menstruating ? -1 : dayIndex;
	}
	
	
	public int getDayIndexOfFirstMenstruationDayOfPeriodWithDayIndex(int dayIndex, boolean bLocalTime) {
		final int MIN = 0;
		final int startIndex = dayIndex;
		boolean keep_searching = true;
		boolean is_menstruating;
		DayReport dayReport;
		
		// Walks back while the local-time or UTC menstruation flag holds, and returns one past
		// where it stopped. For example, starting at 9 with days 7 to 9 menstruating, it stops at
		// 6 and returns 7. A non-menstruating starting day returns -1.
		while (keep_searching && dayIndex > MIN) {
			dayReport = getDayReportForDayIndex(dayIndex);
			if (dayReport == null) {
				is_menstruating = false;
			} else {
				is_menstruating = dayReport.bioFlags().isMenstruating(bLocalTime);
			}

			keep_searching = is_menstruating;
			
			if (is_menstruating) {
				dayIndex--;
			}
		}

		return dayIndex < startIndex ? dayIndex + 1 : -1;
	}
	

	/**
	 * rykker begyndelsesdag for nuværende periode tilbage til
	 * blødningspause (hvis den er der)
	 * 
	 * @param dayIndex
	 * @param bLocalTime
	 * @return første dag i perioden, eller -1
	 */
	public int getFirstDayIndexOfPeriodContainingDayIndex(int dayIndex, boolean bLocalTime) {
		final int MIN = 0;
		final int startIndex = dayIndex;
		boolean keep_searching = true;
		boolean is_menstruating;
		DayReport dayReport;
		
		// Performs the same walk and returns the same result as
		// getDayIndexOfFirstMenstruationDayOfPeriodWithDayIndex.
		while (keep_searching && dayIndex > MIN) {
			dayReport = getDayReportForDayIndex(dayIndex);
			if (dayReport == null) {
				is_menstruating = false;
			} else {
				is_menstruating = dayReport.bioFlags().isMenstruating(bLocalTime);
			}

			keep_searching = is_menstruating;
			
			if (is_menstruating) {
				dayIndex--;
			}
		}

		return dayIndex < startIndex ? dayIndex + 1 : -1;
	}
	
	
	/**
	 * Find starten på den seneste mensperiode, der ligger FØR den der løber på dayIndex.
	 * 
	 * @param dayIndex
	 * @return første menstruationsdag i den foregående periode, eller -1
	 */
	public int getFirstDayIndexOfPeriodPreceedingDayIndex(int dayIndex) {
		int next_best = -1;
		// With periods on days 3 to 5 and 20 to 23, a dayIndex of 21 first moves to 20, then to
		// 19. The backward search then finds day 5, and its period start, 3, is returned.
		if (dayIndex > -1 && dayIndex < MyGregorianCalendar.NUMBER_OF_CALENDAR_DAYS) {
			DayReport dayReport = getDayReportForDayIndex(dayIndex);
			if (dayReport.isMenstruating()) { // dagen indgår i en periode
				dayIndex = getFirstDayIndexOfPeriodContainingDayIndex(dayIndex, true);
				if (dayIndex > 0) {
					dayIndex--;
				}
			}
			next_best = getDayIndexOfPreviousMenstrationDayWithIndex(dayIndex);
			// A result of 0 is returned as it is, without widening it to its period start.
			if (next_best > 0) {
				next_best = getFirstDayIndexOfPeriodContainingDayIndex(next_best, true);
			}
		}
		
		return next_best;
	}
	
	
	public int getFirstDayIndexOfLatestMenstration() {
		int first_dayIndex = -1;
		
		// If today is not in a period, the code scans back to the most recent menstruating day and
		// then finds its period start. The method returns -1 only when that scan reaches index 0
		// without a find.
		int todayIndex = MyGregorianCalendar.getInstance().todaysDayIndex(MyGregorianCalendar.UNIVERSAL_TIME);
		first_dayIndex = getDayIndexOfFirstMenstruationDayOfPeriodWithDayIndex(todayIndex, true);
		
		boolean keep_searching = first_dayIndex < 0; // first_dayIndex  kan være i går eller tidligere
		if (keep_searching) {
			int dayIndex = todayIndex - 1;
			DayReport dayReport;
			while (keep_searching && dayIndex > 0) {
				dayReport = getDayReportForDayIndex(dayIndex);
				keep_searching = dayReport == null || !dayReport.bioFlags().isMenstruating(true);
				if (keep_searching) {
					dayIndex--; // 1 dag tilbage
				}
			}
			// der er fundet en dato, hvor dagen indgår i en menstruationsperiode
			first_dayIndex = getDayIndexOfFirstMenstruationDayOfPeriodWithDayIndex(dayIndex, true);
		}
		
		return keep_searching ? -1 : first_dayIndex;
	}
	
	
	public int getPeriodLengthForDayIndex(int dayIndex) {
		int length = 0;
		
		// The start is found with the local-time flag, while the forward count uses
		// isMenstruating().
		int first_dayIndex = getDayIndexOfFirstMenstruationDayOfPeriodWithDayIndex(dayIndex, true);
		boolean keep_counting = first_dayIndex >= 0;
		DayReport dayReport;
		
		if (keep_counting) {
			length = 1; // første dag
			dayIndex = first_dayIndex + 1; // try next day
			while (keep_counting) {
				dayReport = getDayReportForDayIndex(dayIndex);
				keep_counting = dayReport == null ? false : dayReport.isMenstruating();
				if (keep_counting) {
					length++;
					dayIndex++; // try next day
				}
			}
		}
		
		return length;
	}
	

	public int getDayIndexOfNextMenstrationDayWithIndex(int dayIndex) {
		
		// Increments before reading, so the starting index is excluded. Indices past the grid read
		// as null, and the method returns -1 when no menstruating day is found before MAX.
		final int MAX = MyGregorianCalendar.NUMBER_OF_CALENDAR_DAYS;
		boolean is_menstruating = false;
		DayReport dayReport;
		
		while (!is_menstruating && dayIndex < MAX) {
			dayIndex++;
			dayReport = getDayReportForDayIndex(dayIndex);
			if (dayReport == null) {
				is_menstruating = false;
			} else {
				is_menstruating = dayReport.isMenstruating();
			}
		}

		return !is_menstruating ? -1 : dayIndex;

	}
}
