package com.brilezo.ovolane.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brilezo.ovolane.Util;

/**
 * Tells the service when location is switched on or off. The providers-changed broadcast comes
 * for every provider, so only a change of the overall state is passed on.
 */
public class GPSStateReceiver extends BroadcastReceiver {

    private final Service mService;
    private boolean mOn;

    public GPSStateReceiver(Service pService) {
        mService = pService;
        // The state is read at construction, so the first broadcast only passes on a real change.
        mOn = Util.isLocationEnabled(pService);
    }

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        boolean lOn = Util.isLocationEnabled(pContext);

        // Example: network location turning off while GPS stays on leaves the overall state on, so
        // nothing is reported.
        if (lOn == mOn) {
            return;
        }

        mOn = lOn;

        if (mOn) {
            mService.onLocationEnabled();
        } else {
            mService.onLocationDisabled();
        }
    }

    public boolean isOn() {
        return mOn;
    }
}
