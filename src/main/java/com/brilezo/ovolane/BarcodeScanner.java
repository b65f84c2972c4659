/*
 * Shows and hides an embedded ZXing barcode view for single QR code scans and broadcasts each
 * decoded text locally. show and hide record whether the scanner is wanted. Based on that flag,
 * onResume and onPause restart or stop the preview only when show was the later of the two calls.
 * A successful scan sends EVENT_QR_CODE_SCANNED, with the text in EXTRA_UUID, through the
 * application's LocalBroadcastManager.
 */
package com.brilezo.ovolane;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

public class BarcodeScanner {

    private Activity activity;
    private boolean programmaticlyShown = false;

    private CompoundBarcodeView barcodeScannerView;

    public BarcodeScanner(Activity activity) {
        this.activity = activity;
        // The activity's layout must contain R.id.barcode_scanner; otherwise findViewById returns
        // null and the next line throws.
        barcodeScannerView = activity.findViewById(R.id.barcode_scanner);

        // hide view finder
        barcodeScannerView.getViewFinder().setVisibility(View.INVISIBLE);
    }

    public void show() {
        programmaticlyShown = true;
        show_();
    }

    public void hide() {
        programmaticlyShown = false;
        hide_();
    }

    /**
     * Without a camera nothing happens, but programmaticlyShown stays true, so every onResume
     * tries again.
     */
    private void show_() {
        if(isCameraAvailable()) {
            barcodeScannerView.resume();
            barcodeScannerView.setVisibility(View.VISIBLE);

            // CREATE PROPER INTENT INTEGRATOR
            IntentIntegrator integrator = new IntentIntegrator(activity);
            // Limits decoding to QR codes with an empty prompt, then passes these settings to the
            // view through the scan intent.
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            integrator.setPrompt("");
            barcodeScannerView.initializeFromIntent(integrator.createScanIntent());

            // START DECODING
            barcodeScannerView.decodeSingle(callback);
        }
    }
    private void hide_() {
        // Posts the work to the UI thread, so hide can be called from a background thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                barcodeScannerView.pause();
                barcodeScannerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Field initializers run before the constructor body, so the callback is set before show_ can
     * use it. decodeSingle delivers at most one result, so another scan needs another show.
     */
    private BarcodeCallback callback = new BarcodeCallback() {

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Results without text are dropped and send no broadcast.
            if (result.getText() != null) {
                Intent intent = new Intent("EVENT_QR_CODE_SCANNED");
                intent.putExtra("EXTRA_UUID", result.getText());
                LocalBroadcastManager.getInstance(OvolaneApplication.getInstance()).sendBroadcast(intent);
            }
        }
    };

    public boolean isCameraAvailable() {
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        }
        return false;
    }


    public void onResume() {
        // The null check makes lifecycle calls after onDestroy do nothing.
        if (barcodeScannerView != null && programmaticlyShown) {
            show_();
        }
    }
    public void onPause() {
        if (barcodeScannerView != null && programmaticlyShown) {
            hide_();
        }
    }
    public void onDestroy() {
        // After this, show and hide would dereference null, so only onResume and onPause may still
        // be called.
        barcodeScannerView = null;
        activity = null;
    }
}
