/*
 * Base for Robolectric tests that supplies the device side the app talks to. A class-level hook
 * starts the sites server once for the JVM. For each test, setUp installs a media content
 * provider, a fixed media-player duration and a billing binder, and tearDown destroys the services
 * started. idle pumps the main looper in small real-time steps. After each step it turns the app's
 * startService intents into running ServiceControllers kept in a shared map, which service and
 * destroyService read. startMain builds MainActivity and answers its last permission request, and
 * rows flattens visible RecyclerView rows into strings for comparison.
 */
package com.norvetro.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.norvetro.player.activities.MainActivity;
import com.norvetro.stub.sites.MediaStoreStub;
import com.norvetro.stub.sites.SitesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part, for the start and the tests, and no more: the stand-in sites (started before
 * App builds its HTTP client), the media scanner's provider, the Play Store's billing service, the
 * user's answer to the storage request, each media source for Robolectric's media player, and the
 * services that Android creates for started intents. The tests and the start extend it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Device {
    /**
     * Static so one server serves every test class; startSites starts it only while the field is
     * null.
     */
    public static SitesServer sites;
    public static IInAppBillingService.Stub billing;
    /**
     * Services started in the current test, keyed by class name. Insertion order is kept, so
     * tearDown destroys them in start order.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Only ever incremented, never reset, so each startCommand gets a new start id.
     */
    private static int startId;

    /** Before Robolectric creates App from the manifest. */
    @BeforeClass
    public static void startSites() throws IOException {
        if (sites == null) sites = SitesServer.start();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void setUpDevice() {
        setUp();
    }

    @After
    public void tearDownDevice() {
        tearDown();
    }

    public static void setUp() {
        // Starting from an empty map means service() finds only services started in this test.
        services.clear();
        // Registers the provider under the "media" authority that MediaStore URIs use.
        Robolectric.buildContentProvider(MediaStoreStub.class).create("media");
        // Every data source reports a 2000 ms duration and no preparation delay, so a track ends
        // after two seconds of idled looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // A new binder for each test; the bind intent below resolves to it when the app binds to
        // the billing service.
        billing = new IInAppBillingService.Stub();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    /** Destroys the services of this test, as Android would when the process ends. */
    public static void tearDown() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
    }

    /** MainActivity from its launcher intent; the user allows storage when asked. */
    public static ActivityController<MainActivity> startMain() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // true means any storage request is granted.
        return startMain(launch, true);
    }

    public static ActivityController<MainActivity> startMain(Intent intent, boolean allowStorage) {
        // setup() runs create, start, resume and visible, so a permission request made during
        // those steps is recorded before it is answered.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        answerPermissions(controller.get(), allowStorage);
        return controller;
    }

    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Nothing to answer when the activity asked for no permission.
        if (request == null) return;
        // Granting before the callback makes the app's later permission checks pass. Denial only
        // reports the result and grants nothing.
        if (allow) shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Delivers the result straight to the activity, as the system dialog's answer would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Runs the main looper, its clock moving with real time, and the services started meanwhile,
     * until done or the timeout.
     */
    public static boolean idle(BooleanSupplier done, long timeoutMillis) {
        // Each pass idles 20 ms of looper time, starts pending services, checks done, then sleeps
        // 20 ms of real time so work on other threads can progress. done is checked after services
        // run, and one pass always runs even when timeoutMillis is 0.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runStartedServices();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a timeout.
                return false;
            }
        }
    }

    public static void idle(long millis) {
        // A condition that never holds turns this into a plain wait of about millis.
        idle(() -> false, millis);
    }

    @SuppressWarnings("unchecked")
    private static void runStartedServices() {
        Intent intent;
        // Drains every start request the app made since the last pass.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Intents with no component are skipped, since no class can be built from them.
            if (intent.getComponent() == null) continue;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                // The first start of a class builds and creates the service; later starts reuse
                // that instance, as Android keeps one instance per service.
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Each start calls onStartCommand with its intent, flags 0 and a fresh start id.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // Null when that service was not started in this test or was destroyed.
        return controller == null ? null : type.cast(controller.get());
    }

    public static void destroyService(Class<? extends Service> type) {
        // Removing the entry before destroying means a later start builds a new instance.
        ServiceController<? extends Service> controller = services.remove(type.getName());
        if (controller != null) controller.destroy();
    }

    /** The texts of each shown row of the lists under the view, one string a row. */
    public static List<String> rows(View root) {
        List<String> rows = new ArrayList<>();
        collectRows(root, rows);
        return rows;
    }

    private static void collectRows(View view, List<String> rows) {
        // Views that are not visible are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.support.v7.widget.RecyclerView) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collectTexts(list.getChildAt(i), texts);
                // One row per list child: its visible, non-empty texts joined by " | ", so a title
                // and artist give "Title | Artist". A row with no texts adds an empty string.
                rows.add(String.join(" | ", texts));
                // A list nested inside a row adds its own rows after that row.
                collectRows(list.getChildAt(i), rows);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectRows(((ViewGroup) view).getChildAt(i), rows);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // Stops at nested lists so their texts stay out of the parent row's string.
        if (view.getVisibility() != View.VISIBLE || view instanceof android.support.v7.widget.RecyclerView) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
