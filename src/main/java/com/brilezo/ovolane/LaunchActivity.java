package com.brilezo.ovolane;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.brilezo.ovolane.network.NetworkMonitor;

/**
 * The launcher activity. Its layout holds the LaunchScreenFragment, which shows the policy, the QR
 * scanner and the preload before the calendar opens. Its NetworkMonitor tells the launch screen
 * when the network comes and goes.
 */
public class LaunchActivity extends Activity {

    /**
     * onRequestPermissionsResult acts only on this code.
     */
    private static final int REQUEST_CAMERA = 1007;

    private boolean mResumed;
    private boolean mCameraRequested;
    /**
     * Null means no answer is waiting. A non-null value is held here until the launch screen is
     * resumed and can hear it.
     */
    private Boolean mCameraAnswer;
    private final NetworkMonitor mNetworkMonitor = new NetworkMonitor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        // The receiver is registered in onCreate and removed in onDestroy, so network changes are
        // reported while the activity is paused as well.
        registerReceiver(mNetworkMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mNetworkMonitor);
        super.onDestroy();
    }

    /**
     * Answers with EVENT_CAMERA_PERMISSION_CHECKED. The permission request pauses the launch screen,
     * which listens only while resumed, so its answer is sent once the screen is resumed again.
     */
    public void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            sendCameraPermissionChecked(true);
        } else if (!mCameraRequested && mCameraAnswer == null) {
            mCameraRequested = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            mCameraRequested = false;
            // A cancelled request gives empty results, and that counts as a denial.
            mCameraAnswer = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // While paused, the answer stays in mCameraAnswer until onPostResume sends it.
            if (mResumed) sendCameraAnswer();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume runs after the fragments have resumed, so the launch screen is already
        // listening when the answer goes out.
        mResumed = true;
        sendCameraAnswer();
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause, so an answer that arrives during the pause is
        // held rather than sent.
        mResumed = false;
        super.onPause();
    }

    private void sendCameraAnswer() {
        if (mCameraAnswer != null) {
            sendCameraPermissionChecked(mCameraAnswer);
            // The answer is cleared after sending, so each one is delivered only once.
            mCameraAnswer = null;
        }
    }

    private void sendCameraPermissionChecked(boolean granted) {
        Intent intent = new Intent("EVENT_CAMERA_PERMISSION_CHECKED");
        intent.putExtra("EXTRA_GRANTED", granted);
        LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
    }
}
