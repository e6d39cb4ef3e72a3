package com.calrarex.flights;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runway awareness: at taxi speeds, warns (vibration and speech) when the position predicted
 * 8 seconds ahead lies on a runway that the current position is not already on.
 * Runways are read offline from the bundled assets; errors never reach the caller.
 * Heading comes from the fix bearing or, failing that, from movement since the previous fix.
 */
final class RunwayWatch {
    // [lat1, lon1, lat2, lon2] in degrees per runway, both ends
    private float[] ends = new float[0];
    /**
     * Approximate metres per degree of latitude and of longitude at the equator. Longitude
     * distances are always scaled by cos(lat).
     */
    private static final double M_LAT = 110540.0, M_LON = 111320.0;

    private TextToSpeech tts; private volatile boolean ttsOk = false;
    private final Context ctx;
    private final String template;
    private volatile boolean loaded = false;

    RunwayWatch(Context c, String template, String voiceTag) {
        this.ctx = c.getApplicationContext();
        this.template = (template == null || template.isEmpty()) ? "Runway {r} ahead" : template;
        Locale l = voiceTag != null && !voiceTag.isEmpty()
                ? Locale.forLanguageTag(voiceTag)
                : Locale.getDefault();
        try {
            // The listener reads the field, so it only works if the callback runs after the
            // constructor has assigned tts. Until it succeeds, ttsOk stays false and alerts only
            // vibrate.
            tts = new TextToSpeech(ctx, s -> {
                if (s == TextToSpeech.SUCCESS && tts != null) {
                    int rc = tts.setLanguage(l);
                    ttsOk = !(rc == TextToSpeech.LANG_MISSING_DATA || rc == TextToSpeech.LANG_NOT_SUPPORTED);
                }
            });
        } catch (Exception e) { tts = null; }
        // Parsing runs off the calling thread. check() ignores fixes until loaded is set.
        new Thread(this::load, "runways").start();
    }

    private float[] half = new float[0];
    private String[] names = new String[0];
    private final List<Integer> near = new ArrayList<>();
    private double nearLat = Double.NaN, nearLon = Double.NaN;

    private void load() {
        List<float[]> l = new ArrayList<>(); List<Float> h = new ArrayList<>(); List<String> n = new ArrayList<>();
        try (JsonReader r = new JsonReader(new InputStreamReader(ctx.getAssets().open("public/data/runways.json"), StandardCharsets.UTF_8))) {
            r.beginObject();
            while (r.hasNext()) {
                String key = r.nextName();
                if (!"r".equals(key)) { r.skipValue(); continue; }
                r.beginArray();
                while (r.hasNext()) {
                    r.beginArray();
                    // used columns: 1 and 6 name parts, 2/3 and 7/8 end coordinates,
                    // 12 width in feet, 14 non-zero marks a runway to skip
                    Object[] f = new Object[15];
                    int i = 0;
                    while (r.hasNext()) {
                        JsonToken t = r.peek();
                        Object v = null;
                        if (t == JsonToken.NULL) { r.nextNull(); }
                        else if (t == JsonToken.STRING) { v = r.nextString(); }
                        else if (t == JsonToken.NUMBER) { v = r.nextDouble(); }
                        else { r.skipValue(); }
                        // Columns past index 14 are counted but dropped. Short rows leave the
                        // missing columns null.
                        if (i < f.length) f[i] = v;
                        i++;
                    }
                    r.endArray();
                    // A row is kept only if both ends have numeric coordinates. Column 14 must be
                    // absent, non-numeric, or zero.
                    if (f[2] instanceof Double && f[3] instanceof Double
                            && f[7] instanceof Double && f[8] instanceof Double
                            && (!(f[14] instanceof Double) || (double) f[14] == 0)) {
                        l.add(new float[]{ (float)(double)f[2], (float)(double)f[3],
                                           (float)(double)f[7], (float)(double)f[8] });
                        // A missing width defaults to 80 ft. For example, 150 ft gives 45.72 m, a
                        // half-width of 22.86 m, which is then clamped to the range 9–40 m.
                        double wMeters = (f[12] instanceof Double ? (double) f[12] : 80.0) * 0.3048;
                        h.add((float) Math.max(9.0, Math.min(40.0, wMeters / 2.0)));
                        n.add(((f[1] == null ? "" : f[1].toString()) + " " + (f[6] == null ? "" : f[6].toString())));
                    }
                }
                r.endArray();
            }
            r.endObject();
        } catch (Exception e) { return; }
        float[] a = new float[l.size() * 4], hh = new float[h.size()];
        for (int i = 0; i < l.size(); i++) { System.arraycopy(l.get(i), 0, a, i * 4, 4); hh[i] = h.get(i); }
        // The arrays are published before the flag, so readers that see loaded also see the data.
        ends = a; half = hh; names = n.toArray(new String[0]);
        loaded = true;
    }

    static volatile String alerted; static volatile long alertedAt;
    private final Map<Integer, Long> last = new HashMap<>();
    private double prevLat = Double.NaN, prevLon = Double.NaN;

    /** Checks a location fix; any error is swallowed. */
    void onFix(Location loc) {
        try { check(loc); } catch (Exception ignored) { }
    }

    private void check(Location loc) {
        double lat = loc.getLatitude(), lon = loc.getLongitude();
        double brg;
        if (loc.hasBearing()) brg = loc.getBearing();
        else brg = Double.NaN;
        // no bearing in the fix → derive it from movement since the previous fix
        if (Double.isNaN(brg) && !Double.isNaN(prevLat)) {
            double dy = (lat - prevLat) * M_LAT;
            double dx = (lon - prevLon) * M_LON * Math.cos(Math.toRadians(lat));
            // A move under 3 m is treated as jitter and yields no bearing. atan2(dx, dy) measures
            // clockwise from north, and the +360 % 360 maps the result into [0, 360).
            if (Math.hypot(dx, dy) > 3.0) brg = (Math.toDegrees(Math.atan2(dx, dy)) + 360.0) % 360.0;
        }
        // The previous position updates on every fix, including fixes rejected below.
        prevLat = lat; prevLon = lon;
        if (!loaded || !loc.hasSpeed() || Double.isNaN(brg)) return;
        if (loc.hasAccuracy() && loc.getAccuracy() > 15f) return;   // poor fix
        double v = loc.getSpeed();
        // The band is 1–15.5 m/s, roughly 2–30 knots.
        if (v < 1.0 || v > 15.5) return; // taxi speed band only

        // refresh the near-airport candidate set only when the aircraft has moved >1 km
        if (Double.isNaN(nearLat) || Math.abs(lat - nearLat) * M_LAT > 1000.0
                || Math.abs(lon - nearLon) * M_LON * Math.cos(Math.toRadians(lat)) > 1000.0) {
            near.clear();
            // The candidates are padded by 3 km but refreshed only after 1 km of movement, so any
            // runway within 2 km stays in the set.
            double la = 3000.0 / M_LAT, lo = 3000.0 / (M_LON * Math.cos(Math.toRadians(lat)));
            for (int i = 0; i < half.length; i++) {
                double m1 = Math.min(ends[i * 4], ends[i * 4 + 2]), m2 = Math.max(ends[i * 4], ends[i * 4 + 2]);
                double m3 = Math.min(ends[i * 4 + 1], ends[i * 4 + 3]), m4 = Math.max(ends[i * 4 + 1], ends[i * 4 + 3]);
                if (m1 - la < lat && m2 + la > lat && m3 - lo < lon && m4 + lo > lon) near.add(i);
            }
            nearLat = lat; nearLon = lon;
        }
        if (near.isEmpty()) return;

        double rb = Math.toRadians(brg);
        // For example, at 10 m/s the predicted point is 80 m ahead.
        double est = v * 8; // look-ahead distance: 8 s at current speed
        double plat = lat + (est * Math.cos(rb)) / M_LAT;
        double plon = lon + (est * Math.sin(rb)) / (M_LON * Math.cos(Math.toRadians(lat)));

        long now = System.currentTimeMillis();
        for (int i : near) {
            // The 3 m margin keeps a position drifting at the runway edge counted as on it. The
            // predicted point gets no margin.
            if (isOnRunway(i, lat, lon, 3.0)) continue;          // already on the runway
            if (!isOnRunway(i, plat, plon, 0.0)) continue;
            Long prev = last.get(i);
            // Each runway alerts at most once per 90 s.
            if (prev != null && now - prev < 90_000L) continue;  // cooldown
            last.put(i, now);
            alert(names[i].trim());
        }
    }

    /** True if the point lies within runway i's rectangle: up to 30 m beyond either end and
     *  within the half-width plus margin across. Works in local metres from the first end;
     *  runways shorter than 50 m never match. */
    private boolean isOnRunway(int i, double plat, double plon, double margin) {
        double alat = ends[i*4], alon = ends[i*4+1], blat = ends[i*4+2], blon = ends[i*4+3];
        // The longitude scale uses the first end's latitude for the whole runway.
        double kx = M_LON * Math.cos(Math.toRadians(alat));
        double ax = (blon - alon) * kx, ay = (blat - alat) * M_LAT;
        double L = Math.hypot(ax, ay);
        if (L < 50) return false;
        double px = (plon - alon) * kx, py = (plat - alat) * M_LAT;
        // This is the projection onto the runway axis. The cross product gives the perpendicular
        // distance.
        double along = (px * ax + py * ay) / L;
        double xt = Math.abs(px * ay - py * ax) / L;
        return along >= -30 && along <= L + 30 && xt <= half[i] + margin;
    }

    private void alert(String name) {
        alerted = name; alertedAt = System.currentTimeMillis();
        try { Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {0, 400, 150, 400, 150, 400};
            if (v != null) { if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createWaveform(pattern, -1));
                             else v.vibrate(pattern, -1); } } catch (Exception ignored) {}
        // QUEUE_FLUSH cuts off any speech still playing.
        if (tts != null && ttsOk) { try { tts.speak(template.replace("{r}", name), TextToSpeech.QUEUE_FLUSH, null, "rwy"); } catch (Exception ignored) {} }
    }

    /**
     * Clearing tts makes later alerts vibrate only.
     */
    void close() { try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception ignored) {} tts = null; }
}
