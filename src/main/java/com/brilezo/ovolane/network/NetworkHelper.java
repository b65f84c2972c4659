/*
 * Sends form-encoded POST requests to scripts under OVOLANE_HOST through one Volley queue and
 * reports each outcome as a local broadcast. Every public method builds an intent with a fixed
 * action and queues a StringRequest whose getParams supplies the form fields. On success the
 * URL-decoded reply goes under RESPONSE_KEY; on failure NETWORK_EXCEPTION_KEY is set to true;
 * either way the intent is broadcast through LocalBroadcastManager. Callers get no return value
 * and must register a receiver for the action to see the result.
 */
package com.brilezo.ovolane.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brilezo.ovolane.OvolaneApplication;
import com.brilezo.ovolane.Util;
import com.brilezo.ovolane.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class NetworkHelper
{
    /**
     * Extra keys placed in the broadcast intents; receivers read results under these names.
     */
    public static final String RESPONSE_KEY = "RESPONSE_KEY";
    public static final String UUID_KEY = "UUID_KEY";
    public static final String EMAIL_KEY = "EMAIL_KEY";
    public static final String PREVIOUS_PIN_KEY = "PREVIOUS_PIN_KEY";
    public static final String NETWORK_EXCEPTION_KEY = "NETWORK_EXCEPTION_KEY";
    public static final String FLAG_KEY = "FLAG_KEY";
    public static final String SESSION_STRING_KEY = "SESSION_STRING_KEY";
    public static final String TAG = "Networking";

    /**
     * Every request of this helper goes through this one queue.
     */
    private RequestQueue mRequestQueue;

    /**
     * Taken from the system property ovolane.host when set. Script names are appended directly, so
     * the value must end with a slash.
     */
    public static final String OVOLANE_HOST = System.getProperty("ovolane.host", "https://www.sensorhost.example/bin/sensor/");

    /**
     * Script names appended to OVOLANE_HOST to form each request URL.
     */
    public static final String SENSOR_FOR_UUID_PHP = "jsonSensor4uuid.php",
                SENSOR_FOR_SN_PHP = "jsonSensor4OvolaneSN.php",
                CHECK_SESSION_PHP = "checkSession.php",
                ADD_SESSION_PHP = "addSession.php",
                SUBMIT_ALL_REPORTS_PHP = "updateDayReports.php",
                ADD_LOG_ENTRY_PHP = "log.php",
                SESSIONS_OF_USER_PHP = "sessionsOfUser.php",
                CHECK_LOG_PHP = "log4user.php",
                LATEST_FIRMWARE_VERSION_PHP = "latestFirmwareVersionForDeviceType.php";


    public NetworkHelper(final Context applicationContext)
    {
        // Volley.newRequestQueue also starts the queue, so requests can be added right after
        // construction.
        mRequestQueue = Volley.newRequestQueue(applicationContext);
    }


    /**
     * Posts the user id as uuid to the log settings script; the reply is broadcast as
     * EVENT_RETRIEVED_NET_LOG_PERMISSION, the bundle shape
     * Logger.onRetrieveRemoteLogPermissionUpdate reads.
     */
    public void fetchLogSettings(final String uuid)
    {
        Logger.d(TAG, "fetch LogSettings");
        // The same intent serves both listeners; Volley calls only one of them per request.
        final Intent intent = new Intent();
        intent.setAction("EVENT_RETRIEVED_NET_LOG_PERMISSION");
        final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                OVOLANE_HOST + CHECK_LOG_PHP,
            response -> {
                Logger.d(TAG, "fetched LogSettings");
                intent.putExtra(RESPONSE_KEY, Util.urldecode(response));
                LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
            },
            error -> {
                intent.putExtra(NETWORK_EXCEPTION_KEY, true);
                LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
            }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map params = new HashMap<String, String>();
                params.put("uuid",uuid);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * Asks for the stored user's sessions, sending latestSessionId as text (17 becomes "17"); a
     * missing user id is sent as an empty string.
     */
    public void fetchSessions(int latestSessionId)
    {
        Logger.d(TAG, "fetch Sessions");
        final String user_id = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences().getString("USER_ID", "");
        final String latestSession = Integer.toString(latestSessionId);
        final Intent intent = new Intent();
        intent.setAction("EVENT_RETRIEVED_SESSIONS_FROM_SERVER");
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, OVOLANE_HOST + SESSIONS_OF_USER_PHP,
            response -> {
                Logger.d(TAG, "fetched Sessions");
                intent.putExtra(RESPONSE_KEY, Util.urldecode(response));
                LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
            },
            error -> {
                intent.putExtra(NETWORK_EXCEPTION_KEY, true);
                LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
            }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map params = new HashMap<String, String>();
                params.put("user_id",user_id);
                params.put("latestSession",latestSession);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * previousPin is not sent to the server; it only travels back in the success broadcast,
     * alongside the uuid and email.
     */
    public void fetchSensorForUUID(final String uuid, final String pin, final String previousPin, final String email){
        Logger.d(TAG, "fetch Sensor for uuid");
        final Intent intent = new Intent();
        // Shares its action with fetchSensorForSN, so receivers can tell the replies apart only by
        // the UUID_KEY, PREVIOUS_PIN_KEY and EMAIL_KEY extras this method adds.
        intent.setAction("EVENT_RETRIEVED_SN_FOR_SENSOR");
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, OVOLANE_HOST + SENSOR_FOR_UUID_PHP,
            response -> {
                Logger.d(TAG, "fetched Sensor for uuid");
                // Newlines are stripped before decoding, and the raw reply goes to the Android log
                // only, not through Logger.
                response = response.replaceAll("\n", "");
                Log.d(TAG,"RESPONSE:"+response);
                intent.putExtra(UUID_KEY, uuid);
                intent.putExtra(PREVIOUS_PIN_KEY, previousPin);
                intent.putExtra(EMAIL_KEY, email);
                intent.putExtra(RESPONSE_KEY, Util.urldecode(response));
                LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
            },
            error -> {
                intent.putExtra(NETWORK_EXCEPTION_KEY, true);
                LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
            }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map params = new HashMap<String, String>();
                params.put("uuid",uuid);
                params.put("pin", pin);
                params.put("email", email);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * Looks up the sensor by serial number; the reply carries only the response.
     */
    public void fetchSensorForSN(final String sn) {
        Logger.d(TAG, "fetch Sensor for sn");
        final Intent intent = new Intent();
        intent.setAction("EVENT_RETRIEVED_SN_FOR_SENSOR");
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, OVOLANE_HOST + SENSOR_FOR_SN_PHP,
            response -> {
                Logger.d(TAG, "fetched Sensor for sn");
                intent.putExtra(RESPONSE_KEY, Util.urldecode(response));
                LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
            },
            error -> {
                intent.putExtra(NETWORK_EXCEPTION_KEY, true);
                LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
            }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map params = new HashMap<String, String>();
                params.put("sn",sn);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * Sends each session to the add script, without a table field.
     */
    public void sendAddSession(final String[] sessions){
        sendSession(sessions, null, false);
    }

    /**
     * Sends each session to the check script, adding the given table name as a field.
     */
    public void sendLogSession(final String[] sessions, String table){
        sendSession(sessions, table, true);
    }

    /**
     * Posts one formatted log line with the device model and serial. It calls no Logger method
     * itself, so sending an entry queues no further log work.
     */
    public void sendLog(final String device, final String sn, final String log) {
        final Intent intent = new Intent();
        intent.setAction("EVENT_RETRIEVED_BT_LOG");
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, OVOLANE_HOST + ADD_LOG_ENTRY_PHP,
            response -> {
                intent.putExtra(RESPONSE_KEY, Util.urldecode(response));
                LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
            },
            error -> {
                intent.putExtra(NETWORK_EXCEPTION_KEY, true);
                LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
            }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app_device", device);
                params.put("sn", sn);
                params.put("log", log);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * Submits the day reports string for the stored user; the reply is broadcast as
     * EVENT_SUBMITTED_DAYREPORTS.
     */
    public void sendDayReports(final String dayReports) {
        Logger.d(TAG, "send DayReports");
        final SharedPreferences sharedPreferences =
                OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();
        final String uuid = sharedPreferences.getString("USER_ID", "");
        String userPin = sharedPreferences.getString("USER_PIN", "");
        // Without a stored user pin, the pass key from its 15th character on is sent as pin; a
        // shorter or missing pass key sends an empty pin.
        String passKey = sharedPreferences.getString("PASS_KEY", "");
        // For example, a 20-character pass key sends its last 6 characters, and a 10-character one
        // sends an empty pin.
        final String pin = userPin.length() == 0 ? passKey.substring(Math.min(14, passKey.length())) : userPin;
        final Intent intent = new Intent();
        intent.setAction("EVENT_SUBMITTED_DAYREPORTS");
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, OVOLANE_HOST + SUBMIT_ALL_REPORTS_PHP,
                response -> {
                    Logger.d(TAG, "sent DayReports");
                    intent.putExtra(RESPONSE_KEY, Util.urldecode(response));
                    LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
                },
        error -> {
            intent.putExtra(NETWORK_EXCEPTION_KEY, true);
            LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
        }
    ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uuid",uuid);
                params.put("pin", pin);
                params.put("reports", dayReports);
                return params;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    /**
     * Queues one request per non-empty session string; empty strings send nothing. Preferences are
     * read once here, so all requests from one call carry the same stored values.
     */
    private void sendSession(final String[] sessions, final String table, final boolean checkOnly){
        Logger.d(TAG, "send Sessions");

        final SharedPreferences sharedPreferences =
                OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();
        final String sn = sharedPreferences.getString("OVOLANE_SN", "");
        final String user_id = sharedPreferences.getString("USER_ID", "");
        final String user_pin = sharedPreferences.getString("USER_PIN", "");

        final String app_version = sharedPreferences.getString("OVOLANE_APP_VERSION", "");
        final String app_device = sharedPreferences.getString("DEVICE_MODEL_STRING", "");
        final String app_os = sharedPreferences.getString("OS_VERSION", "");
        for(final String sessionString : sessions){
            Logger.d(TAG, "send Session");
            if(sessionString.length()>0) {
                // One intent per request, so each reply is broadcast with its own session string.
                final Intent intent = new Intent();
                intent.setAction("EVENT_SUBMITTED_UNSUBMITTED_SESSIONS");
                final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                        OVOLANE_HOST + (checkOnly ? CHECK_SESSION_PHP : ADD_SESSION_PHP),
                        response -> {
                            Logger.d(TAG, "sent Session");
                            intent.putExtra(RESPONSE_KEY, Util.urldecode(response));
                            intent.putExtra(SESSION_STRING_KEY, sessionString);
                            LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
                        },
                        error -> {
                            // The error broadcast carries no session string, unlike the success
                            // one.
                            intent.putExtra(NETWORK_EXCEPTION_KEY, true);
                            LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        // A session string in query form such as a=1&b=2 is parsed by prefixing
                        // '?'; for a repeated name only its first value is kept.
                        final Uri uri = Uri.parse(new StringBuilder("?").append(sessionString).toString());
                        Map<String, String> params = new HashMap<String, String>();
                        for (String parameter : uri.getQueryParameterNames()) {
                            params.put(parameter, uri.getQueryParameter(parameter));

                        }

                        // Stored values are put after the parsed ones and replace any field of the
                        // same name; a session string containing sn=X is sent with the stored
                        // serial instead.
                        params.put("sn", sn);
                        params.put("user_id", user_id);
                        params.put("user_pin", user_pin);
                        params.put("app_version", app_version);
                        params.put("app_device", app_device);
                        params.put("app_os", app_os);
                        if(table != null){
                            params.put("table", table);
                        }
                            return params;
                    }
                };
                mRequestQueue.add(stringRequest);
            }
        }
    }

}
