/*
 * Runs the calendar screen. On create it puts one of three fragments into the main layout, chosen
 * by registration and orientation, and starts the sensor service for registered users. It then
 * walks the user through the location and Bluetooth permission requests and shows a one-time
 * dialog when those services are off. A private BroadcastReceiver is registered on the local
 * broadcast manager from a posted runnable and unregistered in onDestroy. It turns the app's
 * string events into calls on this activity, which swap fragments, open day report views, save day
 * reports on a worker thread and switch the no-Bluetooth background.
 */
package com.brilezo.ovolane;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.brilezo.ovolane.ble.ServiceManager;
import com.brilezo.ovolane.fragment.CalendarFragment;
import com.brilezo.ovolane.fragment.CyclePageFragment;
import com.brilezo.ovolane.fragment.GraphCalendarFragment;
import com.brilezo.ovolane.logging.Logger;
import com.brilezo.ovolane.views.DayReportView;

import java.util.Locale;
import java.util.Map;

public class CalendarActivity extends Activity {

    //------------------------------------------------------------------------------
    // MARK: - Constants.
    //------------------------------------------------------------------------------

    public final static String TAG                                      = "CalendarActivity";
    public final static String ERROR_SENSOR_DOES_NOT_EXIST              = "ERROR: SENSOR DOES NOT EXIST";

    /**
     * Tags passed with each fragment replace into the main layout; a fragment can later be found
     * by the tag it was committed under.
     */
    public static final String FRAGMENT_CALENDAR                        = "FRAGMENT_CALENDER";
    public static final String FRAGMENT_CYCLEPAGE                       = "FRAGMENT_CYCLEPAGE";
    public static final String FRAGMENT_GRAPHCALENDAR                   = "FRAGMENT_GRAPHCALENDAR";

    /**
     * Request codes that come back to onRequestPermissionsResult, where they pick which branch of
     * the permission chain runs next.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION             = 1005;
    private static final int REQUEST_ACCESS_BLUETOOTH                   = 1006;

    //------------------------------------------------------------------------------
    // MARK: - Static properties.
    //------------------------------------------------------------------------------

    public  static boolean sBleActive                                       = false;
    /**
     * Set from the application in onCreate and read by doCheckIfAllEnabled and
     * onRequestPermissionsResult, so both depend on onCreate having run first in this process.
     */
    private static AppPermissions sAppPermissions                            = null;
    /**
     * Day index last scrolled to in the graph calendar, set by onCycleToggleButtonPressed from the
     * visible cycle's ovulation day.
     */
    public static int   sDayInFocus;

    //------------------------------------------------------------------------------
    // MARK: - Instance data.
    //------------------------------------------------------------------------------

    private CalendarFragment          mCalendarFragment;
    /**
     * These instances are created anew in each onCreate; the refresh and toggle handlers work on
     * these references, not on fragments looked up by tag.
     */
    private GraphCalendarFragment     mGraphCalendarFragment;
    private CyclePageFragment         mCyclePageFragment;

    /**
     * The day report or producer info view opened last; each open replaces the reference, and
     * destroyDayReportView dismisses and clears it.
     */
    private DayReportView mDayReportView;

    /**
     * Assigned inside the runnable posted by enableEventMonitor, so it is still null until the
     * main looper has run that message.
     */
    private EventMonitor     mEventMonitor;

    /**
     * Anchor view for the permission rationale snackbars; it is looked up after setContentView.
     */
    private View mLayout;

    //------------------------------------------------------------------------------
    // MARK: - Initialization.
    //------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d("APP", "App created");

        // The layout must be set before findViewById and before any fragment is placed into
        // R.id.mainLayout.
        setContentView(R.layout.activity_main);

        // Retrieve and print some user-related data.
        sAppPermissions = OvolaneApplication.getInstance().getPermissions();
        sAppPermissions.print();
        printPreferences();

        // The platform fragment manager is used throughout, so the fragments must be
        // android.app.Fragment subclasses.
        final FragmentManager fragmentManager = getFragmentManager();

        mLayout = findViewById(R.id.mainLayout);

        // Fragments.
        enableEventMonitor();
        // All three fragments are built even for unregistered users, so the toggle handlers and
        // refresh calls always have instances to work with.
        mCalendarFragment       = new CalendarFragment();
        mGraphCalendarFragment  = new GraphCalendarFragment();
        mCyclePageFragment      = new CyclePageFragment();

        // Only registered users get a fragment and the sensor service; the permission chain and
        // the service check below run either way.
        if(OvolaneApplication.getInstance().isRegistered()) {

            if (OvolaneApplication.getInstance().isPortrait()) {
                fragmentManager.beginTransaction().replace(R.id.mainLayout, mCalendarFragment, FRAGMENT_CALENDAR).commit();
            } else {
                // In landscape a previous active cycle calendar fragment reopens the cycle page
                // instead of the graph calendar; note it is committed under the
                // FRAGMENT_GRAPHCALENDAR tag, so a lookup by FRAGMENT_CYCLEPAGE will not find it
                // here.
                if(OvolaneApplication.getState().getPrevActiveFragment() == AppState.FRAGMENT_CYCLECALENDAR) {
                    fragmentManager.beginTransaction().replace(R.id.mainLayout, mCyclePageFragment, FRAGMENT_GRAPHCALENDAR).commit();
                } else {
                    fragmentManager.beginTransaction().replace(R.id.mainLayout, mGraphCalendarFragment, FRAGMENT_GRAPHCALENDAR).commit();
                }
            }

            // The service may be started again later from onRequestPermissionsResult when a
            // permission is granted and sessions are received.
            doInitializeBLE();
        }

        // When location is already granted this goes straight on to the Bluetooth check; otherwise
        // the Bluetooth check waits for the location result.
        doCheckLocationPermission();
        doCheckIfAllEnabled();
    }

    /**
     * Registration is deferred by posting to a Handler bound to the calling thread's looper, so
     * the receiver is registered only after the current message, here onCreate, has returned. The
     * debug resubmission of all sessions runs in the same posted runnable, and only when the
     * permissions flag asks for it.
     */
    private void enableEventMonitor() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                mEventMonitor = new EventMonitor();
                LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).registerReceiver(mEventMonitor, mEventMonitor.getFilter());

                // DEBUG: Resubmits all sessions to the server.
                if(OvolaneApplication.getInstance().getPermissions().logAllSessionsToServer()) {
                    Calendar.getInstance().doSubmitAllSessionsToServerForDebug();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the DayReportView if it was destroyed while showing (e.g. on screen rotation).
        if(OvolaneApplication.getState().isDayReportViewDestroyed()) {

            // Reacreate view and set previously persisted data.
            DayReport selectedDayReport = Calendar.getInstance().getSelectedDayReport();
            // The selected day report was stored by showDayReportViewForDayReport when the view
            // was first opened, so the reopened view shows the same day.
            showDayReportViewForDayReport(selectedDayReport);
        }

        Logger.d("APP", "App resumed");
        // Refreshes the remote logging permission on every resume, not only on create.
        Logger.updateRemoteLogPermission();
    }

    @Override
    protected void onPause() {

        Logger.d("APP", "App paused");

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        Logger.d("APP", "App destroyed");

        // The day report view is dismissed before the receiver is removed; destroyDayReportView
        // records whether it was showing so that onResume of the next instance can reopen it.
        super.onDestroy();
        destroyDayReportView();
        disableEventMonitor();
    }

    private void disableEventMonitor() {
        // Removes the receiver registered in enableEventMonitor from the same application-wide
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).unregisterReceiver(mEventMonitor);
    }

    private void destroyDayReportView() {

        if(mDayReportView != null) {

            // Retrieve current instance state to know whether it was showing or not.
            if(mDayReportView.isShowing()) {

                // Set a flag so we know we got to recreate the view from persisted data onResume()
                OvolaneApplication.getState().setDayReportViewDestroyed(true);
            }

            // Destroy current view
            mDayReportView.dismiss();
            // Cleared so a second call, or a later onDestroy, finds nothing to dismiss.
            mDayReportView = null;
        }
    }

    /**
     *
     * Asks user for (BLE) Bluetooth access permission.
     *
     */
    public void doCheckBLEPermission() {
        // Check access permission for bluetooth.
        if(ContextCompat.checkSelfPermission(CalendarActivity.this, android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            // BLUETOOTH not granted by user, ask for/inform it needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.BLUETOOTH) ) {
                // With a rationale due, the request is made only after the user taps OK on an
                // indefinite snackbar. If the permission is already granted, the method does
                // nothing.
                Snackbar
                        .make(mLayout, "Wir benötigen Bluetooth um Daten zwischen dem Sensor und der App zu übertragen.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The result comes back under REQUEST_ACCESS_BLUETOOTH, where a
                                // grant starts the sensor service if this user receives sessions.
                                ActivityCompat.requestPermissions(CalendarActivity.this,
                                        new String[]{android.Manifest.permission.BLUETOOTH}, REQUEST_ACCESS_BLUETOOTH);
                            }
                        })
                        .show();

            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, REQUEST_ACCESS_BLUETOOTH);
            }
        }
    }

    /**
     *
     * Helper. First time chain for missing permissions and in case also explanation for user.
     *
     */
    public void doCheckLocationPermission() {
        // A grant continues the chain to the Bluetooth check at once; otherwise the Bluetooth
        // check runs only after the location result arrives in onRequestPermissionsResult.
        if ( ContextCompat.checkSelfPermission(CalendarActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            //ACCESS_COARSE_LOCATION not granted by user. Ask for/inform it needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // The snackbar stays until the user taps OK, and only then is the location
                // permission requested.
                Snackbar
                        .make(mLayout, "Wir tracken deinen Standort nicht! Die Berechtigung ist nötig für die Kommunikation mit dem Sensor.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActivityCompat.requestPermissions(CalendarActivity.this,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
                            }
                        })
                        .show();
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
            }
        } else {
            // already got permission
            doCheckBLEPermission();
        }
    }

    //------------------------------------------------------------------------------
    // MARK: - Event handlers.
    //------------------------------------------------------------------------------

    public void doCheckIfAllEnabled() {
        // Collects whether GPS, network location and the Bluetooth adapter are on, then shows a
        // dialog naming what the user has to switch on.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Each flag starts false, and each try block leaves it false if the query throws, for
        // instance when getDefaultAdapter returns null on a device without Bluetooth.
        boolean gps_enabled     = false;
        boolean network_enabled = false;
        boolean bt_enabled      = false;

        try {gps_enabled        = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);} catch(Exception ex) {};
        try {network_enabled    = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);} catch(Exception ex) {};
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            bt_enabled = btAdapter.isEnabled();
        } catch(Exception ex) {};

        // For users who do not receive sessions, both flags are forced on, which makes the
        // condition below false and skips the dialog and the background change.
        if(!sAppPermissions.receiveSessions()) {
            bt_enabled = true;
            gps_enabled = true;
        }

        // Location counts as on if either provider is on; Bluetooth must be on by itself.
        if((!gps_enabled && !network_enabled) || !bt_enabled) {

            // The message names only what is off. With GPS and network off and Bluetooth on it
            // names location only; with all three off it names location, a joining word, then
            // Bluetooth.
            final String infoText = "Bitte" +
                    (!gps_enabled && !network_enabled ? " Standortdienste" : "") +
                    (!bt_enabled ? (!gps_enabled && !network_enabled ? " und" : "") + " Bluetooth" : "") +
                    " einschalten.";

            // The Bluetooth-off background is shown at once, whether or not the dialog below
            // appears.
            if(!bt_enabled) {
                onBleDisabled();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The static flag lets the dialog show once until onBleEnabled clears it
                    // again.
                    if( OvolaneApplication.serviceDialogAlreadyShown) return;

                    // Captured for the OK handler, which checks it for a stored sensor serial
                    // number.
                    SharedPreferences pref  = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CalendarActivity.this);
                    alertDialogBuilder.setTitle(R.string.service_not_active_title);
                    alertDialogBuilder.setMessage(infoText);
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // No sensor serial number stored yet.
                            if (pref.getString("OVOLANE_SN", "").length() == 0) {
                                // isOnline is called only when OVOLANE_SN is empty or absent.
                                OvolaneApplication.getInstance().isOnline();
                            }
                        }
                    });
                    alertDialogBuilder.show();
                    // Set after show, so a second call that is queued before this one runs still
                    // finds the flag false.
                    OvolaneApplication.serviceDialogAlreadyShown = true;

                } // run
            });
        }
    }

    /**
     * Each call builds a new ServiceManager and asks it to start the service with this activity as
     * context.
     */
    public void doInitializeBLE() {
        // Create and start service.
        new ServiceManager().startService(this);
    }


    public void doShowNewSession(Session session) {

        // A null session is ignored. The new view is not kept in mDayReportView, so
        // destroyDayReportView neither dismisses it nor flags it for reopening.
        if(session != null) {
            DayReportView dayView = new DayReportView(this);
            dayView.showSession(session);
        }
    }

    /**
     *
     * Location or Bluetooth permission requested.
     *
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A location grant continues the chain to Bluetooth. A location denial that may still be
        // asked again runs the check once more, which shows the rationale snackbar. A Bluetooth
        // result needs no chaining.
        switch (requestCode) {
            case REQUEST_ACCESS_COARSE_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Location access was granted. Check bluetooth permission.
                    doCheckBLEPermission();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // user said no, but may be asked again: explain and ask on OK
                    doCheckLocationPermission();
                }
                break;
            case REQUEST_ACCESS_BLUETOOTH:
                break;
            default:
                // Results for other request codes return here, before the service start below.
                return;
        }

        // For either known code, a grant of the first permission starts the service if this user
        // receives sessions. Example: location granted with sessions on calls
        // doCheckBLEPermission, then doInitializeBLE.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && sAppPermissions.receiveSessions()) {
            this.doInitializeBLE();
        }
    }


    /**
     *
     * Event Handler
     *
     * Event called when session data has been retrieved by sensor.
     *
     * @param bundle: To transport a received session.
     */
    public void onSessionRetrievedFromDevice(Bundle bundle) {
        // The session is read on the receiver's thread, and only the view work is posted to the UI
        // thread.
        final Session session = bundle.getParcelable("session");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                doShowNewSession(session);
            }
        });
    }

    /**
     *
     * Opens the day report of a clicked calendar day.
     *
     */
    public void onCalendarDayClicked(int timestamp) {
        // -1 is the receiver's default when EXTRA_TIMESTAMP is missing; it is logged, and the
        // checks below then run with it.
        if(timestamp == -1) {
            Logger.e("CALENDAR_DAY_CLICKED", "NO VALID TIMESTAMP");
        }

        // A timestamp at or after the current UTC time counts as a future day, so no report opens
        // and the sound named void plays instead.
        if(timestamp < MyGregorianCalendar.getInstance().currentTimeStamp(MyGregorianCalendar.UNIVERSAL_TIME)) { // Only past days can be opened.

            // A day that has no report opens nothing.
            DayReport dayReport = Calendar.getInstance().getDayReportForUTCTimestamp(timestamp);
            if(dayReport != null) {
                showDayReportViewForDayReport(dayReport);
            }
        } else {
            OvolaneApplication.doPlaySound(this, "void");
        }
    }

    /**
     * The report is stored as selected, and the persisted view state is passed, so onResume can
     * rebuild the same view after the activity is recreated.
     */
    private void showDayReportViewForDayReport(final DayReport dayReport) {

        // Create and display a view for given day
        runOnUiThread(() -> {
            // The new view replaces the reference even when dayReport is null; in that case
            // nothing is shown on it.
            mDayReportView = new DayReportView(this);

            if (dayReport != null) {
                Calendar.getInstance().setSelectedDayReport(dayReport);
                mDayReportView.showDayReport(dayReport, OvolaneApplication.getState().getDayReportViewState());
                dayReport.showSessions();
            }
        });
    }

    public void onCalendarDayLongClicked() {

        // Show producer info.
        runOnUiThread(() -> {
            // Reuses mDayReportView, so a producer info view is also dismissed and flagged by
            // destroyDayReportView.
            mDayReportView = new DayReportView(this);
            mDayReportView.showProducerInfo();
        });
    }

    /**
     *
     * Saves the updated day report and refreshes the fragments.
     *
     */
    public void onDayReportUpdated(final int timestamp, final boolean updateServer, final int menstruating) {

        // Saving, refreshing and submitting run on a new thread for each call, so each fragment's
        // doRefresh is called off the main thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if(timestamp == -1) {
                    Logger.e("EVENT_DAYREPORT_UPDATED", "NO VALID TIMESTAMP");
                }

                DayReport dayReport = Calendar.getInstance().getDayReportForUTCTimestamp(timestamp);
                if(dayReport != null) {

                    // menstruating is -1 when the broadcast had no EXTRA_MENSTRUATING. A value of
                    // 0 or more goes through changeMenstruation; otherwise the report is saved as
                    // it is.
                    if(menstruating >= 0) {
                        dayReport.changeMenstruation(menstruating);
                    } else {
                        dayReport.save(true);
                    }
                }

                // All three fragments are refreshed whether or not they are currently attached.
                if(mCalendarFragment != null) {
                    mCalendarFragment.doRefresh();
                }

                if(mGraphCalendarFragment != null) {
                    mGraphCalendarFragment.doRefresh();
                }

                if(mCyclePageFragment != null) {
                    mCyclePageFragment.doRefresh();
                }

                // The server submission comes last, after the local save and the refreshes.
                if(updateServer) {
                    DayReport.doSubmitAllDayReportsToServer(CalendarActivity.this);
                }
            }
        });

        t.start();
    }

    /**
     *
     * Notification: 'EVENT_GRAPHCALENDAR_TOGGLEBUTTON_PRESSED'
     */
    public void onGraphCalendarToggleButtonPressed() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces whatever is in the main layout with the cycle page, fading between the
                // two, under the FRAGMENT_CYCLEPAGE tag.
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                        .replace(R.id.mainLayout, mCyclePageFragment, FRAGMENT_CYCLEPAGE)
                        .commit();
            }
        });
    }

    /**
     *
     * Notification: 'EVENT_CYCLE_TOGGLEBUTTON_PRESSED'
     */
    public void onCycleToggleButtonPressed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The graph calendar goes back in first; the scroll below then targets the cycle
                // that was visible on the cycle page.
                getFragmentManager().beginTransaction().replace(R.id.mainLayout, mGraphCalendarFragment, FRAGMENT_GRAPHCALENDAR).commit();

                // Scroll to ovulation day of cycle currently visible in CalendarGraphFragment
                int currentCycleIndex = mCyclePageFragment.mViewPager.getCurrentItem();
                // The cycle index is the cycle page pager's current item; if no cycle has that
                // index, the graph keeps its default position.
                Cycle cycle = Cycle.cycleWithIndex(currentCycleIndex);
                if (cycle == null) return;
                // The ovulation day timestamp is turned into a UTC day index, stored in
                // sDayInFocus, and used as the graph row to show.
                sDayInFocus = MyGregorianCalendar.getInstance().dayIndexOfTimestamp(cycle.ovulationDay(), MyGregorianCalendar.UNIVERSAL_TIME);
                mGraphCalendarFragment.doShowRowWithIndex(sDayInFocus, false);
            }
        });
    }


    /**
     *
     * BLE enabled
     *
     */
    public void onBleEnabled() {
        // Restores the white background and clears the dialog flag, so the next
        // doCheckIfAllEnabled may show the service dialog again.
        hideNoBLEBackground();
        OvolaneApplication.serviceDialogAlreadyShown = false;
    }

    /**
     *
     * BLE disabled
     *
     */
    public void onBleDisabled() {
        // The first attempt runs with retry on, so a missing background frame schedules one more
        // try.
        onBleDisabled(true);
    }

    /**
     * If the background frame is not yet in the layout, showNoBLEBackground throws on the first
     * try. The catch posts one more attempt after 500 ms with retry false, and that attempt does
     * nothing if the frame is still missing.
     */
    public void onBleDisabled(boolean retry) {
        try {
            showNoBLEBackground(retry);
        } catch(Exception ex) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onBleDisabled(false);
                }
            }, 500);
        }
    }

    private void hideNoBLEBackground() {
        // Undoes showNoBLEBackground by replacing the logo drawable with the white colour.
        FrameLayout frameLayout = findViewById(R.id.calendarListBackground);
        frameLayout.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
    }

    private void showNoBLEBackground(boolean retry) throws Exception  {
        FrameLayout frameLayout = findViewById(R.id.calendarListBackground);
        if (frameLayout != null) {
            // The Bluetooth logo is drawn at alpha 10 of 255, so it appears only as a faint
            // watermark behind the calendar list.
            Drawable d = ResourcesCompat.getDrawable(getResources(), R.mipmap.bluetooth_logo, null);
            d.setAlpha(10);
            frameLayout.setBackground(d);
            // The static flag is cleared only when the background was actually set.
            sBleActive = false;
        } else if(retry){
            // Only the first attempt throws; the delayed retry passes false and returns quietly.
            throw new Exception("background null");
        }
    }


    /**
     *
     * Receives the app's local event broadcasts.
     *
     */
    private class EventMonitor extends BroadcastReceiver {

        /**
         * Lists the actions the receiver accepts; an action missing here never reaches the switch
         * in onReceive.
         */
        public IntentFilter getFilter() {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("EVENT_CALENDAR_DAY_CLICKED");
            intentFilter.addAction("EVENT_CALENDAR_DAY_LONG_CLICKED");
            intentFilter.addAction("EVENT_DAYREPORT_UPDATED");
            intentFilter.addAction("EVENT_SUBMITTED_DAYREPORTS");
            intentFilter.addAction("EVENT_GRAPHCALENDAR_TOGGLEBUTTON_PRESSED");
            intentFilter.addAction("EVENT_CYCLE_TOGGLEBUTTON_PRESSED");
            intentFilter.addAction("EVENT_RECEIVED_SESSIONS_FROM_DEVICE");
            intentFilter.addAction("EVENT_BLE_ENABLED");
            intentFilter.addAction("EVENT_BLE_DISABLED");
            intentFilter.addAction("EVENT_GPS_DISABLED");
            intentFilter.addAction("EVENT_RETRIEVED_NET_LOG_PERMISSION");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Actions that are in the filter but have no case here, such as
            // EVENT_SUBMITTED_DAYREPORTS, fall through without any effect.
            switch(action) {

                case "EVENT_RECEIVED_SESSIONS_FROM_DEVICE":
                    Bundle data = intent.getExtras();
                    onSessionRetrievedFromDevice(data);
                    break;

                case "EVENT_CALENDAR_DAY_CLICKED":
                    int timestamp = intent.getIntExtra("EXTRA_TIMESTAMP", -1);
                    onCalendarDayClicked(timestamp);
                    break;

                case "EVENT_CALENDAR_DAY_LONG_CLICKED":
                    // The calendar fragment is refreshed before the producer info view opens.
                    mCalendarFragment.doRefresh();
                    onCalendarDayLongClicked();
                    break;

                case "EVENT_DAYREPORT_UPDATED":
                    int updatedTimestamp = intent.getIntExtra("EXTRA_TIMESTAMP", -1);
                    boolean updateServer = intent.getBooleanExtra("EXTRA_SEND_TO_SERVER", false);
                    int menstruating = -1;
                    // Without the extra, menstruating stays -1; the default 3 applies only when
                    // the key is present but holds no int value.
                    if(intent.hasExtra("EXTRA_MENSTRUATING")) menstruating = intent.getIntExtra("EXTRA_MENSTRUATING", 3);
                    onDayReportUpdated(updatedTimestamp, updateServer, menstruating);
                    break;

                case "EVENT_GRAPHCALENDAR_TOGGLEBUTTON_PRESSED":
                    onGraphCalendarToggleButtonPressed();
                    break;

                case "EVENT_CYCLE_TOGGLEBUTTON_PRESSED":
                    onCycleToggleButtonPressed();
                    break;

                case "EVENT_BLE_ENABLED":
                    onBleEnabled();
                    break;

                case "EVENT_BLE_DISABLED":
                    onBleDisabled();
                    break;

                // Accepted by the filter but handled with no action.
                case "EVENT_GPS_DISABLED":
                    break;

                case "EVENT_RETRIEVED_NET_LOG_PERMISSION":
                    // The extras are handed to the logger as they are, to update its remote
                    // logging permission.
                    Logger.onRetrieveRemoteLogPermissionUpdate(intent.getExtras());
                    break;
            }
        }
    }

    //------------------------------------------------------------------------------
    // MARK: - Tear down.
    //------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called after the default back handling.
        finish();
    }

    //------------------------------------------------------------------------------
    // MARK: - Utils.
    //------------------------------------------------------------------------------

    public void debugPermission(String permission, String label) {
        // Only logs whether the permission is granted; nothing is requested and nothing is
        // returned.
        int permissionCheck = ContextCompat.checkSelfPermission(CalendarActivity.this, permission);
        Log.d("PERMISSIONCHECK", "Try " + permission);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Log.d("PERMISSIONCHECK", "permission FAILED");
        } else {
            Log.d("PERMISSIONCHECK", "permission GRANTED");
        }
    }

    private void printPreferences() {
        // Dumps every entry of the OvolanePreferences file between two h1 headers, with the key
        // left-aligned in a 25-character column.
        SharedPreferences preferences = getSharedPreferences("OvolanePreferences", Context.MODE_PRIVATE);
        final Map<String,?> prefs = preferences.getAll();
        Logger.h1("PREFERENCES", "Preferences ");
        for (Map.Entry<String,?> entry : prefs.entrySet()) {
            Logger.d("PREFERENCES", String.format(Locale.getDefault(), "%-25s : %s", entry.getKey(), entry.getValue().toString()));
        }
        Logger.h1("PREFERENCES", "");
    }
}
