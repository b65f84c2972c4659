/*
 * Keeps a Bluetooth LE link to one sensor from a foreground Android service. It scans, connects to
 * the device found, reads the device's ID and then its settings, and subscribes to session
 * packets. It reassembles each delivery, hands it to Session, and then either uploads default
 * presets or disconnects. Found devices and characteristic data arrive as local broadcasts, which
 * EventMonitor routes to onDeviceDiscovered and to the onDeviceIsSending handlers in the order ID,
 * settings, sessions. Two Watchdog timers bound the wait for settings and for each delivery, and
 * every disconnect or error replaces the BLE manager and schedules a new scan.
 */
package com.brilezo.ovolane.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brilezo.ovolane.Calendar;
import com.brilezo.ovolane.CalendarActivity;
import com.brilezo.ovolane.DeviceSettings;
import com.brilezo.ovolane.MyGregorianCalendar;
import com.brilezo.ovolane.OvolaneApplication;
import com.brilezo.ovolane.R;
import com.brilezo.ovolane.Session;
import com.brilezo.ovolane.Util;
import com.brilezo.ovolane.Watchdog;
import com.brilezo.ovolane.logging.Logger;
import com.brilezo.ovolane.network.NetworkMonitor;
import com.brilezo.ovolane.types.BTP100ChangedPresetsFlags;
import com.brilezo.ovolane.types.BTP100ControlCommands;
import com.brilezo.ovolane.types.BTP100FirmwareCode;
import com.brilezo.ovolane.types.BTP100ReleaseIndex;
import com.brilezo.ovolane.types.DeliveryManifest;
import com.brilezo.ovolane.types.UUIDs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimerTask;

import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Implements BleManagerCallbacks and passes itself to each OvolaneBLEManager it creates, so the
 * link callbacks further down are methods of this class.
 */
public class Service extends android.app.Service implements BleManagerCallbacks {

    private static final String TAG = "Service";

    /**
     * Two channels are used: the service channel carries the foreground and BLE error
     * notifications at low importance, and the session channel carries new-session alerts at high
     * importance with a sound.
     */
    private static final String SESSION_CHANNEL_ID = "ovolane_session";
    private static final String SERVICE_CHANNEL_ID = "ovolane_service";

    /**
     * Fixed IDs make notify replace an earlier notification of the same kind instead of stacking.
     * SERVICE_NOTIFICATION_ID is shared by startForeground and updateServiceNotification, so
     * updates rewrite the foreground notification in place.
     */
    private static final int BLEERROR_NOTIFICATION_ID = 3005;
    private static final int SERVICE_NOTIFICATION_ID = 3004;
    private static final int SESSION_NOTIFICATION_ID = 3006;

    /**
     * Delays handed to BLEScanner.startScanningDelayed. The long one follows a normal disconnect;
     * the short one follows errors and connection watchdog timeouts.
     */
    private static final int CONNECTION_WAIT_INTERVAL = 130000;
    private static final int ERROR_WAIT_INTERVAL = 2000;

    /**
     * Intent actions understood by onStartCommand; any other action is only logged.
     */
    public static final String ACTION_SERVICE_STOP = "com.brilezo.ovolane.ble.ACTION_SERVICE_STOP";
    public static final String ACTION_SERVICE_START = "com.brilezo.ovolane.ble.ACTION_SERVICE_START";
    public static final String ACTION_SCAN_OR_CONNECT = "com.brilezo.ovolane.ble.ACTION_SCAN_OR_CONNECT";

    /**
     * Keys naming the two Watchdog timers; the same key is passed to both start and stop.
     */
    public static final String WATCHDOG_SESSION = "WATCHDOG_SESSION";
    public static final String WATCHDOG_CONNECTION = "WATCHDOG_CONNECTION";

    /**
     * Timeouts handed to Watchdog.start. The connection timer runs from connect until settings or
     * session data arrive. The session timer runs from settings until a delivery completes and is
     * restarted for each incomplete packet.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int SESSION_TIMEOUT = 3000;

    //BT Manager Members
    private OvolaneBluetoothDevice mDevice;
    /**
     * Receivers created in onCreate and registered for the service's lifetime; onDestroy
     * unregisters each one again.
     */
    private BLEScanner mBLEScanner;
    private BLEStateReceiver mBLEStateReceiver;
    private GPSStateReceiver mGPSStateReceiver;
    private IdleStateReceiver mIdleStateReceiver;
    private NetworkMonitor mNetworkMonitor = new NetworkMonitor();
    /**
     * Receives the app's local broadcasts and is the entry point for discovered devices and
     * characteristic data.
     */
    private EventMonitor mEventMonitor = new EventMonitor();
    /**
     * Written only by the link callbacks and read by isDisconnecting, whereas isConnected asks the
     * BLE manager instead.
     */
    private int mConnectionState;

    /**
     * Replaced by reset on every disconnect and error, so a reference obtained earlier through
     * getBLEManager can end up pointing at a closed manager.
     */
    private OvolaneBLEManager mBLEManager = null;
    /**
     * Header of the delivery being reassembled. It is set from the first packet of each delivery
     * and supplies the announced payload size for the completion check.
     */
    private DeliveryManifest manifest;
    /**
     * Reassembly buffer for one session delivery. Null means the next session packet must begin
     * with a DeliveryManifest. Being static, it is shared by every instance of this class in the
     * process.
     */
    private static ByteArrayOutputStream sTotalSessionPayload;
    /**
     * mLocalDeviceSettings is the copy written back to the sensor. It and mChanges are first
     * created in doStartService, which must run before any settings arrive, or the merge
     * dereferences null.
     */
    private DeviceSettings mLocalDeviceSettings;
    /**
     * The settings most recently read from the sensor, kept apart from the local copy so local
     * edits can be merged over them.
     */
    private DeviceSettings _remoteDeviceSettings;
    /**
     * Flags for preset fields edited locally; the merge in
     * setPresetsCharacteristicValueOfPeripheral keeps those fields instead of taking the sensor's
     * values.
     */
    private BTP100ChangedPresetsFlags mChanges;
    /**
     * Taken from the ID packet. mTypeID keeps its previous value when the packet reports type 0.
     */
    private String mSerialNumber;
    private int mTypeID;
    private BTP100FirmwareCode mFirmwareID;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Time of the last session packet or session broadcast, in whole seconds since the epoch,
     * narrowed to int.
     */
    private int mLastDeviceSessionDelivery = 0;
    private boolean _isUpdatingFirmware = false;
    private int mLastBLEState = BluetoothAdapter.STATE_OFF;
    /**
     * Set by the first BLE error notification and never cleared in this class, so that
     * notification appears at most once per service instance.
     */
    private boolean mBLEErrorSend = false;
    /**
     * True once the sensor has sent an ID with a non-zero first byte; cleared on each new
     * connection and on every disconnect.
     */
    private boolean mAuthenticated = false;

    // counts BLE errors instead of showing the error notification each time
    private int statusError = 0;
    /**
     * Universal timestamp from MyGregorianCalendar taken when the link comes up; in this class it
     * is only logged.
     */
    private int mConnectionTime;

    /**
     * Builds the scanner, the BLE manager and the state receivers, then registers them. The event
     * monitor goes on LocalBroadcastManager because its events are app-internal rather than system
     * broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mBLEScanner = new BLEScanner(this);
        mBLEManager = new OvolaneBLEManager(this);
        mBLEStateReceiver = new BLEStateReceiver(this);
        mGPSStateReceiver = new GPSStateReceiver(this);
        mIdleStateReceiver = new IdleStateReceiver();

        registerReceiver(mGPSStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        registerReceiver(mBLEStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(mIdleStateReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        registerReceiver(mNetworkMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).registerReceiver(mEventMonitor, mEventMonitor.getFilter());
    }

    /**
     * Each unregister call matches a register in onCreate. Unregistering a receiver that was never
     * registered throws IllegalArgumentException, so the two lists must change together. The
     * application flag is cleared last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mGPSStateReceiver);
        unregisterReceiver(mBLEStateReceiver);
        unregisterReceiver(mNetworkMonitor);
        unregisterReceiver(mIdleStateReceiver);

        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).unregisterReceiver(mEventMonitor);

        // The link, the watchdogs and the scan, running or pending, end with the service.
        Watchdog.stop(WATCHDOG_SESSION);
        Watchdog.stop(WATCHDOG_CONNECTION);
        mBLEScanner.close();
        mBLEManager.close();

        OvolaneApplication.getInstance().setServiceRunning(false);
    }

    /**
     * Posts the new-session alert. Tapping it opens CalendarActivity, reusing an existing instance
     * through CLEAR_TOP and SINGLE_TOP. The temperature uses two decimals in the default locale,
     * so 21.456 is shown as "21.46°".
     */
    private void doNotifyAboutNewSession(Session pSession) {
        Intent notificationIntent = new Intent(this, CalendarActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification sessionNotification;

        // From Android O the channel decides importance and sound. Only the legacy builder sets a
        // priority and a sound URI itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sessionNotification = new Notification.Builder(this, SESSION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.notification)
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .setContentTitle(getResources().getString(R.string.notification_title))
                    .setContentText(getResources().getString(R.string.temperature) + " " + String.format("%.2f°", pSession.baseTemperature(0.0F)))
                    .build();
        } else {
            sessionNotification = new Notification.Builder(this)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSmallIcon(R.mipmap.notification)
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .setContentTitle(getResources().getString(R.string.notification_title))
                    .setContentText(getResources().getString(R.string.temperature) + " " + String.format("%.2f°", pSession.baseTemperature(0.0F)))
                    .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification))
                    .build();
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(SESSION_NOTIFICATION_ID, sessionNotification);
        }
    }

    /**
     * Starts a connection only when Bluetooth is on, a device has been discovered and no link
     * exists; otherwise it logs why and returns. The request is queued on the BLE manager and its
     * callbacks only log. Link state changes arrive through the onDevice callbacks below.
     */
    public void connect() {
        if (Util.isBleEnabled()) {
            if (mDevice == null || isConnected()) {
                Logger.d(TAG, "Returning because");
                Logger.d(TAG, "mDevice == null " + (mDevice == null ? "JA" : "NEIN"));
                Logger.d(TAG, "isConnected() " + (!isConnected() ? "NEIN" : "JA"));

                return;
            }

            mBLEManager.connect(mDevice.getDevice())
                    .before(device -> Logger.d(TAG, String.format(Locale.GERMAN, "(Titl!) [04.1] Conncet to Device '%s' [%s]", device.getName(), device.getAddress())))
                    .fail((device, status) -> Logger.d(TAG, String.format(Locale.GERMAN, "[04.F] Connect to Device '%s' [%s] FAILED Status: %d", device.getName(), device.getAddress(), status)))
                    .invalid(() -> Logger.d(TAG, "[04.I] Connection FAILED"))
                    .done(device -> Logger.d(TAG, String.format(Locale.GERMAN, "(Titl!) [04.2] Connected to Device '%s' [%s]", device.getName(), device.getAddress())))
                    .enqueue();
        }
    }

    public OvolaneBLEManager getBLEManager() {
        return mBLEManager;
    }

    /**
     * Stops both watchdogs and queues five disconnect requests on the current manager, each
     * logging its attempt number and calling onDisconnected when done. It then calls reset(false),
     * which closes that manager, creates a new one and schedules a scan after
     * CONNECTION_WAIT_INTERVAL. Authentication is dropped last.
     */
    public void disconnect(SuccessCallback onDisconnected) {
        // This is called also after error so don't check for isDisconnecting() state here
        Watchdog.stop(WATCHDOG_SESSION);
        Watchdog.stop(WATCHDOG_CONNECTION);

        for (int i = 0; i < 5; i++) {
            Logger.d(TAG, "Disconnect " + i);

            // Copied into a final local because the lambdas below capture it, and the loop
            // variable itself cannot be captured.
            final int attempt = i;

            mBLEManager.disconnect()
                    .before(device -> Logger.d(TAG, String.format(Locale.GERMAN, "(Titl!) [14.1] Disconncet from Device '%s' [%s] / Nr %d",
                            device.getName(),
                            device.getAddress(), attempt)))
                    .fail((device, status) -> Logger.d(TAG, String.format(Locale.GERMAN, "[14.F] Disconnect from Device '%s' [%s] FAILED Status: %d / Nr %d",
                            device.getName(), device.getAddress(), status, attempt)))
                    .invalid(() -> Logger.d(TAG, String.format(Locale.GERMAN, "[14.F] Disconnection FAILED / Nr %d", attempt)))
                    .done(onDisconnected)
                    .enqueue();
        }

        reset(false);

        mAuthenticated = false;
    }

    /**
     * Convenience form whose completion callback only logs the device.
     */
    public void disconnect() {
        disconnect(device -> Logger.d(TAG, String.format(Locale.GERMAN, "(Titl!) [14.2] Disconnected to Device '%s' [%s]", device.getName(), device.getAddress())));
    }

    /**
     * Schedules a scan with a delay of 5000, and announces the change locally, only if
     * Util.isReadyToScan agrees. The notification is refreshed either way so its text matches the
     * new state.
     */
    public void onBluetoothEnabled() {
        if (Util.isReadyToScan(this)) {
            mBLEScanner.startScanningDelayed(5000);

            LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(new Intent("EVENT_BLE_ENABLED"));
        }

        updateServiceNotification();
    }

    /**
     * Stops scanning and drops any link. Because disconnect ends in reset(false), a scan is still
     * scheduled after CONNECTION_WAIT_INTERVAL. The EVENT_BLE_DISABLED broadcast also reaches
     * EventMonitor, which refreshes the notification a second time.
     */
    public void onBluetoothDisabled() {
        mBLEScanner.stopScanning();

        disconnect();

        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(new Intent("EVENT_BLE_DISABLED"));

        updateServiceNotification();
    }

    /**
     * Follows the same steps as onBluetoothEnabled, but is triggered by location being switched
     * on.
     */
    public void onLocationEnabled() {
        if (Util.isReadyToScan(this)) {
            mBLEScanner.startScanningDelayed(5000);

            LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(new Intent("EVENT_GPS_ENABLED"));
        }

        updateServiceNotification();
    }

    /**
     * Follows the same steps as onBluetoothDisabled, including the scan that reset(false)
     * schedules inside disconnect.
     */
    public void onLocationDisabled() {
        mBLEScanner.stopScanning();

        disconnect();

        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(new Intent("EVENT_GPS_DISABLED"));

        updateServiceNotification();
    }

    /**
     * Keeps the device and stops scanning at once. The connect call runs 500 ms later through a
     * Handler on the calling thread's looper, and connect then rechecks Bluetooth and the link
     * before connecting.
     */
    public void onDeviceDiscovered(OvolaneBluetoothDevice pDevice) {
        mDevice = pDevice;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }, 500);

        mBLEScanner.stopScanning();
    }

    /**
     * The link callbacks from here on keep mConnectionState in step with the manager's view of the
     * link.
     */
    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        Logger.d(TAG, "[04] Connecting... [" + mDevice.getName() + "]");

        mConnectionState = BluetoothProfile.STATE_CONNECTING;
    }

    /**
     * Records the connect time, arms the connection watchdog and stops scanning. If neither
     * settings nor session data arrive within CONNECTION_TIMEOUT, the watchdog disconnects,
     * forgets the device and rescans after ERROR_WAIT_INTERVAL.
     */
    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        mConnectionState = BluetoothProfile.STATE_CONNECTED;
        mConnectionTime = MyGregorianCalendar.getInstance().currentTimeStamp(MyGregorianCalendar.UNIVERSAL_TIME);

        Logger.d(TAG, "[05] Connected [" + mDevice.getName() + "] ConnectionTime: " + mConnectionTime);

        // Every new link starts unauthenticated until the sensor sends a non-zero ID, and with no
        // delivery under way: its first session packet carries a new manifest.
        mAuthenticated = false;
        sTotalSessionPayload = null;

        startConnectionWatchdog();

        mBLEScanner.stopScanning();
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        Logger.d(TAG, "onDeviceDisconnecting");

        mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
    }

    /**
     * Every disconnect, whatever its cause, schedules a scan after CONNECTION_WAIT_INTERVAL.
     */
    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        Logger.d(TAG, "onDeviceDisconnected");

        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

        mBLEScanner.startScanningDelayed(CONNECTION_WAIT_INTERVAL);
    }

    /**
     * This callback and the bonding, discovery and readiness callbacks that follow only log; none
     * of them changes state.
     */
    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {
        Logger.d(TAG, "onLinklossOccur");
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
        Logger.d(TAG, "[06] Services Discovered and Checked");
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        Logger.d(TAG, "onDeviceReady");
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
        Logger.d(TAG, "onBondingRequired");
    }

    @Override
    public void onBonded(BluetoothDevice device) {
        Logger.d(TAG, "onBonded");
    }

    @Override
    public void onBondingFailed(@NonNull BluetoothDevice device) {
        Logger.d(TAG, "onBondedFailed");
    }

    /**
     * Drops the link and the device, then rescans. reset(true) runs after the reset(false) inside
     * disconnect, so the last scan it schedules uses the short ERROR_WAIT_INTERVAL.
     */
    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        Logger.d(TAG, String.format("onError: %s %d", message, errorCode));
        // count STATUS errors to prevent instant notification message
        disconnect();

        reset(true);

        mDevice = null;

        mBLEScanner.startScanningDelayed(ERROR_WAIT_INTERVAL);

        statusError++;

        Logger.d(TAG, String.format("StatusError 129/133 Count: %d", statusError));

        // statusError goes back to 0 whenever an ID arrives, so this fires on the 120th error in a
        // row without an ID and then restarts the count. Later hits still call
        // showBleErrorNotification, but mBLEErrorSend suppresses it.
        if (statusError >= 120) {
            showBleErrorNotification();

            statusError = 0;
        }
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        Logger.d(TAG, "onDeviceNotSupported");
    }

    /**
     * Channels are created on every start command; creating an existing channel again only updates
     * its name and description. START_STICKY lets the system restart the service later with a null
     * intent, which the first branch only logs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();

        Logger.d(TAG, "onStartCommand");

        if (intent == null || intent.getAction() == null) {
            Logger.d("SERVICE", ((intent == null ? "intent" : "action") + " was null, flags=" + flags + " bits=" + Integer.toBinaryString(flags)));
        } else {
            Logger.d(TAG, "Initial BLE STATE:" + mBLEStateReceiver.getState());
            Logger.d(TAG, "Initial BLE ON/OFF:" + (mBLEStateReceiver.isOn() ? "ON" : "OFF"));
            Logger.d(TAG, "Initial GPS ON/OFF:" + (mGPSStateReceiver.isOn() ? "ON" : "OFF"));

            Logger.d(TAG, "Service already Running: " + (OvolaneApplication.getInstance().isServiceRunning() ? "Yes" : "No"));

            if (intent.getAction().equals(ACTION_SERVICE_START)) {
                Logger.d(TAG, "starting...");

                OvolaneApplication.getInstance().setServiceRunning(true);

                // Goes foreground before doStartService, so the service is already foreground when
                // the first scan is scheduled.
                startForeground(SERVICE_NOTIFICATION_ID, buildServiceNotification());

                doStartService();
            } else if (intent.getAction().equals(ACTION_SERVICE_STOP)) {
                Logger.d(TAG, "Stopping Service due intent");

                OvolaneApplication.getInstance().setServiceRunning(false);

                mBLEScanner.stopScanning();

                // stopForeground(true) also removes the notification. onDestroy, which closes the
                // BLE manager and the scanner, follows once no client is still bound.
                stopForeground(true);
                stopSelf();
            } else if (intent.getAction().equals(ACTION_SCAN_OR_CONNECT)) {
                Logger.d(TAG, "Intent start scanning...");

                // Goes foreground and scans at once but skips doStartService, so local settings
                // and the stored MAC address are present only if a start command ran earlier.
                startForeground(SERVICE_NOTIFICATION_ID, buildServiceNotification());

                mBLEScanner.startScanningNow(this);
            } else {
                Logger.d(TAG, "Service called with" + intent.getAction());
            }
        }

        return START_STICKY;
    }

    /**
     * Creates fresh local settings and change flags, which the settings handler relies on. It
     * passes the address stored under OVOLANE_MAC to the scanner when one exists. The scan starts
     * with delay 0 only when Util.isReadyToScan agrees.
     */
    private void doStartService() {
        Logger.d(TAG, "doStartService");

        SharedPreferences sharedPreferences = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();

        mLocalDeviceSettings = new DeviceSettings();
        mChanges = new BTP100ChangedPresetsFlags();

        // Load the PeripheralMacAddress from the preferences
        String lastPeripheralMacAddress = sharedPreferences.getString("OVOLANE_MAC", null);

        if (lastPeripheralMacAddress != null) {
            // remember the mac address
            mBLEScanner.setMacAddress(lastPeripheralMacAddress);
        }

        if (Util.isReadyToScan(this)) {
            mBLEScanner.startScanningDelayed(0);
        }
    }

    /**
     * The text is the base message, replaced by the not-scanning text while the scanner is idle,
     * plus one suffix naming which of Bluetooth and location is off. Example: while scanning, with
     * Bluetooth off and location on, it becomes service_notification_message followed by
     * service_notification_ble_not_active.
     */
    private Notification buildServiceNotification() {
        String lNotificationText = getText(R.string.service_notification_message).toString();
        //When service is not scanning, it is trying to connect to a device beacuse the scanning is stopped after the device is discovered
        if(!mBLEScanner.isScanning())
            lNotificationText = getString(R.string.service_notification_not_scanning);
        // The both-off case is checked first; each later branch covers one service being off, and
        // when both are on nothing is appended.
        if(!Util.isBleEnabled() && !Util.isLocationEnabled(this)) {
            lNotificationText += getString(R.string.service_notification_ble_and_gps_not_active);
        } else if (!Util.isBleEnabled()) {
            lNotificationText += getString(R.string.service_notification_ble_not_active);
        } else if (!Util.isLocationEnabled(this)) {
            lNotificationText += getString(R.string.service_notification_gps_not_active);
        }

        Notification lNotification;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            lNotification = new Notification.Builder(this, SERVICE_CHANNEL_ID)
                    .setContentTitle(getText(R.string.service_notification_title))
                    .setStyle(new Notification.BigTextStyle().bigText(lNotificationText))
                    .setContentText(lNotificationText)
                    .setSmallIcon(R.mipmap.notification)
                    .build();
        } else {
            lNotification = new Notification.Builder(this)
                    .setContentTitle(getText(R.string.service_notification_title))
                    .setContentText(lNotificationText)
                    .setStyle(new Notification.BigTextStyle().bigText(lNotificationText))
                    .setSmallIcon(R.mipmap.notification)
                    .setPriority(Notification.PRIORITY_LOW)
                    .build();
        }

        return lNotification;
    }

    /**
     * Before Android O channels do not exist and nothing happens, because the legacy builders set
     * priority and sound on each notification instead. The session channel gets the bundled
     * notification sound with notification-event audio attributes.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannels with the required importance.
            CharSequence name = "Bluetooth Service";
            String description = "Notifications from the ovolane®  Bluetooth Service.";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(SERVICE_CHANNEL_ID, name, importance);
            channel.setDescription(description);

            CharSequence sessionName = "Sessions";
            String sessionDescription = "Notifications about new Sessions.";
            int sessionImportance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel sessionChannel = new NotificationChannel(SESSION_CHANNEL_ID, sessionName, sessionImportance);
            sessionChannel.setDescription(sessionDescription);

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build();

            sessionChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification), attributes);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                notificationManager.createNotificationChannel(sessionChannel);
            }
        }
    }

    /**
     * Package-private. It uses its own notification ID on the service channel, so it appears
     * beside the foreground notification instead of replacing it.
     */
    void showBleErrorNotification() {
        if (mBLEErrorSend) {
            return;
        }

        mBLEErrorSend = true;

        Notification lBLEErrorNotification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            lBLEErrorNotification = new Notification.Builder(this, SERVICE_CHANNEL_ID)
                    .setContentTitle(getText(R.string.service_notification_title))
                    .setContentText("ovolane®  hat einen Fehler im Android Bluetooth-Stack festgestellt. Bitte starten Sie Ihr Gerät neu.")
                    .setSmallIcon(R.mipmap.notification)
                    .setStyle(new Notification.BigTextStyle().bigText("ovolane®  hat einen Fehler im Android Bluetooth-Stack festgestellt. Bitte starten Sie Ihr Gerät neu."))
                    .build();
        } else {
            lBLEErrorNotification = new Notification.Builder(this)
                    .setContentTitle(getText(R.string.service_notification_title))
                    .setContentText("ovolane®  hat einen Fehler im Android Bluetooth-Stack festgestellt. Bitte starten Sie Ihr Gerät neu.")
                    .setSmallIcon(R.mipmap.notification)
                    .setStyle(new Notification.BigTextStyle().bigText("ovolane®  hat einen Fehler im Android Bluetooth-Stack festgestellt. Bitte starten Sie Ihr Gerät neu."))
                    .setPriority(Notification.PRIORITY_MAX)
                    .build();
        }

        NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.notify(BLEERROR_NOTIFICATION_ID, lBLEErrorNotification);
    }

    /**
     * Rebuilds the foreground notification from the current scanner, Bluetooth and location state
     * and posts it under the same ID, so it replaces the old one in place.
     */
    public void updateServiceNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(SERVICE_NOTIFICATION_ID, buildServiceNotification());
        }
    }

    /**
     * Delegates to whichever BLE manager is current; reset swaps that object on every disconnect
     * and error.
     */
    public boolean isConnected() {
        return mBLEManager.isConnected();
    }

    private boolean isDisconnecting() {
        return mConnectionState == BluetoothProfile.STATE_DISCONNECTING;
    }

    /**
     * Binding returns a LocalBinder, through which in-process clients call the service's methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "unbind Service");

        return super.onUnbind(intent);
    }

    /**
     * When this timer fires, the link is dropped through disconnect, which also replaces the BLE
     * manager and schedules a scan after CONNECTION_WAIT_INTERVAL.
     */
    private void startSessionWatchdog() {
        // Start session watchdog to prevent permanent connection if device starts to send us faulty data
        Watchdog.start(WATCHDOG_SESSION, new TimerTask() {
            @Override
            public void run() {
                Logger.d(TAG, "Session WATCHDOG triggered");

                disconnect();
            }
        }, SESSION_TIMEOUT);
    }

    /**
     * Unlike the session timer, a timeout here also forgets mDevice and schedules a scan after
     * ERROR_WAIT_INTERVAL, on top of the one scheduled by the reset inside disconnect.
     */
    private void startConnectionWatchdog() {
        Logger.d(TAG, "Start Connection Watchdog");
        // Start connection watchdog to prevent permanent connection if device hangs
        Watchdog.start(WATCHDOG_CONNECTION, new TimerTask() {
            @Override
            public void run() {
                Logger.d(TAG, "Connection WATCHDOG triggered");

                disconnect();

                mDevice = null;

                mBLEScanner.startScanningDelayed(ERROR_WAIT_INTERVAL);
            }
        }, CONNECTION_TIMEOUT);
    }

    private void stopConnectionWatchdog() {
        Watchdog.stop(WATCHDOG_CONNECTION);
    }

    /**
     * Byte 0 of the ID packet is the type ID. When it is zero the packet is ignored and the link
     * stays unauthenticated. Otherwise the method rewrites the stored pass key, saves the PIN and
     * device address, records serial and type, and requests settings, the next step of the
     * sequence.
     */
    void onDeviceIsSendingID(byte[] pData) {
        // Any received ID clears the BLE error count, even one whose type byte is zero.
        statusError = 0;
        Logger.d(TAG, "[09] got DeviceID from Sensor. [" + Util.bytesToHex(pData) + "]");

        if (pData[0] == 0) {
            return;
        }

        mAuthenticated = true;

        SharedPreferences preferences = getSharedPreferences("OvolanePreferences", Context.MODE_PRIVATE);

        String passKey = preferences.getString("PASS_KEY", "");

        // The stored PASS_KEY needs at least 20 characters. The new key is its first 8 characters
        // followed by characters 14 to 19 twice, 20 characters in all. For example,
        // "ABCDEFGHIJKLMNOPQRST" gives the PIN "OPQRST" and the key "ABCDEFGHOPQRSTOPQRST".
        String userPin = passKey.substring(14, 20);

        String newPassKey = passKey.substring(0, 8);

        newPassKey += userPin;
        newPassKey += userPin;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("PASS_KEY", newPassKey);
        editor.putString("USER_PIN", userPin);
        // mDevice must be set here; onDeviceDiscovered sets it before any connection is made.
        editor.putString("PERIPHERAL_NATIVE_IDENTIFIER", mDevice.getAddress());

        editor.apply();

        // The serial is the packet decoded as text minus its first and last character, so a 6-byte
        // ASCII packet gives a 4-character serial. The type is byte 0 widened to int, so a byte
        // above 127 becomes negative.
        setSerialNumberAndTypeID(new String(pData).substring(1, pData.length - 1), pData[0]);

        mBLEManager.requestSettings();
    }

    /**
     * Merges the received settings into the local copy, then rebuilds mLocalDeviceSettings from
     * the same bytes. It then swaps the connection timer for the session timer and moves the
     * subscription from the ID characteristic to the sessions characteristic, so the next packets
     * handled are session data.
     */
    void onDeviceIsSendingSettings(byte[] pData) {
        Logger.d(TAG, "[11] got Settings from Sensor. [" + Util.bytesToHex(pData) + "]");

        setPresetsCharacteristicValueOfPeripheral(pData);

        mLocalDeviceSettings = new DeviceSettings(pData);

        // Start session watchdog to prevent permanent connection if device starts to send us faulty data
        startSessionWatchdog();
        /// Stop connection watchdog for the whole connection since we reset the watchdog at the end of the session anyhow
        stopConnectionWatchdog();

        mBLEManager.unsubscribeFromDeviceId();
        mBLEManager.subscribeToSessions();
    }

    /**
     * The first packet after a connect or a finished delivery starts with a DeliveryManifest, and
     * its remaining bytes open the buffer; later packets are appended whole. The delivery ends
     * when the buffer reaches the announced size exactly; more than that discards it, less
     * restarts the session timer. Example: with 40 announced, packets adding 12, 20 and 8 bytes
     * finish on the third, while 20 instead of 8 would reach 52 and drop the delivery.
     */
    void onDeviceIsSendingSessions(byte[] pData) {
        Log.d(TAG, "[13] Receiving Sessiondata... ");

        try {
            // session data is arriving, so the connection watchdog is no longer needed
            stopConnectionWatchdog();

            if (sTotalSessionPayload == null) {
                // A packet that is too short, or a manifest with a negative size, leaves the
                // buffer null, so the next packet is again read as a manifest.
                if (pData == null || pData.length < DeliveryManifest.size()) {
                    Logger.d(TAG, "Session data shorter than delivery manifest, ignoring");

                    return;
                }

                manifest = new DeliveryManifest(pData);

                manifest.print();

                if (manifest.payloadSize() < 0) {
                    Logger.d(TAG, "Delivery manifest announces invalid payload size: " + manifest.payloadSize());

                    return;
                }

                // grows with the data actually received instead of the announced size
                sTotalSessionPayload = new ByteArrayOutputStream();

                sTotalSessionPayload.write(Arrays.copyOfRange(pData, DeliveryManifest.size(), pData.length));
            } else {
                sTotalSessionPayload.write(pData);
            }
        } catch (IOException e) {
            // A failed write drops the partial delivery, so the next packet starts a new one.
            sTotalSessionPayload = null;

            Logger.e("IOException", "e", e);

            return;
        } catch (Exception e) {
            Logger.e(TAG, "General Exception in onDeviceIsSendingSessions", e);
        }

        // Nothing is checked before the first manifest or after a delivery has been dropped.
        if (manifest == null || sTotalSessionPayload == null) {
            return;
        }

        int payloadSize = manifest.payloadSize();

        if (sTotalSessionPayload.size() > payloadSize) {
            Logger.d(TAG, "Received more session data than announced, discarding");

            sTotalSessionPayload.reset();
            sTotalSessionPayload = null;

            return;
        }

        if (sTotalSessionPayload.size() == payloadSize) {
            Logger.d(TAG, "Payloadsize == announcedCount");

            // considerDisconnecting comes before the sessions are stored. Its delayed disconnect
            // is posted to the main looper, so it cannot run before this handler returns when
            // EventMonitor calls it on the main thread.
            considerDisconnecting();

            // The RSSI passed along is the one captured from the scan result when the device was
            // discovered.
            Session.doAddManySessionsFromRawSensorData(manifest, sTotalSessionPayload.toByteArray(), mDevice.getRssi());

            sTotalSessionPayload.reset();
            sTotalSessionPayload = null;

            Watchdog.stop(WATCHDOG_SESSION);
        } else {
            // Reset session watchdog since we are still waiting for data to be sent
            startSessionWatchdog();
        }
    }

    /**
     * Deletes the local copy of a session once the server has accepted it or reported that it
     * already exists. An empty response, or any other response containing ERROR, leaves the
     * session in place.
     */
    private void onSubmittedAllUnsubmittedSessionsToServer(Bundle pData) {
        String lCurrentResponse = pData.getString("RESPONSE_KEY");
        String lSessionString = pData.getString("SESSION_STRING_KEY");
        Log.d(TAG, "Response:" + lCurrentResponse);
        Log.d(TAG, "SessionString:" + lSessionString);

        //If we have a response and there was sessionstring
        if (lCurrentResponse != null && lCurrentResponse.length() > 0 && (!lCurrentResponse.contains("ERROR") || lCurrentResponse.contains("session already exists"))) {
            if (lSessionString.matches(".*uuid=.*")) {
                // The 32 characters after the last "uuid=" are kept when all are hex digits or
                // dashes, so "a=1&uuid=" followed by 32 hex digits and "&b=2" yields just the 32
                // digits. If fewer than 32 such characters follow, nothing matches and replaceAll
                // returns the whole string unchanged.
                String lUuid = lSessionString.replaceAll("^.*uuid=([-0-9a-fA-F]{32}).*$", "$1");
                Log.d("MATCHED", "UUID " + lUuid);
                Session.delete(lUuid);
            }
        }
    }

    /**
     * Type 0 leaves the previous type ID in place, while the serial is always overwritten.
     */
    public void setSerialNumberAndTypeID(String pSerialNumber, int pTypeID) {
        mSerialNumber = pSerialNumber;

        if (pTypeID != 0) {
            mTypeID = pTypeID;
        }
    }

    /**
     * Logs the settings as hex and leaves the write itself to the BLE manager.
     */
    public void sendDevicePresets(DeviceSettings pDeviceSettings) {
        Logger.d(TAG, "Sending Presets to Device: ");
        Logger.d(TAG, "" + Util.bytesToHex(pDeviceSettings.toByteArray()));

        mBLEManager.sendDevicePresets(pDeviceSettings);
    }

    /**
     * Posts disconnect to the main looper after the given number of seconds, truncated to whole
     * milliseconds; 0.3 becomes 300 ms.
     */
    public void initiateDisconnectionWithDelay(float pDelayInSeconds) {
        Logger.d(TAG, "will disconnect in " + pDelayInSeconds + " Seconds");

        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        }, (long) (pDelayInSeconds * 1000.0f));
    }

    /**
     * Keeps the sensor's settings in _remoteDeviceSettings. Unless _isUpdatingFirmware is set, it
     * always copies voltage, type and firmware into the local settings, plus each preset field
     * whose flag in mChanges is clear, so a locally edited field keeps its local value. Samples
     * are guarded by temperatureChanged.
     */
    void setPresetsCharacteristicValueOfPeripheral(byte[] pData) {
        _remoteDeviceSettings = new DeviceSettings(pData);

        _remoteDeviceSettings.print(false);
        Util.writeBytesAsHexadecimal(pData);

        if (!_isUpdatingFirmware) {
            mLocalDeviceSettings.voltage = _remoteDeviceSettings.voltage;
            mLocalDeviceSettings.typeID = _remoteDeviceSettings.typeID;
            mLocalDeviceSettings.firmware = _remoteDeviceSettings.firmware;
            mFirmwareID = mLocalDeviceSettings.firmware;

            if (!mChanges.timeStampChanged) {
                mLocalDeviceSettings.sessionHeader.utcStartTime = _remoteDeviceSettings.sessionHeader.utcStartTime;
            }

            if (!mChanges.blueLEDChanged) {
                mLocalDeviceSettings.sessionHeader.flags.blueLEDOff = _remoteDeviceSettings.sessionHeader.flags.blueLEDOff;
            }

            if (!mChanges.redLEDChanged) {
                mLocalDeviceSettings.sessionHeader.flags.redLEDOff = _remoteDeviceSettings.sessionHeader.flags.redLEDOff;
            }

            if (!mChanges.isLoggingChanged) {
                mLocalDeviceSettings.sessionHeader.loggingDetails.isLogging = _remoteDeviceSettings.sessionHeader.loggingDetails.isLogging;
            }

            if (!mChanges.releaseIndexChanged) {
                mLocalDeviceSettings.sessionHeader.flags.releaseIndex = _remoteDeviceSettings.sessionHeader.flags.releaseIndex;
            }

            if (!mChanges.resolutionChanged) {
                mLocalDeviceSettings.sessionHeader.flags.resolution = _remoteDeviceSettings.sessionHeader.flags.resolution;
            }

            if (!mChanges.startDelayChanged) {
                mLocalDeviceSettings.sessionHeader.loggingDetails.start = _remoteDeviceSettings.sessionHeader.loggingDetails.start;
            }

            if (!mChanges.stopDelayChanged) {
                mLocalDeviceSettings.sessionHeader.loggingDetails.stop = _remoteDeviceSettings.sessionHeader.loggingDetails.stop;
            }

            if (!mChanges.temperatureChanged) {
                mLocalDeviceSettings.sessionHeader.samples = _remoteDeviceSettings.sessionHeader.samples;
            }

            if (!mChanges.lowerThresholdChanged) {
                mLocalDeviceSettings.sessionHeader.lowerThreshold = _remoteDeviceSettings.sessionHeader.lowerThreshold;
            }

            if (!mChanges.sampleIntervalChanged) {
                mLocalDeviceSettings.sessionHeader.sampleInterval = _remoteDeviceSettings.sessionHeader.sampleInterval;
            }

            if (!mChanges.logIntervalChanged) {
                mLocalDeviceSettings.sessionHeader.logInterval = _remoteDeviceSettings.sessionHeader.logInterval;
            }
        }
    }

    /**
     * A deliveryAttempts value of 10 is the mark uploadPresetsToPeripheral leaves, so settings
     * already carrying it lead to a disconnect after 0.3 seconds. Any other value triggers the
     * upload and keeps the link up.
     */
    private void considerDisconnecting() {
        // Upload the default presets unless they were already applied, otherwise disconnect
        if (mLocalDeviceSettings.sessionHeader.deliveryAttempts != 10) {
            uploadPresetsToPeripheral();
        } else {
            this.initiateDisconnectionWithDelay(0.3f);
        }
    }

    /**
     * Discards the BLE manager instead of reusing it: the old one is closed and a new one bound to
     * this service replaces it. Scanning is stopped and rescheduled after ERROR_WAIT_INTERVAL when
     * error is true, and after CONNECTION_WAIT_INTERVAL otherwise.
     */
    void reset(boolean error) {
        mBLEManager.close();
        mBLEManager = null;
        mBLEManager = new OvolaneBLEManager(this);

        mBLEScanner.stopScanning();
        mBLEScanner.startScanningDelayed(error ? ERROR_WAIT_INTERVAL : CONNECTION_WAIT_INTERVAL);
    }

    /**
     * Overwrites the local settings with fixed defaults and the apply command, marks them with
     * deliveryAttempts 10 for considerDisconnecting, and sends them. The lower threshold is looked
     * up in DEFAULT_THRESHOLD by sensor type, which must be a valid index into that array.
     */
    void uploadPresetsToPeripheral() {
        mLocalDeviceSettings.command = BTP100ControlCommands.CMD_APPLY_NEW_SETTINGS;

        mLocalDeviceSettings.sessionHeader.lowerThreshold = DeviceSettings.DEFAULT_THRESHOLD[mLocalDeviceSettings.sensorType()];
        mLocalDeviceSettings.sessionHeader.loggingDetails.isLogging = false;
        mLocalDeviceSettings.sessionHeader.temperature = 0;
        mLocalDeviceSettings.sessionHeader.flags.resolution = 0;
        mLocalDeviceSettings.sessionHeader.flags.releaseIndex = BTP100ReleaseIndex.RELEASED;
        mLocalDeviceSettings.sessionHeader.loggingDetails.start = 2;
        mLocalDeviceSettings.sessionHeader.loggingDetails.stop = 2;

        mLocalDeviceSettings.sessionHeader.sampleInterval = 158;
        mLocalDeviceSettings.sessionHeader.logInterval = 133;

        mLocalDeviceSettings.sessionHeader.minimumSampleCount = 12;
        mLocalDeviceSettings.sessionHeader.maximumSampleCount = 144;

        mLocalDeviceSettings.sessionHeader.deliveryAttempts = 10;

        sendDevicePresets(mLocalDeviceSettings);
    }

    /**
     * Handed out by onBind; it gives bound clients in the same process the running Service
     * instance.
     */
    public class LocalBinder extends Binder {
        public Service getService() {
            return Service.this;
        }
    }

    /**
     * Runs on the main thread, as LocalBroadcastManager delivers there. The BLE sequence enters
     * through EVENT_DEVICE_FOUND and EVENT_RECEIVED_DATA_FROM_DEVICE, while the session events
     * drive server upload and sync.
     */
    private class EventMonitor extends BroadcastReceiver {
        /**
         * Every action handled in onReceive must be listed here, or its broadcast never reaches
         * the receiver.
         */
        public IntentFilter getFilter() {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("EVENT_BLE_DISABLED");
            intentFilter.addAction("EVENT_BLE_ENABLED");
            intentFilter.addAction("EVENT_NETWORK_ENABLED");
            intentFilter.addAction("EVENT_NETWORK_DISABLED");
            intentFilter.addAction("EVENT_BLE_DEVICE_READY");
            intentFilter.addAction("EVENT_DEVICE_FOUND");
            intentFilter.addAction("EVENT_RECEIVED_DATA_FROM_DEVICE");
            intentFilter.addAction("EVENT_RECEIVED_SESSIONS_FROM_DEVICE");
            intentFilter.addAction("EVENT_SUBMITTED_UNSUBMITTED_SESSIONS");

            return intentFilter;
        }

        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            Logger.d("EVENT", "" + pIntent.getAction());

            //and now handle all events in switch
            if (pIntent.getAction() == null) {
                return;
            }

            switch (pIntent.getAction()) {
                case "EVENT_BLE_ENABLED": // Also catches BLE_DISABLED Event for GUI update
                case "EVENT_BLE_DISABLED": {
                    updateServiceNotification();
                    break;
                }

                // A returning network triggers submission of every session not yet on the server.
                case "EVENT_NETWORK_ENABLED":
                    Calendar.getInstance().doSubmitAllUnsubmittedSessionsToServer();
                    break;

                case "EVENT_BLE_DEVICE_READY":
                case "EVENT_NETWORK_DISABLED":
                    break;

                // Builds the device from the scan result with its RSSI and advertised name and
                // passes it to onDeviceDiscovered, which stops the scan and connects shortly
                // after.
                case "EVENT_DEVICE_FOUND":
                    ScanResult lScanResult = pIntent.getParcelableExtra("EXTRA_SCAN_RESULT");

                    if (lScanResult != null) {
                        OvolaneBluetoothDevice lDevice = new OvolaneBluetoothDevice(lScanResult.getDevice());

                        lDevice.setRssi(lScanResult.getRssi());
                        lDevice.setName(lScanResult.getScanRecord().getDeviceName());

                        onDeviceDiscovered(lDevice);
                    } else {
                        Log.d(TAG, "RESULT == NULL");
                    }
                    break;

                // Routes characteristic data by UUID to the ID, settings or sessions handler; data
                // from any other characteristic is ignored.
                case "EVENT_RECEIVED_DATA_FROM_DEVICE":
                    String lUUID = pIntent.getStringExtra("EXTRA_UUID");
                    byte[] lData = pIntent.getByteArrayExtra("EXTRA_DATA");

                    Log.d(TAG, String.format("Bytes received from sensor %02d", lData.length));
                    Log.d(TAG, Util.bytesToHex(lData));

                    switch (lUUID) {
                        // device id characteristic
                        case UUIDs.DEVICE_ID_CHARACTERISTICS_ID: {
                            onDeviceIsSendingID(lData);
                            break;
                        }

                        // device presets characteristic
                        case UUIDs.BTP_SETTINGS_CHARACTERISTICS_ID: {
                            onDeviceIsSendingSettings(lData);
                            break;
                        }

                        // device sessions characteristic
                        case UUIDs.OL_SESSION_CHARACTERISTICS_ID: {
                            // remember the time of the last session delivery
                            mLastDeviceSessionDelivery = (int) (System.currentTimeMillis() / 1000);

                            onDeviceIsSendingSessions(lData);
                            break;
                        }

                        default:
                            break;
                    }

                    break;

                // A stored session is announced to the user and immediately triggers submission of
                // unsubmitted sessions to the server.
                case "EVENT_RECEIVED_SESSIONS_FROM_DEVICE": {
                    mLastDeviceSessionDelivery = (int) (System.currentTimeMillis() / 1000);

                    Session lSession = pIntent.getParcelableExtra("session");

                    doNotifyAboutNewSession(lSession);

                    Calendar.getInstance().doSubmitAllUnsubmittedSessionsToServer();

                    break;
                }

                // After a submission, the session the server confirmed is deleted locally, and
                // only then are sessions fetched from the server.
                case "EVENT_SUBMITTED_UNSUBMITTED_SESSIONS": {
                    Bundle data = pIntent.getExtras();
                    Service.this.onSubmittedAllUnsubmittedSessionsToServer(data);

                    Calendar.getInstance().doRetrieveSessionsFromServer();

                    break;
                }

                default:
                    break;
            }
        }
    }
}
