package com.brilezo.ovolane;

import static com.brilezo.ovolane.SensorHostFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brilezo.ovolane.network.NetworkHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sensorhost.SensorHost;

/** Server sync (job 12) and the sensor lookups, against the sensor host stand-in. */
@RunWith(RobolectricTestRunner.class)
// "Now" is read through MyGregorianCalendar: instrumented, it follows the SystemClock AppFixture sets.
@Config(instrumentedPackages = "com.brilezo.ovolane.MyGregorianCalendar")
public class ServerSyncTest {

    // The first sensor of stubs/sensorhost/sensors.txt.
    private static final String SENSOR = "5f0c9a7e31d24b6c8e1f2a3b4c5d6e7f", SN = "OV000001",
            PIN = "123456", PASSKEY = "PUK001KEY001", OWNER = "user-000001";
    private static final String SESSION_UUID = "0123456789abcdef0123456789abcdef";
    private static final int START = 605570400; // 2020-03-10 22:00 UTC, a night inside the grid

    private SensorHost host;

    @Before
    public void setUp() throws Exception {
        host = SensorHostFixture.start();
        AppFixture.dayReports();
        OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences().edit()
                .putString("OVOLANE_SN", SN).putString("USER_ID", OWNER).putString("USER_PIN", PIN)
                .putString("PASS_KEY", SN + PIN + PASSKEY.substring(6, 12)).putInt("SENSOR_TYPE", 1).commit();
    }

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    /** A night of 40 samples, as the sensor sync stores it before upload. */
    private static void storeUnsubmittedSession() {
        byte[] samples = new byte[40];
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) (0xF8 + i % 8);
        new Session("uuid=" + SESSION_UUID + "&zone=3600&delivered=0&rssi=-60&powered=0&time=" + START
                + "&voltage=700&firmware=5&flags=0&delay=0&idle=133&gap=133&threshold=1104&attempts=3"
                + "&min_count=10&max_count=200&count=40&stype=1&data="
                + Util.urlencode(Util.base64Encode(samples))).save(true);
    }

    private static Intent uploadUnsubmitted() throws InterruptedException {
        return await("EVENT_SUBMITTED_UNSUBMITTED_SESSIONS",
                () -> Calendar.getInstance().doSubmitAllUnsubmittedSessionsToServer());
    }

    @Test
    public void unsubmittedSessionsAreUploadedOnceAndARepeatIsRefused() throws Exception {
        storeUnsubmittedSession();

        Intent first = uploadUnsubmitted();
        assertFalse(first.getStringExtra(NetworkHelper.RESPONSE_KEY).contains("ERROR"));
        assertTrue(first.getStringExtra(NetworkHelper.SESSION_STRING_KEY).startsWith("uuid=" + SESSION_UUID));

        String again = uploadUnsubmitted().getStringExtra(NetworkHelper.RESPONSE_KEY);
        assertTrue(again, again.contains("ERROR") && again.contains("session already exists"));

        // The debug resubmission checks each session into the table it comes from.
        String checked = await("EVENT_SUBMITTED_UNSUBMITTED_SESSIONS",
                () -> Calendar.getInstance().doSubmitAllSessionsToServerForDebug()).getStringExtra(NetworkHelper.RESPONSE_KEY);
        assertTrue(checked, checked.contains("session already exists") && checked.endsWith("unsubmitted_sessions"));
    }

    @Test
    public void sessionsFetchedFromTheServerLandOnTheirNight() throws Exception {
        storeUnsubmittedSession();
        uploadUnsubmitted();

        String reply = await("EVENT_RETRIEVED_SESSIONS_FROM_SERVER",
                () -> Calendar.getInstance().doRetrieveSessionsFromServer()).getStringExtra(NetworkHelper.RESPONSE_KEY);
        assertTrue(reply, reply.startsWith("1[uuid=" + SESSION_UUID + "&"));
        Session.doAddManySessionsFromURLEncodedData(reply);

        DayReport night = null;
        int days = 0;
        for (int d = 0; d < 3661; d++) {
            DayReport day = Calendar.getInstance().getDayReportForDayIndex(d);
            if (day.numberOfSessions() > 0) { night = day; days++; }
        }
        assertEquals(1, days);
        assertEquals(START, night.firstSession().firstUTCTimestamp());
        assertEquals(40, night.sessionLength());
        assertTrue(Math.abs(night.utcTimestamp() - START) < 86400);
        assertEquals(1, Session.getSubmittedAsString().length);

        // The delivery time seen is remembered, so the next fetch brings nothing twice.
        assertEquals("0[]", await("EVENT_RETRIEVED_SESSIONS_FROM_SERVER",
                () -> Calendar.getInstance().doRetrieveSessionsFromServer()).getStringExtra(NetworkHelper.RESPONSE_KEY));
    }

    private static String lookUpReports() throws Exception {
        Intent found = await("EVENT_RETRIEVED_SN_FOR_SENSOR",
                () -> OvolaneApplication.getNetworkHelper().fetchSensorForUUID(SENSOR, PIN + "#", PIN, ""));
        return new JSONObject(found.getStringExtra(NetworkHelper.RESPONSE_KEY)).getString("reports");
    }

    @Test
    public void allDayReportsAreUploadedAndReturnWithTheSensor() throws Exception {
        assertEquals("", lookUpReports());
        DayReport day = Calendar.getInstance().getDayReportForDayIndex(1170);
        day.setNotes("Kopfweh");
        day.setHadIntercourse(true);

        String answer = await("EVENT_SUBMITTED_DAYREPORTS", () -> DayReport.doSubmitAllDayReportsToServer(null))
                .getStringExtra(NetworkHelper.RESPONSE_KEY);
        assertFalse(answer, answer.contains("ERROR"));
        String reports = lookUpReports();
        assertEquals(Calendar.getInstance().getAllDayReportsAsUrlString(), reports);
        assertTrue(new String(Util.unzip(Util.base64Decode(reports)), "ISO-8859-1").contains("\u0004Kopfweh\u0000"));

        // Without a user PIN the pass key after the serial stands in for it.
        OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences().edit()
                .remove("USER_PIN").putString("PASS_KEY", SN + PASSKEY).commit();
        day.setNotes("Ruhig");
        await("EVENT_SUBMITTED_DAYREPORTS", () -> DayReport.doSubmitAllDayReportsToServer(null));
        assertEquals(Calendar.getInstance().getAllDayReportsAsUrlString(), lookUpReports());

        // Without a pass key either, the upload goes out and the server refuses it.
        OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences().edit().remove("PASS_KEY").commit();
        String refused = await("EVENT_SUBMITTED_DAYREPORTS", () -> DayReport.doSubmitAllDayReportsToServer(null))
                .getStringExtra(NetworkHelper.RESPONSE_KEY);
        assertEquals("ERROR: WRONG PIN", refused);
    }

    @Test
    public void lookupAnswersUnknownSensorWrongPinAndNoServer() throws Exception {
        Intent unknown = await("EVENT_RETRIEVED_SN_FOR_SENSOR",
                () -> OvolaneApplication.getNetworkHelper().fetchSensorForUUID("nosuchsensor", PIN, PIN, ""));
        assertTrue(unknown.getStringExtra(NetworkHelper.RESPONSE_KEY).startsWith("ERROR: SENSOR DOES NOT EXIST"));

        Intent wrongPin = await("EVENT_RETRIEVED_SN_FOR_SENSOR",
                () -> OvolaneApplication.getNetworkHelper().fetchSensorForUUID(SENSOR, "", "", ""));
        assertEquals(wrongPin.getStringExtra(NetworkHelper.UUID_KEY), wrongPin.getStringExtra(NetworkHelper.RESPONSE_KEY));

        JSONObject bySerial = new JSONObject(await("EVENT_RETRIEVED_SN_FOR_SENSOR",
                () -> OvolaneApplication.getNetworkHelper().fetchSensorForSN(SN)).getStringExtra(NetworkHelper.RESPONSE_KEY));
        assertEquals(OWNER, bySerial.getString("owner"));
        assertTrue(bySerial.getString("passkey").length() >= 12);

        host.stop();
        host = null;
        Intent offline = await("EVENT_RETRIEVED_SN_FOR_SENSOR",
                () -> OvolaneApplication.getNetworkHelper().fetchSensorForUUID(SENSOR, PIN, PIN, ""));
        assertTrue(offline.getBooleanExtra(NetworkHelper.NETWORK_EXCEPTION_KEY, false));
    }
}
