/*
 * Tests of the portrait month calendar, a RecyclerView whose rows hold seven CalendarDayView
 * cells. ts() turns an ISO date into the app's timestamp, dayIndex() turns that into the day count
 * from the grid's start, and row() maps the day index to an adapter row. Each test first sets the
 * day in focus on the shared Calendar singleton and only then opens CalendarActivity. The list is
 * built around that focus, so the order matters. setUp stores a registered user and tearDown
 * closes the activity.
 */
package com.brilezo.ovolane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brilezo.ovolane.fragment.CalendarFragment;
import com.brilezo.ovolane.views.CalendarDayView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 4: the month calendar, as CalendarActivity shows it in portrait. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brilezo.ovolane.MyGregorianCalendar", qualifiers = "port")
public class MonthCalendarTest {
    /** "Today" for MyGregorianCalendar: AppFixture.NOW, 2026-06-17 (a Wednesday). */
    static final String TODAY = "2026-06-17";

    static int ts(String day) {
        // The value is UTC midnight of the day in epoch seconds, shifted by
        // MyGregorianCalendar.EPOCH_OFFSET and narrowed to int. Cells carry this value as their
        // tag.
        return (int) (LocalDate.parse(day).atStartOfDay(ZoneOffset.UTC).toEpochSecond() - MyGregorianCalendar.EPOCH_OFFSET);
    }

    static int dayIndex(String day) {
        // Integer division by 86400 seconds per day counts whole days from the grid's start
        // timestamp.
        return (ts(day) - MyGregorianCalendar.UTC_CALENDAR_START_TIMESTAMP) / 86400;
    }

    static int row(String day) {
        return MyGregorianCalendar.getInstance().rowIndexForDayIndex(dayIndex(day), 0);
    }

    /**
     * The receiver is registered on the app's LocalBroadcastManager and fills the returned list as
     * broadcasts arrive. Delivery goes through the main looper, so a test must idle before reading
     * the list.
     */
    static List<Intent> recordBroadcasts(String action) {
        final List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { got.add(intent); }
        }, new IntentFilter(action));
        return got;
    }

    /** The bound cell of a day, or null when its row is not on screen. */
    static CalendarDayView cell(RecyclerView list, String day) {
        // Only attached children are searched, so a day whose row is scrolled off screen gives
        // null.
        for (int i = 0; i < list.getChildCount(); i++) {
            CalendarRecycleViewAdapter.CalendarListViewHolder holder =
                    (CalendarRecycleViewAdapter.CalendarListViewHolder) list.getChildViewHolder(list.getChildAt(i));
            for (CalendarDayView d : holder.days) {
                // Integer.valueOf(...).equals(tag) returns false for a null or non-Integer tag, so
                // blank cells never match.
                if (Integer.valueOf(ts(day)).equals(d.getTag())) return d;
            }
        }
        return null;
    }

    private ActivityController<CalendarActivity> calendar;
    private View layout;
    private RecyclerView list;

    @Before
    public void setUp() {
        AppFixture.registeredUser();
    }

    @After
    public void tearDown() {
        AppFixture.close(calendar);
    }

    private void showCalendarAround(String day) {
        Calendar.getInstance().setDayInFocus(dayIndex(day));
        calendar = AppFixture.calendar();
        // The fragment is found by its tag, and its view is used for all lookups of the calendar's
        // controls.
        layout = ((CalendarFragment) calendar.get().getFragmentManager().findFragmentByTag(CalendarActivity.FRAGMENT_CALENDAR)).getView();
        list = layout.findViewById(R.id.calendarList);
    }

    private CalendarDayView cell(String day) {
        return cell(list, day);
    }

    private String header() {
        return ((TextView) layout.findViewById(R.id.calendar_currentMonth)).getText().toString();
    }

    @Test
    public void rowsBindTheDayCellsAroundTheDayInFocus() {
        // 2026-03-16 to 2026-03-22 is one Monday-to-Sunday week, so the test checks both ends and
        // the middle of the focused row.
        showCalendarAround("2026-03-18");
        List<Intent> clicks = recordBroadcasts("EVENT_CALENDAR_DAY_CLICKED");
        for (String day : new String[]{"2026-03-16", "2026-03-18", "2026-03-22"}) {
            CalendarDayView cell = cell(day);
            assertNotNull(day + " is bound", cell);
            // substring(8) keeps the two-digit day, for example "16" from "2026-03-16".
            assertEquals(day.substring(8), cell.calendarDay.getText().toString());
        }
        cell("2026-03-18").performClick();
        // The click's broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The click event carries the clicked day's timestamp. The default of -1 makes a missing
        // extra fail the assertion.
        assertEquals(ts("2026-03-18"), clicks.get(0).getIntExtra("EXTRA_TIMESTAMP", -1));
    }

    @Test
    public void todayButtonScrollsToTodaysRow() {
        // 2017 is far enough from TODAY that today's row is not bound at the start.
        showCalendarAround("2017-02-15");
        assertNull(cell(TODAY));
        layout.findViewById(R.id.todayBox).performClick();
        // Three seconds of looper time let the scroll to today finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(lm.findFirstVisibleItemPosition() <= row(TODAY) && row(TODAY) <= lm.findLastVisibleItemPosition());
        assertEquals(View.VISIBLE, cell(TODAY).todayCircle.getVisibility());
        assertEquals("17", ((TextView) layout.findViewById(R.id.todayDay)).getText().toString());
    }

    @Test
    public void monthHeaderFollowsTheScroll() {
        showCalendarAround("2026-04-15");
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        // The header follows the first visible row, checked both within the focused month and many
        // months back.
        for (String[] c : new String[][]{{"2026-04-01", "April 2026"}, {"2025-08-01", "August 2025"}}) {
            lm.scrollToPositionWithOffset(row(c[0]), 0);
            // The short idle lets the scroll listener update the header.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(c[1], header());
        }
    }

    /** A week holding a 1st takes two rows: the days before it, then the 1st on. */
    @Test
    public void aSplitWeekShowsEachMonthInItsOwnRow() {
        showCalendarAround("2026-04-15");
        CalendarRecycleViewAdapter adapter = (CalendarRecycleViewAdapter) list.getAdapter();
        // 2026-03-30 is a Monday and its week ends on Sunday 2026-04-05, so the week holds 1 April
        // and is split into two rows.
        int head = row("2026-03-30");
        // A holder is created and bound directly, so the row can be inspected without scrolling it
        // on screen.
        CalendarRecycleViewAdapter.CalendarListViewHolder h = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(h, head);
        assertEquals("30", h.days[0].calendarDay.getText().toString());
        assertEquals("31", h.days[1].calendarDay.getText().toString());
        // In the March row, the slot of Wednesday 1 April is blank and shows the month label "APR"
        // instead of a day. It is not clickable.
        assertEquals("", h.days[2].calendarDay.getText().toString());
        assertEquals(View.VISIBLE, h.days[2].monthLabel.getVisibility());
        assertEquals("APR", h.days[2].monthLabel.getText().toString());
        assertFalse(h.days[2].isClickable());
        assertEquals(View.INVISIBLE, h.days[3].monthLabel.getVisibility());

        adapter.onBindViewHolder(h, head + 1);
        // In the April row the March slots are blank and 1 April sits in the Wednesday slot (index
        // 2), so Sunday the 5th is in slot 6.
        assertEquals("", h.days[1].calendarDay.getText().toString());
        assertEquals("01", h.days[2].calendarDay.getText().toString());
        assertEquals("05", h.days[6].calendarDay.getText().toString());
        assertEquals(644, adapter.getItemCount());
    }

    /** Past the grid's last week (after 2026-12-27) the calendar opens at its first row. */
    @Test
    public void aDayInFocusPastTheGridOpensAtTheFirstRow() {
        showCalendarAround("2027-01-13");
        // The list opens at row 0 instead of scrolling to an out-of-range row.
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    /** A cell shows the day's flags: hearts, notes, today's circle, the weekend colour. */
    @Test
    public void aCellShowsTheFlagsOfItsDay() {
        // The report is changed before the calendar opens, so the cells bind with these flags.
        DayReport mated = Calendar.getInstance().getDayReportForUTCTimestamp(ts("2026-06-15"));
        mated.setHadIntercourse(true);
        mated.setNotes("Kopfweh");
        showCalendarAround(TODAY);
        // 2026-06-15 and 16 are a Monday and Tuesday, and 2026-06-21 is a Sunday. That gives one
        // flagged day, one plain day, today and a weekend day.
        CalendarDayView marked = cell("2026-06-15"), plain = cell("2026-06-16"), today = cell(TODAY), sunday = cell("2026-06-21");
        assertEquals(View.VISIBLE, marked.heart.getVisibility());
        assertEquals(View.VISIBLE, marked.pencil.getVisibility());
        assertEquals(View.INVISIBLE, marked.bleeding.getVisibility());
        assertEquals(View.INVISIBLE, plain.heart.getVisibility());
        assertEquals(View.INVISIBLE, plain.pencil.getVisibility());
        assertEquals(View.INVISIBLE, plain.todayCircle.getVisibility());
        assertEquals(View.VISIBLE, today.todayCircle.getVisibility());
        assertEquals(calendar.get().getColor(R.color.deepPurple), plain.calendarDay.getCurrentTextColor());
        assertEquals(calendar.get().getColor(R.color.darkRed), sunday.calendarDay.getCurrentTextColor());
    }

    /** A confirmed and a predicted day of the same phase each keep their own opacity. */
    @Test
    public void confirmedAndPredictedDaysOfOnePhaseKeepTheirOwnOpacity() {
        // The test builds an ovulation cycle starting 2026-05-18 with GraphCalendarTest's helper.
        GraphCalendarTest.ovulationCycle(dayIndex("2026-05-18"));
        DayReport confirmed = Calendar.getInstance().getDayReportForUTCTimestamp(ts("2026-06-14"));
        // 14 June lies before TODAY and 3 July after it, so only the later day is predicted.
        DayReport predicted = Calendar.getInstance().getDayReportForUTCTimestamp(ts("2026-07-03"));
        assertEquals(confirmed.cyclePhaseStatus(), predicted.cyclePhaseStatus());
        assertTrue(predicted.isPredicted() && !confirmed.isPredicted());
        showCalendarAround("2026-06-21");
        // For the same phase, the confirmed day's background alpha is 64 and the predicted day's
        // is half of that, 32.
        assertEquals(64, cell("2026-06-14").getBackground().getAlpha());
        assertEquals(32, cell("2026-07-03").getBackground().getAlpha());
    }

    @Test
    public void aResumeKeepsTheDayInFocus() {
        showCalendarAround("2026-03-18");
        // A pause and resume must not reset the shared Calendar's day in focus.
        int focus = Calendar.getInstance().getDayInFocus();
        calendar.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(focus, Calendar.getInstance().getDayInFocus());
    }

    /** Month names of two characters fit the month rows and the today button. */
    @Test
    @Config(qualifiers = "+zh-rCN")
    public void aShortMonthNameFitsTheTodayButton() {
        showCalendarAround(TODAY);
        // The new-day broadcast makes the screen fill the today button again under the Chinese
        // locale.
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(new Intent("EVENT_NEW_DAY_STARTED"));
        shadowOf(Looper.getMainLooper()).idle();
        // The expected value is the two-character month name for June: the digit 6 followed by the
        // month character.
        assertEquals("6\u6708", ((TextView) layout.findViewById(R.id.todayMonth)).getText().toString());
    }
}
