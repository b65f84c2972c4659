/*
 * Maps adapter state-change broadcasts onto the service: only the final on and off states call it,
 * so turning on and turning off pass silently.
 */
package com.brilezo.ovolane.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brilezo.ovolane.Util;

/**
 * Tells the service when Bluetooth is switched on or off.
 */
public class BLEStateReceiver extends BroadcastReceiver {

    private final Service mService;

    public BLEStateReceiver(Service pService) {
        mService = pService;
    }

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        // A missing extra reads as ERROR, which matches neither branch.
        int lState = pIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

        if (lState == BluetoothAdapter.STATE_ON) {
            mService.onBluetoothEnabled();
        } else if (lState == BluetoothAdapter.STATE_OFF) {
            mService.onBluetoothDisabled();
        }
    }

    public boolean isOn() {
        return Util.isBleEnabled();
    }

    public int getState() {
        BluetoothAdapter lAdapter = BluetoothAdapter.getDefaultAdapter();

        // With no Bluetooth adapter on the device, the state reads as off.
        return lAdapter == null ? BluetoothAdapter.STATE_OFF : lAdapter.getState();
    }
}
