package com.brilezo.ovolane.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;

/**
 * When the device leaves idle (doze) mode, asks the service to scan for the sensor again.
 */
public class IdleStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        PowerManager lPowerManager = (PowerManager) pContext.getSystemService(Context.POWER_SERVICE);

        // Entering idle is ignored, and so is a missing power service.
        if (lPowerManager != null && !lPowerManager.isDeviceIdleMode()) {
            Intent lIntent = new Intent(pContext, Service.class);
            lIntent.setAction(Service.ACTION_SCAN_OR_CONNECT);

            // A foreground start, because a plain start from the background can be refused. The
            // service must then call startForeground soon.
            ContextCompat.startForegroundService(pContext, lIntent);
        }
    }
}
