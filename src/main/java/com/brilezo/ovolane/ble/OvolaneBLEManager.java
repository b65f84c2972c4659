/*
 * Holds the three characteristics found during service discovery and drives them through the
 * library's request queue: initialize subscribes to the device ID, and the public methods drop
 * that subscription, turn on session notifications, read settings and write presets. Every answer,
 * notification or read, goes through broadcastFrom, which tags the raw bytes with the
 * characteristic's upper-case UUID so a receiver can tell the sources apart. The references are
 * cleared when the services are invalidated, so they hold only between discovery and
 * disconnection.
 */
package com.brilezo.ovolane.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.brilezo.ovolane.DeviceSettings;
import com.brilezo.ovolane.OvolaneApplication;
import com.brilezo.ovolane.types.UUIDs;

import java.util.Locale;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;

/**
 * The GATT link to the sensor. The service gets the connection events as the manager's
 * callbacks; every value the sensor sends is broadcast as EVENT_RECEIVED_DATA_FROM_DEVICE.
 */
public class OvolaneBLEManager extends BleManager {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private BluetoothGattCharacteristic mDeviceIdCharacteristic;
    private BluetoothGattCharacteristic mSettingsCharacteristic;
    private BluetoothGattCharacteristic mSessionCharacteristic;

    public OvolaneBLEManager(Service pService) {
        super(pService);

        // The service receives the connection callbacks, so it must implement the library's
        // callback interface.
        setGattCallbacks(pService);
    }

    @Override
    protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt pGatt) {
        BluetoothGattService lInfoService = pGatt.getService(UUID.fromString(UUIDs.DEVICE_INFO_SERVICE_ID));
        BluetoothGattService lOvolaneService = pGatt.getService(UUID.fromString(UUIDs.OVOLANE_SERVICE_ID));

        if (lInfoService == null || lOvolaneService == null) {
            return false;
        }

        mDeviceIdCharacteristic = lInfoService.getCharacteristic(UUID.fromString(UUIDs.DEVICE_ID_CHARACTERISTICS_ID));
        mSettingsCharacteristic = lOvolaneService.getCharacteristic(UUID.fromString(UUIDs.BTP_SETTINGS_CHARACTERISTICS_ID));
        mSessionCharacteristic = lOvolaneService.getCharacteristic(UUID.fromString(UUIDs.OL_SESSION_CHARACTERISTICS_ID));

        // Both services and all three characteristics must be present; a sensor that lacks any of
        // them is rejected as unsupported.
        return mDeviceIdCharacteristic != null && mSettingsCharacteristic != null && mSessionCharacteristic != null;
    }

    /**
     * The sensor answers the subscription to its ID characteristic with its ID, which starts the
     * service's ID flow.
     */
    @Override
    protected void initialize() {
        setNotificationCallback(mDeviceIdCharacteristic).with(broadcastFrom(mDeviceIdCharacteristic));
        // The session callback is set up now, but no session notifications arrive until
        // subscribeToSessions enables them.
        setNotificationCallback(mSessionCharacteristic).with(broadcastFrom(mSessionCharacteristic));

        enableNotifications(mDeviceIdCharacteristic).enqueue();
    }

    @Override
    protected void onServicesInvalidated() {
        mDeviceIdCharacteristic = null;
        mSettingsCharacteristic = null;
        mSessionCharacteristic = null;
    }

    public void requestSettings() {
        readCharacteristic(mSettingsCharacteristic).with(broadcastFrom(mSettingsCharacteristic)).enqueue();
    }

    public void unsubscribeFromDeviceId() {
        // ble 2.6.1's disableNotifications writes the enable value on Android 13 and later, so the
        // descriptor is written with the disable value here.
        writeDescriptor(mDeviceIdCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE).enqueue();
    }

    public void subscribeToSessions() {
        enableNotifications(mSessionCharacteristic).enqueue();
    }

    public void sendDevicePresets(DeviceSettings pDeviceSettings) {
        // WRITE_TYPE_DEFAULT asks for a write with response, so the queue waits for the sensor to
        // confirm before the next request.
        writeCharacteristic(mSettingsCharacteristic, pDeviceSettings.toByteArray(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).enqueue();
    }

    private DataReceivedCallback broadcastFrom(final BluetoothGattCharacteristic pCharacteristic) {
        // The UUID string is made once here, upper-cased with Locale.US so it does not depend on
        // the device's language; the characteristic must already be non-null.
        final String lUuid = pCharacteristic.getUuid().toString().toUpperCase(Locale.US);

        return (device, data) -> {
            Intent lIntent = new Intent("EVENT_RECEIVED_DATA_FROM_DEVICE");
            lIntent.putExtra("EXTRA_UUID", lUuid);
            lIntent.putExtra("EXTRA_DATA", data.getValue());

            LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(lIntent);
        };
    }
}
