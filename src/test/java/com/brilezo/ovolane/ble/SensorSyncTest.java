package com.brilezo.ovolane.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.PowerManager;

import com.brilezo.ovolane.AppFixture;
import com.brilezo.ovolane.OvolaneApplication;
import com.brilezo.ovolane.SensorHostFixture;
import com.brilezo.ovolane.Session;
import com.brilezo.ovolane.sensor.Btp100Sensor;
import com.brilezo.ovolane.types.BTP100Types;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import sensorhost.SensorHost;

/** Sensor sync (job 10): the service as ServiceManager starts it, against the sensor stand-in. */
@RunWith(RobolectricTestRunner.class)
// "Now" is read through MyGregorianCalendar: instrumented, it follows the SystemClock AppFixture sets.
@Config(instrumentedPackages = "com.brilezo.ovolane.MyGregorianCalendar")
public class SensorSyncTest {

    // The first sensor of stubs/sensorhost/sensors.txt, registered as the start leaves it.
    private static final String MAC = "C0:FF:EE:00:00:01", SN = "OV000001";
    /**
     * Manifests carry this as the delivery time, and the presets must send it back unchanged.
     */
    private static final int CLOCK = 2000000;   // the sensor's clock at delivery

    private OvolaneApplication app;
    private SharedPreferences prefs;
    private Btp100Sensor sensor;
    private SensorHost host;
    private ServiceController<Service> controller;

    @Before
    public void setUp() throws Exception {
        // Started first, because the sync uploads what it receives to this host.
        host = SensorHostFixture.start();
        AppFixture.dayReports();
        app = OvolaneApplication.getInstance();
        // Bluetooth on, location on and the location permission granted. Tests switch one of these
        // off to see how the sync waits or stops.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs = app.getSessionHandler().getSharedPreferences();
        // After authentication the sync replaces the pass key suffix and the PIN; wholeSync checks
        // both.
        prefs.edit().putString("OVOLANE_MAC", MAC).putString("OVOLANE_SN", SN).putString("USER_ID", "user-000001")
                .putString("USER_PIN", "123456").putString("PASS_KEY", SN + "123456" + "KEY001").apply();
        // Process-wide state; each test starts as a fresh app does.
        ReflectionHelpers.setStaticField(Service.class, "sTotalSessionPayload", null);
        ReflectionHelpers.setStaticField(Session.class, "sAutoCalibrationOffset", BTP100Types.AUTOCALIBRATION_NOT_SET);
        // Offset 0 is stored, so no calibration is computed and temperatures stay as recorded.
        prefs.edit().putInt("AUTO_CALIBRATION_OFFSET", 0).apply();

        // Id type 1, since a sensor of id type 0 is not authenticated.
        sensor = new Btp100Sensor(MAC, 1, SN, CLOCK);
        int[] samples = new int[20];
        Arrays.fill(samples, 144);                  // 36.5 degrees
        // One session of 20 samples at 144, for the first delivery.
        sensor.record(8 * 60, samples);
    }

    @After
    public void tearDown() {
        // Its receivers stay with the app-wide LocalBroadcastManager until it is destroyed.
        if (controller != null) controller.destroy();
        host.stop();
    }

    /** Starts the service as the app does, with the sensor in range, and lets time pass. */
    private void startSync(int seconds) {
        // Advertising starts before the service, so the first scan can find the sensor.
        sensor.advertise();
        new ServiceManager().startService(app);
        // Robolectric does not run the started service by itself, so its start intent is taken and
        // driven through the controller as start 1.
        Intent started = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(Service.class, started).create().startCommand(0, 1);
        // Idling the main looper also advances the clock, so watchdogs and delayed scans due
        // within that time run.
        pass(seconds);
    }

    private static void pass(int seconds) {
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);                   // the upload runs on Volley's threads
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private String notificationText(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // Null when no notification with that id has been posted.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void wholeSync() {
        sensor.record(32 * 60, 144, 144, 144);      // the night before: two sessions in one delivery
        startSync(5);

        // Once authenticated, the pass key ends in KEY001KEY001 and the PIN is KEY001.
        assertEquals(SN + "KEY001KEY001", prefs.getString("PASS_KEY", null));
        assertEquals("KEY001", prefs.getString("USER_PIN", null));
        assertEquals(2, Session.getSubmittedAsString().length);
        assertEquals("Temperatur 36.50°", notificationText(3006));

        // The presets are the last packet written to the sensor.
        byte[] presets = sensor.written.get(sensor.written.size() - 1);
        assertEquals(10, presets[14]);              // delivery attempts
        assertEquals(0x30, presets[19]);            // apply the new settings
        // The sensor's start time goes back as it came, little-endian.
        assertEquals(CLOCK, ByteBuffer.wrap(presets, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // The link is closed once the presets are written.
        assertFalse(sensor.isConnected());

        // Both uploaded to the server stand-in, and gone from unsubmitted_sessions once accepted.
        // Time for both replies to come in before the main looper hands on either.
        sleep(500);
        // About 30 s at most. pass(0) runs what is due without moving the clock.
        for (int i = 0; i < 3000 && Session.getUnsubmittedAsString().length > 0; i++) {
            pass(0);
            sleep(10);
        }
        assertEquals(0, Session.getUnsubmittedAsString().length);
        assertEquals(2, Session.getSubmittedAsString().length);
    }

    @Test
    public void zeroIdTypeIsNotAuthenticated() {
        sensor = new Btp100Sensor(MAC, 0, SN, CLOCK);
        sensor.record(60, 144, 145);
        startSync(5);

        // With id type 0, the pass key and PIN stay as set up.
        assertEquals(SN + "123456KEY001", prefs.getString("PASS_KEY", null));
        assertEquals("123456", prefs.getString("USER_PIN", null));
        assertFalse(sensor.delivery.isEmpty());     // sessions never asked for
        assertTrue(sensor.isConnected());
    }

    @Test
    public void connectionWatchdogDropsASilentSensorAndRescans() {
        sensor.answersId = false;
        // Still connected at 9 s but dropped by 11 s, so the connection watchdog fires in between.
        startSync(9);
        assertTrue(sensor.isConnected());

        pass(2);
        assertFalse(sensor.isConnected());
        // The sensor is looked for again after the wait that follows a disconnect, and found.
        pass(130);
        // A second GATT connection to the same device shows the rescan found it.
        assertEquals(2, shadowOf(sensor.device).getBluetoothGatts().size());
    }

    @Test
    public void packetShorterThanTheManifestIsSkipped() {
        // Three bytes, fewer than the 11 of a manifest, are put ahead of the delivery; only the
        // session after them is stored.
        sensor.delivery.add(0, new byte[]{1, 2, 3});
        startSync(5);

        // The sessions table: the copy in unsubmitted_sessions may already be uploaded.
        assertEquals(1, Session.getSubmittedAsString().length);
    }

    @Test
    public void moreDataThanAnnouncedIsDiscarded() {
        // Byte 8 is the low byte of the announced size, so the sensor sends one byte more than
        // announced and the whole delivery is dropped.
        sensor.delivery.get(0)[8]--;                // announces one byte fewer than it sends
        startSync(2);

        assertEquals(0, Session.getSubmittedAsString().length);
        // The link stays open until the session watchdog, between 2 and 5 s.
        assertTrue(sensor.isConnected());
        pass(3);                                    // the session watchdog ends the link
        assertFalse(sensor.isConnected());
    }

    @Test
    public void deliveryCutShortIsNotContinuedByTheNextOne() {
        // Dropping the last packet leaves the delivery incomplete.
        sensor.delivery.remove(sensor.delivery.size() - 1);
        startSync(5);                               // the session watchdog ends the link
        assertFalse(sensor.isConnected());

        sensor.record(60, 144, 144, 144);
        // Only one session is stored, because the cut delivery's packets are not joined to the new
        // ones.
        pass(135);                                  // found again after the wait, the whole delivery
        assertEquals(2, shadowOf(sensor.device).getBluetoothGatts().size());
        assertEquals(1, Session.getSubmittedAsString().length);
    }

    @Test
    public void destroyedServiceLeavesNoLinkWatchdogOrScan() {
        sensor.answersId = false;
        // Connected but silent when destroyed.
        startSync(5);
        controller.destroy();
        controller = null;
        assertFalse(sensor.isConnected());
        pass(140);                                  // past the connection watchdog and the wait to rescan
        // No scan is left running.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        // Destroyed while a scan waits, after the connection watchdog ended the link.
        startSync(12);
        // By 12 s the connection watchdog has ended the link and a rescan is waiting.
        assertFalse(sensor.isConnected());
        controller.destroy();
        controller = null;
        pass(140);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void bluetoothSwitchedOffDuringTheDelivery() {
        // With the last packet gone the delivery cannot finish, so the link is still open at 2 s.
        sensor.delivery.remove(sensor.delivery.size() - 1);
        startSync(2);
        assertTrue(sensor.isConnected());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The adapter is switched off and the STATE_OFF broadcast sent, as the platform reports
        // the change.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        pass(1);

        assertFalse(sensor.isConnected());
        // Nothing from the cut delivery is stored.
        assertEquals(0, Session.getSubmittedAsString().length);
        assertTrue(notificationText(3004).endsWith(" Bluetooth ist nicht aktiv."));
    }

    @Test
    public void locationSwitchedOnStartsTheScan() {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With location off the service does not connect.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        startSync(10);
        assertTrue(shadowOf(sensor.device).getBluetoothGatts().isEmpty());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Not yet connected at 4 s after location came on.
        pass(4);
        assertTrue(shadowOf(sensor.device).getBluetoothGatts().isEmpty());
        pass(2);                                    // 5 s after location came on
        assertEquals(1, shadowOf(sensor.device).getBluetoothGatts().size());
    }

    @Test
    public void leavingIdleScansAtOnce() {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        startSync(1);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Leaving idle mode skips that 5 s wait.
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        pass(0);

        // The broadcast makes the service start itself again with a scan action.
        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(Service.ACTION_SCAN_OR_CONNECT, scan.getAction());
        // The started service is not run by itself, so this intent is fed to the same service as
        // start 2.
        controller.withIntent(scan).startCommand(0, 2);
        pass(1);
        // Connected within 1 s instead of after 5.
        assertEquals(1, shadowOf(sensor.device).getBluetoothGatts().size());
    }
}
