package com.calrarex.flights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** A traffic box on loopback: FLARM NMEA on UDP 10110 and TCP 2000, GDL-90 on UDP 4000. */
public class TrafficTest extends BridgeHarness {
    ServerSocket box;

    @Before
    public void trafficBox() throws Exception {
        box = new ServerSocket();
        // Lets port 2000 be bound again right after the previous test closed it.
        box.setReuseAddress(true);
        box.bind(new InetSocketAddress("127.0.0.1", 2000));
        // Serves one connection, sending the same PFLAA sentence every 100 ms for about 30 s;
        // closing box makes the write or accept throw, which ends the thread quietly.
        Thread tcp = new Thread(() -> {
            try (Socket s = box.accept(); OutputStream o = s.getOutputStream()) {
                for (int i = 0; i < 300; i++) {   // as a box does, over and over
                    o.write(nmea("PFLAA,0,-2000,300,-50,2,DDA001,180,,30,0,8").getBytes(StandardCharsets.US_ASCII));
                    o.flush();
                    Thread.sleep(100);
                }
            } catch (Exception e) { /* closed with the test */ }
        });
        tcp.setDaemon(true);
        tcp.start();
        grantLocation();
        launch();
        startFlight("{\"traffic\":true,\"trafficHost\":\"127.0.0.1\"}");
        // Own position 47.0/8.0 at 500 m, heading 90°; relative FLARM targets are placed from it,
        // and ADS-B altitudes are compared with it.
        fix(47.0, 8.0, 500, 40f, 90f, RecordingTest.T0);
    }

    @After
    public void closeBox() throws Exception {
        box.close();
    }

    /**
     * NMEA checksum: XOR of every character between '$' and '*', written as two upper-case hex
     * digits, followed by CRLF.
     */
    static String nmea(String body) {
        int ck = 0;
        for (char c : body.toCharArray()) ck ^= c;
        return String.format("$%s*%02X\r\n", body, ck);
    }

    /** A GDL-90 frame: flag, message with its CRC (low byte first), escaped, flag. */
    static byte[] gdl90(int... msg) {
        // CRC-16 with polynomial 0x1021 from 0, one byte at a time: t is the table entry for the
        // high byte, built bit by bit. Bits shifted past 16 never reach bit 15, so the final mask
        // is enough.
        int crc = 0;
        for (int b : msg) {
            int t = crc & 0xFF00;
            for (int k = 0; k < 8; k++) t = (t & 0x8000) != 0 ? (t << 1) ^ 0x1021 : t << 1;
            crc = (t ^ (crc << 8) ^ b) & 0xFFFF;
        }
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x7E);
        // The CRC is taken over the unescaped message and appended low byte first; escaping then
        // covers the CRC bytes too.
        int[] all = Arrays.copyOf(msg, msg.length + 2);
        all[msg.length] = crc & 0xFF;
        all[msg.length + 1] = crc >> 8;
        for (int b : all) {
            // A 0x7E or 0x7D inside the frame becomes 0x7D followed by the byte XOR 0x20, e.g.
            // 0x7E gives 7D 5E.
            if (b == 0x7E || b == 0x7D) { f.write(0x7D); b ^= 0x20; }
            f.write(b);
        }
        f.write(0x7E);
        return f.toByteArray();
    }

    private static void udp(int port, byte[] data) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    /** Sends the box's traffic until the receiver holds all of it. */
    private void feed() {
        // 24-bit GDL-90 coordinates in units of 180/2^23 degrees; 47.01 becomes about 2190825.
        int lat = (int) Math.round(47.01 / (180.0 / (1 << 23))), lon = (int) Math.round(8.01 / (180.0 / (1 << 23)));
        // The altitude field is (feet + 1000) / 25, so 3000 ft gives 160 in 12 bits. 100 kt shares
        // its bytes with a vertical speed of 0, and the track byte is 90 × 256 / 360 = 64. The
        // callsign is padded to 8 characters.
        byte[] frames0 = concat(gdl90(0x00, 0x81, 0x00, 0, 0, 0, 0),
            // traffic: ADS-B 0xABCDEF, 3000 ft, 100 kt, level, track 90 deg, light aircraft
            gdl90(0x14, 0x00, 0xAB, 0xCD, 0xEF, lat >> 16 & 0xFF, lat >> 8 & 0xFF, lat & 0xFF,
                lon >> 16 & 0xFF, lon >> 8 & 0xFF, lon & 0xFF, 160 >> 4, (160 & 0xF) << 4 | 9, 0xA8,
                100 >> 4, (100 & 0xF) << 4, 0, 64, 1, 'N', '1', '2', '3', ' ', ' ', ' ', ' ', 0));
        byte[] corrupt = gdl90(0x14, 0x00, 0x12, 0x34, 0x56, lat >> 16 & 0xFF, lat >> 8 & 0xFF, lat & 0xFF,
            lon >> 16 & 0xFF, lon >> 8 & 0xFF, lon & 0xFF, 160 >> 4, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Flips the low bit of the byte before the closing flag, the CRC's high byte. The receiver
        // must drop this target for the snapshot to hold only three.
        corrupt[corrupt.length - 2] ^= 1;   // its CRC no longer matches
        byte[] frames = concat(frames0, corrupt);
        // The PFLAU alarm gives level 2, relative bearing 30 and distance 800. DDB002 has no east
        // offset, so it has no bearing. Appending '0' to BAD001's body changes its XOR by 0x30, so
        // the sentence fails its check.
        String flarm = nmea("PFLAU,3,1,2,1,2,30,2,100,800") + nmea("PFLAA,2,1000,500,100,2,ABC123,90,,50,2.5,1")
            + nmea("PFLAA,0,800,,150,2,DDB002,,,,,1")
            + nmea("PFLAA,0,100,100,0,2,BAD001,0,,10,0,1").replace("*", "0*");   // checksum no longer matches
        // Resends on each poll, because UDP packets sent before the receiver listens are lost.
        await(() -> {
            try {
                udp(4000, frames);
                udp(10110, flarm.getBytes(StandardCharsets.US_ASCII));
            } catch (Exception e) { return false; }
            // Four targets are ABCDEF, ABC123, DDB002 and DDA001 from TCP. Directional ones also
            // need a latitude, which is worked out from the own fix.
            return TrafficReceiver.targets.size() >= 4 && TrafficReceiver.targets.values().stream()
                .allMatch(t -> !t.directional || !Double.isNaN(t.lat));
        });
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void trafficSnapshotListsTargetsAndTheAlarm() throws Exception {
        feed();
        JSONObject t = call("FlightRecorder", "traffic", "{}").getJSONObject("data");
        assertEquals("ok", t.getString("status"));
        assertTrue(t.getBoolean("flarm"));
        assertTrue(t.getBoolean("gdl90"));
        assertTrue(t.getLong("rxAgo") >= 0);
        // DDB002 counts here and is left out of the targets list, hence 3 below.
        assertEquals(1, t.getInt("undirected"));
        JSONObject alarm = t.getJSONObject("alarm");
        assertEquals(2, alarm.getInt("level"));
        assertEquals(30, alarm.getDouble("brg"), 1e-9);
        assertEquals(800, alarm.getDouble("dist"), 1e-9);

        JSONArray targets = t.getJSONArray("targets");
        assertEquals(3, targets.length());
        for (int i = 0; i < targets.length(); i++) {
            JSONObject o = targets.getJSONObject(i);
            if (o.getString("src").equals("adsb")) {
                assertEquals("plane", o.getString("kind"));
                assertEquals(47.01, o.getDouble("lat"), 1e-5);
                // Ground speed in m/s; altitude difference is 3000 ft in metres less the own 500
                // m.
                assertEquals(100 / 1.943844, o.getDouble("gs"), 1e-6);
                assertEquals(3000 * 0.3048 - 500, o.getDouble("dAlt"), 1e-6);
            } else if (o.getInt("alarm") == 2) {
                assertEquals("glider", o.getString("kind"));
                // 1000 m north of the own fix at 111320 m per degree; distance is √(1000² + 500²)
                // ≈ 1118 m.
                assertEquals(47.0 + 1000 / 111320.0, o.getDouble("lat"), 1e-9);
                assertEquals(Math.hypot(1000, 500), o.getDouble("dist"), 1e-6);
                assertEquals(2.5, o.getDouble("vs"), 1e-9);
            } else {
                // The remaining target is DDA001, whose relative vertical is -50.
                assertEquals("plane", o.getString("kind"));   // heard over TCP
                assertEquals(-50, o.getDouble("dAlt"), 1e-9);
            }
        }
    }

    @Test
    public void trafficHeardLandsInTheGpx() throws Exception {
        feed();
        // Traffic rows go to a CSV named after the GPX; waiting for content shows they are being
        // written.
        File csv = new File(RecorderService.file.replace(".gpx", ".traffic.csv"));
        await(() -> csv.length() > 0);
        // Taken before stopping, so the test still has the path after delivery.
        String gpxPath = RecorderService.file;
        call("FlightRecorder", "stop", "{}");
        deliver();
        // On delivery the CSV's rows are folded into the GPX and the CSV is removed.
        assertFalse(csv.exists());
        String gpx = new String(Files.readAllBytes(new File(gpxPath).toPath()), StandardCharsets.UTF_8);
        assertTrue(gpx, gpx.contains("</trk>\n<extensions><etep:traffic fmt=\"t,k,kind,lat,lon,alt,gs,trk,vs,alarm\" src=\"flarm gdl90\">\n"));
        // ABC123's row: lon 8 + 500 / (111320 × cos 47°) ≈ 8.006586, alt 500 + 100 = 600, gs 50.0,
        // track 90, vs 2.5, alarm 2.
        assertTrue(gpx, gpx.contains(",glider,47.008983,8.006586,600,50.0,90,2.5,2\n"));
        RecordingTest.gpx(gpxPath);
    }
}
