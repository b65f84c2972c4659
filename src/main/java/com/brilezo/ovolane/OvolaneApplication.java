/*
 * Holds process-wide state for the app. onCreate stores the instance in a static field for the
 * static getters, then opens the preferences session, loads permission flags, starts a daily timer
 * and records version and device details. The database helper and session handler are created on
 * first request. Helpers play sounds from assets, check orientation, network and registration, and
 * turn a raw battery reading into the percentage string the options list shows.
 */
package com.brilezo.ovolane;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.brilezo.ovolane.network.NetworkHelper;
import com.brilezo.ovolane.persistance.DBHelper;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class OvolaneApplication extends Application {

  private static final int sDebuggingLevel = 0;  // 0 = Off, 1 = On

  public static boolean serviceDialogAlreadyShown = false;

  private AppState mState = new AppState();

  /**
   * Assigned in onCreate; every static getter here reads through it.
   */
  private static OvolaneApplication sInstance;
  private SessionHandler mSessionHandler;
  private boolean mServiceIsRunning;
  private DBHelper mDBHelper;
  private NetworkHelper mNetworkHelper;
  public MediaPlayer mMediaPlayer;
  private AppPermissions mPermissions;

  public static int getDebuggingLevel() {return sDebuggingLevel;}

  public static AppState getState() {
    return OvolaneApplication.getInstance().mState;
  }

  public static OvolaneApplication getInstance() {
    return sInstance;
  }

  public static NetworkHelper getNetworkHelper() { return OvolaneApplication.getInstance().mNetworkHelper;}

  /**
   * Each call releases any player already held and returns a new one, so a player from an earlier
   * call must not be used afterwards.
   */
  public static MediaPlayer getMediaPlayer() {
    if(OvolaneApplication.getInstance().mMediaPlayer != null) {
      OvolaneApplication.getInstance().mMediaPlayer.release();
      OvolaneApplication.getInstance().mMediaPlayer = null;
    }
    OvolaneApplication.getInstance().mMediaPlayer = new MediaPlayer();
    return OvolaneApplication.getInstance().mMediaPlayer;
  }

  public AppPermissions getPermissions() {
    return mPermissions;
  }

  public SessionHandler getSessionHandler() {
    if(mSessionHandler == null)
      mSessionHandler = new SessionHandler(getSharedPreferences("OvolanePreferences", Context.MODE_PRIVATE));
    return mSessionHandler;
  }

  public DBHelper getDBHelper() {
    if(mDBHelper == null)
      mDBHelper = new DBHelper(this);
    return mDBHelper;
  }

  public SQLiteDatabase getWritableDatabase() {
    return getDBHelper().getWritableDatabase();
  }

  public SQLiteDatabase getReadableDatabase() {
    return getDBHelper().getReadableDatabase();
  }

  public static void doPlaySound(Context context, String fileName) {
    try {
      // get the mMediaPlayer to play the audio
      MediaPlayer mp = OvolaneApplication.getMediaPlayer();
      if(mp != null && mp.isPlaying()) return;  // Currently playing - avoid the mp.setData... to avoid IllegalStateException

      // Opens "sound/<fileName>.m4a" from the assets; open and playback failures are caught and
      // printed, not thrown.
      AssetFileDescriptor afd = context.getAssets().openFd("sound/" + fileName + ".m4a");
      mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

      afd.close();

      mp.prepare();
      mp.setVolume(1f, 1f);
      mp.setLooping(false);
      mp.start();

    } catch (IOException | IllegalStateException e) {
      e.printStackTrace();
    }
  }

  public boolean isPortrait() {
    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
  }

  public boolean isLandscape() {
    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  public boolean isRegistered() {
    final SharedPreferences prefs = getSessionHandler().getSharedPreferences();
    // Registered means a stored serial of exactly eight characters.
    return (prefs.contains("OVOLANE_SN") && prefs.getString("OVOLANE_SN", "").length() == 8);
  }

  public boolean isServiceRunning(){return mServiceIsRunning;}

  public boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    // Only Wi-Fi and mobile connections count as online.
    return netInfo != null
            && netInfo.isConnected()
            && (netInfo.getType() == ConnectivityManager.TYPE_WIFI ||
            netInfo.getType() == ConnectivityManager.TYPE_MOBILE);
  }

  protected void doInitializeInstance() {
    // Open session
    getSessionHandler().getSharedPreferences();
    // A built-in default is used when no flags are stored.
    updatePermissions(getSessionHandler().getSharedPreferences().getInt("PREFS_APP_PERMISSIONS", 7829361));
    doStartUpdateTimer();
  }

  void doStartUpdateTimer() {
    Timer timer = new Timer();
    // Runs on the Timer's thread, first just after the coming local midnight, then every 86400000
    // ms, each run timed from the actual start of the one before; it broadcasts
    // EVENT_NEW_DAY_STARTED locally.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        Intent intent = new Intent("EVENT_NEW_DAY_STARTED");
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
      }
    }, getMidnight(), MyGregorianCalendar.ONE_DAY * 1000);
  }

  Date getMidnight() {
    Date date = new Date();
    java.util.Calendar c = new GregorianCalendar();
    c.setTime(date);
    // Moves to tomorrow, so the result is always tomorrow at 00:00:01 local time, never a time
    // already passed today.
    c.add(java.util.Calendar.DAY_OF_MONTH, 1);
    c.set(java.util.Calendar.HOUR_OF_DAY, 0);
    c.set(java.util.Calendar.MINUTE, 0);
    c.set(java.util.Calendar.SECOND, 1);
    c.set(java.util.Calendar.MILLISECOND, 0);
    c.setTimeZone(TimeZone.getDefault());

    return c.getTime();
  }

  public void updatePermissions(int flags) {
    mPermissions = new AppPermissions(flags);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Must precede doInitializeInstance, which reaches the app through getInstance.
    sInstance = this;
    mNetworkHelper = new NetworkHelper(this);
    OvolaneApplication.getInstance().doInitializeInstance();

    doUpdateAppVersionAndModel();
  }

  private void doUpdateAppVersionAndModel() {
    String android_version = "" + Build.VERSION.SDK_INT;
    String device_model = Build.MODEL;

    SharedPreferences.Editor editor = getInstance().getSessionHandler().getSharedPreferences().edit();
    // Rewritten on every launch; OptionsAdapter shows this key.
    editor.putString("OVOLANE_APP_VERSION", "1.1.9 (52)");
    editor.putString("DEVICE_MODEL_STRING", device_model);
    editor.putString("OS_VERSION", android_version);
    editor.apply();
  }

  void setBatteryCondition(int batteryVoltage) {
    SharedPreferences prefs = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();

    int voltageReference = prefs.getInt("VOLTAGE_REFERENCE", 0);  // Get voltage reference in mV
    int adcReference = prefs.getInt("ADC_REFERENCE", 0); // Get ADC max reference

    // Calculate current voltage
    float voltage = 0.0f;
    if (adcReference != 0) {
      // Example: reading 3600 with 3300 mV and 4096 gives 3600 × 3300 × 0.001 / 4096 ≈ 2.90 V.
      // With adcReference 0 the voltage stays 0 and is raised to 2.2 V below.
      voltage = batteryVoltage * voltageReference * 0.001f / adcReference; // In Volt
    }

    float max = 3.0f;
    float min = 2.2f;

    if (voltage > max) voltage = max;
    if (voltage < min) voltage = min;
    float range = 0.8f;
    // Maps 2.2–3.0 V onto 0–100%, plus 1.
    float charge = ((voltage - min) / range) * 100;
    charge += 1;
    if (charge > 100) charge = 100;

    // Example: 2.90 V gives 87.5 + 1 = 88.5, stored as "88%"; 2.2 V or less gives "1%", and 3.0 V
    // gives 101, capped at 100.
    String batteryString = String.format("%d%%", (int)charge);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("BATTERY", batteryString);
    editor.apply();

  }

  public void setServiceRunning(boolean running){mServiceIsRunning = running;}

  /**
   * Wraps the single SharedPreferences object passed in; getSessionHandler creates it on first
   * use.
   */
  public class SessionHandler {
    SharedPreferences mSharedPreferences;

    SessionHandler(SharedPreferences prefs) {
      mSharedPreferences = prefs;
    }

    public SharedPreferences getSharedPreferences(){return mSharedPreferences;}
  }

}
