/*
 * Checks how Session turns a sensor delivery into stored sessions, day reports, a broadcast and a
 * base temperature, how the calibration offset is computed or loaded, and how the app turns a
 * battery reading into a percentage. sessionRecord and manifestBytes build the byte layouts that
 * the tests pass as a DeliveryManifest plus raw records. setUp resets the calendar through
 * AppFixture, sets sensor type 1 and clears the static calibration offset, so no test sees
 * another's state.
 */
package com.brilezo.ovolane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.brilezo.ovolane.types.BTP100Types;
import com.brilezo.ovolane.types.DeliveryManifest;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// "Now" is read through MyGregorianCalendar: instrumented, it follows the SystemClock AppFixture sets.
@Config(instrumentedPackages = "com.brilezo.ovolane.MyGregorianCalendar")
public class SessionTest {

    /**
     * Record start times are counted back from this, so a record from 3 days ago starts at 2000000
     * - 259200 = 1740800.
     */
    private static final int DELIVERY_TIME = 2000000;   // the sensor's clock at delivery
    /**
     * Returned by AppFixture.dayReports and used to look up each day's report.
     */
    private Calendar calendar;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        calendar = AppFixture.dayReports();
        prefs = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();
        prefs.edit().putInt("SENSOR_TYPE", 1).apply();
        // The calibration is process-wide; each test starts as a fresh app does.
        ReflectionHelpers.setStaticField(Session.class, "sAutoCalibrationOffset", BTP100Types.AUTOCALIBRATION_NOT_SET);
    }

    /** A session record: 14 header bytes, the samples and a 0; it starts daysAgo before delivery. */
    static byte[] sessionRecord(int daysAgo, int sampleCount, int sample) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int start = DELIVERY_TIME - daysAgo * 86400;
        // ByteArrayOutputStream.write keeps only the low 8 bits, so these four calls store the
        // start little-endian.
        out.write(start); out.write(start >> 8); out.write(start >> 16); out.write(start >> 24);
        out.write(0);                 // flags
        out.write(0);                 // logging details
        out.write(0x85);              // sample interval: 5 minutes
        out.write(0x85);              // log interval: 5 minutes
        // 1104 is 0x0450, written low byte first as 0x50 then 0x04.
        out.write(1104 & 0xFF); out.write(1104 >> 8);   // lower threshold
        out.write(1);                 // delivery attempts
        out.write(1);                 // minimum sample count
        out.write(255);               // maximum sample count
        // One byte, so the count must stay within 0 to 255; the header is bytes 0 to 13, which is
        // why the tests take samples from offset 14.
        out.write(sampleCount);
        for (int i = 0; i < sampleCount; i++) out.write(sample);
        // A record is 14 + sampleCount + 1 bytes, e.g. 35 for 20 samples and 45 for 30, the
        // lengths written at the start of sensorDeliveryIsStoredFiledAndBroadcast.
        out.write(0);
        return out.toByteArray();
    }

    static byte[] manifestBytes(int payload, int sessionCount, int voltage) {
        // The size counts the 11 manifest bytes too, e.g. a payload of 80 gives 91.
        int size = payload + 11;
        // Voltage, delivery time and size are stored little-endian after the first two bytes, and
        // the session count is the last byte.
        return new byte[]{1, 7, (byte) voltage, (byte) (voltage >> 8),
                (byte) DELIVERY_TIME, (byte) (DELIVERY_TIME >> 8), (byte) (DELIVERY_TIME >> 16), (byte) (DELIVERY_TIME >> 24),
                (byte) size, (byte) (size >> 8), (byte) sessionCount};
    }

    /**
     * Scans every calendar day and returns the reports holding at least one session, in day order.
     */
    private static List<DayReport> daysWithSessions(Calendar calendar) {
        List<DayReport> days = new ArrayList<>();
        for (int day = 0; day < MyGregorianCalendar.NUMBER_OF_CALENDAR_DAYS; day++) {
            DayReport report = calendar.getDayReportForDayIndex(day);
            if (report.numberOfSessions() > 0) days.add(report);
        }
        return days;
    }

    @Test
    public void sensorDeliveryIsStoredFiledAndBroadcast() {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(sessionRecord(3, 20, 144), 0, 35);
        payload.write(sessionRecord(2, 30, 150), 0, 45);
        byte[] data = payload.toByteArray();
        // Listening starts before the delivery so that its broadcast is caught.
        List<Intent> received = MonthCalendarTest.recordBroadcasts("EVENT_RECEIVED_SESSIONS_FROM_DEVICE");

        // The manifest announces the 80 payload bytes and 2 sessions.
        Session.doAddManySessionsFromRawSensorData(new DeliveryManifest(manifestBytes(data.length, 2, 700)), data, -60);

        // Each of the two sessions shows up both among the submitted and among the unsubmitted
        // ones.
        assertEquals(2, Session.getSubmittedAsString().length);
        assertEquals(2, Session.getUnsubmittedAsString().length);
        List<DayReport> days = daysWithSessions(calendar);
        assertEquals(2, days.size());
        // The records start 3 and 2 days before delivery, so their days lie exactly one day apart.
        assertEquals(86400, days.get(1).utcTimestamp() - days.get(0).utcTimestamp());
        int today = MyGregorianCalendar.getInstance().todaysDayIndex(0);
        assertTrue(days.get(1).dayIndex() - 1 >= today - 3 && days.get(1).dayIndex() - 1 <= today);
        assertEquals(30, days.get(1).firstSession().numberOfReadings());

        // The broadcast is delivered only once the main looper idles, and there is one for the
        // whole delivery, carrying its last session of 30 readings.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        Session last = received.get(0).getParcelableExtra("session");
        assertNotNull(last);
        assertEquals(30, last.numberOfReadings());

        // Cached back from the database, they land on the same days.
        calendar.doCacheDayReports();
        // Reloading day reports and sessions from storage must rebuild the same days, readings and
        // base temperature.
        Session.cacheSessions();
        List<DayReport> cached = daysWithSessions(calendar);
        assertEquals(2, cached.size());
        assertEquals(days.get(0).utcTimestamp(), cached.get(0).utcTimestamp());
        assertEquals(20, cached.get(0).firstSession().numberOfReadings());
        assertEquals(days.get(1).baseTemperature(0.05f), cached.get(1).baseTemperature(0.05f), 0.001f);
    }

    /** A session without samples (its zero right after the header) is stored like the others. */
    @Test
    public void aSessionWithoutSamplesIsStored() {
        // With no samples the record is 15 bytes: the header and the closing zero.
        byte[] record = sessionRecord(3, 0, 0);
        Session.doAddManySessionsFromRawSensorData(new DeliveryManifest(manifestBytes(record.length, 1, 700)), record, -60);

        assertEquals(1, Session.getSubmittedAsString().length);
        assertEquals(1, Session.getUnsubmittedAsString().length);
    }

    /** 60 readings 30 seconds apart from noon last half an hour: the session is filed on its day. */
    @Test
    public void aLogIntervalInSecondsIsNotCountedAsMinutes() {
        byte[] record = sessionRecord(2, 60, 144);
        // Offset 7 holds the log interval; with 30 seconds the 60 readings span half an hour and
        // stay on the start day, two days before today.
        record[7] = 30;               // log interval: 30 seconds
        Session.doAddManySessionsFromRawSensorData(new DeliveryManifest(manifestBytes(record.length, 1, 700)), record, -60);

        List<DayReport> days = daysWithSessions(calendar);
        assertEquals(1, days.size());
        assertEquals(calendar.getDayReportForDayIndex(MyGregorianCalendar.getInstance().todaysDayIndex(0) - 2), days.get(0));
    }

    /** The base is the average of the flattest window of the kept samples, the last one too. */
    @Test
    public void theLastWindowCanGiveTheBase() {
        // A stored offset of 0 leaves the samples uncorrected.
        prefs.edit().putInt("AUTO_CALIBRATION_OFFSET", 0).apply();
        byte[] record = sessionRecord(2, 40, 148);
        // The first 22 samples alternate between 150 and 160, so only the trailing 18 samples of
        // 148 form a flat run.
        for (int i = 0; i < 22; i++) record[14 + i] = (byte) (i % 2 == 0 ? 150 : 160);
        // Samples are bytes 14 to 53; the expected base (1024 + 148) * 0.03125 is 36.625.
        Session session = new Session(0, 0, new DeliveryManifest(manifestBytes(record.length, 1, 700)),
                new SessionHeader(record), java.util.Arrays.copyOfRange(record, 14, 54), -60);
        // Samples 11 to 30 are kept; the window of 22 to 30 is flat at 148.
        assertEquals((1024 + 148) * 0.03125f, session.baseTemperature(0), 0.001f);
    }

    @Test
    public void calibrationIsComputedOnceThenStoredOrLoaded() {
        byte[] record = sessionRecord(2, 20, 144);   // 144 steps above the origin: 36.5 degrees
        byte[] samples = java.util.Arrays.copyOfRange(record, 14, 34);
        DeliveryManifest manifest = new DeliveryManifest(manifestBytes(record.length, 1, 700));
        Session first = new Session(0, 0, manifest, new SessionHeader(record), samples, -60);

        // The first session stores the offset: (36.3 - 36.5) / 0.0078125 is -25.6, which the int
        // cast truncates to -25.
        int offset = prefs.getInt("AUTO_CALIBRATION_OFFSET", BTP100Types.AUTOCALIBRATION_NOT_SET);
        assertEquals((int) ((36.3f - 36.5f) / 0.0078125f), offset);
        assertEquals(36.3f, first.baseTemperature(0.05f), 0.001f);
        // A later, warmer session keeps the offset of the first.
        byte[] warmer = sessionRecord(1, 20, 150);
        Session second = new Session(0, 0, manifest, new SessionHeader(warmer),
                java.util.Arrays.copyOfRange(warmer, 14, 34), -60);
        // A sample of 150 is 6 steps of 0.03125 above 36.5, giving 36.6875 before the offset is
        // added.
        assertEquals(36.6875f + offset * 0.0078125f, second.baseTemperature(0), 0.001f);
    }

    @Test
    public void storedCalibrationIsUsed() {
        // An offset of 64 steps of 0.0078125 raises 36.5 by 0.5 degrees, to 37.0.
        prefs.edit().putInt("AUTO_CALIBRATION_OFFSET", 64).apply();
        byte[] record = sessionRecord(2, 20, 144);
        Session session = new Session(0, 0, new DeliveryManifest(manifestBytes(record.length, 1, 700)),
                new SessionHeader(record), java.util.Arrays.copyOfRange(record, 14, 34), -60);
        assertEquals(36.5f + 64 * 0.0078125f, session.baseTemperature(0), 0.001f);
    }

    @Test
    public void batteryPercentage() {
        prefs.edit().putInt("VOLTAGE_REFERENCE", 3000).putInt("ADC_REFERENCE", 1000).apply();
        // 866 with references 3000 and 1000 is 866 * 3000 / 1000 = 2598 mV.
        OvolaneApplication.getInstance().setBatteryCondition(866);    // 2.598 V
        assertEquals("50%", prefs.getString("BATTERY", null));
        // 1100 gives 3300 mV, and the result is 100%.
        OvolaneApplication.getInstance().setBatteryCondition(1100);   // above 3 V
        assertEquals("100%", prefs.getString("BATTERY", null));
    }
}
