/*
 * Robolectric tests of the app's start path. launch() opens the screen that the manifest's
 * launcher entry resolves to, idle() advances the main looper while giving background threads real
 * time, and assertCalendarOpens() and dayReportCount() check the results. OptionsTest and
 * RegistrationTest reuse these helpers. Each test sets SystemClock to AppFixture.NOW before
 * launching, so the app sees a fixed "now". The tests then work through the policy screen and the
 * camera permission answer.
 */
package com.brilezo.ovolane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// "Now" is read through MyGregorianCalendar: instrumented, it follows the SystemClock the tests set.
@Config(instrumentedPackages = "com.brilezo.ovolane.MyGregorianCalendar")
public class LaunchTest {

    /** The app as the launcher starts it: the manifest's MAIN/LAUNCHER activity. */
    static ActivityController<Activity> launch() {
        // setPackage limits the lookup to this app's own activities, so a launcher activity from
        // another package cannot match.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // The resolved component makes the intent explicit, matching the intent the launcher would
        // send.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> activity = (Class<Activity>) Class.forName(info.activityInfo.name);
            // setup() drives the activity through create, start, resume and visible, so the first
            // frame's work has been queued when the test gets it.
            return Robolectric.buildActivity(activity, intent).setup();
        } catch (ClassNotFoundException e) {
            // An AssertionError lets a manifest entry naming a missing class fail the test without
            // making every caller declare a checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * The loop runs millis/50 + 1 times because of <=. For example, idle(0) advances the looper 50
     * ms and idle(3000) advances it 3050 ms. The 10 ms real sleep in each step lets work on other
     * threads, such as AsyncTask writes, make progress between looper steps.
     */
    static void idle(long millis) {
        for (long waited = 0; waited <= millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
    }

    /** The launch screen hands over to the calendar and closes. */
    static void assertCalendarOpens(Activity launchScreen) {
        // Each round is idle(50), which is two 50 ms steps, so the poll allows up to 300 × 100 ms
        // of looper time. getNextStartedActivity consumes the intent it returns.
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            idle(50);
            next = shadowOf(launchScreen).getNextStartedActivity();
        }
        assertNotNull("the calendar opens", next);
        assertEquals(CalendarActivity.class.getName(), next.getComponent().getClassName());
        // Handing over to the calendar must also finish the launch screen, so the launch screen
        // does not stay on the back stack.
        assertTrue(launchScreen.isFinishing());
    }

    static int dayReportCount() {
        // COUNT(*) always yields exactly one row, so moveToFirst needs no check.
        Cursor c = OvolaneApplication.getInstance().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM dayreports", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void firstStartShowsPolicyThenTheScanner() {
        SystemClock.setCurrentTimeMillis(AppFixture.NOW);
        // Declaring a camera lets the launch path reach the camera permission request and the
        // scanner.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ActivityController<Activity> controller = launch();
        Activity activity = controller.get();
        assertTrue(activity instanceof LaunchActivity);
        // On a first start the app creates the empty day reports itself. The test expects 3661
        // rows.
        idle(3000);
        // The rows are written off the main thread, so the count is polled until it is complete or
        // 300 rounds have passed.
        for (int i = 0; i < 300 && dayReportCount() < 3661; i++) idle(50);   // written on AsyncTask's thread
        assertEquals(3661, dayReportCount());

        ScrollView policy = activity.findViewById(R.id.policy_scrollview);
        View button = activity.findViewById(R.id.policy_button);
        assertEquals(View.VISIBLE, policy.getVisibility());
        // Until the policy has been scrolled to its end, the accept button is fully transparent.
        assertEquals(0f, button.getAlpha(), 0f);

        // Scrolling by the content child's height reaches the bottom of the policy.
        policy.scrollTo(0, policy.getChildAt(0).getHeight());
        // Robolectric draws no frame, where the platform tells the scroll listeners.
        ReflectionHelpers.callInstanceMethod(policy.getViewTreeObserver(), "dispatchOnScrollChanged");
        // One second of looper time lets the button reach full opacity.
        idle(1000);
        assertEquals(1f, button.getAlpha(), 0f);

        // Accepting stores POLICY_ACCEPTED and then asks for the camera permission.
        button.performClick();
        SharedPreferences prefs = OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences();
        assertTrue(prefs.getBoolean("POLICY_ACCEPTED", false));
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Robolectric never answers a permission request, so the test grants the permission in the
        // shadow and then delivers the result to the activity itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.barcode_scanner).getVisibility());
        // Taking the activity through its whole teardown stops it from outliving the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void aCameraAnswerReachesThePausedScreenAndADenialAsksNoMore() {
        // This is a later start: the day reports already exist and FIRST_START and POLICY_ACCEPTED
        // are set, so launching asks for the camera at once.
        SystemClock.setCurrentTimeMillis(AppFixture.NOW);
        DayReport.createEmptyDayReports();
        OvolaneApplication.getInstance().getSessionHandler().getSharedPreferences().edit()
                .putBoolean("FIRST_START", false).putBoolean("POLICY_ACCEPTED", true).apply();
        ActivityController<Activity> controller = launch();
        Activity activity = controller.get();
        // The request object is kept so the test can check afterwards that no new request was
        // made.
        Object request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The system's permission dialog pauses the screen; the answer comes before it resumes.
        controller.pause();
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        controller.resume();
        idle(300);

        // Identity comparison: the same request object after resume means the denial caused no
        // second request.
        assertTrue(shadowOf(activity).getLastRequestedPermission() == request);
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title text is checked against the app's German string resource.
        assertEquals("Kamera-Berechtigung benötigt", shadowOf(denied).getTitle().toString());
        controller.pause().stop().destroy();
    }
}
