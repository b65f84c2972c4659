/*
 * Sends the start action to the sensor service through startForegroundService, which on newer
 * Android requires the service to go foreground promptly.
 */
package com.brilezo.ovolane.ble;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

/**
 * Starts the sensor service in the foreground.
 */
public class ServiceManager {

    public void startService(Context pContext) {
        Intent lIntent = new Intent(pContext, Service.class);
        lIntent.setAction(Service.ACTION_SERVICE_START);

        ContextCompat.startForegroundService(pContext, lIntent);
    }
}
