/*
 * Drives MainActivity under Robolectric through the real Capacitor bridge. send() posts plugin
 * calls as the page would, and reply() and await() poll the main looper until the answer shows up
 * in evaluated JavaScript. startFlight() and deliver() run RecorderService from the intents the
 * plugin started, and fix() feeds GPS locations through the shadow LocationManager. Subclasses
 * call launch() first, and startFlight() must come before deliver(), which reuses its controller;
 * after each test stopFlight() stops a flight left running so the static recording state does not
 * carry over.
 */
package com.calrarex.flights;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The app as it runs here: MainActivity in Robolectric with the real Capacitor bridge, the page's
 * calls posted through the bridge's androidBridge interface, RecorderService run from the intents
 * that the plugin sends, fixes through the LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeHarness.NoServiceWorkers.class)
public abstract class BridgeHarness {
    /** The host has no WebView provider: service workers get a controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The returned controller ignores the client it is given and has no settings to
            // return.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView web;
    protected ServiceController<RecorderService> service;
    /**
     * Counter behind callback ids; ids start at "1" and are unique within a test.
     */
    private int callbacks;
    /**
     * The permission request answered last, so refusePrompt() waits for a new one.
     */
    private ShadowActivity.PermissionsRequest answered;

    @Before
    public void bringUp() {
        app = RuntimeEnvironment.getApplication();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.0";
        // The WebView package is set before any activity is built, so launches find one installed.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    @After
    public void stopFlight() {
        // Only a flight started through startFlight() in this test can be stopped here; the STOP
        // intent goes to that controller as start id 99.
        if (RecorderService.recording && service != null) {
            service.withIntent(new Intent(RecorderService.STOP)).startCommand(0, 99);
            idle();
        }
    }

    protected void launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist on return.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = activity.getBridge().getWebView();
    }

    protected void launch() {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** What a flight needs granted: location, and notifications so that no prompt comes first. */
    protected void grantLocation() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Posts what the page sends for a plugin call and returns the reply that comes back. */
    protected JSONObject call(String plugin, String method, String options) throws Exception {
        return reply(send(plugin, method, options));
    }

    /** Posts what the page sends for a plugin call; returns its callback id. */
    protected String send(String plugin, String method, String options) {
        String id = String.valueOf(++callbacks);
        // The JavaScript interface that the bridge registered on the WebView under
        // "androidBridge".
        MessageHandler bridge = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
        // options goes in unquoted, so it must already be JSON text such as "{}".
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Refuses the permission prompt that the plugin raised, as the user would. */
    protected void refusePrompt() {
        // Compares against the request answered last, so the same prompt is never refused twice.
        await(() -> shadowOf(activity).getLastRequestedPermission() != answered);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        answered = asked;
        int[] results = new int[asked.requestedPermissions.length];
        // Every requested permission is denied.
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** The page's latest message from native for this callback id. */
    protected JSONObject reply(String id) throws Exception {
        JSONObject[] got = new JSONObject[1];
        await(() -> {
            String js = shadowOf(web).getLastEvaluatedJavascript();
            // Only the latest evaluated script is checked, and it must name this callback id.
            if (js == null || !js.contains("\"callbackId\":\"" + id + "\"")) return false;
            // The reply JSON is the text between the first '(' and the last ')'; while it does not
            // parse, polling goes on.
            try { got[0] = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))); }
            catch (Exception e) { return false; }
            return true;
        });
        return got[0];
    }

    /** Runs the main looper until the condition holds; the bridge and the box work on their own threads. */
    protected void await(BooleanSupplier done) {
        // Gives up after 15 s of wall-clock time; each round runs pending main-looper tasks,
        // checks, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        fail("timed out");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** FlightRecorder.start through the bridge, then the service run from the intent the plugin sent. */
    protected JSONObject startFlight(String options) throws Exception {
        JSONObject r = call("FlightRecorder", "start", options);
        Intent start = shadowOf(app).getNextStartedService();
        // Creates the service from the plugin's start intent and runs it as start id 1; deliver()
        // then reuses this controller.
        service = Robolectric.buildService(RecorderService.class, start).create().startCommand(0, 1);
        return r;
    }

    /** Hands the next intent that the app sent to the running service. */
    protected void deliver() {
        Intent next = shadowOf(app).getNextStartedService();
        service.withIntent(next).startCommand(0, 2);
        idle();
    }

    /** One GPS fix a second later than the one before (the service asks for one a second). */
    protected void fix(double lat, double lon, double alt, float speed, float bearing, long time) {
        // Advances the main looper's clock by one second first, so the fixes' elapsed-realtime
        // stamps step by a second and the service's timers that fall due get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setSpeed(speed);
        l.setBearing(bearing);
        // The 4 m accuracy comes back as the hacc value that RecordingTest checks.
        l.setAccuracy(4);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }
}
