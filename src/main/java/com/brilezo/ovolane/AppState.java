/*
 * Tracks which calendar fragment is active and which was active before it, along with the day
 * report view's state and a destroyed flag. The day report accessors log each read and write under
 * the STATE tag.
 */
package com.brilezo.ovolane;

import android.util.Log;

public class AppState {
	public final static int FRAGMENT_CALENDAR = 6;
	public final static int FRAGMENT_GRAPHCALENDAR = 7;
	public final static int FRAGMENT_CYCLECALENDAR = 8;

	/**
	 * Day report view states; setDayReportViewState accepts any int without checking it against
	 * these.
	 */
	public final static int DAYREPORTVIEW_CLOSED = 1;
	public final static int DAYREPORTVIEW_OPEN = 2;
	public final static int DAYREPORTVIEW_EDITOR = 3;
	public final static int DAYREPORTVIEW_SESSION = 4;
	public final static int DAYREPORTVIEW_PRODUCER = 5;

	private int mDayReportViewState;
	private int mActiveFragment;
	private int mPrevActiveFragment;
	private boolean mDayReportViewDestroyed;

	public AppState() {
		mDayReportViewState = DAYREPORTVIEW_CLOSED;
		mActiveFragment = FRAGMENT_CALENDAR;
		mPrevActiveFragment = FRAGMENT_CALENDAR;
		mDayReportViewDestroyed = false;
	}

	/**
	 * Logs on every read as well as every write, together with the destroyed flag.
	 */
	public int getDayReportViewState() {
		Log.d("STATE","GET DayReportViewState:     "+mDayReportViewState+"("+ mDayReportViewDestroyed +")");
		return mDayReportViewState;
	}

	public void setDayReportViewState(int state) {
		mDayReportViewState = state;
		Log.d("STATE","SET DayReportViewState:     "+mDayReportViewState+"("+ mDayReportViewDestroyed +")");
	}

	public int getActiveFragment() {
		return mActiveFragment;
	}

	/**
	 * Moves the current fragment into the previous slot first, so setting the same fragment twice
	 * leaves both values equal.
	 */
	public void setActiveFragment(int fragment) {
		mPrevActiveFragment = mActiveFragment;
		mActiveFragment = fragment;
	}

	public int getPrevActiveFragment() {
		return mPrevActiveFragment;
	}

	public boolean isDayReportViewDestroyed() {
		Log.d("STATE","GET DayReportDestroyed:     "+mDayReportViewState+"("+ mDayReportViewDestroyed +")");
		return mDayReportViewDestroyed;
	}

	public void setDayReportViewDestroyed(boolean destroyed) {
		mDayReportViewDestroyed = destroyed;
		Log.d("STATE","SET DayReportDestroyed:     "+mDayReportViewState+"("+ mDayReportViewDestroyed +")");
	}
}
