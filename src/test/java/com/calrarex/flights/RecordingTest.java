/*
 * Records flights end to end through the bridge. The tests cover a start with fixes and a pressure
 * reading, then a stop that must leave a GPX 1.1 track with speed, course, accuracy and pressure
 * extensions; a flight without a fix that leaves no files; refused permissions; video with its
 * JSON sidecar, including losing the camera mid-flight; the library's list and remove; and country
 * codes from the phone. The GPX is read back with a namespace-aware DOM parser, and the sidecar
 * sits beside the track with ".json" in place of ".gpx".
 */
package com.calrarex.flights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;

import androidx.camera.lifecycle.ProcessCameraProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.nio.file.Files;
import javax.xml.parsers.DocumentBuilderFactory;

public class RecordingTest extends BridgeHarness {
    static final String GPX = "http://www.topografix.com/GPX/1/1";
    /**
     * BoxTest uses the same value as its first fix time.
     */
    static final long T0 = 1_767_225_600_000L;   // 2026-01-01T00:00:00Z

    private File flights() { return new File(app.getFilesDir(), "flights"); }

    static Document gpx(String path) throws Exception {
        // Namespace-aware, so getElementsByTagNameNS finds both the GPX and the extension
        // elements.
        return DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().parse(new File(path));
    }

    private static JSONObject sidecar(String gpxPath) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(gpxPath.replace(".gpx", ".json")).toPath())));
    }

    @Test
    public void flightRecordsAGpxTrackAndStopsFromThePage() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The pressure sensor is added before launch, so it is there when the flight starts.
        Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sm).addSensor(baro);
        grantLocation();
        launch();

        JSONObject started = startFlight("{}").getJSONObject("data");
        // Without "video" in the options, no camera is asked for.
        assertFalse(started.getBoolean("videoAsked"));
        assertFalse(started.getBoolean("videoOn"));
        Notification note = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Recording flight", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", note.actions[0].title.toString());

        // One reading of 1001.25 hPa before any fix; it then appears on the first track point.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(baro, new float[] { 1001.25f }).build());
        // Three fixes one second apart, each 0.0001° further north and 1 m higher.
        for (int i = 0; i < 3; i++) fix(47.0 + i * 0.0001, 8.0, 400 + i, 20f, 90f, T0 + i * 1000);

        JSONObject status = call("FlightRecorder", "status", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("recording"));
        assertEquals(3, status.getInt("points"));
        // Status reports the latest fix: 47.0002 and 402 m.
        assertEquals(47.0002, status.getDouble("lat"), 1e-9);
        assertEquals(402, status.getDouble("alt"), 1e-9);
        assertEquals(20, status.getDouble("speed"), 1e-9);
        assertEquals("off", status.getJSONObject("emergency").getString("state"));
        String file = status.getString("file");

        // The stop call reaches the service as an intent that deliver() hands over; the GPX is
        // read only after that.
        call("FlightRecorder", "stop", "{}");
        deliver();
        assertFalse(RecorderService.recording);

        Document gpx = gpx(file);
        assertEquals("1.1", gpx.getDocumentElement().getAttribute("version"));
        assertEquals(3, gpx.getElementsByTagNameNS(GPX, "trkpt").getLength());
        Element first = (Element) gpx.getElementsByTagNameNS(GPX, "trkpt").item(0);
        // Latitude is written with seven decimals, speed with two, and elevation, course and
        // accuracy with one.
        assertEquals("47.0000000", first.getAttribute("lat"));
        assertEquals("400.0", first.getElementsByTagNameNS(GPX, "ele").item(0).getTextContent());
        assertEquals("2026-01-01T00:00:00Z", first.getElementsByTagNameNS(GPX, "time").item(0).getTextContent());
        String ext = "https://www.tracklog.example/gpx/1";
        assertEquals("20.00", first.getElementsByTagNameNS(ext, "speed").item(0).getTextContent());
        assertEquals("90.0", first.getElementsByTagNameNS(ext, "course").item(0).getTextContent());
        assertEquals("4.0", first.getElementsByTagNameNS(ext, "hacc").item(0).getTextContent());
        assertEquals("1001.25", first.getElementsByTagNameNS(ext, "hpa").item(0).getTextContent());
    }

    @Test
    public void flightWithoutAFixLeavesNoFiles() throws Exception {
        grantLocation();
        launch();
        startFlight("{}");
        call("FlightRecorder", "stop", "{}");
        deliver();
        assertFalse(RecorderService.recording);
        // A flight with no fix leaves the flights folder empty.
        assertEquals(0, flights().list().length);
    }

    @Test
    public void refusedLocationRejectsAndRefusedCameraDegrades() throws Exception {
        // Location is not granted, so start asks for it and refusePrompt() denies it.
        grant(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        String id = send("FlightRecorder", "start", "{\"video\":true}");
        refusePrompt();
        JSONObject refused = reply(id);
        assertFalse(refused.getBoolean("success"));
        assertEquals("location", refused.getJSONObject("error").getString("code"));
        // A rejected start sends no service intent.
        assertTrue(shadowOf(app).getNextStartedService() == null);

        // granted later in the settings: now the camera is asked, and refused
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        id = send("FlightRecorder", "start", "{\"video\":true}");
        refusePrompt();
        JSONObject started = reply(id);
        assertTrue(started.getBoolean("success"));
        assertFalse(started.getJSONObject("data").getBoolean("videoOn"));
        // With true as the default, the assert fails if the extra is missing as well as when it is
        // true.
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("video", true));
    }

    @Test
    public void videoFilmsAndTheSidecarTiesItToTheTrack() throws Exception {
        grantLocation();
        grant(Manifest.permission.CAMERA);
        launch();
        JSONObject started = startFlight("{\"video\":true}").getJSONObject("data");
        assertTrue(started.getBoolean("videoAsked"));
        assertTrue(started.getBoolean("videoOn"));
        idle();
        assertTrue(RecorderService.filming);
        fix(47.0, 8.0, 400, 0f, 0f, T0);
        // While filming, status reports the video file's path.
        String video = call("FlightRecorder", "status", "{}").getJSONObject("data").getString("video");

        // the notification's Stop action
        Notification note = shadowOf(service.get()).getLastForegroundNotification();
        // Runs the saved intent of the notification's Stop action as the next command, as tapping
        // it would.
        service.withIntent(shadowOf(note.actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        idle();
        assertFalse(RecorderService.recording);
        JSONObject side = sidecar(RecorderService.file);
        assertEquals(new File(video).getName(), side.getString("video"));
        assertTrue(side.getLong("videoStart") > 0);
        // firstFix is the time of the first fix, T0, set beside videoStart so the video can be
        // placed on the track.
        assertEquals(T0, side.getLong("firstFix"));
        // No audio was recorded with this video, and the sidecar says so.
        assertFalse(side.getBoolean("audio"));
    }

    @Test
    public void videoLostMidFlightKeepsTheTrackRecording() throws Exception {
        grantLocation();
        grant(Manifest.permission.CAMERA);
        launch();
        startFlight("{\"video\":true}");
        idle();
        fix(47.0, 8.0, 400, 0f, 0f, T0);
        String video = RecorderService.video;

        ProcessCameraProvider.getInstance(app).get().unbindAll();   // another app takes the camera
        idle();
        // The track keeps recording after filming stops.
        assertTrue(RecorderService.recording);
        assertFalse(RecorderService.filming);
        fix(47.0001, 8.0, 401, 0f, 0f, T0 + 1000);

        call("FlightRecorder", "stop", "{}");
        deliver();
        assertFalse(RecorderService.recording);
        // Both fixes, before and after the camera loss, are in the track, and the sidecar still
        // names the video.
        assertEquals(2, gpx(RecorderService.file).getElementsByTagNameNS(GPX, "trkpt").getLength());
        JSONObject side = sidecar(RecorderService.file);
        assertEquals(new File(video).getName(), side.getString("video"));
    }

    @Test
    public void libraryListsFinishedTracksAndRemovesThem() throws Exception {
        File dir = flights();
        dir.mkdirs();
        // Two finished tracks with different modification times; only the newer one has a video
        // and a sidecar.
        File older = new File(dir, "flight-2025-05-01-1000.gpx"), newer = new File(dir, "flight-2025-06-01-1000.gpx");
        Files.write(older.toPath(), "<gpx/>".getBytes());
        Files.write(newer.toPath(), "<gpx/>".getBytes());
        Files.write(new File(dir, "flight-2025-06-01-1000.mp4").toPath(), new byte[10]);
        Files.write(new File(dir, "flight-2025-06-01-1000.json").toPath(),
            "{\"video\":\"flight-2025-06-01-1000.mp4\",\"videoStart\":5,\"firstFix\":7,\"audio\":true}".getBytes());
        older.setLastModified(T0);
        newer.setLastModified(T0 + 60_000);
        grantLocation();
        launch();
        startFlight("{}");

        JSONArray files = call("FlightRecorder", "list", "{}").getJSONObject("data").getJSONArray("files");
        assertEquals(2, files.length());    // the track being recorded is left out
        JSONObject top = files.getJSONObject(0);
        // The newest track is listed first.
        assertEquals(newer.getName(), top.getString("name"));
        // 6 is the byte length of "<gpx/>"; videoBytes is the size of the 10-byte video, and
        // videoStart and audio come from the sidecar.
        assertEquals(6, top.getLong("size"));
        assertEquals(10, top.getLong("videoBytes"));
        assertEquals(5, top.getLong("videoStart"));
        assertTrue(top.getBoolean("audio"));
        // The older track has no sidecar, so its entry has no video.
        assertFalse(files.getJSONObject(1).has("video"));

        // With what set to "video", only the video is removed and the track stays.
        JSONObject r = call("FlightRecorder", "remove", "{\"name\":\"" + newer.getName() + "\",\"what\":\"video\"}");
        assertTrue(r.getJSONObject("data").getBoolean("removed"));
        assertFalse(new File(dir, "flight-2025-06-01-1000.mp4").exists());
        assertTrue(newer.exists());
        // Without what, the track and its sidecar are both removed.
        call("FlightRecorder", "remove", "{\"name\":\"" + newer.getName() + "\"}");
        assertFalse(newer.exists());
        assertFalse(new File(dir, "flight-2025-06-01-1000.json").exists());
        // A name that reaches outside the folder is refused with error code "name".
        JSONObject bad = call("FlightRecorder", "remove", "{\"name\":\"../x.gpx\"}");
        assertEquals("name", bad.getJSONObject("error").getString("code"));
    }

    @Test
    public void countryComesFromSimAndNetwork() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso("ch");
        shadowOf(tm).setSimCountryIso("de");
        launch();
        JSONObject c = call("FlightRecorder", "country", "{}").getJSONObject("data");
        // Both codes come back in upper case, with network and SIM kept apart.
        assertEquals("CH", c.getString("network"));
        assertEquals("DE", c.getString("sim"));
    }
}
