package com.brilezo.ovolane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;

import com.brilezo.ovolane.fragment.GraphCalendarFragment;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The landscape graph calendar, hosted in a plain activity until CalendarActivity is built. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w731dp-h411dp-land-xhdpi",
        instrumentedPackages = "com.brilezo.ovolane.MyGregorianCalendar")
public class GraphCalendarTest {

    // The clock is pinned to 2019-01-21 12:00 UTC, day 756 of the grid.
    private static final long NOW = 1548072000000L;
    private static final int TODAY = 756;

    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new GraphCalendarFragment(), "FRAGMENT_GRAPHCALENDAR").commit();
        }
    }

    private Activity mActivity;
    private RecyclerView mList;
    private final List<Intent> mReceived = new ArrayList<>();
    private final List<Integer> mFocusAtToggle = new ArrayList<>();

    @Before
    public void setUp() {
        SystemClock.setCurrentTimeMillis(NOW);
        DayReport.createEmptyDayReports();
        Calendar.getInstance().doCacheDayReports();
        Cycle.doComputeCycles();
        IntentFilter filter = new IntentFilter("EVENT_CALENDAR_DAY_CLICKED");
        filter.addAction("EVENT_GRAPHCALENDAR_TOGGLEBUTTON_PRESSED");
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mReceived.add(intent);
                mFocusAtToggle.add(Calendar.getInstance().getDayInFocus());
            }
        }, filter);
    }

    private void start(int dayInFocus) {
        Calendar.getInstance().setDayInFocus(dayInFocus);
        mActivity = Robolectric.buildActivity(HostActivity.class).setup().get();
        idle();
        mList = mActivity.findViewById(R.id.graphcalendar_list);
    }

    private void idle() {
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private GraphCalendarViewRowView row(int dayIndex) {
        RecyclerView.ViewHolder holder = mList.findViewHolderForAdapterPosition(dayIndex);
        assertNotNull("row of day " + dayIndex + " is shown", holder);
        return holder.itemView.findViewById(R.id.graphcalendar_row);
    }

    private static Bitmap draw(View row) {
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int todayMark(View row) {
        return ((View) row.getParent().getParent()).findViewById(R.id.graphcalendar_dayofmonth_today_background).getVisibility();
    }

    @Test
    public void showsTheDayInFocusMarksTodayAndSendsAClickedDay() {
        start(TODAY);
        GraphCalendarViewRowView today = row(TODAY);
        draw(today);
        draw(row(TODAY - 1));
        assertEquals(View.VISIBLE, todayMark(today));
        assertEquals(View.INVISIBLE, todayMark(row(TODAY - 1)));

        row(TODAY - 3).performClick();
        idle();
        assertEquals("EVENT_CALENDAR_DAY_CLICKED", mReceived.get(0).getAction());
        assertEquals(MyGregorianCalendar.getInstance().timestampOfDayIndex(TODAY - 3, 0),
                mReceived.get(0).getIntExtra("EXTRA_TIMESTAMP", 0));
    }

    @Test
    public void firstDayOfTheGridBindsWithoutAPreviousDay() {
        start(0);
        draw(row(0));
        assertEquals(View.INVISIBLE, todayMark(row(0)));
    }

    @Test
    public void todayButtonScrollsToToday() {
        start(TODAY - 300);
        mActivity.findViewById(R.id.graphcalendar_todaybutton).performClick();
        idle();
        row(TODAY);
    }

    @Test
    public void toggleButtonSetsTheDayInFocusBeforeItsEvent() {
        start(TODAY - 100);
        mList.scrollBy(400, 0);
        idle();
        Calendar.getInstance().setDayInFocus(-1);
        mActivity.findViewById(R.id.graphcalendar_togglebutton).performClick();
        idle();

        LinearLayoutManager manager = (LinearLayoutManager) mList.getLayoutManager();
        int middle = (manager.findFirstCompletelyVisibleItemPosition() + manager.findLastCompletelyVisibleItemPosition()) / 2;
        assertEquals("EVENT_GRAPHCALENDAR_TOGGLEBUTTON_PRESSED", mReceived.get(0).getAction());
        assertEquals(middle, (int) mFocusAtToggle.get(0));
        assertTrue(middle > TODAY - 100);
    }

    /** A night session of 30 ten-minute readings, all of the one sample byte given. */
    private static void addSession(int dayIndex, int sample) {
        byte[] samples = new byte[30];
        Arrays.fill(samples, (byte) sample);
        String query = "uuid=" + dayIndex + "&zone=0&delivered=0&rssi=0&data="
                + Base64.encodeToString(samples, Base64.NO_WRAP)
                + "&time=" + MyGregorianCalendar.getInstance().timestampOfDayIndex(dayIndex, 0)
                + "&voltage=0&firmware=0&flags=0&delay=0&idle=0&gap=10&threshold=1024"
                + "&attempts=0&min_count=0&max_count=0&count=30&stype=1";
        Calendar.getInstance().getDayReportForDayIndex(dayIndex).addSession(new Session(query));
    }

    private static int find(Bitmap bitmap, int x, int colour) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            if (bitmap.getPixel(x, y) == colour) return y;
        }
        return -1;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowWithASessionDrawsItsTemperatureBetweenItsNeighboursAndTheBaseline() throws Exception {
        // A period from day 700, then 36.3 for six nights, then 36.7, 36.9 and 37.1: ovulation
        // is found and the cycle's baseline is 36.3. Day 712 (36.9) is in the fertile window.
        final int first = 700;
        for (int d = first; d < first + 5; d++) {
            Calendar.getInstance().getDayReportForDayIndex(d).setMenstruationStatus(1);
        }
        // Sample bytes over the 1024 origin in 1/32 degree: 138 is 36.31, 150 36.69, 157 36.91
        // and 163 37.09.
        for (int d = first + 5; d < first + 11; d++) addSession(d, 138);
        addSession(first + 11, 150);
        addSession(first + 12, 157);
        for (int d = first + 13; d < first + 20; d++) addSession(d, 163);
        Cycle.doComputeCycles();
        assertEquals(36.3f, Calendar.getInstance().getDayReportForDayIndex(first + 12).cycle().baseLineTemperature(), 0.001f);

        start(first + 12);
        Bitmap bitmap = draw(row(first + 12));
        try (FileOutputStream out = new FileOutputStream("/tmp/graphcalendar_row.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int w = bitmap.getWidth();
        int line = mActivity.getResources().getColor(R.color.deepPurple);
        int bead = 0xff90a4ae;
        int baseline = find(bitmap, 5, mActivity.getResources().getColor(R.color.red));
        int point = find(bitmap, w / 2, bead);
        int fromPrevious = find(bitmap, 3, line);
        int toNext = find(bitmap, w - 4, line);
        // Higher temperatures are higher up: the line comes in from 36.8, the midpoint to the
        // previous day, and leaves towards 37.0, the midpoint to the next day.
        assertTrue("baseline " + baseline + ", from previous " + fromPrevious + ", point " + point + ", to next " + toNext,
                toNext > 0 && toNext < point && point < fromPrevious && fromPrevious < baseline);
    }
}
