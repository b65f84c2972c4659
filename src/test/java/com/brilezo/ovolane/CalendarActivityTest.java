/*
 * Each test starts from AppFixture's registered user and either launches through LaunchTest or
 * opens the calendar directly, then drives the activity with local broadcasts, fed sensor data,
 * Robolectric shadows or direct permission results, and checks dialogs, views and application
 * state. tearDown closes the screen and stops the sensor host when a test made them, so receivers
 * and the host do not carry over into the next test.
 */
package com.brilezo.ovolane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.brilezo.ovolane.ble.Service;
import com.brilezo.ovolane.types.DeliveryManifest;
import com.brilezo.ovolane.views.DayReportView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import sensorhost.SensorHost;

/** The jobs that CalendarActivity itself runs, from a registered user's start. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brilezo.ovolane.MyGregorianCalendar")
public class CalendarActivityTest {

    private SharedPreferences prefs;
    /**
     * Set by each test that opens a screen; when it stays null, tearDown skips closing.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * Only the tests that need the stub sensor server start it.
     */
    private SensorHost host;

    @Before
    public void setUp() {
        prefs = AppFixture.registeredUser();
    }

    @After
    public void tearDown() {
        if (screen != null) AppFixture.close(screen);
        if (host != null) host.stop();
    }

    private static void send(Intent intent) {
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
        // Idling 100 ms lets the receivers, and whatever they post on the main looper, run before
        // the test asserts.
        LaunchTest.idle(100);
    }

    private static int timestampOfDay(int offsetFromToday) {
        MyGregorianCalendar calendar = MyGregorianCalendar.getInstance();
        // Today's day index plus the offset, turned back into a timestamp; with the clock pinned
        // at AppFixture.NOW, an offset of 2 gives the day after tomorrow.
        return calendar.timestampOfDayIndex(calendar.todaysDayIndex(0) + offsetFromToday, 0);
    }

    @Test
    public void registeredStartPreloadsThenOpensTheCalendar() throws Exception {
        host = SensorHostFixture.start();
        screen = LaunchTest.launch();
        LaunchTest.assertCalendarOpens(screen.get());
        assertNotNull(Cycle._cycles);
    }

    @Test
    public void aFutureDayPlaysASoundInsteadOfOpening() {
        screen = AppFixture.calendar();
        Dialog before = ShadowDialog.getLatestDialog();
        send(new Intent("EVENT_CALENDAR_DAY_CLICKED").putExtra("EXTRA_TIMESTAMP", timestampOfDay(2)));
        // Comparing identity with the last dialog from before the click shows that no new dialog
        // opened.
        assertTrue(ShadowDialog.getLatestDialog() == before);
        // The fixture makes every sound last 200 ms and send idles only 100 ms, so the sound is
        // still playing when checked.
        assertTrue(OvolaneApplication.getInstance().mMediaPlayer.isPlaying());
    }

    @Test
    public void aSessionFromTheSensorOpensInTheDayReport() {
        screen = AppFixture.calendar();
        ByteArrayOutputStream delivery = new ByteArrayOutputStream();
        byte[] record = SessionTest.sessionRecord(2, 30, 150);
        delivery.write(record, 0, record.length);
        byte[] data = delivery.toByteArray();
        // One raw record with its delivery manifest is fed in the way the sensor would deliver it,
        // with no Bluetooth traffic.
        Session.doAddManySessionsFromRawSensorData(
                new DeliveryManifest(SessionTest.manifestBytes(data.length, 1, 700)), data, -60);
        LaunchTest.idle(200);

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof DayReportView);
        assertTrue(shown.isShowing());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.dayreportview_nightgraph).getVisibility());
    }

    @Test
    public void theLogPermissionAnswerReachesTheLogger() throws Exception {
        host = SensorHostFixture.start();
        prefs.edit().putString("USER_ID", "user-000002").apply();   // lg 3 in stubs/sensorhost/sensors.txt
        // Clearing this flag first means the assertion below passes only if the server's answer
        // set it again.
        OvolaneApplication.getInstance().getPermissions().setLogBluetoothActivity(false);
        screen = AppFixture.calendar();
        // Each change of a flag makes the app a new permission set.
        for (int i = 0; i < 300 && !OvolaneApplication.getInstance().getPermissions().logAllSessionsToServer(); i++) {
            // At most 300 polls of 50 ms, 15 s of looper time, before the loop gives up and the
            // assertions fail.
            LaunchTest.idle(50);
        }
        AppPermissions permissions = OvolaneApplication.getInstance().getPermissions();
        assertTrue(permissions.logAllSessionsToServer());
        assertTrue(permissions.logBluetoothActivity());
        assertFalse(permissions.logBluetoothLTEActivity());
    }

    @Test
    public void theLaunchScreenWarnsWhenTheNetworkGoes() {
        prefs.edit().remove("OVOLANE_SN").apply();
        // With the camera granted, LaunchActivity's permission check answers at once, without a
        // system request that would pause the screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen = LaunchTest.launch();
        LaunchTest.idle(200);
        Dialog before = ShadowDialog.getLatestDialog();

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The connectivity broadcast goes through the application's global sendBroadcast, because
        // LaunchActivity registers its NetworkMonitor with registerReceiver and not with the local
        // manager.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        LaunchTest.idle(300);

        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning != before && warning instanceof AlertDialog);
        assertEquals(screen.get().getString(R.string.no_network_content),
                shadowOf((AlertDialog) warning).getMessage().toString());
    }

    @Test
    public void theLocationThenBluetoothPermissionStartsTheSensorService() {
        screen = AppFixture.calendar();
        Activity calendar = screen.get();
        // The registered start has started the service once already.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(calendar).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric records permission requests but never answers them, so the test delivers the
        // result itself with the activity's request code.
        calendar.onRequestPermissionsResult(1005, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.BLUETOOTH,
                shadowOf(calendar).getLastRequestedPermission().requestedPermissions[0]);
        calendar.onRequestPermissionsResult(1006, new String[]{Manifest.permission.BLUETOOTH},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(Service.class.getName(), started.getComponent().getClassName());
        assertEquals(Service.ACTION_SERVICE_START, started.getAction());
    }

    @Test
    public void aLocationDenialIsAskedAgainOnlyWhileTheUserMayBeAsked() {
        screen = AppFixture.calendar();
        Activity calendar = screen.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(calendar).getLastRequestedPermission();
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // "Never ask again": the system answers every request with a denial at once.
        calendar.onRequestPermissionsResult(1005, location, denied);
        // The same request object shows that this denial made no new request.
        assertSame(asked, shadowOf(calendar).getLastRequestedPermission());

        // A plain denial: the explanation's OK asks again.
        shadowOf(calendar.getPackageManager()).setShouldShowRequestPermissionRationale(location[0], true);
        // With the rationale allowed, the denial should bring up a snackbar whose action button
        // asks again.
        calendar.onRequestPermissionsResult(1005, location, denied);
        LaunchTest.idle(100);
        calendar.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // A different request object for the location permission proves that the click asked
        // again.
        assertNotSame(asked, shadowOf(calendar).getLastRequestedPermission());
        assertEquals(location[0], shadowOf(calendar).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void bluetoothOffShowsTheDialogAndTheWatermark() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        // GPS is switched on, so only Bluetooth is missing and the dialog shown is the Bluetooth
        // one.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen = AppFixture.calendar();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bitte Bluetooth einschalten.", shadowOf(dialog).getMessage().toString());
        View background = screen.get().findViewById(R.id.calendarListBackground);
        // The watermark is the list background drawn at alpha 10 out of 255 while Bluetooth is
        // off.
        assertEquals(10, background.getBackground().getAlpha());
        assertFalse(CalendarActivity.sBleActive);

        send(new Intent("EVENT_BLE_ENABLED"));
        // Once Bluetooth is on, the background is replaced by a plain colour and the service
        // dialog may show again.
        assertTrue(background.getBackground() instanceof ColorDrawable);
        assertFalse(OvolaneApplication.serviceDialogAlreadyShown);
    }
}
