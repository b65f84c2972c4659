package com.brilezo.ovolane.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.brilezo.ovolane.Calendar;
import com.brilezo.ovolane.Cycle;
import com.brilezo.ovolane.DayReport;
import com.brilezo.ovolane.MyGregorianCalendar;
import com.brilezo.ovolane.OvolaneApplication;
import com.brilezo.ovolane.R;
import com.brilezo.ovolane.views.CycleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
// "Now" is read through MyGregorianCalendar: instrumented, it follows the SystemClock set below.
@Config(instrumentedPackages = "com.brilezo.ovolane.MyGregorianCalendar")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CyclePageFragmentTest {

    /** Hosts the cycle page until CalendarActivity is in the build. */
    public static class Host extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    private int mSecondStart;
    private int mTodaysCycle;
    private CyclePageFragment mPage;

    @Before
    public void setUp() {
        SystemClock.setCurrentTimeMillis(1781697600000L);   // 2026-06-17 12:00 UTC
        DayReport.createEmptyDayReports();
        Calendar.getInstance().doCacheDayReports();
        int today = MyGregorianCalendar.getInstance().todaysDayIndex(0);
        // Two periods of five days, 28 days apart, inside the grid; the second cycle reaches past
        // the grid's last day (3660), so no third one is predicted.
        mSecondStart = Math.min(Math.max(today, 3638), 3650) - 5;
        for (int i = 0; i < 5; i++) {
            period(mSecondStart - 28 + i, 1);
            period(mSecondStart + i, 1);
        }
        Calendar.getInstance().getDayReportForDayIndex(mSecondStart + 2).setHadIntercourse(true);
        Calendar.getInstance().getDayReportForDayIndex(mSecondStart + 3).setNotes("Kopfweh");
        Cycle.doComputeCycles();
        mTodaysCycle = today >= mSecondStart ? 1 : 0;
        Calendar.getInstance().setDayInFocus(MyGregorianCalendar.getInstance().todaysDayIndex(1));

        Activity host = Robolectric.buildActivity(Host.class).setup().get();
        mPage = new CyclePageFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, mPage).commit();
        idle();
    }

    private static void period(int dayIndex, int status) {
        Calendar.getInstance().getDayReportForDayIndex(dayIndex).setMenstruationStatus(status);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pager's page on screen. */
    private View shownPage() {
        ViewPager pager = mPage.mViewPager;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        return null;
    }

    @Test
    public void onePagePerCycleShowingTodaysCycle() {
        assertEquals(2, mPage.mViewPager.getAdapter().getCount());
        assertEquals(2, mPage.mViewPager.getChildCount());
        assertEquals(mTodaysCycle, mPage.mViewPager.getCurrentItem());
    }

    @Test
    public void theTodayBoxGoesBackToTodaysCycle() {
        mPage.mViewPager.setCurrentItem(1 - mTodaysCycle);
        idle();
        mPage.getView().findViewById(R.id.cyclecalendar_todaybox).performClick();
        idle();
        assertEquals(mTodaysCycle, mPage.mViewPager.getCurrentItem());
    }

    @Test
    public void theToggleFocusesTheCyclesMiddleDay() {
        final int[] focus = {-1};
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                focus[0] = Calendar.getInstance().getDayInFocus();
            }
        }, new IntentFilter("EVENT_CYCLE_TOGGLEBUTTON_PRESSED"));
        shownPage().findViewById(R.id.cycleview_togglebutton).performClick();
        idle();
        int firstDay = mTodaysCycle == 1 ? mSecondStart : mSecondStart - 28;
        assertEquals(firstDay + 14, focus[0]);
    }

    @Test
    public void newCyclesRebuildThePages() {
        for (int i = 0; i < 5; i++) period(mSecondStart - 28 + i, 0);
        // Sends EVENT_SUBMITTED_DAYREPORTS, which the page listens to.
        Cycle.doComputeCycles();
        idle();
        assertEquals(1, mPage.mViewPager.getChildCount());
        assertEquals(0, mPage.mViewPager.getCurrentItem());
        assertEquals(shownPage(), mPage.mViewPager.getChildAt(0));
    }

    @Test
    public void theViewDrawsTheBeadsOfItsCyclesDays() {
        CycleView view = (CycleView) shownPage().findViewById(R.id.cycleview);
        Cycle cycle = Cycle.cycleWithIndex(1);
        view.setOvolaneCycle(cycle);
        int[] beads = new int[16];
        for (int status = 0; status < 16; status++) beads[status] = middle(mPage.mCycleBeads[status]);
        int heart = middle(mPage.mHearts);
        int pencil = middle(mPage.mPencil);

        Bitmap drawn = draw(view);
        for (int i = 0; i < 28; i++) {
            if (cycle.dayReportAt(i) == null) continue;
            assertEquals("day " + i, beads[cycle.cyclePhaseAtIndex(i).status], pixel(drawn, i, 0.85f));
        }
        assertEquals(beads[1], pixel(drawn, 0, 0.85f));
        assertEquals(heart, pixel(drawn, 2, 1.12f));
        assertNotEquals(heart, pixel(drawn, 1, 1.12f));
        assertEquals(pencil, pixel(drawn, 3, 0.6f));
        assertNotEquals(pencil, pixel(drawn, 4, 0.6f));

        // Once the page has recycled its bitmaps, the view leaves them out.
        mPage.doRecycleBitmaps();
        assertNotEquals(beads[1], pixel(draw(view), 0, 0.85f));
    }

    private static int middle(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The pixel of day i of 28 at the given share of the ring's radius. */
    private static int pixel(Bitmap drawn, int day, float share) {
        double angle = 2 * Math.PI * day / 28 - Math.PI / 2;
        float radius = Math.min(drawn.getWidth(), drawn.getHeight()) * 0.4f * share;
        return drawn.getPixel(Math.round(drawn.getWidth() / 2f + (float) Math.cos(angle) * radius),
                Math.round(drawn.getHeight() / 2f + (float) Math.sin(angle) * radius));
    }
}
