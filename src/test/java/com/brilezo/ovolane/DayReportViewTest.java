package com.brilezo.ovolane;

import static com.brilezo.ovolane.MonthCalendarTest.recordBroadcasts;
import static com.brilezo.ovolane.MonthCalendarTest.ts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brilezo.ovolane.types.DeliveryManifest;
import com.brilezo.ovolane.views.CalendarDayView;
import com.brilezo.ovolane.views.DayReportView;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 6, 7 and 11: the day report dialog, hosted in a plain activity until CalendarActivity is built. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brilezo.ovolane.MyGregorianCalendar")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayReportViewTest {
    static final String DAY = "2026-03-16";

    private Activity activity;

    @Before
    public void setUp() {
        MonthCalendarTest.setUpCalendar();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A night from 22:00 before the day to 04:00 on it, one reading per 5 minutes, as the sensor sends it. */
    static Session night(String day) {
        return night(day, 0);
    }

    static Session night(String day, int gmtOffset) {
        int start = ts(day) - 7200;
        byte[] manifest = {1, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        byte[] header = {(byte) start, (byte) (start >> 8), (byte) (start >> 16), (byte) (start >> 24),
                0, 0, 5, 5, 0x50, 0x04, 1, 1, (byte) 255, 72, 0};
        byte[] samples = new byte[72];
        for (int i = 0; i < 72; i++) samples[i] = (byte) (144 + (i * 7) % 9);  // 36.50 to 36.75 °C
        return new Session(0, gmtOffset, new DeliveryManifest(manifest), new SessionHeader(header), samples, -60);
    }

    private DayReport day(String day) {
        return Calendar.getInstance().getDayReportForUTCTimestamp(ts(day));
    }

    private DayReportView open(String day) {
        DayReportView view = new DayReportView(activity);
        view.showDayReport(day(day), 0);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static String text(DayReportView v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void aPastDayWithASessionShowsItsDateAndBaseTemperature() {
        Session session = night(DAY);
        day(DAY).addSession(session);
        DayReportView v = open(DAY);
        assertTrue(v.isShowing());
        assertEquals("16", text(v, R.id.dayreportview_today_day));
        assertEquals("Mar", text(v, R.id.dayreportview_today_month));
        float bT = session.baseTemperature(0);
        assertTrue(bT > 36.4f && bT < 36.8f);
        assertEquals(String.format(Locale.getDefault(), "%.2f", bT), text(v, R.id.dayreportview_temperature));
        assertTrue(v.findViewById(R.id.dayreportview_temperature_background).isEnabled());
    }

    @Test
    public void theTogglesChangeTheDayAndSendTheUpdate() {
        List<Intent> sent = recordBroadcasts("EVENT_DAYREPORT_UPDATED");
        DayReportView v = open(DAY);
        ImageButton blood = v.findViewById(R.id.dayreportview_blood), hearts = v.findViewById(R.id.dayreportview_hearts);
        assertTrue(blood.isEnabled());
        blood.performClick();
        hearts.performClick();
        assertTrue(day(DAY).mated());
        assertTrue(hearts.isActivated());
        // A plain menstruation day takes no cervical mucus.
        assertFalse(v.findViewById(R.id.dayreportview_cervialMucus3).isEnabled());
        v.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent.size());
        assertEquals(ts(DAY), sent.get(0).getIntExtra("EXTRA_TIMESTAMP", -1));
        assertEquals(1, sent.get(0).getIntExtra("EXTRA_MENSTRUATING", -1));
        assertTrue(sent.get(0).getBooleanExtra("EXTRA_SEND_TO_SERVER", false));
    }

    /** After a period, a day may be marked within 10 days of its start, then not before day 18. */
    @Test
    public void menstruationIsAllowedOnlyAwayFromTheLastPeriod() {
        for (String d : new String[]{"2026-03-01", "2026-03-02", "2026-03-03"}) day(d).setMenstruationStatus(1);
        assertTrue(open("2026-03-06").findViewById(R.id.dayreportview_blood).isEnabled());
        assertFalse(open("2026-03-13").findViewById(R.id.dayreportview_blood).isEnabled());
        assertTrue(open("2026-03-25").findViewById(R.id.dayreportview_blood).isEnabled());
    }

    @Test
    public void notesOver250CharactersAreHeldBack() {
        List<Intent> sent = recordBroadcasts("EVENT_DAYREPORT_UPDATED");
        DayReportView v = open(DAY);
        v.findViewById(R.id.dayreportview_notes).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.dayreportview_notes_layout).getVisibility());
        EditText editor = v.findViewById(R.id.dayreportview_notes_edittext);
        editor.setText(new String(new char[300]).replace('\0', 'x'));
        assertEquals(250, editor.getText().length());
        assertEquals("250/250", text(v, R.id.dayreportview_notes_count));
        v.findViewById(R.id.dayreportview_notes_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(250, day(DAY).notes().length());
        assertEquals(1, sent.size());
    }

    @Test
    public void showSessionDrawsTheNightGraph() throws Exception {
        Session session = night(DAY);
        day(DAY).addSession(session);
        DayReportView v = new DayReportView(activity);
        v.showSession(session);
        shadowOf(Looper.getMainLooper()).idle();
        View graph = v.findViewById(R.id.dayreportview_nightgraph);
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertEquals("16 Mar", text(v, R.id.dayview_background_date));
        assertEquals(AppState.DAYREPORTVIEW_SESSION, OvolaneApplication.getState().getDayReportViewState());

        View root = graph.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("java.io.tmpdir") + "/dayreport-nightgraph.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The curve is drawn in midnight blue.
        int curve = 0, blue = activity.getColor(R.color.midnightBlue);
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) == blue) curve++;
        assertTrue("curve pixels: " + curve, curve > 50);
    }

    /** A night recorded in another zone shows the badge; a tap on it switches to local time. */
    @Test
    public void aSessionFromAnotherZoneShowsTheGmtBadge() {
        Session session = night(DAY, 5 * 3600);
        day(DAY).addSession(session);
        DayReportView v = new DayReportView(activity);
        v.showSession(session);
        assertEquals(View.VISIBLE, v.findViewById(R.id.gmt_badge).getVisibility());
        assertEquals("GMT+5", text(v, R.id.gmt_badge_label));
        v.findViewById(R.id.gmt_badge).performClick();
        assertEquals("local", text(v, R.id.gmt_badge_label));

        DayReportView home = new DayReportView(activity);
        home.showSession(night("2026-03-10"));
        assertEquals(View.GONE, home.findViewById(R.id.gmt_badge).getVisibility());
    }

    @Test
    public void aLongClickOnADayLeadsToTheProducerInfo() {
        List<Intent> sent = recordBroadcasts("EVENT_CALENDAR_DAY_LONG_CLICKED");
        CalendarDayView cell = new CalendarDayView(activity);
        cell.configureForWeekIndex(480, 0, new DayReport[7], 0);
        cell.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent.size());
        DayReportView v = new DayReportView(activity);
        v.showProducerInfo();
        assertTrue(v.isShowing());
        assertEquals(View.VISIBLE, v.findViewById(R.id.dayreportview_info_layout).getVisibility());
        assertEquals("Version 1.1.9 (52)", text(v, R.id.dayreportview_info_version));
    }
}
