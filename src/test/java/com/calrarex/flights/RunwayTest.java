/*
 * Moves the phone beside runway 14/32 with made-up location fixes and checks the runway alert.
 * Rolling along the runway, or heading at it too fast, stays silent. Heading at it at taxi speed
 * from 60 m, which is 64 m in 8 s at 8 m/s, must set RunwayWatch.alerted, speak the text with {r}
 * filled in, vibrate and show in the recorder's status.
 */
package com.calrarex.flights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

public class RunwayTest extends BridgeHarness {
    // runway 14/32 at LSZH in the shipped runway data; positions across it from its middle
    static final double LAT14 = 47.4814, LON14 = 8.5354, LAT32 = 47.4612, LON32 = 8.5623;
    /**
     * Metres per degree of longitude at this latitude; a degree of latitude is taken as 110540 m.
     */
    static final double KX = 111320 * Math.cos(Math.toRadians(LAT14));
    static final double AX = (LON32 - LON14) * KX, AY = (LAT32 - LAT14) * 110540, L = Math.hypot(AX, AY);
    /**
     * Unit vector at right angles to the runway: (AX, AY) turned 90° counter-clockwise in
     * east/north metres.
     */
    static final double NX = -AY / L, NY = AX / L;   // across, to the north-east side

    private void at(double across, float speed, float bearing, long t) {
        // Offsets the runway's midpoint by across metres along the normal and converts back to
        // degrees, so across 0 lies on the centre line.
        fix((LAT14 + LAT32) / 2 + NY * across / 110540, (LON14 + LON32) / 2 + NX * across / KX, 430, speed, bearing, t);
    }

    @Test
    public void taxiingOntoARunwayVibratesAndSpeaksItsName() throws Exception {
        grantLocation();
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        launch();
        startFlight("{\"runway\":true,\"runwayText\":\"Runway {r} ahead\",\"runwayLang\":\"en\"}");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // the engine is up
        Thread.sleep(1000);   // runway data loads on its own thread

        // atan2(east, north) gives a compass bearing, about 138° from threshold 14 toward 32;
        // toward points from the north-east side back at the runway, about 228°.
        float along = (float) ((Math.toDegrees(Math.atan2(AX, AY)) + 360) % 360);
        float toward = (float) ((Math.toDegrees(Math.atan2(-NX, -NY)) + 360) % 360);
        long t = RecordingTest.T0;
        at(0, 8f, along, t);             // already rolling on it
        at(150, 20f, toward, t + 1000);  // too fast for taxiing
        assertNull(RunwayWatch.alerted);
        assertNull(shadowOf(tts).getLastSpokenText());

        at(60, 8f, toward, t + 2000);    // 8 s ahead lies on the runway
        assertEquals("14 32", RunwayWatch.alerted);
        assertEquals("Runway 14 32 ahead", shadowOf(tts).getLastSpokenText());
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(v).isVibrating());
        JSONObject status = call("FlightRecorder", "status", "{}").getJSONObject("data");
        assertEquals("14 32", status.getString("rwyAlert"));
        assertTrue(status.getLong("rwyAt") > 0);
    }
}
