package com.brilezo.ovolane.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A found sensor: the Bluetooth device with the name and signal strength of its advertisement.
 */
public class OvolaneBluetoothDevice {

    private final BluetoothDevice mDevice;
    /**
     * The name stays null and the RSSI stays 0 until the setters are called.
     */
    private String mName;
    private int mRssi;

    public OvolaneBluetoothDevice(BluetoothDevice pDevice) {
        mDevice = pDevice;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public String getAddress() {
        // The address comes from the device, so the device must not be null.
        return mDevice.getAddress();
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int pRssi) {
        mRssi = pRssi;
    }
}
