/*
 * Watches GPS fixes and phone sensors, and while armed in auto mode it detects a likely accident:
 * an impact after the take-off roll, a steep sink, or a spinning descent. Sensor callbacks and
 * onFix fill bounded ring buffers under the object lock, and trigger copies those rings into
 * pending lists so an upload starts with the history from before the event. A single-thread
 * executor runs pump every second. Pump moves "open" to "alerted" once the wait is over, opens the
 * incident on the server, posts data batches from flush through send and media through sendMedia,
 * and sends a cancel when asked. Static volatile fields publish status without an instance, and
 * each batch is also appended to a local .jsonl file beside the track.
 */
package com.calrarex.flights;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

final class EmergencyBox implements SensorEventListener {

  /**
   * Speed thresholds in m/s: consecutive fixes above FAST count toward the take-off roll, and
   * consecutive fixes below SLOW count toward stopping.
   */
  private static final double FAST = 15;
  private static final double SLOW = 5;
  private static final double IMPACT_DROP = 15;
  private static final double IMPACT_TO = 3;
  /**
   * An impact needs a speed drop of at least IMPACT_DROP m/s together with a recent acceleration
   * peak of at least IMPACT_G g.
   */
  private static final double IMPACT_G = 4;
  /**
   * Vertical speeds in m/s, where negative means descending, plus a turn rate in degrees per
   * second; onFix compares each fix against these in the sink and spin checks.
   */
  private static final double SINK = -15.24;
  private static final double SPIN_RATE = 30;
  private static final double SPIN_SINK = -7.62;

  /**
   * Altitude change in metres from the roll reference h0 at which the flight counts as airborne.
   */
  private static final double AIRBORNE_M = 40;

  /**
   * Status shared across threads: state moves through off, armed, open, alerted and refused, and
   * cancelDetached can reset it without an instance.
   */
  static volatile String state = "off";
  static volatile String cause = null;
  static volatile String id = null;
  /**
   * seenAt is the trigger time, and zero tells pump there is no active incident; deadline is
   * seenAt plus waitMs.
   */
  static volatile long seenAt = 0, deadline = 0, pausedUntil = 0;
  /**
   * parts counts batches the server accepted with 200, and queued is the number of batches still
   * in out.
   */
  static volatile int parts = 0, queued = 0;
  static volatile boolean inFlight = false, online = false;
  static volatile boolean auto = true;
  static volatile double vs = Double.NaN;
  static volatile int mediaSent = 0;

  /**
   * Audio parts and JPEGs waiting for sendMedia; audioOff and imageOff stop a kind after the
   * server refuses it or asks to stop.
   */
  private final ArrayDeque<Media> mediaOut = new ArrayDeque<>();
  private int audioSeq = 0, imageSeq = 0;
  private boolean audioOff = false, imageOff = false;
  private final File copyAudio;
  private long lastShot = 0;

  /**
   * Rings hold the last 90 fixes, 900 IMU bins (about 90 s at 100 ms) and 180 attitude samples
   * (about 90 s at 500 ms); the pend lists gather rows to upload only while streaming.
   */
  private final ArrayDeque<double[]> fixRing = new ArrayDeque<>();
  private final ArrayDeque<double[]> imuRing = new ArrayDeque<>();
  private final ArrayDeque<double[]> attRing = new ArrayDeque<>();
  private final ArrayList<double[]> pendFix = new ArrayList<>();
  private final ArrayList<double[]> pendImu = new ArrayList<>();
  private final ArrayList<double[]> pendAtt = new ArrayList<>();
  /**
   * Serialized JSON batches awaiting POST, capped at 900 with the oldest dropped.
   */
  private final ArrayDeque<String> out = new ArrayDeque<>();
  private int seq = 0;
  /**
   * cancelAsked is set by cancel and cancelSent once the server acknowledges; stopped marks the
   * final flush from stop so that a server stop reply does not re-arm.
   */
  private boolean cancelAsked = false, cancelSent = false, stopped = false;
  private long lastFlush = 0;

  /**
   * binT starts the current IMU bin and attT is the last accepted rotation sample; gPeak, pSum and
   * pN accumulate between fixes and are reset in onFix.
   */
  private long binT = 0, attT = 0;
  private double gPeak = 0, pSum = 0;
  private int pN = 0;
  private float lastHpa = Float.NaN;
  /**
   * altHist keeps up to 4 entries of time, baro altitude and GPS altitude for vertical speed;
   * recent keeps up to 8 entries of time, speed and peak g for the impact check.
   */
  private final ArrayDeque<double[]> altHist = new ArrayDeque<>();
  private final ArrayDeque<double[]> recent = new ArrayDeque<>();

  private boolean rolling = false;
  private double h0 = Double.NaN;
  private Location prev = null;
  private double prevTrk = Double.NaN;
  private long prevT = 0;
  /**
   * Counts of consecutive fixes meeting each condition; any fix that fails a condition resets its
   * counter.
   */
  private int fast = 0, slow = 0, sinkN = 0, spinN = 0;

  private final Context ctx;
  private final String api, origin;
  private final long waitMs;
  private final Alarm alarm;
  private final BoxAudio audio;
  private final Shooter shooter;
  private final File copy;
  private SensorManager sm;
  private ScheduledExecutorService exec;

  /**
   * Gyro sums in deg/s and accelerometer sums in m/s² for the open bin; lgx..lgz repeat the last
   * gyro average when a bin gets no gyro sample.
   */
  private double sgx, sgy, sgz;
  private double sax, say, saz;
  private int nG = 0, nA = 0;
  private double lgx, lgy, lgz;

  EmergencyBox(Context ctx, String api, String origin, int waitSec, boolean auto,
               File gpxFile, Alarm alarm, BoxAudio audio, Shooter shooter) {
    this.audio = audio; this.shooter = shooter; mediaSent = 0;
    this.copyAudio = new File(gpxFile.getAbsolutePath().replace(".gpx", ".emergency.aac"));
    this.ctx = ctx; this.api = api.replaceAll("/+$", ""); this.origin = origin;
    // The wait is clamped to 5..120 s, so waitSec 300 gives 120000 ms and 0 gives 5000 ms.
    this.waitMs = Math.max(5, Math.min(120, waitSec)) * 1000L;
    this.alarm = alarm;
    this.copy = new File(gpxFile.getAbsolutePath().replace(".gpx", ".emergency.jsonl"));

    // Remembered statically so that cancelDetached can reach the server after this box is gone.
    lastApi = this.api; lastOrigin = this.origin;
    EmergencyBox.auto = auto; state = "armed"; cause = null; id = null; seenAt = 0; deadline = 0;
    pausedUntil = 0; parts = 0; queued = 0; inFlight = false; online = false; vs = Double.NaN;
    rolling = false; h0 = Double.NaN;

    // Accelerometer, gyroscope and rotation vector are registered at game rate and pressure at
    // normal rate; any sensor the device lacks is skipped.
    sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    if (sm != null) {
      for (int code : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR}) {
        Sensor sr = sm.getDefaultSensor(code);
        if (sr != null) sm.registerListener(this, sr, SensorManager.SENSOR_DELAY_GAME);
      }
      Sensor bar = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
      if (bar != null) sm.registerListener(this, bar, SensorManager.SENSOR_DELAY_NORMAL);
    }

    exec = Executors.newSingleThreadScheduledExecutor();
    // A fixed delay keeps slow network calls in pump from overlapping.
    exec.scheduleWithFixedDelay(this::pump, 1, 1, TimeUnit.SECONDS);
  }

  void stop() {
    if (sm != null) { sm.unregisterListener(this); sm = null; }
    ScheduledExecutorService e = exec; exec = null;
    if (e != null) {
      // The final flush and send run on the executor thread after any queued pump; shutdown still
      // lets this task run.
      e.execute(() -> { stopped = true; flush(true); send(); sendMedia(); });
      e.shutdown();
    }
    if (audio != null) { audio.end(); audio.stop(); }
    // An open or alerted state is kept so the incident stays visible after recording stops.
    if (!"open".equals(state) && !"alerted".equals(state)) state = "off";
  }

  private static volatile String lastApi, lastOrigin;
  /**
   * Resets the status and, if a server id exists, posts the cancel on a new thread up to 20 times,
   * 3 s apart, stopping on 200 or 404.
   */
  static void cancelDetached() {
    String a = lastApi, o = lastOrigin, eid = id;
    state = "off"; seenAt = 0; cause = null;
    if (a == null || eid == null) return;
    new Thread(() -> {
      for (int i = 0; i < 20; i++) {
        HttpURLConnection c = null;
        try {
          c = (HttpURLConnection) new URL(a + "/api/emergency/" + eid + "/cancel").openConnection();
          c.setConnectTimeout(6000); c.setReadTimeout(8000);
          c.setRequestMethod("POST"); c.setDoOutput(true);
          c.setRequestProperty("Content-Type", "application/json");
          c.setRequestProperty("Origin", o);
          // Cookies come from the WebView cookie store for the API URL.
          String ck = CookieManager.getInstance().getCookie(a);
          if (ck != null) c.setRequestProperty("Cookie", ck);
          try (OutputStream os = c.getOutputStream()) { os.write("{}".getBytes(StandardCharsets.UTF_8)); }
          int rc = c.getResponseCode();
          if (rc == 200 || rc == 404) return;
        } catch (Exception ignored) {
        } finally { if (c != null) c.disconnect(); }
        try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
      }
    }).start();
  }

  @Override public void onSensorChanged(SensorEvent e) {
    long now = System.currentTimeMillis();
    switch (e.sensor.getType()) {
      case Sensor.TYPE_PRESSURE: {
        // Pressure is averaged per fix in onFix, and lastHpa covers fixes that get no sample.
        synchronized (this) { pSum += e.values[0]; pN++; lastHpa = e.values[0]; }
        break;
      }
      case Sensor.TYPE_GYROSCOPE: {
        synchronized (this) {
          // Gyro rates arrive in rad/s and are stored in deg/s.
          sgx += Math.toDegrees(e.values[0]);
          sgy += Math.toDegrees(e.values[1]);
          sgz += Math.toDegrees(e.values[2]);
          nG++;
        }
        break;
      }
      case Sensor.TYPE_ACCELEROMETER: {
        double ax = e.values[0], ay = e.values[1], az = e.values[2];
        // Magnitude in g, so a device at rest reading (0, 0, 9.80665) gives 1.0.
        double g = Math.sqrt(ax * ax + ay * ay + az * az) / 9.80665;
        synchronized (this) {
          if (g > gPeak) gPeak = g;
          if (binT == 0) binT = now;
          sax += ax; say += ay; saz += az; nA++;
          // average accelerometer and gyro samples into 100 ms bins
          if (now - binT >= 100) {
            int k = nG;
            double gx = k > 0 ? sgx / k : lgx, gy = k > 0 ? sgy / k : lgy, gz = k > 0 ? sgz / k : lgz;
            double[] row = {now, sax / nA, say / nA, saz / nA, gx, gy, gz};
            if (k > 0) { lgx = gx; lgy = gy; lgz = gz; }
            push(imuRing, row, 900);
            if (streaming()) pendImu.add(row);
            sgx = sgy = sgz = sax = say = saz = 0; nG = nA = 0; binT = now;
          }
        }
        break;
      }
      case Sensor.TYPE_ROTATION_VECTOR: {
        // Throttled to 2 Hz; values beyond four are trimmed before conversion, and a failed
        // conversion drops the sample.
        if (now - attT < 500) return;
        attT = now;
        float[] rv = new float[4];
        try { SensorManager.getQuaternionFromVector(rv, e.values.length > 4 ? Arrays.copyOf(e.values, 4) : e.values); }
        catch (Exception ex) { return; }
        // The quaternion comes out as w, x, y, z and is stored as x, y, z, w.
        double[] row = {now, rv[1], rv[2], rv[3], rv[0]};
        synchronized (this) {
          push(attRing, row, 180);
          if (streaming()) pendAtt.add(row);
        }
        break;
      }
    }
  }

  @Override public void onAccuracyChanged(Sensor s, int a) {}

  /**
   * Bounded ring that drops the oldest rows once the size passes max.
   */
  private static void push(ArrayDeque<double[]> r, double[] row, int max) {
    r.addLast(row); while (r.size() > max) r.removeFirst();
  }

  private boolean streaming() { return "open".equals(state) || "alerted".equals(state); }

  synchronized void onFix(Location loc, double gpsAlt) {
    long now = System.currentTimeMillis();
    // Seconds since the previous fix, floored at 0.2 s; the first fix uses 1.
    double dt = prev != null ? Math.max(0.2, (loc.getTime() - prevT) / 1000.0) : 1;

    // Without a reported speed, the speed is the distance from the previous fix divided by dt.
    double spd = loc.hasSpeed() ? loc.getSpeed()
        : (prev != null ? prev.distanceTo(loc) / dt : Double.NaN);
    // The fallback bearing is used only after more than 3 m of movement and is normalised to
    // 0..360.
    double trk = loc.hasBearing() ? loc.getBearing()
        : (prev != null && prev.distanceTo(loc) > 3 ? (prev.bearingTo(loc) + 360) % 360 : Double.NaN);
    double turn = 0;
    // Shortest angle change per second, counted only above 10 m/s: track 10 after 350 gives
    // ((10−350+540)%360)−180 = 20 degrees, divided by dt.
    if (!Double.isNaN(trk) && !Double.isNaN(prevTrk) && !Double.isNaN(spd) && spd > 10)
      turn = Math.abs((((trk - prevTrk + 540) % 360) - 180)) / dt;

    // Mean pressure since the last fix; at 1013.25 hPa the formula gives altB 0 m.
    double pm = pN > 0 ? pSum / pN : Double.NaN;
    pSum = 0; pN = 0;
    // barometric altitude from mean pressure (hPa), standard atmosphere
    double altB = Double.isNaN(pm) ? Double.NaN
        : (1 - Math.pow(pm / 1013.25, 0.190263)) * 44330.77;
    altHist.addLast(new double[]{loc.getTime(), altB, gpsAlt});
    while (altHist.size() > 4) altHist.removeFirst();
    // Vertical speed is measured against the oldest of up to four entries and needs at least 1.5 s
    // of span; baro 500 m now against 530 m three seconds earlier gives −10 m/s, and GPS altitude
    // is used only when baro is missing.
    double[] old = altHist.peekFirst();
    double span = (loc.getTime() - old[0]) / 1000.0;
    double vs = Double.NaN;
    if (span >= 1.5) {
      boolean haveBaroVs = !Double.isNaN(altB) && !Double.isNaN(old[1]);
      if (haveBaroVs) vs = (altB - old[1]) / span;
      else if (!Double.isNaN(gpsAlt) && !Double.isNaN(old[2])) vs = (gpsAlt - old[2]) / span;
    }
    boolean hasBaroVs = span >= 1.5 && !Double.isNaN(altB) && !Double.isNaN(old[1]);
    EmergencyBox.vs = vs;

    double peak = gPeak; gPeak = 0;
    // Ten values: time, lat, lon, GPS alt, speed, track, vs, pressure, peak g and accuracy; row()
    // keys on length 10 to print lat and lon with 6 decimals.
    double[] row = {loc.getTime(), loc.getLatitude(), loc.getLongitude(), gpsAlt,
        spd, trk, vs, Double.isNaN(pm) ? lastHpa : pm, peak > 0 ? peak : Double.NaN,
        loc.hasAccuracy() ? loc.getAccuracy() : Double.NaN};
    push(fixRing, row, 90);
    if (streaming()) pendFix.add(row);

    recent.addLast(new double[]{loc.getTime(), Double.isNaN(spd) ? 0 : spd, peak});
    while (recent.size() > 8) recent.removeFirst();

    prev = loc; prevT = loc.getTime(); prevTrk = trk;
    boolean mov = !Double.isNaN(spd) && spd > FAST;
    // A NaN speed resets both counters.
    if (mov) { fast++; slow = 0; } else { fast = 0; if (!Double.isNaN(spd) && spd < SLOW) slow++; else slow = 0; }
    // Baro altitude when this fix had pressure samples, otherwise GPS altitude.
    double alt = Double.isNaN(pm) ? gpsAlt : altB;

    // detection below uses the rolling/airborne state from before this fix
    boolean wasRolling = rolling, wasAir = inFlight;
    // Ten consecutive fast fixes start the roll; h0 may be NaN here and is filled by the next fix
    // with an altitude.
    if (fast >= 10 && !rolling) { rolling = true; h0 = alt; }
    if (rolling && Double.isNaN(h0) && !Double.isNaN(alt)) h0 = alt;
    if (rolling && !Double.isNaN(alt) && !Double.isNaN(h0)
        && Math.abs(alt - h0) >= AIRBORNE_M) inFlight = true;
    // Sixty consecutive slow fixes end the roll and the airborne state.
    if (slow >= 60) { rolling = false; inFlight = false; h0 = Double.NaN; }

    // Detection runs only in auto mode, while armed and after any pause; otherwise the counters
    // are reset.
    if (!auto || !"armed".equals(state) || now < pausedUntil) { sinkN = 0; spinN = 0; return; }
    if (wasAir) {
      spinN = (!Double.isNaN(vs) && vs <= SPIN_SINK && turn >= SPIN_RATE) ? spinN + 1 : 0;
      sinkN = (!Double.isNaN(vs) && vs <= SINK) ? sinkN + 1 : 0;
      // Consecutive sinking fixes needed: 3 with barometric vs and 5 with GPS only; the cause is
      // spin if the turn check also held twice.
      int need = hasBaroVs ? 3 : 5;
      if (sinkN >= need) { trigger(spinN >= 2 ? "spin" : "sink"); return; }
      if (spinN >= 4) { trigger("spin"); return; }
    } else { sinkN = 0; spinN = 0; }
    // After the roll, a speed of 3 m/s or less is checked against the last 2.6 s of speeds and 4 s
    // of peaks: 20 m/s then 2 m/s with a 5 g peak gives an 18 m/s drop and triggers.
    if (wasRolling && !Double.isNaN(spd) && !(spd > 3)) {
      double maxPrev = 0, pk = 0;
      for (double[] o : recent) {
        double age = loc.getTime() - o[0];
        if (age <= 2600 && o[1] > maxPrev) maxPrev = o[1];
        if (age <= 4000 && o[2] > pk) pk = o[2];
      }
      if (maxPrev - spd >= IMPACT_DROP && pk >= IMPACT_G) trigger("impact");
    }
  }

  /**
   * Acts only from armed; it starts a new incident, seeds the pend lists with the rings and queues
   * the audio from before the trigger.
   */
  synchronized void trigger(String c) {
    if (!"armed".equals(state)) return;
    long now = System.currentTimeMillis();
    state = "open"; cause = c; seenAt = now; deadline = now + waitMs; id = null;
    parts = 0; seq = 0; cancelAsked = false; cancelSent = false; lastFlush = 0;
    pendFix.clear(); pendImu.clear(); pendAtt.clear(); out.clear();
    pendFix.addAll(fixRing); pendImu.addAll(imuRing); pendAtt.addAll(attRing);
    mediaOut.clear(); audioSeq = 0; imageSeq = 0; audioOff = false; imageOff = false; lastShot = 0; mediaSent = 0;
    if (audio != null) {
      // The audio copy is overwritten with the snapshot, and gather appends later parts to it.
      try (FileOutputStream fo = new FileOutputStream(copyAudio, false)) { fo.write(audio.snapshot()); } catch (Exception ignored) {}
      for (BoxAudio.Part p : audio.begin()) { mediaOut.addLast(new Media("audio", audioSeq++, p.t, p.data)); }
    }
    sinkN = 0; spinN = 0;
    alarm.raise(c);
    // Runs pump at once instead of waiting up to a second.
    if (exec != null) exec.execute(this::pump);
  }

  /**
   * Re-arms locally with a 60 s pause; pump then sends the cancel, and opens the server incident
   * first if it has no id yet.
   */
  synchronized void cancel() {
    if (!streaming()) return;
    cancelAsked = true;
    if (audio != null) audio.end();
    mediaOut.clear();
    state = "armed";
    pausedUntil = System.currentTimeMillis() + 60_000;
    alarm.clear();
    if (exec != null) exec.execute(this::pump);
  }

  private void pump() {
    try {
      long now = System.currentTimeMillis();
      synchronized (this) {
        // Open becomes alerted once the wait has passed without a cancel.
        if ("open".equals(state) && now >= deadline) state = "alerted";
      }
      if (seenAt == 0) return;
      if ("refused".equals(state)) return;
      boolean stream = streaming();
      // Until an id exists, every pump tries to open the incident.
      if (id == null && (stream || cancelAsked) && !openOnServer()) return;
      if (id == null) return;
      // Pending rows are flushed and sent before the cancel; a 200 or 404 ends the incident by
      // clearing seenAt.
      if (cancelAsked && !cancelSent) { flush(true); send();
        Res r = post("/api/emergency/" + id + "/cancel", "{}");
        if (r.code == 200 || r.code == 404) { cancelSent = true; synchronized (this) { seenAt = 0; cause = null; } }
        return; }
      if (!stream) return;
      // For the first 10 minutes, batches go every 2 s with IMU and attitude rows; after that they
      // go every 10 s with fixes only, and flush(false) discards the pending IMU and attitude
      // rows.
      boolean burst = (now - seenAt) < 600_000L;
      if (now - lastFlush >= (burst ? 2000 : 10000)) { flush(burst); lastFlush = now; gather(now); }
      send();
      sendMedia();
    } catch (Exception ignored) {}
  }

  private boolean openOnServer() {
    double[] last; String c; long seen; int batt = -1;
    synchronized (this) { last = fixRing.peekLast(); c = cause; seen = seenAt; }
    // Battery stays −1 when the capacity can't be read.
    try { BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
      if (bm != null) batt = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    } catch (Exception ignored) {}
    String ver = ""; try { ver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; } catch (Exception ignored) {}
    String body = String.format(Locale.US,
        "{\"cause\":\"%s\",\"seenAt\":%d,\"fix\":%s,\"device\":{\"model\":%s,\"os\":\"Android %s\",\"app\":%s,\"battery\":%d}}",
        c, seen, last != null ? row(last) : "null",
        JSONObject.quote(Build.MANUFACTURER + " " + Build.MODEL), Build.VERSION.RELEASE, JSONObject.quote(ver), batt);
    Res r = post("/api/emergency", body);
    // online means any HTTP response arrived, whatever its status.
    online = r.code > 0;
    if (r.code == 200 || r.code == 201) {
      try { id = new JSONObject(r.text).getString("id"); return true; } catch (Exception e) { return false; }
    }
    // These statuses end uploading: state becomes refused, and pump returns early from then on.
    if (r.code == 401 || r.code == 403 || r.code == 404 || r.code == 428) {
      synchronized (this) { state = "refused"; }
      alarm.clear();
    }
    return false;
  }

  private void gather(long now) {
    if (audio != null && !audioOff) {
      // Each gather queues at most one new audio part and appends it to the audio copy.
      BoxAudio.Part p = audio.next();
      if (p != null) { synchronized (this) { mediaOut.addLast(new Media("audio", audioSeq++, p.t, p.data)); }
        try (FileOutputStream fo = new FileOutputStream(copyAudio, true)) { fo.write(p.data); } catch (Exception ignored) {} }
    }
    // At most one photo request every 3 s; the callback may run on another thread, hence the lock.
    if (shooter != null && !imageOff && now - lastShot >= 3000) {
      lastShot = now;
      shooter.shoot(jpeg -> {
        synchronized (this) {
          if (!streaming() || jpeg == null || jpeg.length == 0 || jpeg.length > 500_000) return;
          int n = 0; for (Media m : mediaOut) if ("image".equals(m.kind)) n++;
          // Images beyond 12 in the queue are dropped, and the timestamp is the request time.
          if (n < 12) mediaOut.addLast(new Media("image", imageSeq++, now, jpeg));
        }
      });
    }
  }

  private static final class Media { final String kind; final int seq; final long t; final byte[] data;
    Media(String k, int s, long t, byte[] d) { kind = k; seq = s; this.t = t; data = d; } }

  private void sendMedia() {
    // At most two items per pump, always from the head of the queue.
    for (int guard = 0; guard < 2 && id != null; guard++) {
      Media m; synchronized (this) { m = mediaOut.peekFirst(); }
      if (m == null) return;
      boolean au = "audio".equals(m.kind); if (au ? audioOff : imageOff) { synchronized (this) { mediaOut.pollFirst(); } continue; }
      Res r = post("/api/emergency/" + id + "/media?kind=" + m.kind + "&seq=" + m.seq + "&t=" + m.t, m.data, "application/octet-stream");
      online = r.code > 0;
      // No response or a 5xx keeps the item for a retry; any other response removes it.
      if (r.code == 0 || r.code >= 500) return;
      synchronized (this) { mediaOut.pollFirst(); }
      if (r.code == 200 && r.text.contains("\"kept\":true")) mediaSent++;
      // Any reply other than 200, or a stop request, turns that media kind off for the rest of the
      // incident.
      if (r.code != 200 || r.text.contains("\"stop\":true")) {
        if (au) { audioOff = true; if (audio != null) audio.end(); } else imageOff = true;
      }
    }
  }


  private void flush(boolean full) {
    String batch;
    synchronized (this) {
      // Builds {"seq":n,"fix":[…],"imu":[…],"att":[…]} with seq rising per batch; nothing is built
      // when all lists are empty.
      if (pendFix.isEmpty() && pendImu.isEmpty() && pendAtt.isEmpty()) return;
      StringBuilder b = new StringBuilder(4096).append("{\"seq\":").append(seq++).append(",\"fix\":");
      rows(b, pendFix);
      b.append(",\"imu\":"); rows(b, full ? pendImu : new ArrayList<>());
      b.append(",\"att\":"); rows(b, full ? pendAtt : new ArrayList<>());
      b.append('}');
      pendFix.clear(); pendImu.clear(); pendAtt.clear();
      batch = b.toString();
      out.addLast(batch); while (out.size() > 900) out.removeFirst();
      queued = out.size();
    }
    // Each batch is appended to the local copy even if the upload later fails.
    try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(copy, true), StandardCharsets.UTF_8))) {
      w.write(batch); w.write('\n');
    } catch (Exception ignored) {}
  }

  private void send() {
    while (id != null) {
      String body; synchronized (this) { body = out.peekFirst(); }
      if (body == null) break;
      Res r = post("/api/emergency/" + id + "/data", body);
      online = r.code > 0;
      // 400 and 413 also drop the batch so it can't block the queue, but only 200 counts toward
      // parts.
      if (r.code == 200 || r.code == 400 || r.code == 413) {
        synchronized (this) { out.pollFirst(); queued = out.size(); if (r.code == 200) parts++; }
        // A server stop while streaming re-arms with a 60 s pause and clears seenAt so pump goes
        // idle.
        if (r.code == 200 && r.text.contains("\"stop\":true") && !stopped && !cancelAsked) {
          synchronized (this) { if (streaming()) {
            state = "armed";
            pausedUntil = System.currentTimeMillis() + 60_000L;
            seenAt = 0; cause = null; mediaOut.clear(); } }
          if (audio != null) audio.end();
          alarm.clear();
          break; }
        continue;
      }
      // 404 means the server no longer has the incident, so the whole queue is dropped; other
      // codes keep the batch for the next pump.
      if (r.code == 404) {
        synchronized (this) { out.clear(); queued = 0; }
      }
      break;
    }
  }

  private static void rows(StringBuilder b, ArrayList<double[]> rs) {
    b.append('[');
    for (int i = 0; i < rs.size(); i++) { if (i > 0) b.append(','); b.append(row(rs.get(i))); }
    b.append(']');
  }

  /**
   * Time is printed as whole milliseconds, and NaN or infinite values as null to keep the JSON
   * valid; length 5 (attitude) gets 4 decimals, fix lat and lon get 6 (47.1234567 prints
   * 47.123457), and everything else gets 2.
   */
  private static String row(double[] r) {
    StringBuilder b = new StringBuilder(96).append('[').append((long) r[0]);
    boolean micro6 = (r.length == 10), att4 = (r.length == 5);
    for (int j = 1; j < r.length; j++) {
      b.append(',');
      if (Double.isNaN(r[j]) || Double.isInfinite(r[j])) { b.append("null"); continue; }
      b.append(String.format(Locale.US, (micro6 && j <= 2) ? "%.6f" : (att4 ? "%.4f" : "%.2f"), r[j]));
    }
    return b.append(']').toString();
  }

  private Res post(String path, String body) {
    return post(path, body.getBytes(StandardCharsets.UTF_8), "application/json");
  }

  /**
   * Returns the status and body text, read from the error stream for codes of 400 and above; any
   * exception yields code 0 with empty text.
   */
  private Res post(String path, byte[] body, String ctype) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(api + path).openConnection();
      c.setConnectTimeout(6000); c.setReadTimeout(8000);
      c.setRequestMethod("POST"); c.setDoOutput(true);
      c.setRequestProperty("Content-Type", ctype);
      c.setRequestProperty("Origin", origin);
      String ck = CookieManager.getInstance().getCookie(api);
      if (ck != null) c.setRequestProperty("Cookie", ck);
      c.setFixedLengthStreamingMode(body.length);
      try (OutputStream os = c.getOutputStream()) { os.write(body); }
      int code = c.getResponseCode();
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
      if (is != null) {
        byte[] tmp = new byte[1024]; int n;
        try (InputStream in = is) { while ((n = in.read(tmp)) > 0) bos.write(tmp, 0, n); }
      }
      return new Res(code, bos.toString("UTF-8"));
    } catch (Exception e) {
      return new Res(0, "");
    } finally { if (c != null) c.disconnect(); }
  }

  private static final class Res {
    final int code; final String text;
    Res(int c, String t) { code = c; text = t; }
  }

  /**
   * raise is called on trigger with the cause; clear is called on cancel, on refusal and on a
   * server stop.
   */
  interface Alarm {
    void raise(String cause);
    void clear();
  }
  /**
   * Delivers JPEG bytes to the callback; gather ignores null, empty and oversized images.
   */
  interface Shooter {
    void shoot(Consumer<byte[]> onJpeg);
  }
}
