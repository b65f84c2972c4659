/*
 * Writes each message to the Android log and also queues it through LogService for remote sending.
 * d, i, w and e prefix the remote tag with a level letter, while h1 and h2 keep the tag and pad
 * the text into a header line. The class also requests the remote logging settings through
 * NetworkHelper and, when handed the reply, sets the three permissions that LogService.shouldLog
 * reads.
 */
package com.brilezo.ovolane.logging;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.brilezo.ovolane.OvolaneApplication;
import com.brilezo.ovolane.Util;
import com.brilezo.ovolane.network.NetworkHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;

public class Logger
{
    /**
     * Single instance, used so the static updateRemoteLogPermission can call the instance method.
     */
    private static final Logger logger = new Logger();

    // flag masks applied to the log settings received from the server
    private static final byte    BT_LOG_ACTIVE       =   1;
    private static final byte    LOG_ALL_SESSIONS    =   2;
    private static final byte    BT_LOG_LTE_ACTIVE   =   5;


    private String device = null, serial = null;

    private static int counter = 0;

    public static void h1(String tag, String msg) {
        // Pads the message with '=' up to 80 characters. A 75-character message gets 5, and one of
        // 80 or more gets none.
        msg += "================================================================================".substring(0,Math.max(0, 80-msg.length()));
        Log.i(tag, msg);
        LogService.log(OvolaneApplication.getInstance(), tag, msg);
    }

    public static void h2(String tag, String msg) {
        msg += "--------------------------------------------------------------------------------".substring(0,Math.max(0, 80-msg.length()));
        Log.i(tag, msg);
        LogService.log(OvolaneApplication.getInstance(), tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        LogService.log(OvolaneApplication.getInstance(), "D:"+tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        LogService.log(OvolaneApplication.getInstance(), "I:"+tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        LogService.log(OvolaneApplication.getInstance(), "W:"+tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        LogService.log(OvolaneApplication.getInstance(), "E:"+tag, msg);
    }

    public static void e(String tag, String msg, final Throwable tr) {
        Log.e(tag, msg, tr);
        StringWriter writer = new StringWriter();
        tr.printStackTrace(new PrintWriter(writer));
        // The stack trace is appended between marker lines for the remote copy only; the Android
        // log gets the throwable itself.
        msg+="\n============================= STACKTRACE ====================\n"+writer.toString()+"\n==========================END STACKTRACE ====================\n";
        LogService.log(OvolaneApplication.getInstance(), "E:"+tag, msg);
    }


    private void _updateRemoteLogPermission()
    {
        final SharedPreferences sharedPreferences =
                OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();
        // A missing user id is passed on as null.
        String uuid = sharedPreferences.getString("USER_ID", null);
        OvolaneApplication.getNetworkHelper().fetchLogSettings(uuid);
    }



    /**
     * Reads the response under NetworkHelper.RESPONSE_KEY, in the shape fetchLogSettings
     * broadcasts; without a response nothing changes.
     */
    public static void onRetrieveRemoteLogPermissionUpdate(final Bundle bundle)
    {
        String response = bundle.getString(NetworkHelper.RESPONSE_KEY);

        if(response !=null){
            String[] parts = response.split("&");
            if(parts[0]!=null) {
                // Only the first name=value pair is used, and its value must be a decimal integer
                // or parseInt throws.
                String[] flags = parts[0].split("=");
                if (flags.length>1) {
                    int lg = Integer.parseInt(flags[1]);

                    // ByteBuffer writes big-endian, so bytes[3] is the lowest byte. For 6 that
                    // byte is 0x06: 6&5 is 4, so LTE logging is off; 6&2 is 2, so logging all
                    // sessions is on; 6&1 is 0, so activity logging is off.
                    byte[] bytes = ByteBuffer.allocate(4).putInt(lg).array();
                    d("Logger", "[-] NetLog: "+ Util.bytesToHex(bytes));

                    OvolaneApplication.getInstance().getPermissions().setLogBluetoothLTEActivity((bytes[3] & BT_LOG_LTE_ACTIVE) == BT_LOG_LTE_ACTIVE);
                    OvolaneApplication.getInstance().getPermissions().setLogAllSessionsToServer(      (bytes[3]   & LOG_ALL_SESSIONS)  == LOG_ALL_SESSIONS);
                    OvolaneApplication.getInstance().getPermissions().setLogBluetoothActivity(        (bytes[3]  & BT_LOG_ACTIVE) == BT_LOG_ACTIVE);

                }
            }
        }
    }


    public static void updateRemoteLogPermission(){
        logger._updateRemoteLogPermission();
    }
}
