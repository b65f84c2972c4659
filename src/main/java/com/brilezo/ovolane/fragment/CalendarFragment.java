/*
 * Shows the calendar as a vertical list of week rows and keeps two header views in step with it: a
 * month-and-year label taken from the middle visible row, and a today button with today's day and
 * short month name. Scrolling is the main path. Each scroll event relabels the header and writes
 * the middle row's day to the shared Calendar singleton as the day in focus, and onResume reads
 * that value back to restore the position. Views are looked up in onCreateView and wired to the
 * adapter and layout manager in onActivityCreated, which must run before onResume because the
 * scroll helpers cast the list's layout manager. A local broadcast receiver, active only between
 * onResume and onPause, refreshes the list when data or the date changes.
 */
package com.brilezo.ovolane.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilezo.ovolane.AppState;
import com.brilezo.ovolane.Calendar;
import com.brilezo.ovolane.CalendarRecycleViewAdapter;
import com.brilezo.ovolane.MyGregorianCalendar;
import com.brilezo.ovolane.OvolaneApplication;
import com.brilezo.ovolane.R;
import com.brilezo.ovolane.SmoothScrollLayoutManager;
import com.brilezo.ovolane.logging.Logger;
import com.brilezo.ovolane.types.WeekIndexFlags;
import com.brilezo.ovolane.views.CalendarDayView;

public class CalendarFragment extends Fragment implements View.OnClickListener {


    /**
     * Null until onActivityCreated builds it; doRefresh returns early while it is null.
     */
    private CalendarRecycleViewAdapter mCalendarRecycleViewAdapter;

    private View mTodayButton;
    private TextView mTodayButtonDayText;
    private TextView mTodayButtonMonthText;

    private TextView mMonthAndYearText;

    private RecyclerView mCalendarRecyclerView;

    private ImageView mOptionButton;
    /**
     * Set on the two buttons in onCreateView; onClick switches on these tags so one listener
     * serves both buttons.
     */
    private static final String TAG_TODAY_BUTTON = "TAG_TODAY_BUTTON";
    private static final String TAG_OPTION_BUTTON = "TAG_OPTION_BUTTON";

    /**
     * Created in onViewCreated and registered only while the fragment is resumed.
     */
    private EventMonitor mEventMonitor;

    /**
     * Fires on scroll events, so the header label and the shared day in focus follow the middle of
     * the list as it moves.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int xScrolled, int yScrolled) {
            super.onScrolled(recyclerView, xScrolled, yScrolled);
            doUpdateMonthAndYear();
            doUpdateDayInFocus();
        }
    };


    public CalendarFragment() {
        super();
    }

    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );

        Log.d("CALENDARFRAGMET", "CREATING!!!");

        /* Preload the day cell icons */
        CalendarDayView.preloadDrawables(getActivity());
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.fragment_calendar, container, false);

        mTodayButton = layout.findViewById(R.id.todayBox);
        mTodayButtonDayText = mTodayButton.findViewById(R.id.todayDay);
        mTodayButtonMonthText = mTodayButton.findViewById(R.id.todayMonth);
        mMonthAndYearText = layout.findViewById(R.id.calendar_currentMonth);
        mCalendarRecyclerView = layout.findViewById(R.id.calendarList);
        mOptionButton = layout.findViewById(R.id.calendar_options_button);

        mTodayButton.setTag(TAG_TODAY_BUTTON);
        mOptionButton.setTag(TAG_OPTION_BUTTON);

        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built here so the receiver exists before onResume registers it.
        mEventMonitor = new EventMonitor();
        // Records this screen as the active one in the application state.
        OvolaneApplication.getState().setActiveFragment(AppState.FRAGMENT_CALENDAR);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stable ids let rows keep their identity across the notifyDataSetChanged calls made by
        // doRefresh.
        mCalendarRecycleViewAdapter = new CalendarRecycleViewAdapter();
        mCalendarRecycleViewAdapter.setHasStableIds(true);

        // The helper methods cast the list's layout manager both to this type and to
        // LinearLayoutManager.
        SmoothScrollLayoutManager layoutManager = new SmoothScrollLayoutManager(getActivity().getApplicationContext(),
                LinearLayoutManager.VERTICAL, false);

        mCalendarRecyclerView.setAdapter(mCalendarRecycleViewAdapter);
        // The list's own size does not depend on its contents, so adapter updates need not
        // remeasure it.
        mCalendarRecyclerView.setHasFixedSize(true);

        mCalendarRecyclerView.setLayoutManager(layoutManager);
        mCalendarRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Scroll and click listeners are attached only after the adapter and layout manager are
        // set, because both paths read the layout manager.
        mCalendarRecyclerView.addOnScrollListener(mOnScrollListener);
        mOptionButton.setOnClickListener(this);
        mTodayButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        doUpdateTodayButton();

        // Steps back getMidOffset weeks so the focused week lands near the middle. For example,
        // day in focus 73 with rows 10 to 16 fully visible gives offset 3 and target day 52.
        // Before the first layout no rows are visible and the offset falls back to 1.
        int dayIndexToShow = Calendar.getInstance().getDayInFocus() - getMidOffset() * 7;
        doShowDayWithIndex(dayIndexToShow, false);
        // Once the list is laid out, the row of the day in focus is put in the middle row again,
        // where doUpdateDayInFocus reads it back.
        final int rowInFocus = MyGregorianCalendar.getInstance().rowIndexForDayIndex(Calendar.getInstance().getDayInFocus(), MyGregorianCalendar.LOCAL_TIME);
        // The posted runnable runs after this layout pass, so getMidOffset is read again with real
        // rows. For example, rowInFocus 40 and offset 3 put row 37 at the top.
        mCalendarRecyclerView.post(() -> ((LinearLayoutManager) mCalendarRecyclerView.getLayoutManager())
                .scrollToPositionWithOffset(rowInFocus - getMidOffset(), 0));

        // Registered here and unregistered in onPause; the refresh below covers any change missed
        // while paused.
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).registerReceiver(mEventMonitor, mEventMonitor.getFilter());

        doRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).unregisterReceiver(mEventMonitor);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void doRefresh() {
        // Skips the refresh before onActivityCreated has built the adapter, or once the fragment
        // has no activity.
        if( getActivity() == null || mCalendarRecycleViewAdapter == null ) {
            return;
        }

        // Posted to the UI thread so this public method can be called from any thread, since
        // adapter notifications must run there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCalendarRecycleViewAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Converts a day index to the list row of its week and scrolls there, animated when smooth is
     * true.
     */
    private void doShowDayWithIndex( int dayIndex, boolean smooth ) {

        final MyGregorianCalendar gc = MyGregorianCalendar.getInstance();

        int targetRowIndex = gc.rowIndexForDayIndex( dayIndex, 1 );

        SmoothScrollLayoutManager layoutManager = (SmoothScrollLayoutManager) mCalendarRecyclerView.getLayoutManager();
        if( smooth ) {
            layoutManager.scrollSmoothToIndex( mCalendarRecyclerView, targetRowIndex, 5 );
        }
        else {
            layoutManager.scrollToIndex( targetRowIndex, 0 );
        }
    }

    private void doShowOptionsDialog() {
        // Create and show the dialog.
        FragmentManager fragmentManager = getFragmentManager();
        OptionsFragment fragment = new OptionsFragment();
        fragment.show(fragmentManager, "dialog_options");
    }

    public void doUpdateMonthAndYear() {

        LinearLayoutManager layoutManager = (LinearLayoutManager) mCalendarRecyclerView.getLayoutManager();

        int firstRow = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastRow = layoutManager.findLastCompletelyVisibleItemPosition();
        // Middle of the fully visible rows. If any step below throws, the label keeps its previous
        // text.
        final int middleRow = firstRow + ((lastRow - firstRow) / 2);

        try {
            WeekIndexFlags weekIndexFlags = MyGregorianCalendar.getInstance().weekIndexForRowIndex(middleRow);
            // The week index becomes a UTC timestamp, which is then formatted in local time as the
            // full month name and year.
            final int utcTimestampOfWeekIndex = MyGregorianCalendar.getInstance().utcTimestampOfWeekIndex(weekIndexFlags.weekIndex, 4);
            String toDateString = MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp(utcTimestampOfWeekIndex, "MMMM yyyy");
            mMonthAndYearText.setText(toDateString);
        }
        catch (Exception e ) {
        }
    }

    public void doUpdateTodayButton() {
        // Both labels are formatted from this one stamp, so the day and the month always refer to
        // the same date.
        final int utcTimestamp = MyGregorianCalendar.getInstance().todaysDateStamp( 1 );

        final String day = MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp( utcTimestamp, "dd" );
        // Cuts the month name to at most three characters.
        final String monthName = MyGregorianCalendar.getInstance().formattedLocalTimeStringWithUTCTimestamp( utcTimestamp, "MMM" );
        final String month = monthName.substring(0, Math.min(3, monthName.length()));

        mTodayButtonDayText.setText(day);
        mTodayButtonMonthText.setText(month);
    }

    public void doUpdateDayInFocus() {

        LinearLayoutManager layoutManager = (LinearLayoutManager) mCalendarRecyclerView.getLayoutManager();

        int firstRow = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastRow = layoutManager.findLastCompletelyVisibleItemPosition();

        // Offset from the top to the middle of the fully visible rows. With nothing visible both
        // positions are -1, the offset is forced to 1 and the target row becomes 0. For example,
        // rows 10 to 16 give offset 3 and target row 13.
        int middleRow = (lastRow - firstRow) / 2;
        middleRow = firstRow == -1 && lastRow == -1 ? 1 : middleRow;
        final int targetRow = middleRow + firstRow;

        WeekIndexFlags weekIndexFlags = MyGregorianCalendar.getInstance().weekIndexForRowIndex( targetRow );
        final int weekToSet = weekIndexFlags.weekIndex;
        // Converts a week index into the day index of the week's Thursday, e.g. week 10 gives
        // day 73.
        int dayToSet = weekToSet * 7 + 3;
        // Stored in the shared Calendar singleton, which onResume reads back and CycleFragment
        // also sets.
        Calendar.getInstance().setDayInFocus(dayToSet);
    }

    /**
     * Uses the same half-span as doUpdateDayInFocus but without adding firstRow; onResume uses it
     * to shift its scroll target by that many rows.
     */
    public int getMidOffset() {

        LinearLayoutManager layoutManager = (LinearLayoutManager) mCalendarRecyclerView.getLayoutManager();

        int firstRow = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastRow = layoutManager.findLastCompletelyVisibleItemPosition();

        int middleRow = (lastRow - firstRow) / 2;
        middleRow = firstRow == -1 && lastRow == -1 ? 1 : middleRow;
        return middleRow;
    }

    // ===================================================================================================
    //  OnClickListener
    // ===================================================================================================

    @Override
    public void onClick(View view) {
        // Dispatches on the tag set in onCreateView.
        switch((String) view.getTag()) {

            case TAG_TODAY_BUTTON: {
                // Today's index in local time; the scroll to it is animated.
                final int targetDayIndex = MyGregorianCalendar.getInstance().todaysDayIndex(MyGregorianCalendar.LOCAL_TIME);
                doShowDayWithIndex(targetDayIndex, true );
                break;
            }

            case TAG_OPTION_BUTTON: {
                doShowOptionsDialog();
            }
        }
    }

    // ===================================================================================================
    //  Private class
    // ===================================================================================================

    private class EventMonitor extends BroadcastReceiver {

        /**
         * Builds a new filter on each call; registration and unregistration both use the same
         * receiver instance.
         */
        public IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("EVENT_PRELOADED");
            filter.addAction("EVENT_NEW_DAY_STARTED");
            filter.addAction("EVENT_REBUILD_SESSIONS");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.d("EVENT", "CALENDAR " + intent.getAction());

            if( intent.getAction() != null ) {

                switch (intent.getAction()) {

                    case "EVENT_PRELOADED": {
                        doRefresh();
                        break;
                    }

                    // A new day changes today's date, so the button text is rebuilt before the
                    // list is refreshed.
                    case "EVENT_NEW_DAY_STARTED": {
                        doUpdateTodayButton();
                        doRefresh();
                        break;
                    }

                    case "EVENT_REBUILD_SESSIONS": {
                        doRefresh();
                        break;
                    }

                }
            }
        }
    }
}
