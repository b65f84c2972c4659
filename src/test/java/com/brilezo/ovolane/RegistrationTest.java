/*
 * End-to-end tests of registering a sensor by scanning its code against a local SensorHost. setUp
 * fixes the clock, starts the host, makes every played sound end after 200 ms, marks a later start
 * with the policy accepted, and grants the camera. Each test launches the app and fakes a scan by
 * handing a decoded result to the scanner view's callback. It then waits for a dialog and checks
 * what was stored. tearDown destroys the activity and stops the host.
 */
package com.brilezo.ovolane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import sensorhost.SensorHost;

@RunWith(RobolectricTestRunner.class)
// "Now" is read through MyGregorianCalendar: instrumented, it follows the SystemClock the tests set.
@Config(instrumentedPackages = "com.brilezo.ovolane.MyGregorianCalendar")
public class RegistrationTest {

    private static final String UUID = "5f0c9a7e31d24b6c8e1f2a3b4c5d6e7f";   // stubs/sensorhost/sensors.txt
    private SensorHost host;
    private SharedPreferences prefs;
    private ActivityController<Activity> launch;

    @Before
    public void setUp() throws Exception {
        SystemClock.setCurrentTimeMillis(AppFixture.NOW);
        // The host must run before launch so the app's network calls reach it.
        host = SensorHostFixture.start();
        // The speaker is a device: Robolectric's player plays any sound for 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        prefs = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();
        // A start after the first: the policy is accepted and the empty day reports exist.
        DayReport.createEmptyDayReports();
        prefs.edit().putBoolean("POLICY_ACCEPTED", true).putBoolean("FIRST_START", false).apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test's app: the screen must stop listening.
        launch.pause().stop().destroy();
        host.stop();
    }

    /** The camera's part: the library's decoded result, handed to the scanner view's own handler. */
    static void scan(Activity activity, String text) {
        CompoundBarcodeView view = activity.findViewById(R.id.barcode_scanner);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The private resultCallback field holds the handler to which the camera decoder would
        // post. Calling it directly with a zxing_decode_succeeded message stands in for a real
        // scan.
        Handler.Callback decoded = ReflectionHelpers.getField(view.getBarcodeView(), "resultCallback");
        decoded.handleMessage(Message.obtain(null, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)));
    }

    private Activity launchAndScan(String code) {
        launch = LaunchTest.launch();
        // Half a second of looper time lets the scanner view become visible before the scan.
        LaunchTest.idle(500);
        scan(launch.get(), code);
        return launch.get();
    }

    static Dialog awaitDialog(Dialog before) {
        // The poll waits until the latest dialog differs from before. With null, any shown dialog
        // ends the wait, and after 300 rounds the assertion fails.
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == before; i++) LaunchTest.idle(50);
        assertTrue(ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static EditText editText(View view) {
        // Depth-first search of the view tree returns the first EditText it finds, or null when
        // there is none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The day reports a former install left on the server, as the app encodes them: day 100 has its period, a heart and a note. */
    private static void storeServerReports() throws Exception {
        Calendar calendar = Calendar.getInstance();
        // Caching first gives a fresh set of day reports to edit. Day 100 then gets a period, a
        // heart and a note before all reports are encoded.
        calendar.doCacheDayReports();
        DayReport day = calendar.getDayReportForDayIndex(100);
        day.setMenstruationStatus(1);
        day.setHadIntercourse(true);
        day.setNotes("Urlaub");
        // The form posts as user-000001 with PIN 123456, the same account the sensor record below
        // registers.
        String form = "uuid=user-000001&pin=123456&reports=" + Util.urlencode(calendar.getAllDayReportsAsUrlString());
        calendar.doCacheDayReports();   // this install's own days are empty again
        HttpURLConnection post = (HttpURLConnection) new URL(com.brilezo.ovolane.network.NetworkHelper.OVOLANE_HOST
                + "updateDayReports.php").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The host must answer with a body starting with "OK", so a failed upload stops the test
        // before the launch.
        assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("OK"));
    }

    @Test
    public void pinRegistersTheSensorAndOpensTheCalendar() throws Exception {
        storeServerReports();
        Activity activity = launchAndScan(UUID);

        // The first dialog after a known code is the PIN prompt.
        Dialog pin = awaitDialog(null);
        assertEquals(activity.getString(R.string.dialog_pin_message), message(pin));
        editText(pin.getWindow().getDecorView()).setText("123456");
        ((android.support.v7.app.AlertDialog) pin).getButton(Dialog.BUTTON_POSITIVE).performClick();

        LaunchTest.assertCalendarOpens(activity);
        // The stored serial, MAC, PIN, pass key and PUK come from the host's record for this UUID.
        assertEquals("OV000001", prefs.getString("OVOLANE_SN", null));
        assertEquals("C0:FF:EE:00:00:01", prefs.getString("OVOLANE_MAC", null));
        assertEquals("123456", prefs.getString("USER_PIN", null));
        assertEquals("OV000001123456KEY001", prefs.getString("PASS_KEY", null));
        assertEquals("PUK001", prefs.getString("RECOVERY_PUK", null));
        assertTrue(OvolaneApplication.getInstance().isRegistered());
        // Day 100 carries the server's reports again after registration, although the local copy
        // was reset before launch.
        DayReport day = Calendar.getInstance().getDayReportForDayIndex(100);
        assertEquals(1, day.menstruationStatus());
        assertTrue(day.mated());
        assertEquals("Urlaub", day.notes());
    }

    @Test
    public void unknownCodeShowsTheInvalidAlert() {
        // This code is a valid-looking 32 hex digits that the host's list does not hold.
        Activity activity = launchAndScan("ffffffffffffffffffffffffffffffff");
        Dialog alert = awaitDialog(null);
        assertEquals(activity.getString(R.string.dialog_invalid_message), message(alert));
        assertNull(prefs.getString("OVOLANE_SN", null));
    }

    /** An answer that is no sensor record (here its type is no number) is refused like an unknown code. */
    @Test
    public void anAnswerThatIsNoSensorRecordShowsTheInvalidAlert() throws Exception {
        host.stop();
        // The host restarts with a single record whose type field is "x", which is not a number.
        host = SensorHostFixture.start("0123456789abcdef0123456789abcdef OV000003 111111 PUK003KEY003 C0:FF:EE:00:00:03 x 3000 1023 user-000003 0");
        // The stored PIN is set to the record's PIN, so only the malformed record can cause the
        // refusal.
        prefs.edit().putString("USER_PIN", "111111").apply();
        Activity activity = launchAndScan("0123456789abcdef0123456789abcdef");
        Dialog alert = awaitDialog(null);
        assertEquals(activity.getString(R.string.dialog_invalid_message), message(alert));
        assertNull(prefs.getString("OVOLANE_SN", null));
    }

    @Test
    public void noServerShowsTheNetworkWarning() {
        // With the host stopped, the request cannot connect and the app shows its network warning.
        host.stop();
        Activity activity = launchAndScan(UUID);
        Dialog alert = awaitDialog(null);
        assertEquals(activity.getString(R.string.no_network_content), message(alert));
    }
}
