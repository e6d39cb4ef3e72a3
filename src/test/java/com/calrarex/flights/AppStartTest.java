/*
 * Launches the app and checks that the bridge's local server serves the start page and that the
 * IncomingFiles and FlightRecorder plugins answer over the bridge from a fresh state.
 */
package com.calrarex.flights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AppStartTest extends BridgeHarness {
    @Test
    public void bridgeServesTheStartPageAndBothPluginsAnswer() throws Exception {
        launch();
        assertEquals("https://localhost", shadowOf(web).getLastLoadedUrl());
        // A minimal main-frame GET for the root, handed straight to the local server's interceptor
        // rather than loaded through a WebView.
        WebResourceResponse page = activity.getBridge().getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://localhost/"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<h1>Flights</h1>"));

        // With no share intent at launch, take returns an empty files array, and status reports no
        // recording.
        JSONObject take = call("IncomingFiles", "take", "{}");
        assertTrue(take.getBoolean("success"));
        assertEquals(0, take.getJSONObject("data").getJSONArray("files").length());
        JSONObject status = call("FlightRecorder", "status", "{}");
        assertTrue(status.getBoolean("success"));
        assertFalse(status.getJSONObject("data").getBoolean("recording"));
    }
}
