package com.brilezo.ovolane;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * Named one-shot timers. The tasks run on the main looper, where the service's Bluetooth
 * manager lives.
 */
public class Watchdog {

    /**
     * Maps each name to the handler holding its one pending task.
     */
    private static final Map<String, Handler> sTimers = new HashMap<>();

    /**
     * Starting a name that is still running replaces its timer.
     */
    public static void start(final String pName, final TimerTask pTask, int pMilliseconds) {
        // Stopping first means a name never has two live timers.
        stop(pName);

        final Handler lTimer = new Handler(Looper.getMainLooper());

        sTimers.put(pName, lTimer);

        lTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The entry is removed before the task runs, so the task can start the same name
                // again without that new timer being dropped.
                sTimers.remove(pName);
                pTask.run();
            }
        }, pMilliseconds);
    }

    public static void stop(String pName) {
        Handler lTimer = sTimers.remove(pName);

        if (lTimer != null) {
            // Each timer has its own handler, so removing all of its callbacks cancels only this
            // timer.
            lTimer.removeCallbacksAndMessages(null);
        }
    }
}
