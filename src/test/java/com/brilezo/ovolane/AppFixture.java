package com.brilezo.ovolane;

import android.content.SharedPreferences;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app as a registered user finds it after the preload, and CalendarActivity as the preload
 * opens it. Tests that use it run with MyGregorianCalendar instrumented
 * (@Config(instrumentedPackages = "com.brilezo.ovolane.MyGregorianCalendar")), so "now" follows
 * the SystemClock set here.
 */
public final class AppFixture {

    /** 2026-06-17 12:00 UTC: inside the calendar grid, whatever the real date. */
    public static final long NOW = 1781697600000L;

    /** Pinned clock and the 3661 empty day reports cached, as the first start leaves them. */
    public static Calendar dayReports() {
        // The clock is pinned before the empty reports are built, so they are laid out around
        // NOW's day.
        SystemClock.setCurrentTimeMillis(NOW);
        DayReport.createEmptyDayReports();
        // The reports are cached as the first start leaves them, before any cycle is computed from
        // them.
        Calendar.getInstance().doCacheDayReports();
        return Calendar.getInstance();
    }

    /** dayReports(), the cycles computed and a registered sensor (OV000001 of stubs/sensorhost). */
    public static SharedPreferences registeredUser() {
        // The speaker is a device: Robolectric's player plays any sound for 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // This flag is static and outlives a single test, so it is reset here; otherwise a dialog
        // shown earlier would hide the next one.
        OvolaneApplication.serviceDialogAlreadyShown = false;
        dayReports();
        // Cycles are computed only after the day reports exist, since they are built from them.
        Cycle.doComputeCycles();
        SharedPreferences prefs = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();
        // apply writes to disk later, but this preferences object sees the new values at once.
        prefs.edit().putBoolean("FIRST_START", false).putBoolean("POLICY_ACCEPTED", true)
                .putString("OVOLANE_SN", "OV000001").putString("OVOLANE_MAC", "C0:FF:EE:00:00:01")
                .putString("USER_ID", "user-000001").putInt("SENSOR_TYPE", 1)
                .putString("USER_PIN", "123456").putString("PASS_KEY", "OV000001123456KEY001").apply();
        return prefs;
    }

    /** CalendarActivity started and resumed. Close it with close(): its receivers outlive the test's app. */
    public static ActivityController<CalendarActivity> calendar() {
        // setup runs the activity through create, start, resume and visible, as a real launch
        // would.
        ActivityController<CalendarActivity> calendar = Robolectric.buildActivity(CalendarActivity.class).setup();
        LaunchTest.idle(100);
        return calendar;
    }

    public static void close(ActivityController<?> activity) {
        // The activity is taken down in lifecycle order, so its receivers are unregistered before
        // the next test.
        activity.pause().stop().destroy();
        LaunchTest.idle(100);
    }
}
