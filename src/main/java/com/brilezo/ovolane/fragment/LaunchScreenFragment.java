/*
 * Runs the launch screen: it sizes and places its images from the screen height, shows a policy
 * text until it is accepted, and then leads an unregistered user through sensor registration by QR
 * code, or by typed serial number in simulator mode. A scanned code leads to a network lookup, and
 * the reply arrives as a broadcast. A sensor record from that reply is stored in shared
 * preferences, day reports are rebuilt from it, and calendar data is preloaded before the calendar
 * screen starts. Broadcasts reach the inner EventMonitor only between onResume and onPause. The
 * lazily created mBarcodeScanner and the POLICY_ACCEPTED and OVOLANE_SN preference keys are the
 * state that most of the methods share.
 */
package com.brilezo.ovolane.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilezo.ovolane.AppPermissions;
import com.brilezo.ovolane.BarcodeScanner;
import com.brilezo.ovolane.Calendar;
import com.brilezo.ovolane.CalendarActivity;
import com.brilezo.ovolane.Cycle;
import com.brilezo.ovolane.DayReport;
import com.brilezo.ovolane.LaunchActivity;
import com.brilezo.ovolane.MyGregorianCalendar;
import com.brilezo.ovolane.OvolaneApplication;
import com.brilezo.ovolane.R;
import com.brilezo.ovolane.Session;
import com.brilezo.ovolane.Util;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchScreenFragment extends Fragment {
    private static final String TAG = "LaunchScreenFragment";
    /**
     * Read only through isSimulator(). When it is true, onResume opens the serial-number dialog in
     * place of the QR scanner for a user who has accepted the policy but is not registered.
     */
    private static boolean IS_SIMULATOR = false;
    /**
     * Static, and refreshed from the application in every onCreate.
     * doRetrieveSNForSensorWithOvolaneUUID reads it to choose the form of the request key.
     */
    private static AppPermissions sAppPermissions;

    /**
     * Created lazily by doShowQRCodeScanner and set back to null when the scanner is hidden or the
     * fragment is destroyed. onResume, onPause and onDestroy check it for null;
     * onCameraPermissionChecked does not, so it relies on a prior doShowQRCodeScanner(true) call.
     */
    public BarcodeScanner mBarcodeScanner;
    /**
     * Registered in onResume and unregistered in onPause, so events sent while the fragment is not
     * resumed are not seen here.
     */
    private EventMonitor mEventMonitor;

    private TextView mLoadingText;
    private ImageView mOvolaneImage;
    private ImageView mStorkImage;
    private ImageView mSensorImage;
    private TextView mUrlText;
    private TextView mCopyrightText;
    private ScrollView mPolicyView;
    private Button mPolicyButton;

    private CompoundBarcodeView mBarcodeView;
    private ProgressBar mProgressBar;

    /**
     * The retained data fragment, found or created in onViewCreated through the activity's
     * fragment manager.
     */
    private DataFragment mDataFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sAppPermissions = OvolaneApplication.getInstance().getPermissions();
        mEventMonitor = new EventMonitor();
    }

    /**
     * Runs once the policy is accepted. The stork, sensor and URL views fade in from fully
     * transparent, and the policy text and button fade out. All use the platform's short animation
     * time.
     */
    private void crossFadePolicy()
    {
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mStorkImage.setVisibility(View.VISIBLE);
        mStorkImage.setAlpha(0f);
        // setListener(null) clears any listener left on the view's shared animator, so an earlier
        // end callback cannot hide this view once it has faded in.
        mStorkImage.animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(null);

        mSensorImage.setVisibility(View.VISIBLE);
        mSensorImage.setAlpha(0f);
        mSensorImage.animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(null);

        mUrlText.setVisibility(View.VISIBLE);
        mUrlText.setAlpha(0f);
        mUrlText.animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(null);

        // The policy view and button are made visible before they fade, so the fade-out can be
        // seen. They are set to GONE only when the animation ends, so they stop taking up layout
        // space.
        mPolicyView.setVisibility(View.VISIBLE);
        mPolicyView.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        mPolicyView.setVisibility(View.GONE);
                    }
                });

        mPolicyButton.setVisibility(View.VISIBLE);
        mPolicyButton.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        mPolicyButton.setVisibility(View.GONE);
                    }
                });

    }

    /**
     * Inflates the layout and caches the views. It chooses the policy state or the branded state
     * from the preferences and defers all sizing to the first global layout pass, when view sizes
     * are known.
     */
    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        SharedPreferences pref = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();

        final View layout = inflater.inflate(R.layout.fragment_launchscreen, container, false);

        mOvolaneImage = layout.findViewById(R.id.ovolane);
        mSensorImage = layout.findViewById(R.id.sensor);
        mStorkImage = layout.findViewById(R.id.stork);
        mUrlText = layout.findViewById(R.id.ovolane_url);
        mPolicyView = layout.findViewById(R.id.policy_scrollview);
        mPolicyButton = layout.findViewById(R.id.policy_button);
        mCopyrightText = layout.findViewById(R.id.copyrightText);
        mBarcodeView = layout.findViewById(R.id.barcode_scanner);
        mLoadingText = layout.findViewById(R.id.loading);
        mProgressBar = layout.findViewById(R.id.loadingSpinner);

        // SRC_IN tints the spinner's indeterminate drawable white while keeping its shape.
        mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Nunito-Regular.ttf");
        mUrlText.setTypeface(font);
        mCopyrightText.setTypeface(font);
        mLoadingText.setTypeface(font);

        // A stored serial number counts as a finished registration, so the policy is skipped even
        // when POLICY_ACCEPTED was never written.
        final boolean policyAccepted = pref.getBoolean("POLICY_ACCEPTED", false);
        final boolean serialAccepted = pref.getString("OVOLANE_SN","").length() > 0;

        if (!policyAccepted && !serialAccepted) {
            doShowPolicy();
        } else {
            // INVISIBLE rather than GONE keeps the policy views in the layout, so the later
            // positioning code can still measure and place around them.
            mPolicyView.setVisibility(View.INVISIBLE);
            mPolicyButton.setVisibility(View.INVISIBLE);
            mUrlText.setVisibility(View.VISIBLE);
            mSensorImage.setVisibility(View.VISIBLE);
            mStorkImage.setVisibility(View.VISIBLE);
        }

        // Positions depend on measured sizes, which exist only after layout, so they are applied
        // from a global-layout callback.
        ViewTreeObserver vto = layout.getViewTreeObserver();

        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override public void onGlobalLayout()
                {
                    final ViewTreeObserver observer = layout.getViewTreeObserver();
                    // The listener removes itself first, so the positioning runs once. Otherwise
                    // every later layout pass, such as one caused by visibility changes, would
                    // apply the sizes again.
                    observer.removeOnGlobalLayoutListener(this);
                    final int minUnit = layout.getHeight() / 5;

                    mSensorImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    // This is integer division of the measured pixel sizes: a 300 by 200 image
                    // gives 1, and a 150 by 200 image gives 0.
                    int sensorAspectRatio = mSensorImage.getWidth() / mSensorImage.getHeight();

                    // Tested against the captured policyAccepted flag. The policy box is then
                    // three units tall and starts at 1.18 units, and its button sits at 4.15
                    // units.
                    if (!policyAccepted) {
                        mPolicyView.getLayoutParams().height = 3*minUnit;
                        mPolicyView.setY(1.18f*minUnit);
                        mPolicyButton.setY(4.15f*minUnit);
                    }

                    // With a unit of 200, the sensor height is 160, and with an aspect ratio of 1
                    // the width is 160 as well.
                    int sensorHeight = (int)(0.8f*minUnit);
                    int sensorWidth = sensorHeight*sensorAspectRatio;

                    mSensorImage.getLayoutParams().height = sensorHeight;
                    mSensorImage.getLayoutParams().width = sensorWidth;

                    mSensorImage.setY(1.55f*minUnit);

                    int ovolaneAspectRatio = mOvolaneImage.getWidth() / mOvolaneImage.getHeight();

                    // The logo is 1.4 times the sensor width, so 224 px in the example. Its height
                    // is the sensor width divided by the logo's own truncated aspect ratio.
                    mOvolaneImage.getLayoutParams().width = (int)(1.4f*sensorWidth);
                    mOvolaneImage.getLayoutParams().height = sensorWidth / ovolaneAspectRatio;
                    mOvolaneImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    mOvolaneImage.setY(minUnit - minUnit /2);

                    // Centres the loading text vertically on the four-unit line, using its
                    // measured height.
                    mLoadingText.setY(4*minUnit - mLoadingText.getMeasuredHeight()/2);

                    mStorkImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    mStorkImage.getLayoutParams().height = minUnit;
                    // The stork is one unit tall with its top at 2.75 units, so in the example it
                    // spans 550 to 750.
                    mStorkImage.setY(3*minUnit - minUnit /4);

                    // Centres the spinner vertically on the stork, using the stork's height as it
                    // was measured before this pass resized it.
                    mProgressBar.setY(mStorkImage.getY() + mStorkImage.getHeight()/2 - mProgressBar.getHeight()/2);

                    mUrlText.setY(4*minUnit + minUnit /5);
                    mCopyrightText.setY(4*minUnit + 2.5f*(minUnit /5));

                    // The scanner view is a square 1.5 units wide. Its top at 3 - 0.25 + 0.5 -
                    // 0.75 = 2.5 units puts its centre at 3.25 units, the centre of a one-unit
                    // stork whose top is at 2.75.
                    mBarcodeView.getLayoutParams().width = (int)(1.5f*minUnit);
                    mBarcodeView.getLayoutParams().height = mBarcodeView.getLayoutParams().width;
                    mBarcodeView.setY(3*minUnit - minUnit /4 + minUnit/2 - 1.5f*minUnit/2.0f);
                }
            });
        }

        return layout;
    }

    /**
     * Shows the policy and hides the branded images. The accept button starts fully transparent
     * and fades in only once the text has been scrolled to the end.
     */
    private void doShowPolicy()
    {
        SharedPreferences preferences = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();
        // The editor is captured by the click lambda, so the accepted flag is written when the
        // button is pressed, not when the policy is shown.
        final SharedPreferences.Editor prefsEditor = preferences.edit();

        mPolicyView.setVisibility(View.VISIBLE);
        mPolicyButton.setVisibility(View.VISIBLE);
        mUrlText.setVisibility(View.INVISIBLE);
        mSensorImage.setVisibility(View.INVISIBLE);
        mStorkImage.setVisibility(View.INVISIBLE);
        mPolicyButton.setAlpha(0f);
        // On acceptance, the flag is persisted first, then the views cross-fade, then the scanner
        // flow starts, which asks the activity for camera permission when the user is not
        // registered.
        mPolicyButton.setOnClickListener(view -> {
            prefsEditor.putBoolean("POLICY_ACCEPTED", true);
            prefsEditor.apply();
            crossFadePolicy();
            doShowQRCodeScanner(true);
        });

        // Attached to the tree observer, so it fires on any scroll in the window. diff is the
        // content bottom minus the visible bottom: content ending at 1500 in a 600 px view
        // scrolled by 900 gives 0, and the button fades in.
        mPolicyView.getViewTreeObserver().addOnScrollChangedListener(
                () -> {
            if (mPolicyView != null) {
                int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
                View view = mPolicyView.getChildAt(0);
                int diff = view.getBottom() - (mPolicyView.getHeight() + mPolicyView.getScrollY());
                if (diff <= 0) {
                  mPolicyButton.animate()
                          .alpha(1f)
                          .setDuration(duration)
                          .setListener(null);
                }
            }
        });
    }


    /**
     * The retained fragment needs the activity's fragment manager, which is available once the
     * view exists.
     */
    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mDataFragment = DataFragment.findOrCreateRetainFragment(getActivity().getFragmentManager());
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The first-start task runs only while FIRST_START is absent or true, and the task sets it
        // to false.
        if (isFirstStart()) {
            new FirstStartTask().execute();
        }
    }

    /**
     * Event listening starts here before any flow is chosen, so replies to requests made below are
     * received. The scanner is resumed only when the device is online.
     */
    @Override public void onResume()
    {
        super.onResume();

        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).registerReceiver(mEventMonitor,
                mEventMonitor.getFilter());

        if (OvolaneApplication.getInstance().isOnline()) {
            if (mBarcodeScanner != null) {
                mBarcodeScanner.onResume();
            }
        }

        // A registered user goes straight to loading and preloading. An unregistered user gets the
        // scanner, or the serial dialog in simulator mode, only after accepting the policy; until
        // then the policy button drives the flow.
        if (OvolaneApplication.getInstance().isRegistered()) {
            doShowLoading(true);
            doPreloadCalendarData();
        } else {
            SharedPreferences pref = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();
            if (pref.getBoolean("POLICY_ACCEPTED", false)) {
                if (!isSimulator()) {
                    doShowQRCodeScanner(true);
                } else {
                    doShowSNPanel();
                }
            }
        }
    }

    @Override public void onPause()
    {
        super.onPause();

        if (mBarcodeScanner != null) {
            mBarcodeScanner.onPause();
        }

        // Unregistering here pairs with the registration in onResume, so the receiver is never
        // registered twice.
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).unregisterReceiver(mEventMonitor);
    }

    @Override public void onDestroy()
    {
        super.onDestroy();

        // The scanner is paused before it is destroyed, and the reference is cleared so a later
        // doShowQRCodeScanner call creates a new one.
        if (mBarcodeScanner != null) {
            mBarcodeScanner.onPause();
            mBarcodeScanner.onDestroy();
            mBarcodeScanner = null;
        }

    }

    /**
     * AsyncTask.execute runs onPreExecute on the calling thread before returning, so the loading
     * view is shown before this status text is set.
     */
    private void doPreloadCalendarData()
    {
        PreloadTask task = new PreloadTask();
        task.execute();

        mLoadingText.setText(R.string.loading_sessions);
    }

    /**
     * Decodes a base64, zipped buffer of day data. For each existing day report in
     * week-then-weekday order, it reads one flag byte, then note bytes up to a zero terminator
     * that is skipped. For example, the bytes 5,'h','i',0,2,0 give flags 5 with notes "hi", then
     * flags 2 with empty notes.
     */
    private void doRebuildDayReportCalendarFromBuffer(String reports) {

        mLoadingText.setText(R.string.build_dayreports);

        SQLiteDatabase db = OvolaneApplication.getInstance().getWritableDatabase();
        byte []report = new byte[0];

        // An empty string skips decoding and leaves the buffer empty, so it falls through to the
        // zero-filled fallback.
        if (reports.length() > 0) {
            report = Util.unzip(Util.base64Decode(reports));
        }

        // A null or empty decode result is replaced by a fixed-size zero buffer, which gives every
        // covered day flags 0 and empty notes.
        if (report == null || report.length == 0) {
            report = new byte[7322];
            for (int x = 0; x < report.length; x++) {
                report[x] = 0;
            }
        }
        // (1) Precache day reports
        //
        Calendar.getInstance().doCacheDayReports();
        // (2) Begin db transaction
        //
        db.beginTransaction();
        // Cursor into the buffer, shared across all days. Days whose report is null consume no
        // bytes.
        int index = 0;
        for (int x = 0; x < MyGregorianCalendar.NUMBER_OF_CALENDAR_WEEKS; x++) {
            for (int y = 0; y < 7; y++) {
                DayReport dayReport = Calendar.getInstance().getDayReport(x,y);
                // The bounds check ends the rebuild cleanly when the buffer is shorter than the
                // calendar; the days left over are not touched.
                if (dayReport != null && index < report.length) {
                    dayReport.setBioFlags(report[index++]);
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    while (index < report.length && report[index] != 0) {
                        byteStream.write(report[index++]);
                    }
                    // Converts the note bytes with the platform default charset.
                    String notes = byteStream.toString();
                    dayReport.setNotes(notes);
                    // The timestamp is derived from the week and weekday position, not read from
                    // the buffer.
                    dayReport.setUTCTimestamp(MyGregorianCalendar.getInstance().utcTimestampOfWeekIndex(x,y));
                    dayReport.save(true);
                    index++;
                }
            }
        }
        // The transaction is marked successful only after every day has been saved, so the saves
        // are committed together.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Starts a network lookup of a scanned sensor code. onRetrievedSNForSensorWithOvolaneUUID
     * handles the EVENT_RETRIEVED_SN_FOR_SENSOR broadcast that carries the reply.
     */
    private void doRetrieveSNForSensorWithOvolaneUUID(String uuid, String pin, String email)
    {
        Log.d(TAG, "doRetrieveSNForSensorWithOvolaneUUID");
        mLoadingText.setText(R.string.register_sensor);

        // The PIN is sent both as the request key and as its own argument. Apps that are not the
        // standard client add a trailing '#' to the request key only.
        String requestKey = pin;
        if (!sAppPermissions.isStandardClientApp()) {
            requestKey += '#';
        }

        OvolaneApplication.getNetworkHelper().fetchSensorForUUID(uuid, requestKey, pin, email);
    }

    /**
     * Lookup by typed serial number, used by the simulator dialog.
     */
    private void doRetrieveSensorForSN(String sn)
    {
        Log.d(TAG, "doRetrieveSensorForSN");
        mLoadingText.setText(R.string.register_sensor);

        OvolaneApplication.getNetworkHelper().fetchSensorForSN(sn);
    }

    /**
     * Stores the sensor record from a JSON reply. If any of the eight fields is missing or has the
     * wrong type, it returns false before anything is written.
     */
    private boolean doSavePreferences(String uuid, String previousPIN, String content)
    {
        int sensorType = 0; // sensor type
        int adcReference = 0;
        int voltageReference = 0;
        String sn = "";
        String mac = "";
        String hkey = "";
        String user = "";
        String recs = "";

        try {

            JSONObject json = new JSONObject(content);

            sensorType = json.getInt("type");
            voltageReference = json.getInt("vr");
            adcReference = json.getInt("v0");
            sn = json.getString("sn");
            hkey = json.getString("passkey");
            mac = json.getString("mac");
            user = json.getString("owner");
            recs = json.getString("reports");

        } catch (JSONException e) {
            return false;
        }

        SharedPreferences pref = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();
        SharedPreferences.Editor prefsEditor = pref.edit();

        // Fallback pass key: the serial number followed by the whole passkey.
        String keys = sn + hkey;

        final int substringIndexStart = 6;
        final int substringIndexEnd = 12;

        // The passkey must be at least 12 characters long, or substring throws here.
        String substring = hkey.substring(substringIndexStart, substringIndexEnd);

        // The pass key is built from the previous PIN only when that PIN has exactly six
        // characters. With the serial number S1, the PIN 123456 and the passkey abcdefghijklmn,
        // the result is S1123456ghijkl.
        prefsEditor.putInt("SENSOR_TYPE", sensorType);
        prefsEditor.putString("USER_PIN", previousPIN);
        String recoveryPUK = pref.getString("RECOVERY_PUK", "");
        // The recovery code is the first six passkey characters. It is written only when none is
        // stored yet, so a re-registration keeps the old value.
        if (recoveryPUK.length() == 0) {
            prefsEditor.putString("RECOVERY_PUK", hkey.substring(0, 6));
        }
        prefsEditor.putString("PASS_KEY", previousPIN != null && previousPIN.length() == 6 ? sn + previousPIN + substring : keys);
        prefsEditor.putInt("VOLTAGE_REFERENCE", voltageReference);
        prefsEditor.putInt("ADC_REFERENCE", adcReference);
        prefsEditor.putString("OVOLANE_SN", sn);
        prefsEditor.putString("OVOLANE_MAC", mac);
        prefsEditor.putString("USER_ID", user);
        // USER_ID and OVOLANE_UUID both take the owner field from the reply.
        prefsEditor.putString("OVOLANE_UUID", user);
        // apply() updates the in-memory preferences at once and writes to disk later, so the reads
        // that follow already see these values.
        prefsEditor.apply();

        // An empty reports field leaves existing day reports untouched; otherwise the rebuild runs
        // on the calling thread before true is returned.
        if (recs.length() > 0) {
            doRebuildDayReportCalendarFromBuffer(recs);
        }
        return true;
    }

    /**
     * Tells the user the scanned code was refused. Pressing OK reopens the scanner only if no
     * serial number is stored and the device is online.
     */
    private void doShowIllegalQRCodeAlert()
    {
        /*
         * SOME PRELIMINARIES
         */
        SharedPreferences pref = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {

            if (pref.getString("OVOLANE_SN", "").length() == 0 && OvolaneApplication.getInstance().isOnline()) {
                mLoadingText.setVisibility(View.INVISIBLE);
                mStorkImage.setVisibility(View.VISIBLE);
                doShowQRCodeScanner(true);
            }
        };

        getActivity().runOnUiThread(() -> doShowInfoPanelWithTitle(
                getString(R.string.dialog_invalid_title), getString(R.string.dialog_invalid_message),
                dialogClickListener));

        // Clears the status text on the calling thread, while the dialog itself is posted to the
        // UI thread.
        mLoadingText.setText("");
    }

    /**
     * Same pattern as the invalid-code alert, with the no-network texts. The scanner comes back on
     * OK only once the device is online again.
     */
    private void doShowInternetAccessWarning()
    {
        SharedPreferences pref = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {

            if (pref.getString("OVOLANE_SN","").length() == 0 && OvolaneApplication.getInstance().isOnline()) {

                mLoadingText.setVisibility(View.INVISIBLE);
                mStorkImage.setVisibility(View.VISIBLE);
                doShowQRCodeScanner(true);
            }

        };

        doShowInfoPanelWithTitle(getString(R.string.no_network_title), getString(R.string.no_network_content),
                dialogClickListener);

        mLoadingText.setText("");
    }

    /**
     * Builds and shows the dialog on the UI thread, so it can be called from background callbacks.
     * The key listener returns true for every key, which swallows Back, so only the OK button
     * closes the dialog.
     */
    private void doShowInfoPanelWithTitle(String title, String message, DialogInterface.OnClickListener clickListener)
    {
        getActivity().runOnUiThread(() -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);

            builder.setOnKeyListener((dialog, keyCode, event) -> true);

            builder.setPositiveButton("OK", clickListener);

            builder.show();

        });
    }

    /**
     * Showing the loading state first hides the scanner, which also drops its reference. The
     * status text appears only for test client apps. Hiding uses GONE for the text, spinner and
     * stork.
     */
    private void doShowLoading(boolean show)
    {
        getActivity().runOnUiThread(() -> {
            if (show) {
                doShowQRCodeScanner(false);
                if (OvolaneApplication.getInstance().getPermissions().isTestClientApp()) {
                    mLoadingText.setVisibility(View.VISIBLE);
                }
                mStorkImage.setVisibility(View.VISIBLE);
                mStorkImage.setAlpha(0.8f);
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mLoadingText.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mStorkImage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Lets a simulator user type a serial number. The value goes to doRetrieveSensorForSN as
     * typed, without checks.
     */
    private void doShowSNPanel() { // Simulator

        Context thisContext = getActivity();

        SharedPreferences pref = getActivity().getSharedPreferences("OvolanePreferences", Context.MODE_PRIVATE);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(thisContext);
        builder.setTitle("Simulator detected");
        builder.setMessage("Please Insert SN");

        final EditText input = new EditText(thisContext);

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setGravity(Gravity.CENTER);

        builder.setView(input);

        builder.setPositiveButton(getString(R.string.dialog_pin_ok), (dialog, which) -> {

            doRetrieveSensorForSN(input.getText().toString());
        });

        // cancel() fires the OnCancelListener below, so the Cancel button, Back and an outside tap
        // all share one reset path.
        builder.setNegativeButton(getString(R.string.dialog_pin_cancel), (dialog, which) -> dialog.cancel());

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialogInterface)
            {
                // The reset writes an empty OVOLANE_SN, so the policy check and the alert OK
                // handlers treat the device as unregistered again.
                SharedPreferences.Editor prefsEditor = pref.edit();
                prefsEditor.putString("OVOLANE_SN", "");
                prefsEditor.apply();

                doShowQRCodeScanner(true);
            }
        });

        // The builder is prepared on the calling thread; the dialog is created and shown on the UI
        // thread.
        getActivity().runOnUiThread(() -> {

            android.support.v7.app.AlertDialog dialog = builder.create();

            Window window = dialog.getWindow();

            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

            // The message and title views are looked up and centred after show(), once the dialog
            // content has been created.
            dialog.show();
            TextView textView = dialog.findViewById(android.R.id.message);
            TextView titleView = dialog.findViewById(thisContext.getResources().getIdentifier("alertTitle", "id", "android"));

            if (textView != null) {
                textView.setGravity(Gravity.CENTER);

            }

            if (titleView != null) {
                titleView.setGravity(Gravity.CENTER);
            }

        });
    }

    /**
     * Asks for the PIN when the server answers with the scanned code itself, meaning the sensor
     * needs a PIN.
     */
    private void doShowPINRequestPanel(String uuid)
    {
        Context thisContext = getActivity();
        SharedPreferences pref = getActivity().getSharedPreferences("OvolanePreferences", Context.MODE_PRIVATE);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(thisContext);
        builder.setTitle(getString(R.string.dialog_pin_title));
        builder.setMessage(getString(R.string.dialog_pin_message));

        final EditText input = new EditText(thisContext);

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setGravity(Gravity.CENTER);

        builder.setView(input);
        // setRawInputType changes only the keyboard to a phone pad and keeps the password masking
        // set above.
        input.setRawInputType(InputType.TYPE_CLASS_PHONE);

        // The PIN entered here is sent with a fixed address as the email.
        builder.setPositiveButton(getString(R.string.dialog_pin_ok), (dialog, which) -> doVerifyPIN(uuid, input.getText().toString(),
                "email@address.net"));

        // As in the serial dialog, cancelling clears OVOLANE_SN and returns to the scanner.
        builder.setNegativeButton(getString(R.string.dialog_pin_cancel), (dialog, which) -> dialog.cancel());

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialogInterface)
            {
                SharedPreferences.Editor prefsEditor = pref.edit();
                prefsEditor.putString("OVOLANE_SN", "");
                prefsEditor.apply();

                doShowQRCodeScanner(true);
            }
        });

        getActivity().runOnUiThread(() -> {

            android.support.v7.app.AlertDialog dialog = builder.create();

            Window window = dialog.getWindow();

            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

            dialog.show();
            TextView textView = dialog.findViewById(android.R.id.message);
            TextView titleView = dialog.findViewById(thisContext.getResources().getIdentifier("alertTitle", "id", "android"));

            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
            }

            if (titleView != null) {
                titleView.setGravity(Gravity.CENTER);

            }
        });
    }

    /**
     * The scanner object is created even when hiding, so the hide branch never sees null. Showing
     * hides the spinner and, for an unregistered user, asks the host activity for camera
     * permission; the scanner itself appears in onCameraPermissionChecked.
     */
    public void doShowQRCodeScanner(boolean show)
    {
        if (mBarcodeScanner == null) {
            mBarcodeScanner = new BarcodeScanner(getActivity());
        }

        if (show) {

            mProgressBar.setVisibility(View.GONE);

            // The cast requires the host to be a LaunchActivity and throws a ClassCastException
            // otherwise.
            if (!OvolaneApplication.getInstance().isRegistered()) {
                ((LaunchActivity)getActivity()).checkCameraPermission();
            }

        } else {
            // The reference is dropped after hiding, so the next show builds a new scanner.
            mBarcodeScanner.hide();
            mBarcodeScanner = null;
        }
    }

    /**
     * Shows the loading state before the request, so the PIN dialog's result is followed by the
     * spinner.
     */
    private void doVerifyPIN(String uuid, String pin, String email)
    {
        doShowLoading(true);
        doRetrieveSNForSensorWithOvolaneUUID(uuid, pin, email);
    }

    private boolean isFirstStart()
    {
        // A missing FIRST_START key counts as true.
        SharedPreferences pref = getActivity().getSharedPreferences("OvolanePreferences", Context.MODE_PRIVATE);
        return pref.getBoolean("FIRST_START", true);
    }

    /**
     * finish() removes the launch screen, so Back from the calendar does not return here.
     */
    private void onAppInitialized()
    {
        startActivity(new Intent(getActivity(), CalendarActivity.class));
        getActivity().finish();
    }

    /**
     * Returns the static flag only; nothing here detects an emulator.
     */
    private boolean isSimulator() { return IS_SIMULATOR; }

    /**
     * Handles the EVENT_CAMERA_PERMISSION_CHECKED broadcast. Without permission it shows an
     * explanation whose OK button repeats the scanner flow, under the same conditions as the other
     * alerts.
     */
    private void onCameraPermissionChecked(boolean granted)
    {
        if (granted) {
            mBarcodeScanner.show();
        } else {
            SharedPreferences pref = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();

            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {

                if (pref.getString("OVOLANE_SN", "").length() == 0 && OvolaneApplication.getInstance().isOnline()) {
                    mLoadingText.setVisibility(View.INVISIBLE);
                    mStorkImage.setVisibility(View.VISIBLE);
                    doShowQRCodeScanner(true);
                }

            };

            doShowInfoPanelWithTitle("Kamera-Berechtigung benötigt",
                    "Zum Aktivieren des Sensors muss ein QR-Code gescannt werden. Hierfür wird die Kamera benötigt.",
                    dialogClickListener);

        }
    }

    /**
     * Network changes affect only an unregistered user. A registered user's loading flow continues
     * unchanged.
     */
    private void onNetworkEnabled()
    {
        if (!OvolaneApplication.getInstance().isRegistered()) {
            doShowQRCodeScanner(true);
        }
    }

    private void onNetworkDisabled()
    {
        // The scanner is hidden before the warning, so the camera is released while the device is
        // offline.
        if (!OvolaneApplication.getInstance().isRegistered()) {
            doShowQRCodeScanner(false);
            doShowInternetAccessWarning();
        }
    }

    /**
     * Uses the stored PIN and email, or empty strings when none are stored, so a first scan goes
     * out without a PIN.
     */
    private void onQRCodeScanned(String uuid)
    {
        Log.d(TAG, "onQRCodeScanned");
        OvolaneApplication.doPlaySound(getActivity(), "ping");

        SharedPreferences pref = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();

        doShowLoading(true);

        doRetrieveSNForSensorWithOvolaneUUID(uuid,
                pref.getString("USER_PIN",""), pref.getString("EMAIL",""));
    }

    private void onRetrievedSessionsFromServer(Bundle extras)
    {
        // A missing response skips adding sessions, but initialization is still announced, so the
        // calendar opens either way.
        String response = extras.getString("RESPONSE_KEY");
        if (response != null) Session.doAddManySessionsFromURLEncodedData(response);

        Intent intent = new Intent("EVENT_APP_INITIALIZED");
        // The broadcast goes to this fragment's own receiver, which starts the calendar if the
        // fragment is still resumed.
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * The order of checks matters. Network failure and a null reply come first. A reply equal to
     * the scanned code means a PIN is needed. A reply starting with the fixed error text means the
     * code is unknown. Only after these is the reply parsed as a sensor record.
     */
    private void onRetrievedSNForSensorWithOvolaneUUID(Bundle extras)
    {
        Log.d(TAG, "onRetrievedSNForSensorWithOvolaneUUID");
        String resp   = extras.getString("RESPONSE_KEY");
        String uuid   = extras.getString("UUID_KEY");

        // The response may carry the sensor pass key, so only the uuid is logged
        Log.d(TAG, "uuid is " + uuid);

        if (extras.getBoolean("NETWORK_EXCEPTION_KEY", false)) {
            doShowInternetAccessWarning();
            doShowQRCodeScanner(true);
            doShowLoading(false);
        } else if (resp == null) {
            doShowInternetAccessWarning();
            doShowQRCodeScanner(true);
            doShowLoading(false);
        } else if (resp.equals(uuid)) {
            doShowPINRequestPanel(uuid);
        } else if (resp.length() >= 28 && resp.substring(0, 28).equals("ERROR: SENSOR DOES NOT EXIST")) {
            doShowIllegalQRCodeAlert();
            doShowQRCodeScanner(true);
            doShowLoading(false);
        } else if (doSavePreferences(uuid, extras.getString("PREVIOUS_PIN_KEY"), resp)) {
            doPreloadCalendarData();
        } else {
            // An answer that is no sensor record is refused like an unknown code.
            doShowIllegalQRCodeAlert();
            doShowQRCodeScanner(true);
            doShowLoading(false);
        }
    }

    /**
     * Maps local broadcast actions to the fragment's handlers. getFilter lists the seven actions
     * handled below.
     */
    private class EventMonitor extends BroadcastReceiver
    {
        public IntentFilter getFilter()
        {
            IntentFilter filter = new IntentFilter();

            filter.addAction("EVENT_APP_INITIALIZED");
            filter.addAction("EVENT_NETWORK_ENABLED");
            filter.addAction("EVENT_NETWORK_DISABLED");
            filter.addAction("EVENT_QR_CODE_SCANNED");
            filter.addAction("EVENT_RETRIEVED_SESSIONS_FROM_SERVER");
            filter.addAction("EVENT_RETRIEVED_SN_FOR_SENSOR");
            filter.addAction("EVENT_CAMERA_PERMISSION_CHECKED");

            return filter;
        }

        @Override public void onReceive(Context context, Intent intent)
        {
            String eventKey = intent.getAction();

            // A broadcast without an action is ignored, and so is any action not named in a case.
            if (eventKey != null) {
                switch (eventKey) {
                    case "EVENT_APP_INITIALIZED":
                        onAppInitialized();
                        break;
                    case "EVENT_CAMERA_PERMISSION_CHECKED":
                        // A missing extra counts as permission denied.
                        boolean granted = intent.getBooleanExtra("EXTRA_GRANTED", false);
                        onCameraPermissionChecked(granted);
                        break;
                    case "EVENT_NETWORK_ENABLED":
                        onNetworkEnabled();
                        break;
                    case "EVENT_NETWORK_DISABLED":
                        onNetworkDisabled();
                        break;
                    case "EVENT_QR_CODE_SCANNED":
                        String uuid = intent.getStringExtra("EXTRA_UUID");
                        onQRCodeScanned(uuid);
                        break;
                    case "EVENT_RETRIEVED_SN_FOR_SENSOR":
                        Bundle extras = intent.getExtras();
                        onRetrievedSNForSensorWithOvolaneUUID(extras);
                        break;
                    case "EVENT_RETRIEVED_SESSIONS_FROM_SERVER":
                        Log.d(TAG, "EVENT_RETRIEVED_SESSIONS_FROM_SERVER TRIGGERED");
                        extras = intent.getExtras();
                        onRetrievedSessionsFromServer(extras);
                        break;
                }
            }
        }
    }

    /**
     * Loads calendar data in order: cache day reports, cache sessions, compute cycles, fetch
     * sessions from the server, then submit local ones. The final broadcast is EVENT_PRELOADED.
     */
    private class PreloadTask extends AsyncTask<Void, Void, Void>
    {
        @Override protected Void doInBackground(Void... params)
        {
            Calendar.getInstance().doCacheDayReports();
            Session.cacheSessions();
            Cycle.doComputeCycles();
            Calendar.getInstance().doRetrieveSessionsFromServer();
            Calendar.getInstance().doSubmitAllUnsubmittedSessionsToServer();

            Intent intent = new Intent();
            intent.setAction("EVENT_PRELOADED");
            LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);

            return null;
        }

        @Override protected void onPreExecute()
        {
            super.onPreExecute();

            // Runs on the thread that calls execute, before the background work starts, so the
            // loading state appears first.
            doShowLoading(true);
        }
    }

    private class FirstStartTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Clears the first-start flag before creating the empty day reports, so a failure while
         * creating them does not make the next launch run this task again.
         */
        @Override protected Void doInBackground(Void... params)
        {
            SharedPreferences preferences = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();
            final SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.putBoolean("FIRST_START", false);
            prefsEditor.apply();
            DayReport.createEmptyDayReports();

            return null;
        }

        @Override protected void onPreExecute()
        {
            super.onPreExecute();

            doShowLoading(true);
        }
    }
}
