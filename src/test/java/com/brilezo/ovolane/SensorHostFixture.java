package com.brilezo.ovolane;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.brilezo.ovolane.network.NetworkHelper;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sensorhost.SensorHost;

/** Starts the sensor host stand-in where ovolane.host points, and waits for the app's replies. */
public final class SensorHostFixture {

    /** The stand-in with the sensors of stubs/sensorhost/sensors.txt plus the given lines. */
    public static SensorHost start(String... sensorLines) throws IOException {
        // Copied into a new ArrayList so the extra lines can be appended to it.
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("stubs/sensorhost/sensors.txt")));
        lines.addAll(Arrays.asList(sensorLines));
        Path file = Files.createTempFile("sensors", ".txt");
        Files.write(file, lines);
        // The temporary file is removed when the JVM exits, not when the host stops.
        file.toFile().deleteOnExit();
        // Only the port of the host URI is used; a URI without an explicit port gives -1.
        return new SensorHost(file, URI.create(NetworkHelper.OVOLANE_HOST).getPort());
    }

    /** Runs the request and idles the main looper until its answer (or failure) is broadcast. */
    public static Intent await(String action, Runnable request) throws InterruptedException {
        List<Intent> answers = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Broadcasts on the action without either extra are ignored, so they do not end
                // the wait.
                if (intent.hasExtra(NetworkHelper.RESPONSE_KEY) || intent.hasExtra(NetworkHelper.NETWORK_EXCEPTION_KEY)) {
                    answers.add(intent);
                }
            }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(OvolaneApplication.getInstance());
        // Registered before the request runs, so a reply that comes back quickly is not missed.
        manager.registerReceiver(receiver, new IntentFilter(action));
        request.run();
        // Up to 3000 rounds of idling and a 10 ms sleep, about 30 seconds; idling hands queued
        // local broadcasts to the receiver.
        for (int i = 0; i < 3000 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        manager.unregisterReceiver(receiver);
        // Only the first answer is returned, and the test fails with the action name if none came.
        assertFalse("no answer for " + action, answers.isEmpty());
        return answers.get(0);
    }
}
