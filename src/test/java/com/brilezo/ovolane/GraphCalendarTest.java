/*
 * Tests the landscape graph calendar, a RecyclerView with one row per grid day whose adapter
 * position equals the day index. Each test first fills day reports (menstruation marks, sessions
 * parsed from query strings, cycles recomputed). start() then sets the day in focus and launches
 * CalendarActivity, and rows are looked up, drawn into bitmaps and checked by pixel colour or view
 * visibility. The static helpers draw(), addSession() and ovulationCycle() build that data and
 * drawing; DayReportViewTest uses draw() too.
 */
package com.brilezo.ovolane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.brilezo.ovolane.fragment.CyclePageFragment;
import com.brilezo.ovolane.fragment.GraphCalendarFragment;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The landscape graph calendar, as CalendarActivity shows it to a registered user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land-xhdpi",
        instrumentedPackages = "com.brilezo.ovolane.MyGregorianCalendar")
public class GraphCalendarTest {

    /**
     * Today's grid index, read in setUp before any test changes the time zone.
     */
    private int mToday;
    /**
     * Set only by start(); still null if a test fails before the activity is created.
     */
    private ActivityController<CalendarActivity> mCalendar;
    private Activity mActivity;
    /**
     * The graph calendar's list; row() relies on adapter positions being day indexes.
     */
    private RecyclerView mList;

    @Before
    public void setUp() {
        AppFixture.registeredUser();
        mToday = MyGregorianCalendar.getInstance().todaysDayIndex(0);
    }

    @After
    public void tearDown() {
        // The null check keeps tearDown from failing when start() never created the activity.
        if (mCalendar != null) AppFixture.close(mCalendar);
    }

    private void start(int dayInFocus) {
        // The focus must be set before the activity starts, so the list opens around that day.
        Calendar.getInstance().setDayInFocus(dayInFocus);
        mCalendar = AppFixture.calendar();
        mActivity = mCalendar.get();
        // With the landscape qualifiers the activity shows the graph calendar fragment; the
        // assertion stops the test at once if it shows another.
        assertTrue(mActivity.getFragmentManager().findFragmentByTag(CalendarActivity.FRAGMENT_GRAPHCALENDAR) instanceof GraphCalendarFragment);
        mList = mActivity.findViewById(R.id.graphcalendar_list);
    }

    private GraphCalendarViewRowView row(int dayIndex) {
        // A null holder means that day's row isn't laid out, which the assertion reports with the
        // day index.
        RecyclerView.ViewHolder holder = mList.findViewHolderForAdapterPosition(dayIndex);
        assertNotNull("row of day " + dayIndex + " is shown", holder);
        return holder.itemView.findViewById(R.id.graphcalendar_row);
    }

    /** The view drawn into a bitmap of its size. */
    public static Bitmap draw(View view) {
        // Bitmap.createBitmap rejects a zero width or height, so the view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int todayMark(View row) {
        // The today background lives in the row's grandparent, beside the row rather than inside
        // it.
        return ((View) row.getParent().getParent()).findViewById(R.id.graphcalendar_dayofmonth_today_background).getVisibility();
    }

    @Test
    public void showsTheDayInFocusMarksTodayAndOpensAClickedDay() {
        start(mToday);
        GraphCalendarViewRowView today = row(mToday);
        // Rows are drawn before their today marks are read.
        draw(today);
        draw(row(mToday - 1));
        assertEquals(View.VISIBLE, todayMark(today));
        assertEquals(View.INVISIBLE, todayMark(row(mToday - 1)));

        // A click on the row three days back, after up to 5000 ms of idling, makes that day the
        // selected report.
        row(mToday - 3).performClick();
        LaunchTest.idle(5000);
        assertEquals(Calendar.getInstance().getDayReportForDayIndex(mToday - 3), Calendar.getInstance().getSelectedDayReport());
    }

    /** On summer time (Berlin in June) today is marked, not the day before. */
    @Test
    public void todayIsMarkedOnSummerTime() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // Clearing sInstance leaves no cached instance, so the next getInstance() builds one under
        // the Berlin zone.
        ReflectionHelpers.setStaticField(MyGregorianCalendar.class, "sInstance", null);
        try {
            start(mToday);
            draw(row(mToday));
            assertEquals(View.VISIBLE, todayMark(row(mToday)));
        } finally {
            // Restores the zone and clears the instance again, so later tests get no instance
            // built for Berlin.
            TimeZone.setDefault(zone);
            ReflectionHelpers.setStaticField(MyGregorianCalendar.class, "sInstance", null);
        }
    }

    @Test
    public void firstDayOfTheGridBindsWithoutAPreviousDay() {
        // Day 0 is the first row and has no previous day; binding and drawing it must not fail,
        // and it is not today.
        start(0);
        draw(row(0));
        assertEquals(View.INVISIBLE, todayMark(row(0)));
    }

    @Test
    public void todayButtonScrollsToToday() {
        // Starts 300 days back, far from the rows shown around today.
        start(mToday - 300);
        mActivity.findViewById(R.id.graphcalendar_todaybutton).performClick();
        LaunchTest.idle(5000);
        // row() fails unless today's row is laid out, so this call is the check itself.
        row(mToday);
    }

    @Test
    public void toggleButtonOpensTheCyclePageOfTheDayInFocus() {
        // Two periods, 28 days apart, before the days shown: the pager has pages to show.
        for (int d = mToday - 160; d < mToday - 155; d++) {
            Calendar.getInstance().getDayReportForDayIndex(d).setMenstruationStatus(1);
            Calendar.getInstance().getDayReportForDayIndex(d + 28).setMenstruationStatus(1);
        }
        // Cycles are computed once all marks are in and before the activity starts.
        Cycle.doComputeCycles();
        start(mToday - 100);
        // Scrolls 400 px, so the middle of the list moves past the start day.
        mList.scrollBy(400, 0);
        LaunchTest.idle(5000);
        LinearLayoutManager manager = (LinearLayoutManager) mList.getLayoutManager();
        // The middle of the fully visible positions; the toggle is expected to take this day as
        // the focus.
        int middle = (manager.findFirstCompletelyVisibleItemPosition() + manager.findLastCompletelyVisibleItemPosition()) / 2;
        assertTrue(middle > mToday - 100);
        // With the focus cleared to -1, the check below proves the toggle set it from the list
        // instead of keeping start()'s value.
        Calendar.getInstance().setDayInFocus(-1);

        mActivity.findViewById(R.id.graphcalendar_togglebutton).performClick();
        LaunchTest.idle(5000);
        CyclePageFragment page = (CyclePageFragment) mActivity.getFragmentManager().findFragmentByTag(CalendarActivity.FRAGMENT_CYCLEPAGE);
        assertNotNull(page);
        assertEquals(middle, Calendar.getInstance().getDayInFocus());
        // The cycle that holds the middle day; with two periods before it, its index is above 0,
        // and the pager must show that page.
        int cycle = Cycle.indexOfCycleForTimestamp(MyGregorianCalendar.getInstance().timestampOfDayIndex(middle, 0));
        assertTrue(cycle > 0);
        assertEquals(cycle, page.mViewPager.getCurrentItem());
    }

    /** A night session of 30 ten-minute readings (gap 138 is 10 with the minutes bit), all of the one sample byte given. */
    static void addSession(int dayIndex, int sample) {
        byte[] samples = new byte[30];
        Arrays.fill(samples, (byte) sample);
        // uuid is the day index, so each day's session has its own, and time is the day's own
        // timestamp; count matches the 30 samples.
        String query = "uuid=" + dayIndex + "&zone=0&delivered=0&rssi=0&data="
                + Base64.encodeToString(samples, Base64.NO_WRAP)
                + "&time=" + MyGregorianCalendar.getInstance().timestampOfDayIndex(dayIndex, 0)
                + "&voltage=0&firmware=0&flags=0&delay=0&idle=0&gap=138&threshold=1024"
                + "&attempts=0&min_count=0&max_count=0&count=30&stype=1";
        // Session parses the query string into a session for that day.
        Calendar.getInstance().getDayReportForDayIndex(dayIndex).addSession(new Session(query));
    }

    /**
     * Returns the topmost y in column x with exactly that colour, or -1 if none; a smaller y is
     * higher on screen.
     */
    private static int find(Bitmap bitmap, int x, int colour) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            if (bitmap.getPixel(x, y) == colour) return y;
        }
        return -1;
    }

    /**
     * A period from day first, then 36.3 for six nights, then 36.7, 36.9 and 37.1: ovulation is
     * found and the cycle's baseline is 36.3. Day first + 12 (36.9) is in the fertile window, from
     * first + 14 on the days (37.1) are past it; the next cycle is predicted.
     */
    static void ovulationCycle(int first) {
        // Days first to first + 4 are the period.
        for (int d = first; d < first + 5; d++) {
            Calendar.getInstance().getDayReportForDayIndex(d).setMenstruationStatus(1);
        }
        // Sample bytes over the 1024 origin in 1/32 degree: 138 is 36.31, 150 36.69, 157 36.91
        // and 163 37.09.
        for (int d = first + 5; d < first + 11; d++) addSession(d, 138);
        addSession(first + 11, 150);
        addSession(first + 12, 157);
        // Seven nights at 37.09 run through first + 19, the day
        // aRowDrawnAgainForAnotherDayDrawsNoLineOfTheEarlierDay rebinds to.
        for (int d = first + 13; d < first + 20; d++) addSession(d, 163);
        // Cycles are computed once every day is set, which gives the 36.3 baseline asserted later.
        Cycle.doComputeCycles();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowWithASessionDrawsItsTemperatureBetweenItsNeighboursAndTheBaseline() {
        // A fixed day index, so the cycle's placement does not depend on today.
        final int first = 700;
        ovulationCycle(first);
        assertEquals(36.3f, Calendar.getInstance().getDayReportForDayIndex(first + 12).cycle().baseLineTemperature(), 0.001f);

        start(first + 12);
        Bitmap bitmap = draw(row(first + 12));
        int w = bitmap.getWidth();
        int line = mActivity.getResources().getColor(R.color.deepPurple);
        // The point's colour is a literal, not a resource.
        int bead = 0xff90a4ae;
        // Columns are sampled near the left edge (x 5 and 3), in the middle and 4 px from the
        // right, for the baseline, the incoming line, the point and the outgoing line.
        int baseline = find(bitmap, 5, mActivity.getResources().getColor(R.color.red));
        // Day first + 12 reads 36.91; the midpoints are (36.69 + 36.91) / 2 = 36.80 and (36.91 +
        // 37.09) / 2 = 37.00.
        int point = find(bitmap, w / 2, bead);
        int fromPrevious = find(bitmap, 3, line);
        int toNext = find(bitmap, w - 4, line);
        // Higher temperatures are higher up: the line comes in from 36.8, the midpoint to the
        // previous day, and leaves towards 37.0, the midpoint to the next day.
        assertTrue("baseline " + baseline + ", from previous " + fromPrevious + ", point " + point + ", to next " + toNext,
                toNext > 0 && toNext < point && point < fromPrevious && fromPrevious < baseline);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRowDrawnAgainForAnotherDayDrawsNoLineOfTheEarlierDay() {
        final int first = 700;
        ovulationCycle(first);
        start(first + 12);
        int line = mActivity.getResources().getColor(R.color.deepPurple);
        // The baseline's y on a day inside the fertile window, where it is drawn.
        int baseline = find(draw(row(first + 12)), 5, mActivity.getResources().getColor(R.color.red));
        assertTrue(baseline > 0);
        // The row is bound to a day past the fertile window, which has no baseline drawn.
        RecyclerView.ViewHolder holder = mList.findViewHolderForAdapterPosition(first + 12);
        // Binding the same holder to first + 19 reuses its views, as recycling would.
        mList.getAdapter().onBindViewHolder(holder, first + 19);
        assertTrue(draw(holder.itemView.findViewById(R.id.graphcalendar_row)).getPixel(5, baseline) != line);
    }

    @Test
    public void aRowBoundAgainShowsOnlyTheHeartOrPencilOfItsNewDay() {
        // Intercourse on mToday - 3 and notes on mToday - 2, so each row has one icon.
        Calendar.getInstance().getDayReportForDayIndex(mToday - 3).setHadIntercourse(true);
        Calendar.getInstance().getDayReportForDayIndex(mToday - 2).setNotes("Kopfweh");
        start(mToday);
        RecyclerView.ViewHolder holder = mList.findViewHolderForAdapterPosition(mToday - 3);
        View row = holder.itemView.findViewById(R.id.graphcalendar_row);
        View heart = holder.itemView.findViewById(R.id.graphcalendar_heart);
        View pencil = holder.itemView.findViewById(R.id.graphcalendar_pencil);
        draw(row);
        assertEquals(View.VISIBLE, heart.getVisibility());

        // Rebinding to the notes day must hide the heart left from the earlier bind and show the
        // pencil.
        mList.getAdapter().onBindViewHolder(holder, mToday - 2);
        draw(row);
        assertEquals(View.GONE, heart.getVisibility());
        assertEquals(View.VISIBLE, pencil.getVisibility());

        // Back on the first day the pencil is hidden again, so each bind sets both icons.
        mList.getAdapter().onBindViewHolder(holder, mToday - 3);
        draw(row);
        assertEquals(View.VISIBLE, heart.getVisibility());
        assertEquals(View.GONE, pencil.getVisibility());
    }

    @Test
    public void theDayInFocusStaysInTheMiddleOfTheListOnEveryResume() {
        start(mToday - 100);
        assertEquals(mToday - 100, Calendar.getInstance().getDayInFocus());
        // Pausing and resuming leaves the list's middle day as the focus.
        mCalendar.pause().resume();
        LaunchTest.idle(100);
        assertEquals(mToday - 100, Calendar.getInstance().getDayInFocus());
    }

    @Test
    @Config(qualifiers = "+zh-rCN")
    public void aShortMonthNameFitsTheTodayButtonOnANewDay() {
        start(mToday);
        // After EVENT_NEW_DAY_STARTED the today button's month label is set again, and in this
        // locale it must be the short form.
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(new Intent("EVENT_NEW_DAY_STARTED"));
        LaunchTest.idle(100);
        assertEquals("6\u6708", ((TextView) mActivity.findViewById(R.id.graphcalendar_todaybutton_month)).getText().toString());
    }
}
