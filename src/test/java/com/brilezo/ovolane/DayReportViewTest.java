/*
 * Drives the day report dialog through CalendarActivity in portrait. Tests give days data through
 * Calendar's day reports. open() then sends the day-click broadcast the activity answers with the
 * dialog, and the tests read its views, press its buttons and check the broadcasts and database
 * rows that follow. setUp resets the process-wide calibration offset and puts the test day in
 * focus before the activity starts; tearDown closes it. night() builds sensor sessions from raw
 * header and sample bytes. saved() polls the database, because CalendarActivity writes on its own
 * thread.
 */
package com.brilezo.ovolane;

import static com.brilezo.ovolane.MonthCalendarTest.recordBroadcasts;
import static com.brilezo.ovolane.MonthCalendarTest.ts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brilezo.ovolane.types.BTP100Types;
import com.brilezo.ovolane.types.DeliveryManifest;
import com.brilezo.ovolane.views.DayReportView;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6 and 7: the day report dialog and the producer info, as CalendarActivity opens them in portrait. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brilezo.ovolane.MyGregorianCalendar", qualifiers = "port")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayReportViewTest {
    /**
     * The main day of every test; its tiles read "16" and "Mar".
     */
    static final String DAY = "2026-03-16";

    /**
     * Controller for the activity started in setUp; the dialog opens on top of it once it receives
     * the day-click broadcast.
     */
    private ActivityController<CalendarActivity> calendar;

    @Before
    public void setUp() {
        // The calibration is process-wide: each test starts as a fresh app does, its offset stored as 0.
        AppFixture.registeredUser().edit().putInt("AUTO_CALIBRATION_OFFSET", 0).apply();
        // The preference and Session's static field are both reset, because a static value
        // outlives a single test.
        ReflectionHelpers.setStaticField(Session.class, "sAutoCalibrationOffset", BTP100Types.AUTOCALIBRATION_NOT_SET);
        // Focus is set before AppFixture.calendar() starts the activity, so it starts with DAY in
        // focus.
        Calendar.getInstance().setDayInFocus(MonthCalendarTest.dayIndex(DAY));
        calendar = AppFixture.calendar();
    }

    @After
    public void tearDown() {
        // Closes the activity so the next test starts a new one.
        AppFixture.close(calendar);
    }

    /** The delivery manifest the sensor sends before one session. */
    private static final byte[] MANIFEST = {1, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 1};

    /** A night from 22:00 before the day to 04:00 on it, one reading per 5 minutes, as the sensor sends it. */
    static Session night(String day) {
        return night(day, 0);
    }

    /**
     * A nonzero gmtOffset makes this a night recorded in another zone, as
     * aSessionFromAnotherZoneShowsTheGmtBadge uses it; the other overload passes 0.
     */
    static Session night(String day, int gmtOffset) {
        // 7200 seconds before the day's timestamp is the 22:00 start of the night.
        int start = ts(day) - 7200;
        // The first four header bytes hold that start in little-endian order, low byte first. The
        // remaining bytes are the same for every night.
        byte[] header = {(byte) start, (byte) (start >> 8), (byte) (start >> 16), (byte) (start >> 24),
                0, 0, 5, (byte) 0x85, 0x50, 0x04, 1, 1, (byte) 255, 72, 0};
        // 72 readings at 5 minutes each cover the six hours to 04:00.
        byte[] samples = new byte[72];
        // (i * 7) % 9 steps through 0 to 8, so the bytes vary between 144 and 152 rather than
        // forming a flat line.
        for (int i = 0; i < 72; i++) samples[i] = (byte) (144 + (i * 7) % 9);  // 36.50 to 36.75 °C
        return new Session(0, gmtOffset, new DeliveryManifest(MANIFEST), new SessionHeader(header), samples, -60);
    }

    private DayReport day(String day) {
        // Looks the report up by timestamp, the same key the click broadcast carries.
        return Calendar.getInstance().getDayReportForUTCTimestamp(ts(day));
    }

    /** A click on the day's cell, as CalendarActivity receives it: the dialog it opens. */
    private DayReportView open(String day) {
        // CalendarActivity answers this local broadcast, carrying the day's timestamp, by opening
        // the dialog for that day.
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance())
                .sendBroadcast(new Intent("EVENT_CALENDAR_DAY_CLICKED").putExtra("EXTRA_TIMESTAMP", ts(day)));
        // Runs the posted work; until then no dialog exists to fetch.
        LaunchTest.idle(0);
        // The latest dialog is the one just opened, even when a test opens several days.
        return (DayReportView) ShadowDialog.getLatestDialog();
    }

    /** The day's stored column once CalendarActivity's saving thread has written the expected value. */
    private static String saved(String column, String day, String expected) throws InterruptedException {
        String got = null;
        // Up to 250 tries, each followed by a 20 ms sleep, so about 5 seconds in all; the loop
        // stops as soon as the column holds the expected text.
        for (int i = 0; i < 250 && !expected.equals(got); i++, Thread.sleep(20)) {
            // The row is found by the report's day index, derived from the day's timestamp.
            Cursor c = OvolaneApplication.getInstance().getReadableDatabase().rawQuery("SELECT " + column
                    + " FROM dayreports WHERE day_index=?", new String[]{String.valueOf(Calendar.getInstance().getDayReportForUTCTimestamp(ts(day)).dayIndex())});
            c.moveToFirst();
            got = c.getString(0);
            c.close();
        }
        // If the value never arrives, the last one read is returned so the caller's assertEquals
        // shows it.
        return got;
    }

    private static String text(DayReportView v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The temperature tile opens the night graph, drawn in midnight blue. */
    @Test
    public void aPastDayWithASessionShowsItsBaseTemperatureAndNightGraph() {
        Session session = night(DAY);
        day(DAY).addSession(session);
        DayReportView v = open(DAY);
        assertTrue(v.isShowing());
        assertEquals("16", text(v, R.id.dayreportview_today_day));
        assertEquals("Mar", text(v, R.id.dayreportview_today_month));
        // The base temperature must lie inside the band of the sample bytes night() wrote.
        float bT = session.baseTemperature(0);
        assertTrue(bT > 36.4f && bT < 36.8f);
        // The tile shows it with two decimals in the default locale.
        assertEquals(String.format(Locale.getDefault(), "%.2f", bT), text(v, R.id.dayreportview_temperature));
        // Tapping the temperature tile switches the dialog to the night graph.
        v.findViewById(R.id.dayreportview_temperature_background).performClick();
        LaunchTest.idle(0);
        View graph = v.findViewById(R.id.dayreportview_nightgraph);
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertEquals("16 Mar", text(v, R.id.dayview_background_date));
        // The app state records that the dialog now shows a session.
        assertEquals(AppState.DAYREPORTVIEW_SESSION, OvolaneApplication.getState().getDayReportViewState());

        View root = graph.getRootView();
        // Exactly 480 wide and at most 360 high, so the dialog has a real size to draw in.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap b = GraphCalendarTest.draw(root);
        // Counts pixels of exactly midnight blue; more than 50 means a curve was drawn, not a
        // stray pixel.
        int curve = 0, blue = calendar.get().getColor(R.color.midnightBlue);
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) == blue) curve++;
        assertTrue("curve pixels: " + curve, curve > 50);
    }

    /** A night the sensor sent without readings opens its empty night graph. */
    @Test
    public void aNightWithoutReadingsOpensItsGraph() {
        // Reuses night()'s header with its sample count set to 0, to match the empty samples array
        // passed next.
        SessionHeader header = night(DAY).settings().sessionHeader;
        header.sampleCount = 0;
        day(DAY).addSession(new Session(0, 0, new DeliveryManifest(MANIFEST), header, new byte[0], -60));
        DayReportView v = open(DAY);
        v.findViewById(R.id.dayreportview_temperature_background).performClick();
        // The graph still becomes visible with no readings to draw.
        assertEquals(View.VISIBLE, v.findViewById(R.id.dayreportview_nightgraph).getVisibility());
    }

    /** The graph draws inside its own bounds, wherever the dialog lays it out. */
    @Test
    public void theNightGraphDrawsTheSameWhereverItIsLaidOut() {
        day(DAY).addSession(night(DAY));
        DayReportView v = open(DAY);
        v.findViewById(R.id.dayreportview_temperature_background).performClick();
        View graph = v.findViewById(R.id.dayreportview_nightgraph);
        View root = graph.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // Inside the dialog the graph sits away from the origin, so the first bitmap is drawn at
        // an offset.
        assertTrue(graph.getLeft() > 0 && graph.getTop() > 0);
        Bitmap inTheDialog = GraphCalendarTest.draw(graph);
        // Lays the graph out again at 0,0 with the same size; an identical bitmap shows it draws
        // relative to its own bounds.
        graph.layout(0, 0, graph.getWidth(), graph.getHeight());
        assertTrue(GraphCalendarTest.draw(graph).sameAs(inTheDialog));
    }

    @Test
    public void theTogglesChangeTheDayAndSaveAndSendTheUpdate() throws Exception {
        // recordBroadcasts collects every matching intent sent from here on.
        List<Intent> sent = recordBroadcasts("EVENT_DAYREPORT_UPDATED");
        DayReportView v = open(DAY);
        ImageButton blood = v.findViewById(R.id.dayreportview_blood), hearts = v.findViewById(R.id.dayreportview_hearts);
        // No period is marked near DAY, so it may be marked.
        assertTrue(blood.isEnabled());
        // blood marks menstruation and hearts marks intercourse; the report changes at once, as
        // the next check shows.
        blood.performClick();
        hearts.performClick();
        assertTrue(day(DAY).mated());
        assertTrue(hearts.isActivated());
        // A plain menstruation day takes no cervical mucus.
        assertFalse(v.findViewById(R.id.dayreportview_cervialMucus3).isEnabled());
        // After the cancel, exactly one update has been sent for both toggles together.
        v.cancel();
        LaunchTest.idle(0);
        assertEquals(1, sent.size());
        assertEquals(ts(DAY), sent.get(0).getIntExtra("EXTRA_TIMESTAMP", -1));
        // EXTRA_MENSTRUATING is 1 because the blood toggle changed the status.
        assertEquals(1, sent.get(0).getIntExtra("EXTRA_MENSTRUATING", -1));
        assertTrue(sent.get(0).getBooleanExtra("EXTRA_SEND_TO_SERVER", false));
        // Stored by CalendarActivity: menstruating (1) and mated (0x04).
        assertEquals("5", saved("bioflags", DAY, "5"));
    }

    /** Opening the night graph shows the day again as stored: a toggle made before is not sent. */
    @Test
    public void aToggleUndoneByShowingTheDayAgainIsNotSent() {
        List<Intent> sent = recordBroadcasts("EVENT_DAYREPORT_UPDATED");
        day(DAY).addSession(night(DAY));
        DayReportView v = open(DAY);
        v.findViewById(R.id.dayreportview_blood).performClick();
        // Tapping the temperature tile shows the day again as stored, which drops the blood toggle
        // made just before.
        v.findViewById(R.id.dayreportview_temperature_background).performClick();
        v.cancel();
        LaunchTest.idle(0);
        // One update is still sent, but it carries no menstruation change.
        assertEquals(1, sent.size());
        assertFalse(sent.get(0).hasExtra("EXTRA_MENSTRUATING"));
    }

    /** After a period, a day may be marked within 10 days of its start, then not before day 18. */
    @Test
    public void menstruationIsAllowedOnlyAwayFromTheLastPeriod() {
        // Marks March 1 to 3 as a period, with March 1 its start.
        for (String d : new String[]{"2026-03-01", "2026-03-02", "2026-03-03"}) day(d).setMenstruationStatus(1);
        // March 6 is day 6, counting March 1 as day 1, so it is within the first 10 days.
        assertTrue(open("2026-03-06").findViewById(R.id.dayreportview_blood).isEnabled());
        // March 13 is day 13, past 10 and before 18, so blood is disabled.
        assertFalse(open("2026-03-13").findViewById(R.id.dayreportview_blood).isEnabled());
        // March 25 is day 25, past day 18, so marking is allowed again.
        assertTrue(open("2026-03-25").findViewById(R.id.dayreportview_blood).isEnabled());
    }

    /** Back closes the notes editor first, then the dialog. */
    @Test
    public void backClosesOneLayerAtATime() {
        DayReportView v = open(DAY);
        // Tapping notes opens the notes editor layer.
        v.findViewById(R.id.dayreportview_notes).performClick();
        back(v);
        // The first back only hides the editor and leaves the dialog showing.
        assertEquals(View.GONE, v.findViewById(R.id.dayreportview_notes_layout).getVisibility());
        assertTrue(v.isShowing());
        back(v);
        assertFalse(v.isShowing());
    }

    /**
     * Sends a down and an up event, the pair a real key press gives, then runs pending work.
     */
    private static void back(DayReportView v) {
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        LaunchTest.idle(0);
    }

    @Test
    @Config(qualifiers = "+zh-rCN")
    public void aShortMonthNameFitsTheDayTile() {
        day(DAY).addSession(night(DAY));
        DayReportView v = open(DAY);
        // In this locale the month label is two characters, and the graph header below reuses it
        // after the day number.
        assertEquals("3\u6708", text(v, R.id.dayreportview_today_month));
        v.findViewById(R.id.dayreportview_temperature_background).performClick();
        assertEquals("16 3\u6708", text(v, R.id.dayview_background_date));
    }

    @Test
    public void notesOver250CharactersAreHeldBack() throws Exception {
        List<Intent> sent = recordBroadcasts("EVENT_DAYREPORT_UPDATED");
        DayReportView v = open(DAY);
        v.findViewById(R.id.dayreportview_notes).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.dayreportview_notes_layout).getVisibility());
        EditText editor = v.findViewById(R.id.dayreportview_notes_edittext);
        // 250 'x' characters, made by replacing the zeros of a new char array.
        String notes = new String(new char[250]).replace('\0', 'x');
        // 500 characters are typed; the editor keeps 250, and the counter reads 250 of 250.
        editor.setText(notes + notes);
        assertEquals(250, editor.getText().length());
        assertEquals("250/250", text(v, R.id.dayreportview_notes_count));
        // OK saves the notes; the report, the single broadcast and the stored column all hold the
        // 250 characters.
        v.findViewById(R.id.dayreportview_notes_ok).performClick();
        LaunchTest.idle(0);
        assertEquals(notes, day(DAY).notes());
        assertEquals(1, sent.size());
        assertEquals(notes, saved("notes", DAY, notes));
    }

    /** A night recorded in another zone shows the badge; a tap on it switches to local time. */
    @Test
    public void aSessionFromAnotherZoneShowsTheGmtBadge() {
        // 5 * 3600 = 18000 seconds, an offset of five hours, shown on the badge as "GMT+5".
        day(DAY).addSession(night(DAY, 5 * 3600));
        // A night at offset 0 on March 10 gives a day whose graph has no badge.
        day("2026-03-10").addSession(night("2026-03-10"));
        DayReportView v = open(DAY);
        v.findViewById(R.id.dayreportview_temperature_background).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.gmt_badge).getVisibility());
        assertEquals("GMT+5", text(v, R.id.gmt_badge_label));
        // Tapping the badge switches the graph to local time and its label to "local".
        v.findViewById(R.id.gmt_badge).performClick();
        assertEquals("local", text(v, R.id.gmt_badge_label));

        DayReportView home = open("2026-03-10");
        home.findViewById(R.id.dayreportview_temperature_background).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.dayreportview_nightgraph).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.gmt_badge).getVisibility());
    }

    @Test
    public void aLongClickOnADayShowsTheProducerInfo() {
        List<Intent> sent = recordBroadcasts("EVENT_CALENDAR_DAY_LONG_CLICKED");
        // A long click on DAY's cell in the month list sends EVENT_CALENDAR_DAY_LONG_CLICKED, and
        // the dialog then opens on its info layer.
        MonthCalendarTest.cell(calendar.get().findViewById(R.id.calendarList), DAY).performLongClick();
        LaunchTest.idle(0);
        assertEquals(1, sent.size());
        DayReportView v = (DayReportView) ShadowDialog.getLatestDialog();
        assertTrue(v.isShowing());
        assertEquals(View.VISIBLE, v.findViewById(R.id.dayreportview_info_layout).getVisibility());
        assertEquals("Version 1.1.9 (52)", text(v, R.id.dayreportview_info_version));
    }
}
