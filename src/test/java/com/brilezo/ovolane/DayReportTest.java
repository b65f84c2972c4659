/*
 * Checks the day reports the calendar keeps in memory and in storage. setUp takes a calendar from
 * AppFixture.dayReports() and today's grid index. Most tests pick days relative to that index,
 * change them through the calendar, then call doCacheDayReports() so the assertions read stored
 * values rather than the objects just changed. The cases cover a save and reload, how menstruation
 * marks spread and recompute cycles, a period's first and last day at the grid's end, the packed
 * flag byte, and the zipped base64 export with its permission filter.
 */
package com.brilezo.ovolane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;



import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// "Now" is read through MyGregorianCalendar: instrumented, it follows the SystemClock AppFixture sets.
@Config(instrumentedPackages = "com.brilezo.ovolane.MyGregorianCalendar")
public class DayReportTest {

    /**
     * The calendar from AppFixture.dayReports(), renewed before each test; every read and write in
     * the tests goes through it.
     */
    private Calendar calendar;
    /**
     * Today's index in the day grid, so tests can name days a fixed distance back (today - 3,
     * today - 60) whatever date the clock shows.
     */
    private int today;

    @Before
    public void createDayReports() {
        calendar = AppFixture.dayReports();
        today = MyGregorianCalendar.getInstance().todaysDayIndex(0);
    }

    @Test
    public void emptyDayReportsFillTheCalendar() {
        // The fixture holds 3661 reports, and the loop checks that each grid day's stored
        // timestamp equals the one MyGregorianCalendar computes for that index, so index and date
        // agree for every empty day.
        assertEquals(3661, LaunchTest.dayReportCount());
        for (int day = 0; day < MyGregorianCalendar.NUMBER_OF_CALENDAR_DAYS; day++) {
            DayReport report = calendar.getDayReportForDayIndex(day);
            assertEquals(MyGregorianCalendar.getInstance().timestampOfDayIndex(day, 0), report.utcTimestamp());
        }
    }

    @Test
    public void savedDayReadsBackTheSame() {
        DayReport day = calendar.getDayReportForDayIndex(today - 3);
        day.setMenstruationStatus(1);
        day.setHadIntercourse(true);
        day.setCervicalMucusIndex(4, false);
        day.setNotes("Kopfweh & Müdigkeit");
        day.save(true);

        // Reloading the cache makes the reads below come from storage, so they test the save and
        // not just the setters.
        calendar.doCacheDayReports();
        DayReport again = calendar.getDayReportForDayIndex(today - 3);
        assertTrue(again.isMenstruating());
        assertTrue(again.mated());
        assertEquals(4, again.cervicalMucusIndex());
        assertEquals("Kopfweh & Müdigkeit", again.notes());
        // The neighbouring day must still be unmated, showing the save touched only its own day.
        assertFalse(calendar.getDayReportForDayIndex(today - 2).mated());
    }

    @Test
    public void menstruationFillsGapsOfTwoToNineDays() {
        int first = today - 60;
        // The assertions below show that changeMenstruation does more than set a status: it fills
        // gaps, recomputes cycles and stores the change.
        calendar.getDayReportForDayIndex(first).changeMenstruation(1);
        // A gap of 5 days to the previous period is filled.
        calendar.getDayReportForDayIndex(first + 5).changeMenstruation(1);
        // Marks at first and first + 5 leave four unmarked days between them; after the second
        // mark all six days from first to first + 5 read as menstruating.
        for (int day = first; day <= first + 5; day++) {
            assertTrue("day " + day, calendar.getDayReportForDayIndex(day).isMenstruating());
        }
        // Adjacent (gap 1) and far (gap 10) days stay separate.
        calendar.getDayReportForDayIndex(first + 15).changeMenstruation(1);
        // first + 15 lies 10 days after first + 5, so the nine days first + 6 to first + 14 stay
        // unmarked.
        for (int day = first + 6; day < first + 15; day++) {
            assertFalse("day " + day, calendar.getDayReportForDayIndex(day).isMenstruating());
        }
        // The cycles were recomputed: the first cycle starts at the first day.
        assertEquals(calendar.getDayReportForDayIndex(first).utcTimestamp(), Cycle.firstCycle().firstDay());
        // The change is stored.
        calendar.doCacheDayReports();
        // first + 3 was marked only by the filling, so reading it back after the reload shows that
        // filled days are stored too.
        assertTrue(calendar.getDayReportForDayIndex(first + 3).isMenstruating());
    }

    /** Only a period's first or last day may be unmarked; the grid's last day has no next day. */
    @Test
    public void firstOrLastMenstruationDay() {
        // Marks the grid's final three days, last - 2 to last.
        int last = MyGregorianCalendar.NUMBER_OF_CALENDAR_DAYS - 1;
        for (int day = last - 2; day <= last; day++) calendar.getDayReportForDayIndex(day).setMenstruationStatus(1);
        // last - 5 is unmarked, so it is neither the first nor the last day of a period.
        assertFalse(calendar.getDayIndexIsFirstOrLastMenstruationDay(last - 5));
        assertTrue(calendar.getDayIndexIsFirstOrLastMenstruationDay(last - 2));
        // last - 1 has marked days on both sides, which makes it a middle day.
        assertFalse(calendar.getDayIndexIsFirstOrLastMenstruationDay(last - 1));
        assertTrue(calendar.getDayIndexIsFirstOrLastMenstruationDay(last));
    }

    @Test
    public void bioFlagBytes() {
        DayReport day = calendar.getDayReportForDayIndex(today - 1);
        // Packs the byte as the assertions below read it back: status 2 in the low bits, 0x04 for
        // intercourse and mucus index 5 shifted up three bits, so 2 + 4 + 40 = 46.
        day.setBioFlags((byte) (2 | 0x04 | (5 << 3)));
        assertEquals(2, day.menstruationStatus());
        assertTrue(day.mated());
        assertEquals(5, day.cervicalMucusIndex());
        // Status 2 counts as menstruating when isMenstruating is given false, and not when it is
        // given true.
        assertTrue(day.bioFlags().isMenstruating(false));
        assertFalse(day.bioFlags().isMenstruating(true));
        // A stored mucus index above 5 is reset when read back.
        day.setBioFlags((byte) (7 << 3));
        // 7 << 3 is 56: mucus index 7 with the status and intercourse bits at zero. It is saved
        // and reloaded so that the read goes through storage.
        day.save(true);
        calendar.doCacheDayReports();
        assertEquals(0, calendar.getDayReportForDayIndex(today - 1).cervicalMucusIndex());
    }

    @Test
    public void urlStringCarriesEveryDayAndHonoursPermissions() {
        DayReport day = calendar.getDayReportForDayIndex(today - 2);
        day.setMenstruationStatus(1);
        day.setHadIntercourse(true);
        day.setNotes("hi");

        // The export is base64 of zipped bytes; decoding and unzipping gives the raw bytes for
        // every day.
        byte[] buffer = Util.unzip(Util.base64Decode(calendar.getAllDayReportsAsUrlString()));
        // The length checked next is 2 bytes for each of the 3661 days, plus 2 for the two
        // characters of "hi".
        assertNotNull(buffer);
        // Each day is one flag byte, its notes and a zero.
        assertEquals(3661 * 2 + 2, buffer.length);
        // Every earlier day has empty notes and takes two bytes, so this day's flag byte sits at
        // index (today - 2) * 2.
        int at = (today - 2) * 2;
        // 1 | 0x04 = 5: status 1 and intercourse, with mucus index 0.
        assertEquals(1 | 0x04, buffer[at]);
        assertEquals('h', buffer[at + 1]);
        assertEquals('i', buffer[at + 2]);
        // The zero after "hi" ends the day's notes.
        assertEquals(0, buffer[at + 3]);

        // The permissions belong to the application instance, so changing them affects the
        // calendar's next export.
        AppPermissions permissions = OvolaneApplication.getInstance().getPermissions();
        permissions.setWriteRemoteMating(false);
        permissions.setWriteRemoteMenstruation(false);
        buffer = Util.unzip(Util.base64Decode(calendar.getAllDayReportsAsUrlString()));
        // With both remote write permissions off, the exported byte for the same day is 3 instead
        // of 5.
        assertEquals(3, buffer[at]);
        assertTrue("the day itself keeps its flags", day.mated());
    }
}
