/*
 * Sends log lines to the server in the background. Logger calls log(), which packs a tag and
 * message into an intent and queues it as work under one fixed job id. onHandleWork unpacks them,
 * and netLog formats a single line and passes it to NetworkHelper.sendLog with the device model
 * and serial read from shared preferences at construction. Sending happens only when shouldLog
 * allows it, based on the stored permissions and the network type.
 */
package com.brilezo.ovolane.logging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.brilezo.ovolane.AppPermissions;
import com.brilezo.ovolane.OvolaneApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LogService extends JobIntentService{

    private static final int JOB_ID = 3010;

    /**
     * Static, so it is shared by every instance and incremented once per formatted line; it counts
     * the lines formatted since the process started.
     */
    private static int counter = 0;
    private static final String TAG = "LogService";

    private static final String TAG_KEY = "TAG_KEY";
    private static final String MESSAGE_KEY = "MESSAGE_KEY";

    private String device = null, serial = null;

    public LogService() {
        final SharedPreferences sharedPreferences =
                OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();
        device = sharedPreferences.getString("DEVICE_MODEL_STRING", "");
        serial = sharedPreferences.getString("OVOLANE_SN", "");
    }



    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent without extras is dropped without sending anything.
        if(extras == null) {
            return;
        }
        netLog(
                extras.getString(TAG_KEY),
                extras.getString(MESSAGE_KEY)
        );
    }

    public static void log(Context context, String tag, String message) {
        Intent intent = new Intent(context, LogService.class);
        intent.putExtra(TAG_KEY, tag);
        intent.putExtra(MESSAGE_KEY, message);

        LogService.enqueueWork(context, LogService.class, JOB_ID, intent);
    }


    void netLog(String tag, String msg) {
        if(shouldLog()) {   // only when remote logging is permitted
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                String date = f.format(Calendar.getInstance().getTime());

                // Line breaks are removed so each entry is one line, and a multi-line stack trace
                // arrives joined without separators. With counter at 41 and tag "D:Networking",
                // the line reads "[<date> 00042][D:Networking   ] text", with the tag padded or
                // cut to 15 characters.
                msg = msg.replaceAll("[\\r\\n]+", "");
                String message = String.format(
                        Locale.getDefault(),
                        "[%s %05d][%-15s] %s\n",
                        date, ++counter,
                        tag.substring(0, tag.length() < 15 ? tag.length() : 15),
                        msg
                );
                OvolaneApplication.getNetworkHelper().sendLog(
                        device,
                        serial,
                        message
                        );
            } catch (Exception e) {
                // Any failure, including a null tag or message, ends here and the entry is not
                // sent; only this note reaches the local log.
                Log.e("Logger", "can't send log");
            }
        }
    }

    public boolean shouldLog(){

        AppPermissions permissions = OvolaneApplication.getInstance().getPermissions();

        // Plain activity logging also needs Wi-Fi, while the LTE permission allows sending on any
        // connection.
        if(isWifi()&&permissions.logBluetoothActivity())
            return true;
        if(permissions.logBluetoothLTEActivity())
            return true;
        return false;
    }

    public boolean isWifi() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
