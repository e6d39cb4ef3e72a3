package com.calrarex.flights;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local-LAN ADS-B/FLARM traffic receiver (WiFi mode).
 *
 * <p>A WiFi traffic box sends decoded traffic on the LAN: GDL-90 over UDP 4000 and FLARM NMEA
 * ($PFLAA/$PFLAU) over UDP 10110 and/or a TCP server on port 2000 of the WiFi gateway (or the
 * configured host). The phone's own position, track and altitude come from {@link Own}.
 *
 * <p>Keeps the live target list and the latest proximity alarm in statics, vibrates on
 * warnings, and logs heard traffic to CSV for post-flight review.
 */
final class TrafficReceiver {

  /** Live target for the conflict list / map. */
  static final class Target {
    String key;          // map key ("f" + FLARM id hex / "a" + ICAO hex)
    String src;          // "flarm" | "adsb" | "tisb" | "adsr" | "modes"
    int type;            // FLARM aircraft type code (see kind())
    int addr;            // numeric address (FLARM id / ICAO) for the log
    boolean noTrack;     // no-track flag — never logged
    double lat = Double.NaN, lon = Double.NaN; // WGS84; NaN when unknown (vertical / range-only)
    double altM = Double.NaN;     // absolute altitude, metres
    double dAltM = Double.NaN;    // vertical offset target−own, metres (+ = above)
    double gs = Double.NaN;       // m/s
    double trk = Double.NaN;      // 0..360
    double vs = Double.NaN;       // m/s rate of climb (+ up)
    double dist = Double.NaN;     // metres horizontal, when a range is known
    boolean directional = true;
    long seen;
    int alarm;           // 0 none,1 info,2 warn,3 alarm
    // Log bookkeeping, per target.
    long keptAt = 0;     // last time we wrote this target to the log
    /**
     * Stored as a string and compared with the current level to detect a level change.
     */
    String keptLevel = null; // last logged warning level, for log-on-escalation
  }

  static final Map<String, Target> targets = new ConcurrentHashMap<>();
  static volatile String status = "off"; // off|wait|ok|lost|noWifi
  static volatile boolean gotGdl, gotFlarm;
  static volatile long lastRx;

  // Latest proximity alarm. alarmLevel is the warning level (0 none; cleared after a hold so
  // it doesn't flicker); alarmType is the alarm type from $PFLAU, or 2 when a GDL-90 traffic
  // alert raised it; alarmAt is the time that level was raised. The rest describe the
  // alarmed target.
  static volatile int alarmLevel = 0;
  static volatile int alarmType = 0;
  static volatile double alarmBrg = Double.NaN; // relative bearing (>0 = right)
  static volatile double alarmDz = Double.NaN;  // vertical, m (+ = above)
  static volatile double alarmDist = Double.NaN; // distance, m
  static volatile long alarmAt = 0;             // when alarmLevel last rose (for the hold)

  private final Context ctx;
  private final String host;   // "" = auto-detect WiFi gateway
  private final Own own;
  private final File csv;
  private volatile boolean running = false;
  private final ArrayList<Thread> threads = new ArrayList<>();
  private final ArrayList<Closeable> sockets = new ArrayList<>();
  // Multicast lock so WiFi multicast/broadcast reaches the UDP sockets, and a high-performance
  // WiFi lock against power-save — both released in stop().
  private WifiManager.MulticastLock mlock;
  private WifiManager.WifiLock wlock;
  private BufferedWriter out; // CSV log

  private static volatile double ownPaFt = Double.NaN; // own pressure altitude from GDL ownship (ft)
  private static volatile long ownPaAt = 0;            // when that was heard (it's intermittent)

  interface Own {
    double lat();
    double lon();
    double trk();    // ground track deg, NaN if unknown
    double altM();   // GPS geometric altitude, metres, NaN if unknown
    double hPa();   // pressure, hPa (NaN if sensor unavailable)
  }

  TrafficReceiver(Context c, String host, Own own, File csv) {
    this.ctx = c.getApplicationContext();
    this.host = host == null ? "" : host.trim();
    this.own = own;
    this.csv = csv;
  }

  void start() {
    running = true;
    status = "wait";
    gotGdl = gotFlarm = false;
    lastRx = 0;
    alarmLevel = 0;
    alarmAt = 0;
    targets.clear();
    ownPaFt = Double.NaN;
    try { // multicast lock + high-performance WiFi lock
      WifiManager wm = (WifiManager)
          ctx.getSystemService(Context.WIFI_SERVICE);
      if (wm != null) {
        mlock = wm.createMulticastLock("etep-traffic");
        // Not reference-counted, so the single release in stop() frees the lock however often
        // acquire ran.
        mlock.setReferenceCounted(false);
        mlock.acquire();
        wlock = wm.createWifiLock(
            WifiManager.WIFI_MODE_FULL_HIGH_PERF, "etep-traffic");
        wlock.setReferenceCounted(false);
        wlock.acquire();
      }
    } catch (Exception ignored) {}
    try {
      // FileOutputStream truncates the log on every start.
      out = new BufferedWriter(new OutputStreamWriter(
          new FileOutputStream(csv), StandardCharsets.UTF_8));
    } catch (Exception e) { out = null; }
    spawn("traffic-udp-4000", () -> udpLoop(4000, true));   // GDL-90
    spawn("traffic-udp-10110", () -> udpLoop(10110, false)); // NMEA-style $PFLAA/$PFLAU
    spawn("traffic-tcp", this::tcpLoop);                     // FLARM NMEA over TCP (host:2000)
    spawn("traffic-tick", this::tickLoop);
  }

  void stop() {
    running = false;
    synchronized (sockets) {
      // Closing the sockets unblocks receive() and readLine() so the threads see running = false.
      for (Closeable c : sockets) try { c.close(); } catch (Exception ignored) {}
      sockets.clear();
    }
    for (Thread t : threads) t.interrupt();
    threads.clear();
    synchronized (this) {
      if (out != null) { try { out.close(); } catch (Exception ignored) {} out = null; }
    }
    try { if (mlock != null && mlock.isHeld()) mlock.release(); } catch (Exception ignored) {}
    try { if (wlock != null && wlock.isHeld()) wlock.release(); } catch (Exception ignored) {}
    status = "off";
    targets.clear();
    alarmLevel = 0;
  }

  private void spawn(String name, Runnable r) {
    Thread t = new Thread(r, name);
    // Daemon threads do not keep the process alive.
    t.setDaemon(true);
    threads.add(t);
    t.start();
  }

  private void keep(Closeable c) { synchronized (sockets) { sockets.add(c); } }
  private void drop(Closeable c) {
    synchronized (sockets) { sockets.remove(c); }
    try { c.close(); } catch (Exception ignored) {}
  }

  private static void sleep(long ms) {
    try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
  }

  /** The phone's current Wi-Fi network, or null when not on WiFi. Used to pin the TCP
   *  connection to the WiFi link when another network holds the default route. */
  private Network wifi() {
    try {
      ConnectivityManager cm = (ConnectivityManager)
          ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      for (Network n : cm.getAllNetworks()) {
        NetworkCapabilities caps = cm.getNetworkCapabilities(n);
        // The first network with WiFi transport is used.
        if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
          return n;
      }
    } catch (Exception ignored) {}
    return null;
  }

  /** Host to connect to: the configured host wins; else the Wi-Fi link's IPv4 default gateway. */
  private String boxHost(Network wifi) {
    if (!host.isEmpty()) return host;
    try {
      ConnectivityManager cm = (ConnectivityManager)
          ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      LinkProperties lp = cm.getLinkProperties(wifi);
      if (lp != null) for (RouteInfo r : lp.getRoutes()) {
        InetAddress gw = r.getGateway();
        // Only an IPv4 default gateway is accepted, since its address is 4 bytes.
        if (r.isDefaultRoute() && gw != null && !gw.isAnyLocalAddress()
            && gw.getAddress().length == 4) return gw.getHostAddress();
      }
    } catch (Exception ignored) {}
    return null;
  }

  // ---------- UDP (GDL-90 or NMEA-on-UDP) ----------

  private void udpLoop(int port, boolean gdl) {
    while (running) {
      DatagramSocket s = null;
      try {
        // The socket is created unbound so address reuse can be set before bind. It has no effect
        // once the socket is bound.
        s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(port));
        s.setSoTimeout(2000);
        keep(s);
        byte[] buf = new byte[4096];
        while (running) {
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          // The 2 s timeout lets the loop re-check running.
          try { s.receive(p); } catch (SocketTimeoutException e) { continue; }
          if (gdl) gdl90(buf, p.getLength());
          else for (String ln : new String(buf, 0, p.getLength(),
              StandardCharsets.US_ASCII).split("[\r\n]+")) nmea(ln);
        }
      } catch (Exception ignored) {
        // socket dead (closed in stop()) → fall through
      } finally {
        if (s != null) drop(s);
      }
      // Also paces reconnects after stop() closes the socket.
      sleep(3000); // avoid a spin if bind keeps failing
    }
  }

  // ---------- TCP NMEA, reconnecting ----------

  private void tcpLoop() {
    while (running) {
      Network wifi = wifi();
      // Without a Wi-Fi link only a configured host can be tried; with neither, report
      // "noWifi" (unless data already arrived) and wait.
      String h = wifi != null ? boxHost(wifi) : (host.isEmpty() ? null : host);
      if (h == null) {
        // noWifi is reported only before any data has arrived. Later losses show as lost instead.
        if (wifi == null && lastRx == 0) status = "noWifi";
        sleep(4000);
        continue;
      }
      // First try a socket bound to the WiFi network (when there is one), then a plain socket.
      Socket s = null;
      // Without a WiFi network the loop starts at attempt 1, so the null network's socket factory
      // is never used.
      for (int attempt = wifi != null ? 0 : 1; attempt < 2 && running && s == null; attempt++) {
        Socket cand = null;
        try {
          cand = attempt == 0 ? wifi.getSocketFactory().createSocket() : new Socket();
          cand.connect(new InetSocketAddress(h, 2000), 4000);
          s = cand;
        } catch (Exception e) {
          if (cand != null) { try { cand.close(); } catch (Exception i) {} }
          // UDP-only boxes just won't connect — keep retrying quietly
        }
      }
      if (s != null) {
        try {
          // A box that goes silent for 15 s causes a timeout, which drops the socket and
          // reconnects.
          s.setSoTimeout(15000);
          keep(s);
          BufferedReader r = new BufferedReader(
              new InputStreamReader(s.getInputStream(),
                  StandardCharsets.US_ASCII));
          String ln;
          while (running && (ln = r.readLine()) != null) nmea(ln);
        } catch (Exception ignored) {
        } finally {
          drop(s);
        }
      }
      sleep(5000);
    }
  }

  private void heard() {
    lastRx = System.currentTimeMillis();
    status = "ok";
  }

  // ---------- GDL-90 ----------

  /** GDL-90 CRC-16 (poly 0x1021, init 0). Table-driven; built in a static block. */
  private static final int[] CRC = new int[256];
  static {
    for (int i = 0; i < 256; i++) {
      int crc = i << 8;
      // Shift left with polynomial 0x1021 and mask to 16 bits, so CRC[i] is the CRC of the single
      // byte i with initial value 0.
      for (int b = 0; b < 8; b++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
      CRC[i] = crc;
    }
  }

  /** Split a byte frame into 0x7E-delimited messages, un-escape, verify CRC, dispatch. */
  private void gdl90(byte[] a, int n) {
    int i = 0;
    while (i < n) {
      // find start flag
      while (i < n && (a[i] & 0xFF) != 0x7E) i++;
      int s = i + 1;
      while (s < n && (a[s] & 0xFF) != 0x7E) s++;
      // A message with no closing flag inside this datagram is discarded. Frames are never joined
      // across datagrams.
      if (s >= n) break;
      // un-escape
      byte[] msg = new byte[s - i - 1];
      int m = 0;
      for (int j = i + 1; j < s; j++) {
        int b = a[j] & 0xFF;
        // 0x7D escapes the next byte, which is XORed with 0x20 (0x5E gives 0x7E). A 0x7D right
        // before the closing flag is kept as a plain byte.
        if (b == 0x7D && j + 1 < s) b = (a[++j] & 0xFF) ^ 0x20;
        msg[m++] = (byte) b;
      }
      if (m >= 3) {
        int crc = 0;
        // Byte-wise table step over the un-escaped message bytes, excluding the two trailing CRC
        // bytes, kept to 16 bits.
        for (int j = 0; j < m - 2; j++) crc = ((crc << 8) & 0xFFFF) ^ CRC[crc >> 8] ^ (msg[j] & 0xFF);
        // The CRC is stored low byte first, then high byte, in the two bytes after the data, and
        // covers only msg[0..m-3]. A frame that fails the check is dropped silently.
        if ((msg[m - 2] & 0xFF) == (crc & 0xFF) && (msg[m - 1] & 0xFF) == (crc >> 8)) {
          int id = msg[0] & 0xFF;
          if (id == 0x00) { heard(); gotGdl = true; }            // heartbeat
          else if ((id == 0x0A || id == 0x14) && m - 2 >= 28) gdlReport(id, msg); // ownship / traffic
        }
      }
      // The closing flag is reused as the next start flag. For back-to-back frames "7E..7E
      // 7E..7E", the empty gap between the two flags yields m = 0 and is skipped by the m >= 3
      // check.
      i = s; // resume at the next start flag
    }
  }

  private static double signed24(byte[] a, int o) {
    int v = ((a[o] & 0xFF) << 16) | ((a[o + 1] & 0xFF) << 8) | (a[o + 2] & 0xFF);
    if ((v & 0x800000) != 0) v -= 1 << 24;
    // Each unit is 180/2^23 degrees. For example, 0x400000 (2^22) gives 90 degrees, and 0x800000
    // becomes -2^23, which gives -180 degrees.
    return v * (180.0 / (1 << 23));
  }

  /** ownship (0x0A) and traffic (0x14) reports share one layout (data[1..27]). */
  private void gdlReport(int id, byte[] msg) {
    heard();
    gotGdl = true;
    int alt12 = ((msg[11] & 0xFF) << 4) | ((msg[12] & 0xFF) >> 4);
    // 12-bit altitude in 25 ft steps from -1000 ft, with 0xFFF meaning invalid. For example, alt12
    // = 160 gives 160*25 - 1000 = 3000 ft.
    double altFt = alt12 == 0xFFF ? Double.NaN : alt12 * 25.0 - 1000.0;
    if (id == 0x0A) { // ownship → own pressure altitude, used to relate traffic vertically
      if (!Double.isNaN(altFt)) { ownPaFt = altFt; ownPaAt = System.currentTimeMillis(); }
      return;
    }
    int alert = (msg[1] & 0xFF) >> 4;        // 1 = alerting
    int addrType = msg[1] & 0xF;             // 0 ADS-B 1 ADS-B-other 2 TIS-B-ICAO 3 TIS-B-other
    int addr = ((msg[2] & 0xFF) << 16) | ((msg[3] & 0xFF) << 8) | (msg[4] & 0xFF);
    double lat = signed24(msg, 5), lon = signed24(msg, 8);
    // A 0/0 position means no position. Returning here, before the lookup, means no target is
    // created for it.
    if (lat == 0 && lon == 0) return;        // NULL position
    int h12 = ((msg[14] & 0xFF) << 4) | ((msg[15] & 0xFF) >> 4);
    int vs12 = ((msg[15] & 0x0F) << 8) | (msg[16] & 0xFF);
    // 12-bit two's complement in 64 fpm units. -2048 (0x800) means no data and is mapped to NaN
    // below. For example, vs12 = 10 gives 640 fpm, about 3.25 m/s.
    if ((vs12 & 0x800) != 0) vs12 -= 4096;
    // 8-bit track, 360/256 = 1.40625 degrees per unit.
    double trk = (msg[17] & 0xFF) * (360.0 / 256.0);
    int cat = msg[18] & 0xFF;

    String k = "a" + Integer.toHexString(addr);
    Target t = targets.get(k);
    if (t == null) {
      t = new Target();
      t.addr = addr;
      t.src = addrType <= 1 ? "adsb" : "tisb";
      t.seen = System.currentTimeMillis(); // seen before it is listed, so the expiry pass keeps it
      targets.put(k, t);
    }
    // Dedup: the same transponder also arrives as FLARM ($PFLAA). When a FLARM target with
    // this address has reported recently, it owns this address — drop the GDL dup so the
    // aircraft isn't shown twice. (ADS-B-only targets, with no FLARM twin, stay here.)
    Target via = targets.get("f" + Integer.toHexString(addr));
    // The FLARM key matches only when the FLARM id equals this ICAO address, since both keys use
    // the same hex form. A target just created above is removed again here.
    if (via != null && System.currentTimeMillis() - via.seen < 5000) {
      targets.remove(k);
      return;
    }
    t.key = k;
    t.lat = lat;
    t.lon = lon;
    t.type = gdlType(cat);
    // 12-bit ground speed in knots, with 0xFFF meaning no data. Dividing by 1.943844 gives m/s, so
    // 100 kt is about 51.4 m/s.
    t.gs = h12 == 0xFFF ? Double.NaN : h12 / 1.943844;
    t.vs = vs12 == -2048 ? Double.NaN : vs12 * 64 * 0.3048 / 60.0; // m/s
    t.trk = trk;
    // Any GDL alert becomes level 2 (warn), never 3.
    t.alarm = alert == 1 ? 2 : 0; // GDL-90 only signals a single alert flag
    t.seen = System.currentTimeMillis();
    t.directional = true;

    // Relate ownship altitude → vertical offset like the FLARM path. Prefer the GDL ownship's
    // pressure altitude, else one from the phone's pressure sensor; fall back to GPS geometric.
    double ownPaFt = TrafficReceiver.ownPaFt, ownG = own.altM();
    // The GDL ownship altitude counts only for 10 s after it was heard.
    boolean paFresh = !Double.isNaN(ownPaFt) && System.currentTimeMillis() - ownPaAt < 10000;
    double ownPa = paFresh ? ownPaFt
        : (!Double.isNaN(own.hPa()) ? 145366.45 * (1 - Math.pow(own.hPa() / 1013.25, 0.190284)) : Double.NaN);
    double dz;
    // Pressure against pressure altitude cancels the QNH error. The fallback below mixes the
    // target's pressure altitude with own GPS altitude.
    if (!Double.isNaN(altFt) && !Double.isNaN(ownPa)) dz = (altFt - ownPa) * 0.3048;
    else if (!Double.isNaN(altFt) && !Double.isNaN(ownG)) dz = altFt * 0.3048 - ownG;
    else dz = Double.NaN;
    t.dAltM = dz;
    // Absolute altitude is put on the GPS scale when the offset is known; otherwise the raw
    // pressure altitude is used.
    t.altM = !Double.isNaN(t.dAltM) && !Double.isNaN(ownG) ? ownG + t.dAltM
             : (Double.isNaN(altFt) ? Double.NaN : altFt * 0.3048);
    if (!Double.isNaN(own.lat()))
      t.dist = distM(own.lat(), own.lon(), lat, lon);
    if (t.alarm > 0) gdlAlarm(t);
  }

  /** ADS-B traffic with a >0 alert drives the same alarm state as FLARM's $PFLAU. */
  private void gdlAlarm(Target t) {
    // A higher level raised less than 3 s ago is not lowered by a weaker GDL alert.
    if (alarmLevel > t.alarm && System.currentTimeMillis() - alarmAt < 3000) return;
    double brg = bearing(own.lat(), own.lon(), t.lat, t.lon) - own.trk();
    while (brg > 180) brg -= 360;
    while (brg < -180) brg += 360;
    alarmLevel = t.alarm;
    alarmType = 2;
    // The relative bearing is normalised to -180..180 above and is NaN when own track is unknown.
    alarmBrg = Double.isNaN(own.trk()) ? Double.NaN : brg;
    alarmDz = t.dAltM;
    alarmDist = t.dist;
    alarmAt = System.currentTimeMillis();
    buzz(t.alarm);
  }

  // ---------- NMEA ($PFLAA / $PFLAU) ----------

  private void nmea(String line) {
    int i = line.indexOf('$');
    if (i < 0) return;
    line = line.substring(i);
    int star = line.indexOf('*');
    String body = star > 0 ? line.substring(1, star) : line.substring(1);
    // The checksum is checked only when two characters follow '*'. Lines without a checksum are
    // accepted unchecked.
    if (star > 0 && line.length() >= star + 3) { // verify checksum when present
      int ck = 0;
      // The NMEA checksum is the XOR of every character between '$' and '*'.
      for (int j = 0; j < body.length(); j++) ck ^= body.charAt(j);
      try {
        if (Integer.parseInt(line.substring(star + 1, star + 3), 16) != ck) return;
      } catch (Exception e) { return; }
    }
    // The -1 limit keeps trailing empty fields, so field indexes stay fixed even when tail fields
    // are blank.
    String[] f = body.split(",", -1);
    if (f[0].equals("PFLAU")) { heard(); gotFlarm = true; pflau(f); }
    else if (f[0].equals("PFLAA")) { heard(); gotFlarm = true; pflaa(f); }
    else if (f[0].endsWith("RMC") || f[0].endsWith("GGA")) heard();
  }

  private static double num(String[] f, int i) {
    try { return i < f.length && !f[i].isEmpty() ? Double.parseDouble(f[i]) : Double.NaN; }
    catch (Exception e) { return Double.NaN; }
  }

  private void pflau(String[] f) {
    // PFLAU,<rx>,<tx>,<gps>,<power>,<alarm level>,<rel bearing>,<alarm type>,<rel vert>,<rel dist>,...
    int level = (int) (Double.isNaN(num(f, 5)) ? 0 : num(f, 5));
    int type = (int) (Double.isNaN(num(f, 7)) ? 0 : num(f, 7));
    // An alarm type below 2 is treated as no alarm, whatever the level.
    if (level <= 0 || type < 2) {
      // No alarm: clear only once the last alarm is older than the hold, so the alarm
      // doesn't flicker between sentences.
      if (System.currentTimeMillis() - alarmAt > 3000) { alarmLevel = 0; lastBuzzLevel = 0; }
      return;
    }
    alarmLevel = level;
    alarmType = type;
    alarmBrg = num(f, 6);
    alarmDz = num(f, 8);
    alarmDist = num(f, 9);
    alarmAt = System.currentTimeMillis();
    buzz(level);
  }

  private void pflaa(String[] f) {
    // PFLAA,<alarm>,<rel N>,<rel E>,<rel vert>,<id type>,<id>,<track>,<turn>,<gs>,<vs>,<aircraft type>...
    if (f.length < 12) return;
    int addr;
    try { addr = Integer.parseInt(f[6], 16); } catch (Exception e) { return; }
    String k = "f" + Integer.toHexString(addr);
    Target t = targets.get(k);
    if (t == null) { t = new Target(); t.addr = addr; t.src = "flarm"; t.seen = System.currentTimeMillis(); targets.put(k, t); }
    // Promote: this address now reports via FLARM, so drop any GDL target for the same address
    // (mirrors the reverse dedup in gdlReport).
    targets.remove("a" + Integer.toHexString(addr));
    t.key = k;
    double rn = num(f, 2), re = num(f, 3), rv = num(f, 4);
    t.alarm = (int) (Double.isNaN(num(f, 1)) ? 0 : num(f, 1));
    int type = 0; try { type = Integer.parseInt(f[11], 16); } catch (Exception e) { /* unparsable → 0 */ }
    t.type = type;
    t.noTrack = f.length > 12 && "1".equals(f[12]); // no-track flag: never logged
    // Optional source field f[13] selects the source label; "flarm" otherwise.
    int idType = f.length > 13 && !f[13].isEmpty() ? (int) num(f, 13) : 0;
    t.src = idType == 1 ? "adsb" : idType == 3 ? "adsr"
          : idType == 4 ? "tisb" : idType == 6 ? "modes" : "flarm";
    t.trk = num(f, 7);
    t.gs = num(f, 9);
    t.vs = num(f, 10);
    t.dAltM = rv;
    t.seen = System.currentTimeMillis();
    // A missing relative-east field marks a target as non-directional. Such targets are never
    // positioned or logged.
    t.directional = !Double.isNaN(re); // devices with no bearing give only altitude + alarm level

    double ownLat = own.lat(), ownLon = own.lon(), ownAlt = own.altM();
    if (t.directional && !Double.isNaN(ownLat) && !Double.isNaN(rn)) {
      // Flat-earth offset at 111320 m per degree of latitude. 1113.2 m north adds 0.01 degrees.
      t.lat = ownLat + rn / 111320.0;
      // Longitude degrees shrink with cos(lat). At 60 degrees, 556.6 m east adds 0.01 degrees.
      t.lon = ownLon + re / (111320.0 * Math.cos(Math.toRadians(ownLat)));
      t.dist = Math.hypot(rn, re);
    } else { t.lat = t.lon = Double.NaN; t.dist = t.directional ? Math.hypot(rn, re) : rn; } // unpositioned: range only
    t.altM = !Double.isNaN(ownAlt) && !Double.isNaN(rv) ? ownAlt + rv : Double.NaN;
  }

  // ---------- alert (vibration) ----------

  private long lastBuzz = 0;
  private int lastBuzzLevel = 0;
  private void buzz(int level) {
    long now = System.currentTimeMillis();
    if (level < 2) return; // info-level doesn't vibrate
    // Re-buzz on escalation, otherwise at most every 4s so a sustained conflict doesn't drone.
    if (level <= lastBuzzLevel && now - lastBuzz < 4000) return;
    lastBuzz = now;
    lastBuzzLevel = level;
    try {
      Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
      // Pattern alternates off and on times in ms starting with a 0 ms delay; -1 plays it once
      // without repeating.
      long[] pat = level >= 3 ? new long[]{0, 450, 120, 450, 120, 450} : new long[]{0, 300, 150, 300};
      if (v != null) {
        if (Build.VERSION.SDK_INT >= 26)
          v.vibrate(VibrationEffect.createWaveform(pat, -1));
        else v.vibrate(pat, -1);
      }
    } catch (Exception ignored) {}
  }

  // ---------- periodic: expiry + CSV log ----------

  static String header() { return FMT; }
  private static final String FMT = "t,k,kind,lat,lon,alt,gs,trk,vs,alarm";

  private void tickLoop() {
    while (running) {
      sleep(1000);
      long now = System.currentTimeMillis();
      // expire stale targets
      for (Map.Entry<String, Target> e : targets.entrySet())
        if (now - e.getValue().seen > 20000) targets.remove(e.getKey());
      // 6 s without any accepted message marks the link as lost. Status returns to ok on the next
      // message.
      if (lastRx > 0 && now - lastRx > 6000) status = "lost";
      // The 4 s clear is longer than the 3 s hold in pflau, so it only catches alarms that stopped
      // arriving entirely.
      if (alarmLevel > 0 && now - alarmAt > 4000) { alarmLevel = 0; lastBuzzLevel = 0; }

      write(now);
    }
  }

  /** Logs fresh, positioned traffic within 20 NM to the CSV for post-flight analysis: every
   *  4 s when near (under 3 NM and within 610 m vertically), otherwise every 15 s, and at once
   *  when the alarm level changes; no-track targets never. */
  private synchronized void write(long now) {
    if (out == null || Double.isNaN(own.lat())) return;
    StringBuilder sb = new StringBuilder();
    for (Target t : targets.values()) {
      // Only targets reported within the last 3 s are logged, even though they stay listed for 20
      // s.
      if (t.noTrack || !t.directional || Double.isNaN(t.lat) || now - t.seen > 3000) continue;
      // 37040 m is 20 NM. Below, 5556 m is 3 NM and 610 m is about 2000 ft.
      if (!Double.isNaN(t.dist) && t.dist > 37040) continue; // > 20 NM not stored
      boolean near = !Double.isNaN(t.dist) && t.dist < 5556
          && (Double.isNaN(t.dAltM) || Math.abs(t.dAltM) < 610);
      String k = t.src + t.addr;
      // Write on a change of alarm level; between changes every 4 s when near, else every 15 s.
      boolean esc = t.keptLevel != null && !t.keptLevel.equals(String.valueOf(t.alarm));
      if (now - t.keptAt < (near ? 4000 : 15000) && !esc) continue;
      String id = keys.get(k);
      // Ids are numbered from 1 per source and address and never reset, so one aircraft keeps its
      // id for the life of this receiver.
      if (id == null) { id = String.valueOf(keys.size() + 1); keys.put(k, id); }
      t.keptAt = now;
      t.keptLevel = String.valueOf(t.alarm);
      // Time is written in whole seconds.
      sb.append(now / 1000).append(',')
        .append(id).append(',').append(kind(t.type)).append(',')
        .append(String.format(Locale.US, "%.6f,%.6f,", t.lat, t.lon))
        .append(Double.isNaN(t.altM) ? "" : String.format(Locale.US, "%.0f", t.altM)).append(',')
        .append(Double.isNaN(t.gs) ? "" : String.format(Locale.US, "%.1f", t.gs)).append(',')
        .append(Double.isNaN(t.trk) ? "" : String.format(Locale.US, "%.0f", t.trk)).append(',')
        .append(Double.isNaN(t.vs) ? "" : String.format(Locale.US, "%.1f", t.vs)).append(',')
        .append(t.alarm).append('\n');
    }
    if (sb.length() == 0) return;
    try { out.write(sb.toString()); out.flush(); } catch (Exception ignored) {}
  }

  private final HashMap<String, String> keys = new HashMap<>();

  static String kind(int t) {
    switch (t) {
      case 1: return "glider";
      case 13: return "drone";
      case 2: case 5: case 8: return "plane";
      case 3: return "heli";
      case 4: return "para";
      case 6: case 7: return "hang";
      case 11: case 12: return "balloon";
      case 9: return "jet";
      default: return "other";
    }
  }

  // ---------- geo helpers ----------

  static double distM(double lat1, double lon1, double lat2, double lon2) {
    double R = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
    double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dp / 2) * Math.sin(dp / 2)
        + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
    // min(1) keeps rounding from pushing asin's argument above 1.
    return 2 * R * Math.asin(Math.min(1, Math.sqrt(a)));
  }

  static double bearing(double lat1, double lon1, double lat2, double lon2) {
    double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
    double y = Math.sin(dl) * Math.cos(p2);
    double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
    // Result is in 0..360 degrees from true north.
    return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
  }

  /** Maps a GDL-90 emitter category to the aircraft type code used by kind(). */
  private static int gdlType(int acCategory) {
    switch (acCategory) {
      case 7: return 3;   // rotorcraft
      case 9: return 1;   // glider
      case 1: case 2: return 8; // light/small fixed-wing
      case 12: return 7;  // ultralight/hang/paraglider class
      case 11: return 4;  // parachutist
      case 10: return 11; // lighter-than-air
      case 14: return 13; // UAV
      case 3: case 4: case 5: case 6: return 9; // large/high-vortex/heavy/high-performance
      default: return 0;  // unknown — shows as other, never dropped
    }
  }
}
