/*
 * Runs at most one low-latency scan at a time, guarded by mScanning, which startScanningNow sets
 * and which stopScanning and a failed scan clear. A delayed start posts a runnable on the main
 * looper that starts the scan with the service as context, and close removes that runnable before
 * stopping. Each result is passed on as a local broadcast without further checks. The MAC address
 * set beforehand chooses the filter at the moment a scan starts.
 */
package com.brilezo.ovolane.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;

import com.brilezo.ovolane.OvolaneApplication;
import com.brilezo.ovolane.Util;
import com.brilezo.ovolane.logging.Logger;
import com.brilezo.ovolane.types.UUIDs;

import java.util.Collections;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Scans for the sensor: for the registered one by its MAC address, else for any that advertises
 * the ovolane service. A match is broadcast as EVENT_DEVICE_FOUND.
 */
public class BLEScanner {

    private static final String TAG = "BLEScanner";

    private final Service mService;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null means no sensor is registered, so the scan filters by the service UUID instead; a
     * change takes effect only on the next start, because a running scan keeps its filter.
     */
    private String mMacAddress;
    private boolean mScanning = false;

    private final Runnable mDelayedStart = new Runnable() {
        @Override
        public void run() {
            startScanningNow(mService);
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int pCallbackType, ScanResult pResult) {
            Logger.d(TAG, "[03] Device found [" + pResult.getDevice().getAddress() + "]");

            Intent lIntent = new Intent("EVENT_DEVICE_FOUND");
            lIntent.putExtra("EXTRA_SCAN_RESULT", pResult);

            LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(lIntent);
        }

        @Override
        public void onScanFailed(int pErrorCode) {
            Logger.d(TAG, "Scan failed: " + pErrorCode);

            // Clearing the flag lets the next startScanningNow try again; without it every later
            // start would return early.
            mScanning = false;
        }
    };

    public BLEScanner(Service pService) {
        mService = pService;
    }

    public void setMacAddress(String pMacAddress) {
        mMacAddress = pMacAddress;
    }

    /**
     * A later call replaces a start that is still pending.
     */
    public void startScanningDelayed(int pDelay) {
        mHandler.removeCallbacks(mDelayedStart);
        mHandler.postDelayed(mDelayedStart, pDelay);
    }

    /**
     * Starts scanning when Bluetooth, location and the permission allow it.
     */
    public void startScanningNow(Context pContext) {
        // A second start while scanning is ignored, and when Bluetooth, location or the coarse
        // location permission is missing nothing starts and mScanning stays false.
        if (mScanning || !Util.isReadyToScan(pContext)) {
            return;
        }

        ScanFilter.Builder lFilter = new ScanFilter.Builder();

        if (mMacAddress != null) {
            lFilter.setDeviceAddress(mMacAddress);
        } else {
            lFilter.setServiceUuid(ParcelUuid.fromString(UUIDs.OVOLANE_SERVICE_ID));
        }

        ScanSettings lSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        Logger.d(TAG, "[02] Start scanning");

        mScanning = true;

        BluetoothLeScannerCompat.getScanner().startScan(Collections.singletonList(lFilter.build()), lSettings, mScanCallback);
    }

    public void stopScanning() {
        // The flag is cleared even when no scan runs, so stopScanning can be called at any time.
        mScanning = false;

        BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
    }

    /**
     * Stops scanning and drops a delayed start that is still pending.
     */
    public void close() {
        mHandler.removeCallbacks(mDelayedStart);
        stopScanning();
    }

    public boolean isScanning() {
        return mScanning;
    }
}
