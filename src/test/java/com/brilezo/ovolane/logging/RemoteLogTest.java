/*
 * Checks that remote logging follows the per-user log flags the sensor host serves. A host is
 * started with two sensors whose owners hold different flags. permissionsOf switches the stored
 * user, fetches that user's flags and applies them. Log work then goes straight to LogService, and
 * the only line the server accepts is the one sent under both the LTE and all-sessions flags.
 */
package com.brilezo.ovolane.logging;

import static com.brilezo.ovolane.SensorHostFixture.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brilezo.ovolane.AppPermissions;
import com.brilezo.ovolane.OvolaneApplication;
import com.brilezo.ovolane.SensorHostFixture;
import com.brilezo.ovolane.network.NetworkHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sensorhost.SensorHost;

/** Remote logging (job 13): the log permission from the server, and log lines sent when allowed. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLogTest {

    private SensorHost host;

    @After
    public void tearDown() {
        // Null when the test failed before the host started.
        if (host != null) host.stop();
    }

    private static AppPermissions permissionsOf(String user) throws InterruptedException {
        // commit writes at once, so the permission request below already reads the new user id.
        OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences().edit()
                .putString("USER_ID", user).commit();
        Intent answer = await("EVENT_RETRIEVED_NET_LOG_PERMISSION", Logger::updateRemoteLogPermission);
        Logger.onRetrieveRemoteLogPermissionUpdate(answer.getExtras());
        return OvolaneApplication.getInstance().getPermissions();
    }

    /** The work Logger.d enqueues; Robolectric runs no jobs, so the test hands it to the service. */
    private static Intent work(String message) {
        return new Intent().putExtra("TAG_KEY", "D:RemoteLogTest").putExtra("MESSAGE_KEY", message);
    }

    @Test
    public void logLinesReachTheServerOnlyWhenItsFlagsAllow() throws Exception {
        // The last column is each owner's log flags: 1 for user-bt, 7 for user-lte.
        host = SensorHostFixture.start(
                "a1 OV000011 111111 PUK011KEY011 C0:FF:EE:00:00:11 1 3000 1023 user-bt 1",
                "a2 OV000012 222222 PUK012KEY012 C0:FF:EE:00:00:12 1 3000 1023 user-lte 7");
        // The serial under which the host files the log lines, as the answer below shows.
        OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences().edit()
                .putString("OVOLANE_SN", "OV000011").commit();
        LogService service = Robolectric.setupService(LogService.class);

        // Bluetooth logging alone is for Wi-Fi, and Robolectric's network is mobile: no line is sent.
        AppPermissions permissions = permissionsOf("user-bt");
        assertTrue(permissions.logBluetoothActivity());
        assertFalse(permissions.logBluetoothLTEActivity());
        assertFalse(permissions.logAllSessionsToServer());
        // Nothing is awaited here, since no request should go out.
        service.onHandleWork(work("not sent"));

        permissions = permissionsOf("user-lte");
        assertTrue(permissions.logBluetoothLTEActivity());
        assertTrue(permissions.logAllSessionsToServer());
        String answer = await("EVENT_RETRIEVED_BT_LOG", () -> service.onHandleWork(work("sent")))
                .getStringExtra(NetworkHelper.RESPONSE_KEY);
        assertTrue(answer, answer.startsWith("OK: line 1 logged for OV000011: [") && answer.endsWith("[D:RemoteLogTest] sent"));

        // A user the server holds no flags for turns logging off again.
        permissions = permissionsOf("nobody");
        assertFalse(permissions.logBluetoothActivity() || permissions.logBluetoothLTEActivity());
    }
}
