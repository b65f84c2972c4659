package com.brilezo.ovolane.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.brilezo.ovolane.types.UUIDs;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the BTP100 temperature sensor, a Bluetooth LE device, for the tests. It plays the
 * sensor on Robolectric's Bluetooth shadows: it advertises the ovolane service; offers the device
 * information and ovolane services; notifies its ID (a type byte, 8 serial characters and one more
 * byte) once the app subscribes to it; answers the settings read with its 20 settings bytes; once
 * the app subscribes to sessions, sends the sessions it recorded as one delivery (the 11-byte
 * delivery manifest, then each session's 14 header bytes, samples and a 0), split over 20-byte
 * notifications; records what the app writes, and applies written settings that carry the apply
 * command, then ends the link as it restarts logging.
 */
public class Btp100Sensor {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final int PACKET_SIZE = 20;
    private static final int CMD_APPLY_NEW_SETTINGS = 0x30;
    private static final int FIRMWARE = 0x4B;
    private static final int VOLTAGE = 700;

    public final BluetoothDevice device;
    /** The settings bytes, as the settings read answers them. */
    public final byte[] settings = new byte[20];
    /** The packets of the next delivery; a test may change them before the app subscribes. */
    public final List<byte[]> delivery = new ArrayList<>();
    /** The values the app wrote to the sensor's characteristics, in order. */
    public final List<byte[]> written = new ArrayList<>();
    /** When false, the sensor does not answer the subscription to its ID. */
    public boolean answersId = true;

    private final byte[] mId;
    private final int mClock;
    private final ByteArrayOutputStream mSessions = new ByteArrayOutputStream();
    private int mSessionCount;
    private final BluetoothGattCharacteristic mIdCharacteristic;
    private final BluetoothGattCharacteristic mSettingsCharacteristic;
    private final BluetoothGattCharacteristic mSessionCharacteristic;
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final Handler mRadio = new Handler(Looper.getMainLooper());
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;

    /**
     * @param pClock the sensor's own clock in seconds since power-up, which its times count in
     */
    public Btp100Sensor(String pMac, int pType, String pSerial, int pClock) {
        mClock = pClock;
        mId = (((char) pType) + pSerial + "\0").getBytes(StandardCharsets.ISO_8859_1);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pMac);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);

        settings[0] = (byte) pType;
        settings[1] = (byte) FIRMWARE;
        putShort(settings, 2, VOLTAGE);
        putInt(settings, 4, pClock);        // start of the current logging
        settings[10] = (byte) 0x85;         // sample interval: 5 minutes
        settings[11] = (byte) 0x85;         // log interval: 5 minutes
        putShort(settings, 12, 1104);       // lower threshold
        settings[14] = 1;                   // delivery attempts
        settings[15] = 1;                   // minimum sample count
        settings[16] = (byte) 255;          // maximum sample count

        BluetoothGattService lInfo = new BluetoothGattService(UUID.fromString(UUIDs.DEVICE_INFO_SERVICE_ID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mIdCharacteristic = characteristic(lInfo, UUIDs.DEVICE_ID_CHARACTERISTICS_ID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService lOvolane = new BluetoothGattService(UUID.fromString(UUIDs.OVOLANE_SERVICE_ID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mSettingsCharacteristic = characteristic(lOvolane, UUIDs.BTP_SETTINGS_CHARACTERISTICS_ID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        mSessionCharacteristic = characteristic(lOvolane, UUIDs.OL_SESSION_CHARACTERISTICS_ID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        mSettingsCharacteristic.setValue(settings);
        mServices.add(lInfo);
        mServices.add(lOvolane);
    }

    /**
     * Records a session that started pMinutesAgo before now, one sample byte per log interval;
     * sample bytes count in steps above the threshold's origin and must not be 0.
     */
    public void record(int pMinutesAgo, int... pSamples) {
        byte[] lHeader = Arrays.copyOfRange(settings, 4, 18);
        putInt(lHeader, 0, mClock - pMinutesAgo * 60);
        lHeader[13] = (byte) pSamples.length;
        mSessions.write(lHeader, 0, lHeader.length);
        for (int lSample : pSamples) {
            mSessions.write(lSample);
        }
        mSessions.write(0);
        mSessionCount++;

        byte[] lPayload = mSessions.toByteArray();
        byte[] lManifest = new byte[11];
        lManifest[0] = settings[0];
        lManifest[1] = settings[1];
        putShort(lManifest, 2, VOLTAGE);
        putInt(lManifest, 4, mClock);
        putShort(lManifest, 8, lManifest.length + lPayload.length);
        lManifest[10] = (byte) mSessionCount;

        byte[] lAll = new byte[lManifest.length + lPayload.length];
        System.arraycopy(lManifest, 0, lAll, 0, lManifest.length);
        System.arraycopy(lPayload, 0, lAll, lManifest.length, lPayload.length);
        delivery.clear();
        for (int i = 0; i < lAll.length; i += PACKET_SIZE) {
            delivery.add(Arrays.copyOfRange(lAll, i, Math.min(lAll.length, i + PACKET_SIZE)));
        }
    }

    /**
     * Advertises the ovolane service and the sensor's name; Bluetooth must be on.
     */
    public void advertise() {
        ByteArrayOutputStream lAdvert = new ByteArrayOutputStream();
        lAdvert.write(new byte[]{2, 0x01, 0x06}, 0, 3);                // flags
        lAdvert.write(17);
        lAdvert.write(0x07);                                            // complete 128-bit service UUIDs
        UUID lService = UUID.fromString(UUIDs.OVOLANE_SERVICE_ID);
        for (int i = 0; i < 8; i++) lAdvert.write((int) (lService.getLeastSignificantBits() >> (8 * i)));
        for (int i = 0; i < 8; i++) lAdvert.write((int) (lService.getMostSignificantBits() >> (8 * i)));
        byte[] lName = "BTP100".getBytes(StandardCharsets.US_ASCII);
        lAdvert.write(lName.length + 1);
        lAdvert.write(0x09);                                            // complete local name
        lAdvert.write(lName, 0, lName.length);

        ScanResult lResult = new ScanResult(device, ScanRecord.parseFromBytes(lAdvert.toByteArray()), -60, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(lResult);
    }

    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected();
    }

    /** The device answers the app's connect: it offers its services and accepts the link. */
    private void onConnect(BluetoothGatt pGatt) {
        mGatt = pGatt;
        ShadowBluetoothGatt lShadow = shadowOf(pGatt);
        for (BluetoothGattService lService : mServices) {
            lShadow.addDiscoverableService(lService);
        }
        lShadow.allowCharacteristicNotification(mIdCharacteristic);
        lShadow.allowCharacteristicNotification(mSessionCharacteristic);
        mApp = lShadow.getGattCallback();
        lShadow.setGattCallback(new Link());
        mRadio.post(() -> lShadow.notifyConnection(device.getAddress()));
    }

    private void notifyApp(BluetoothGattCharacteristic pCharacteristic, byte[] pValue) {
        mRadio.post(() -> {
            if (isConnected()) {
                mApp.onCharacteristicChanged(mGatt, pCharacteristic, pValue);
            }
        });
    }

    /** The sensor's side of the link: it passes each GATT event on to the app and acts on it. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt pGatt, int pStatus, int pNewState) {
            mApp.onConnectionStateChange(pGatt, pStatus, pNewState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt pGatt, int pStatus) {
            mApp.onServicesDiscovered(pGatt, pStatus);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt pGatt, BluetoothGattCharacteristic pCharacteristic, byte[] pValue, int pStatus) {
            mApp.onCharacteristicRead(pGatt, pCharacteristic, pValue, pStatus);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt pGatt, BluetoothGattCharacteristic pCharacteristic, int pStatus) {
            byte[] lValue = pCharacteristic.getValue().clone();
            written.add(lValue);
            mApp.onCharacteristicWrite(pGatt, pCharacteristic, pStatus);

            if (pCharacteristic == mSettingsCharacteristic && (lValue[19] & 0xFF) == CMD_APPLY_NEW_SETTINGS) {
                System.arraycopy(lValue, 4, settings, 4, 15);
                mSettingsCharacteristic.setValue(settings);
                mRadio.post(() -> shadowOf(mGatt).notifyDisconnection(device.getAddress()));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt pGatt, BluetoothGattDescriptor pDescriptor, int pStatus) {
            mApp.onDescriptorWrite(pGatt, pDescriptor, pStatus);

            if (!CCCD.equals(pDescriptor.getUuid()) || pDescriptor.getValue()[0] != 1) {
                return;
            }
            if (pDescriptor.getCharacteristic() == mIdCharacteristic && answersId) {
                notifyApp(mIdCharacteristic, mId);
            } else if (pDescriptor.getCharacteristic() == mSessionCharacteristic) {
                for (byte[] lPacket : delivery) {
                    notifyApp(mSessionCharacteristic, lPacket);
                }
                delivery.clear();
                mSessions.reset();
                mSessionCount = 0;
            }
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService pService, String pUuid, int pProperties) {
        BluetoothGattCharacteristic lCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(pUuid), pProperties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        lCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        pService.addCharacteristic(lCharacteristic);
        return lCharacteristic;
    }

    private static void putShort(byte[] pBytes, int pAt, int pValue) {
        pBytes[pAt] = (byte) pValue;
        pBytes[pAt + 1] = (byte) (pValue >> 8);
    }

    private static void putInt(byte[] pBytes, int pAt, int pValue) {
        putShort(pBytes, pAt, pValue);
        putShort(pBytes, pAt + 2, pValue >> 16);
    }
}
