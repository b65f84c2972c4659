/*
 * Tests the cycle page of CalendarActivity's landscape layout under Robolectric, on a registered
 * user whose data setUp builds. The data is two five-day periods 28 days apart, with intercourse
 * and notes on two days of the second period. setUp computes the cycles and reaches the page
 * through the graph's toggle, so every test starts on a live CyclePageFragment and its pager. The
 * tests change day reports, fragment transactions or the drawn view, then idle the main looper
 * before checking the pages. shownPage and pixel let tests read the page on screen and the ring it
 * draws.
 */
package com.brilezo.ovolane.fragment;

import static com.brilezo.ovolane.GraphCalendarTest.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brilezo.ovolane.AppFixture;
import com.brilezo.ovolane.Calendar;
import com.brilezo.ovolane.CalendarActivity;
import com.brilezo.ovolane.Cycle;
import com.brilezo.ovolane.MyGregorianCalendar;
import com.brilezo.ovolane.R;
import com.brilezo.ovolane.views.CycleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
// "Now" is read through MyGregorianCalendar: instrumented, it follows the SystemClock AppFixture sets.
@Config(qualifiers = "w731dp-h411dp-land-xhdpi",
        instrumentedPackages = "com.brilezo.ovolane.MyGregorianCalendar")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CyclePageFragmentTest {

    private int mSecondStart;
    private int mTodaysCycle;
    private ActivityController<CalendarActivity> mCalendar;
    private CyclePageFragment mPage;

    /** The cycle page, reached from CalendarActivity's landscape graph by its toggle button. */
    @Before
    public void setUp() {
        AppFixture.registeredUser();
        int today = MyGregorianCalendar.getInstance().todaysDayIndex(0);
        // Two periods of five days, 28 days apart, inside the grid; the second cycle reaches past
        // the grid's last day (3660), so no third one is predicted.
        mSecondStart = Math.min(Math.max(today, 3638), 3650) - 5;
        for (int i = 0; i < 5; i++) {
            // Status 1 marks a period day; the bead test expects this status's bead on the cycle's
            // first day.
            period(mSecondStart - 28 + i, 1);
            period(mSecondStart + i, 1);
        }
        // Intercourse on the cycle's third day and notes on its fourth are what the bead test
        // finds as heart and pencil at positions 2 and 3.
        Calendar.getInstance().getDayReportForDayIndex(mSecondStart + 2).setHadIntercourse(true);
        Calendar.getInstance().getDayReportForDayIndex(mSecondStart + 3).setNotes("Kopfweh");
        Cycle.doComputeCycles();
        // Pager index of the cycle holding today: 1 once today reaches the second start, else 0.
        mTodaysCycle = today >= mSecondStart ? 1 : 0;
        // Set before openCyclePage, so the activity and page are built with this focus already in
        // place.
        Calendar.getInstance().setDayInFocus(MyGregorianCalendar.getInstance().todaysDayIndex(1));
        openCyclePage();
    }

    private void openCyclePage() {
        mCalendar = AppFixture.calendar();
        mCalendar.get().findViewById(R.id.graphcalendar_togglebutton).performClick();
        // Runs the fragment transaction the click posts; before that, the tag lookup below can
        // still come back null.
        idle();
        mPage = (CyclePageFragment) mCalendar.get().getFragmentManager().findFragmentByTag(CalendarActivity.FRAGMENT_CYCLEPAGE);
    }

    @After
    public void tearDown() {
        // Null when a test has already closed the activity itself.
        if (mCalendar != null) AppFixture.close(mCalendar);
    }

    private static void period(int dayIndex, int status) {
        Calendar.getInstance().getDayReportForDayIndex(dayIndex).setMenstruationStatus(status);
    }

    private static void idle() {
        // Robolectric's main looper is paused, so posted work and commits run only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pager's page on screen. */
    private View shownPage() {
        ViewPager pager = mPage.mViewPager;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll offset is the one on screen;
            // gives null if none matches.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        return null;
    }

    @Test
    public void onePagePerCycleShowingTodaysCycle() {
        assertEquals(2, mPage.mViewPager.getAdapter().getCount());
        // Both pages exist as children because the pager keeps the current page and its neighbour.
        assertEquals(2, mPage.mViewPager.getChildCount());
        assertEquals(mTodaysCycle, mPage.mViewPager.getCurrentItem());
    }

    @Test
    public void theTodayBoxGoesBackToTodaysCycle() {
        // 1 - index flips between the two pages, so the pager leaves today's cycle whichever it
        // is.
        mPage.mViewPager.setCurrentItem(1 - mTodaysCycle);
        idle();
        mPage.getView().findViewById(R.id.cyclecalendar_todaybox).performClick();
        idle();
        assertEquals(mTodaysCycle, mPage.mViewPager.getCurrentItem());
    }

    @Test
    public void theToggleGoesBackToTheGraphShowingTheCycle() {
        // Read before the click, since the graph replaces the page afterwards.
        Cycle shown = Cycle.cycleWithIndex(mPage.mViewPager.getCurrentItem());
        shownPage().findViewById(R.id.cycleview_togglebutton).performClick();
        idle();
        Fragment graph = mCalendar.get().getFragmentManager().findFragmentByTag(CalendarActivity.FRAGMENT_GRAPHCALENDAR);
        assertTrue(graph instanceof GraphCalendarFragment && graph.isResumed());
        RecyclerView list = graph.getView().findViewById(R.id.graphcalendar_list);
        LinearLayoutManager manager = (LinearLayoutManager) list.getLayoutManager();
        // The graph comes back on the cycle: all its days, its ovulation day among them.
        int first = MyGregorianCalendar.getInstance().dayIndexOfTimestamp(shown.firstDay(), 0);
        int last = MyGregorianCalendar.getInstance().dayIndexOfTimestamp(shown.lastDay(), 0);
        int ovulation = MyGregorianCalendar.getInstance().dayIndexOfTimestamp(shown.ovulationDay(), 0);
        assertTrue(first < ovulation && ovulation < last);
        assertTrue(manager.findFirstCompletelyVisibleItemPosition() <= first);
        assertTrue(last <= manager.findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void newCyclesRebuildThePages() {
        // Clears the first period, which leaves a single cycle and a single page.
        for (int i = 0; i < 5; i++) period(mSecondStart - 28 + i, 0);
        // Sends EVENT_SUBMITTED_DAYREPORTS, which the page listens to.
        Cycle.doComputeCycles();
        idle();
        assertEquals(1, mPage.mViewPager.getChildCount());
        assertEquals(0, mPage.mViewPager.getCurrentItem());
        assertEquals(shownPage(), mPage.mViewPager.getChildAt(0));
    }

    @Test
    public void aUserWithoutCyclesLeavesTheEmptyPage() {
        // Closed first, so openCyclePage builds a new activity on the emptied data.
        AppFixture.close(mCalendar);
        for (int i = 0; i < 5; i++) {
            period(mSecondStart - 28 + i, 0);
            period(mSecondStart + i, 0);
        }
        Cycle.doComputeCycles();
        openCyclePage();
        assertEquals(0, mPage.mViewPager.getAdapter().getCount());

        AppFixture.close(mCalendar);                // the page's view goes with no cycle shown
        // Nulled so tearDown does not close the activity a second time.
        mCalendar = null;
    }

    /** The view goes and comes back on the same fragment, as with detach and attach. */
    @Test
    public void aRecreatedViewStillShowsTheCycles() {
        // Detach destroys the fragment's view; attach builds it again on the same instance and
        // fields.
        mCalendar.get().getFragmentManager().beginTransaction().detach(mPage).commit();
        idle();
        mCalendar.get().getFragmentManager().beginTransaction().attach(mPage).commit();
        idle();
        assertEquals(2, mPage.mViewPager.getAdapter().getCount());
        assertEquals(mTodaysCycle, mPage.mViewPager.getCurrentItem());
        // The view's going recycles the page's bitmaps, so a live mHearts shows they were loaded
        // again.
        assertTrue(mPage.mHearts != null && !mPage.mHearts.isRecycled());
    }

    /** A page asked for a cycle that does not exist keeps its own, and its toggle still works. */
    @Test
    public void aCycleIndexWithoutACycleKeepsTheShownCycle() {
        int item = mPage.mViewPager.getCurrentItem();
        // The tag follows the "android:switcher:<pager id>:<position>" form under which the pager
        // adapter adds its page fragments.
        CycleFragment cycle = (CycleFragment) mPage.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + mPage.mViewPager.getId() + ":" + item);
        // Only indexes 0 and 1 have cycles, so index 2 asks for one that does not exist.
        cycle.doShowCycleWithIndex(2);
        // Reset to 0 so the assertion can only pass if the toggle writes the focus.
        Calendar.getInstance().setDayInFocus(0);
        cycle.getView().findViewById(R.id.cycleview_togglebutton).performClick();
        idle();
        assertEquals(Cycle.cycleWithIndex(item).getMidDayIndex(), Calendar.getInstance().getDayInFocus());
        assertTrue(mCalendar.get().getFragmentManager().findFragmentByTag(CalendarActivity.FRAGMENT_GRAPHCALENDAR).isResumed());
    }

    @Test
    @Config(qualifiers = "+zh-rCN")
    public void aShortMonthNameFitsTheTodayBox() {
        // The expected text is one fixed month, so this rests on the date that the AppFixture
        // clock gives.
        assertEquals("6\u6708", ((TextView) mPage.getView().findViewById(R.id.cyclecalendar_todayMonth)).getText().toString());
    }

    @Test
    public void theViewDrawsTheBeadsOfItsCyclesDays() {
        CycleView view = (CycleView) shownPage().findViewById(R.id.cycleview);
        Cycle cycle = Cycle.cycleWithIndex(1);
        // Cycle 1 starts on mSecondStart, so its positions 2 and 3 carry the intercourse and notes
        // setUp put there.
        view.setOvolaneCycle(cycle);
        int[] beads = new int[16];
        // Each bitmap's centre pixel stands for its colour; one bead per status, 0 to 15.
        for (int status = 0; status < 16; status++) beads[status] = middle(mPage.mCycleBeads[status]);
        int heart = middle(mPage.mHearts);
        int pencil = middle(mPage.mPencil);

        Bitmap drawn = draw(view);
        for (int i = 0; i < 28; i++) {
            if (cycle.dayReportAt(i) == null) continue;
            // Every day with a report shows the bead of its phase's status at 0.85 of the ring's
            // radius.
            assertEquals("day " + i, beads[cycle.cyclePhaseAtIndex(i).status], pixel(drawn, i, 0.85f));
        }
        assertEquals(beads[1], pixel(drawn, 0, 0.85f));
        // Heart on day 2 only, outside the ring at 1.12; pencil on day 3 only, inside at 0.6.
        assertEquals(heart, pixel(drawn, 2, 1.12f));
        assertNotEquals(heart, pixel(drawn, 1, 1.12f));
        assertEquals(pencil, pixel(drawn, 3, 0.6f));
        assertNotEquals(pencil, pixel(drawn, 4, 0.6f));

        // Once the page has recycled its bitmaps, as it does when it goes, the view leaves them out.
        AppFixture.close(mCalendar);
        mCalendar = null;
        // After the close, day 0 no longer shows the period bead's colour.
        assertNotEquals(beads[1], pixel(draw(view), 0, 0.85f));
    }

    private static int middle(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The pixel of day i of 28 at the given share of the ring's radius. */
    private static int pixel(Bitmap drawn, int day, float share) {
        // Day 0 sits at the top (-pi/2) and days go clockwise, as y grows downward; day 7 gives
        // angle 0, the rightmost point.
        double angle = 2 * Math.PI * day / 28 - Math.PI / 2;
        // For example, a 500 by 400 bitmap with share 0.85 gives radius 400 * 0.4 * 0.85 = 136, so
        // day 0 reads pixel (250, 64).
        float radius = Math.min(drawn.getWidth(), drawn.getHeight()) * 0.4f * share;
        return drawn.getPixel(Math.round(drawn.getWidth() / 2f + (float) Math.cos(angle) * radius),
                Math.round(drawn.getHeight() / 2f + (float) Math.sin(angle) * radius));
    }
}
