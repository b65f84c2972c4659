/*
 * Static helpers with no shared state beyond the log tag: hex strings for logging, Base64 and gzip
 * for binary payloads, URL encoding for query strings, and the checks that isReadyToScan combines
 * before a sensor scan. Failed decoding or compression comes back as null, or for urldecode as the
 * unchanged input, so callers test the result instead of catching exceptions.
 */
package com.brilezo.ovolane;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Static helpers: hex dumps, the encodings that carry data in query strings and to the server,
 * and the Bluetooth and location state the sensor scan needs.
 */
public class Util {

    private static final String TAG = "Util";

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns the signed byte into 0..255, so each byte gives exactly two
            // upper-case digits; the byte -1, for example, becomes "FF" and not a sign-extended
            // value.
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public static void writeBytesAsHexadecimal(byte[] bytes) {
        Log.d(TAG, bytesToHex(bytes));
    }

    public static String base64Encode(byte[] data) {
        // NO_WRAP keeps the output on one line with no line breaks, so it fits into a single
        // header or parameter; base64Decode with DEFAULT still reads it.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] base64Decode(String data) {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] zip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            return null;
        }
        // The try-with-resources block has already closed the gzip stream here, which writes its
        // trailer, so the bytes are complete; reading them inside the block would give a truncated
        // stream.
        return out.toByteArray();
    }

    /** Returns null when data is no gzip stream. */
    public static byte[] unzip(byte[] data) {
        if (data == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; a corrupt or
            // truncated stream throws IOException instead and yields null.
            while ((n = gzip.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    public static String urlencode(String text) {
        try {
            // A null text is encoded as the empty string, so a missing value still gives a
            // well-formed parameter.
            return text == null ? "" : URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String urldecode(String text) {
        try {
            return text == null ? "" : URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // Malformed percent escapes make decode throw IllegalArgumentException; the raw text
            // is returned then.
            return text;
        }
    }

    public static boolean isBleEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** GPS or network location on, as the calendar counts it. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isReadyToScan(Context context) {
        return isBleEnabled() && isLocationEnabled(context)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }
}
