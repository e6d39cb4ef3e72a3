/*
 * Runs the emergency box against a local TrackingServer. GPS fixes shaped like a crash trip the
 * sink alarm, and the server must receive an opened event with fix data, audio and image media
 * until the notification's OK action cancels it. Other tests cover the manual trigger with cancel
 * from the page, a cancel after the recorder has stopped, and live-tracking posts with origin and
 * cookie. The setup shadows microphone and encoder so BoxAudio runs on the host.
 */
package com.calrarex.flights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.file.Files;

import tracking.TrackingServer;

public class BoxTest extends BridgeHarness {
    /**
     * Shares RecordingTest's base time so fix timestamps line up across the tests.
     */
    static final long T0 = RecordingTest.T0;
    TrackingServer server;
    String url;

    @Before
    public void serverAndMicrophone() throws Exception {
        // Port 0 lets the server pick a free port, which port() reads back.
        server = new TrackingServer(0);
        url = "http://127.0.0.1:" + server.port();
        grantLocation();
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // the host's microphone delivers silence in real time; its "encoder" passes PCM through
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                // At 16000 samples/s of 16-bit mono, 32 bytes make one millisecond, so sleeping n
                // / 32 ms makes a 2048-byte read take 64 ms, as a real microphone would.
                try { Thread.sleep(n / 32); } catch (InterruptedException e) { return 0; }
                return n;
            }
        });
        // The shadow encoder copies each input buffer to its output, so frames hold PCM yet still
        // get ADTS headers from BoxAudio.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
            new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private TrackingServer.Event event() {
        // Reads the first recorded event under the server's lock, since the server fills events
        // from its own thread; null until one arrives.
        synchronized (server) { return server.events.isEmpty() ? null : server.events.values().iterator().next(); }
    }

    /** A take-off run, a climb past 40 m, then a steep sink. */
    private void crash() {
        int i = 0;
        // Twelve level fixes at 400 m and 30 m/s, one second and 0.0004° of longitude apart.
        for (; i < 12; i++) fix(47.0, 8.0 + i * 0.0004, 400, 30f, 90f, T0 + i * 1000);
        // Four climbing fixes from 420 to 480 m; i keeps counting, so times and positions stay
        // continuous.
        for (int c = 1; c <= 4; c++, i++) fix(47.0, 8.0 + i * 0.0004, 400 + 20 * c, 30f, 90f, T0 + i * 1000);
        // Sinks 30 m per second from 480 m for at most ten fixes, stopping as soon as the box
        // leaves "armed".
        for (int s = 1; s <= 10 && EmergencyBox.state.equals("armed"); s++, i++)
            fix(47.0, 8.0 + i * 0.0004, 480 - 30 * s, 30f, 90f, T0 + i * 1000);
    }

    @Test
    public void crashTripsTheAlarmAndTheBoxStreamsUntilOk() throws Exception {
        launch();
        startFlight("{\"video\":true,\"emergency\":\"" + url + "\",\"emergencyAudio\":true,\"emergencyImages\":true}");
        assertTrue(BoxAudio.on);
        // Gives the worker time to fill the ring before the alarm, so the uploaded audio is not
        // empty.
        Thread.sleep(600);   // some audio before the alarm
        crash();
        assertEquals("sink", EmergencyBox.cause);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alarm = shadowOf(nm).getNotification(7102);
        assertEquals("Possible accident detected", alarm.extras.getString(Notification.EXTRA_TITLE));

        // The event's lists are read under the server's lock while its thread may still be adding
        // to them.
        await(() -> {
            TrackingServer.Event e = event();
            if (e == null) return false;
            synchronized (server) {
                return !e.data.isEmpty() && e.media.stream().anyMatch(m -> m.kind.equals("audio"))
                    && e.media.stream().anyMatch(m -> m.kind.equals("image"));
            }
        });
        TrackingServer.Event e = event();
        assertTrue(e.opened.contains("\"cause\":\"sink\""));
        assertTrue(e.data.get(0).startsWith("{\"seq\":0,\"fix\":[["));
        String track = RecorderService.file;
        // Besides uploading, the box writes a JSON-lines log and the raw AAC next to the track,
        // named from the track's path.
        assertTrue(new File(track.replace(".gpx", ".emergency.jsonl")).length() > 0);
        byte[] aac = Files.readAllBytes(new File(track.replace(".gpx", ".emergency.aac")).toPath());
        assertTrue(aac.length > 7);
        assertEquals(0xFF, aac[0] & 0xFF);   // ADTS sync word
        assertEquals(0xF1, aac[1] & 0xFF);

        // the alarm's OK action
        service.withIntent(shadowOf(alarm.actions[0].actionIntent).getSavedIntent()).startCommand(0, 5);
        await(() -> e.cancelled);
        assertEquals("armed", EmergencyBox.state);
        assertTrue(shadowOf(nm).getNotification(7102) == null);
    }

    @Test
    public void manualTriggerOnlyWhileRecordingAndCancelFromThePage() throws Exception {
        launch();
        JSONObject off = call("FlightRecorder", "emergencyTrigger", "{}");
        // Before any flight the trigger is refused with error code "off".
        assertEquals("off", off.getJSONObject("error").getString("code"));

        startFlight("{\"emergency\":\"" + url + "\"}");
        fix(47.0, 8.0, 400, 0f, 0f, T0);
        assertTrue(call("FlightRecorder", "emergencyTrigger", "{}").getBoolean("success"));
        // The trigger reaches the service as an intent, which deliver() hands over.
        deliver();
        assertEquals("manual", EmergencyBox.cause);
        await(() -> event() != null);
        JSONObject em = call("FlightRecorder", "status", "{}").getJSONObject("data").getJSONObject("emergency");
        assertEquals("open", em.getString("state"));

        call("FlightRecorder", "emergencyCancel", "{}");
        deliver();
        await(() -> event().cancelled);
        assertTrue(event().opened.contains("\"cause\":\"manual\""));
    }

    @Test
    public void cancelWithTheRecorderOffStillClosesTheEvent() throws Exception {
        launch();
        startFlight("{\"emergency\":\"" + url + "\"}");
        fix(47.0, 8.0, 400, 0f, 0f, T0);
        call("FlightRecorder", "emergencyTrigger", "{}");
        deliver();
        await(() -> EmergencyBox.id != null);
        call("FlightRecorder", "stop", "{}");
        deliver();
        assertFalse(RecorderService.recording);
        assertEquals("open", EmergencyBox.state);   // an open alarm outlives the flight

        call("FlightRecorder", "emergencyCancel", "{}");
        // The recorder has stopped, so the cancel intent runs in a freshly built service instead
        // of the old controller.
        Intent cancel = shadowOf(app).getNextStartedService();
        Robolectric.buildService(RecorderService.class, cancel).create().startCommand(0, 1);
        assertEquals("off", EmergencyBox.state);
        await(() -> event().cancelled);
    }

    @Test
    public void liveTrackingPostsTheTrackWithOriginAndCookie() throws Exception {
        launch();
        // The cookie is set for the server's own URL, so the post must carry it.
        CookieManager.getInstance().setCookie(url, "sid=pilot1");   // the page signed in
        startFlight("{\"live\":\"" + url + "/\",\"liveOrigin\":\"https://app.example\"}");
        for (int i = 0; i < 6; i++) fix(47.0 + i * 0.001, 8.0, 500 + i * 2, 40f, 0f, T0 + i * 1000);
        call("FlightRecorder", "stop", "{}");
        deliver();
        await(() -> { synchronized (server) { return !server.live.isEmpty(); } });
        // Each recorded post holds the body, then the Origin, then the Cookie.
        String[] post = server.live.get(0);
        JSONObject body = new JSONObject(post[0]);
        // Six fixes a second apart give points at T0, T0+2000 and T0+4000; the third has lat
        // 47.004, and its vs of 2.0 comes from the altitude rising 2 m each second.
        assertEquals(3, body.getJSONArray("points").length());   // one point per 2 s of GPS time
        JSONObject p = body.getJSONArray("points").getJSONObject(2);
        assertEquals(T0 + 4000, p.getLong("t"));
        assertEquals(47.004, p.getDouble("lat"), 1e-9);
        assertEquals(40.0, p.getDouble("gs"), 1e-9);
        assertEquals(2.0, p.getDouble("vs"), 1e-9);
        assertEquals("https://app.example", post[1]);
        assertTrue(post[2], post[2].startsWith("sid=pilot1"));
    }

    @Test
    public void serverSwitchesSharingOff() throws Exception {
        // With sharing switched off by the server, only the first post may arrive.
        server.sharing = false;
        launch();
        startFlight("{\"live\":\"" + url + "\"}");
        fix(47.0, 8.0, 500, 40f, 0f, T0);
        await(() -> { synchronized (server) { return !server.live.isEmpty(); } });   // the 10 s beat
        fix(47.001, 8.0, 500, 40f, 0f, T0 + 4000);
        call("FlightRecorder", "stop", "{}");
        deliver();
        // Leaves time for any further post to arrive before counting.
        Thread.sleep(500);
        synchronized (server) { assertEquals(1, server.live.size()); }
    }
}
