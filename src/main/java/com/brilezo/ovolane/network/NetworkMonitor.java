/*
 * Turns a system connectivity broadcast into one of two local broadcasts, EVENT_NETWORK_ENABLED or
 * EVENT_NETWORK_DISABLED, for other components listening through LocalBroadcastManager. It checks
 * only the currently active network, whatever the received intent contains.
 */
package com.brilezo.ovolane.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brilezo.ovolane.OvolaneApplication;

public class NetworkMonitor extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network counts as disconnected, as does one that exists but is not yet
        // connected.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if(isConnected)
        {
            Log.d("NetworkMonitor", "Network connected");
            final Intent networkIntent = new Intent("EVENT_NETWORK_ENABLED");
            LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(networkIntent);
        }
        else
        {
            Log.d("NetworkMonitor", "Network disconnected");
            final Intent networkIntent = new Intent("EVENT_NETWORK_DISABLED");
            LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(networkIntent);
        }
    }
}
