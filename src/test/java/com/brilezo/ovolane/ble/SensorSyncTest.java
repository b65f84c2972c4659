package com.brilezo.ovolane.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import com.brilezo.ovolane.Calendar;
import com.brilezo.ovolane.DayReport;
import com.brilezo.ovolane.OvolaneApplication;
import com.brilezo.ovolane.Session;
import com.brilezo.ovolane.sensor.Btp100Sensor;
import com.brilezo.ovolane.types.BTP100Types;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SensorSyncTest {

    private static final String MAC = "C0:FF:EE:00:10:01";
    private static final int CLOCK = 2000000;   // the sensor's clock at delivery

    private OvolaneApplication app;
    private SharedPreferences prefs;
    private Btp100Sensor sensor;
    private ServiceController<Service> controller;

    @Before
    public void setUp() throws Exception {
        app = OvolaneApplication.getInstance();
        DayReport.createEmptyDayReports();          // as the first start leaves them
        Calendar.getInstance().doCacheDayReports();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs = app.getSessionHandler().getSharedPreferences();
        prefs.edit().putString("OVOLANE_MAC", MAC).putString("PASS_KEY", "KEY00001ABCDEF123456").apply();
        // No session upload: the server stand-in is not in this build yet.
        app.updatePermissions(7829361 & ~0x40);
        // Process-wide state; each test starts as a fresh app does.
        setStatic(Service.class, "sTotalSessionPayload", null);
        setStatic(Session.class, "sAutoCalibrationOffset", BTP100Types.AUTOCALIBRATION_NOT_SET);
        prefs.edit().putInt("AUTO_CALIBRATION_OFFSET", 0).apply();

        sensor = new Btp100Sensor(MAC, 1, "OV123456", CLOCK);
        int[] samples = new int[20];
        Arrays.fill(samples, 144);                  // 36.5 degrees
        sensor.record(8 * 60, samples);
    }

    @After
    public void tearDown() {
        // Its receivers stay with the app-wide LocalBroadcastManager until it is destroyed.
        controller.destroy();
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the service as the app does, with the sensor in range, and lets time pass. */
    private Service startSync(int seconds) {
        sensor.advertise();
        new ServiceManager().startService(app);
        Intent started = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(Service.class, started).create().startCommand(0, 1);
        pass(seconds);
        return controller.get();
    }

    private static void pass(int seconds) {
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
    }

    private String notificationText(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void wholeSync() {
        startSync(5);

        assertEquals("KEY00001123456123456", prefs.getString("PASS_KEY", null));
        assertEquals("123456", prefs.getString("USER_PIN", null));
        assertEquals(1, Session.getSubmittedAsString().length);
        assertEquals(1, Session.getUnsubmittedAsString().length);
        assertEquals("Temperatur 36.50°", notificationText(3006));

        byte[] presets = sensor.written.get(sensor.written.size() - 1);
        assertEquals(10, presets[14]);              // delivery attempts
        assertEquals(0x30, presets[19]);            // apply the new settings
        // The sensor's start time goes back as it came, little-endian.
        assertEquals(CLOCK, ByteBuffer.wrap(presets, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertFalse(sensor.isConnected());
    }

    @Test
    public void zeroIdTypeIsNotAuthenticated() {
        sensor = new Btp100Sensor(MAC, 0, "OV123456", CLOCK);
        sensor.record(60, 144, 145);
        startSync(5);

        assertEquals("KEY00001ABCDEF123456", prefs.getString("PASS_KEY", null));
        assertNull(prefs.getString("USER_PIN", null));
        assertFalse(sensor.delivery.isEmpty());     // sessions never asked for
        assertTrue(sensor.isConnected());
    }

    @Test
    public void connectionWatchdogDropsASilentSensorAndRescans() {
        sensor.answersId = false;
        startSync(9);
        assertTrue(sensor.isConnected());

        pass(2);
        assertFalse(sensor.isConnected());
        // The sensor is looked for again after the wait that follows a disconnect, and found.
        pass(130);
        assertEquals(2, shadowOf(sensor.device).getBluetoothGatts().size());
    }

    @Test
    public void packetShorterThanTheManifestIsSkipped() {
        sensor.delivery.add(0, new byte[]{1, 2, 3});
        startSync(5);

        assertEquals(1, Session.getUnsubmittedAsString().length);
    }

    @Test
    public void moreDataThanAnnouncedIsDiscarded() {
        sensor.delivery.get(0)[8]--;                // announces one byte fewer than it sends
        startSync(2);

        assertEquals(0, Session.getUnsubmittedAsString().length);
        assertTrue(sensor.isConnected());
        pass(3);                                    // the session watchdog ends the link
        assertFalse(sensor.isConnected());
    }

    @Test
    public void bluetoothSwitchedOffDuringTheDelivery() {
        sensor.delivery.remove(sensor.delivery.size() - 1);
        startSync(2);
        assertTrue(sensor.isConnected());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        pass(1);

        assertFalse(sensor.isConnected());
        assertEquals(0, Session.getUnsubmittedAsString().length);
        assertTrue(notificationText(3004).endsWith(" Bluetooth ist nicht aktiv."));
    }
}
