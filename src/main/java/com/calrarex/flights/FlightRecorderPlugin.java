/*
 * Connects the web page to a foreground recording service and to the static state that service
 * shares. start walks a chain of permission prompts: step runs again after each answer, and begin
 * packs the call options into one start intent. stop, emergencyTrigger and emergencyCancel send
 * further action intents to the same service. Every reply is built by state(), which reads static
 * fields of the service, the emergency box, the runway watch and the audio helper, and does not
 * query the service. list and remove work on the flights directory, where each .gpx track may sit
 * beside companion files that share its base name.
 */
package com.calrarex.flights;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

// Capacitor plugin for flight recording: start/stop of the recorder service,
// traffic (FLARM/GDL90) state, the emergency box, plus the file library in the
// "flights" dir.
@CapacitorPlugin(
    name = "FlightRecorder",
    permissions = {
        @Permission(strings = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" }, alias = "location"),
        @Permission(strings = { "android.permission.CAMERA" }, alias = "camera"),
        @Permission(strings = { "android.permission.RECORD_AUDIO" }, alias = "microphone"),
        @Permission(strings = { "android.permission.POST_NOTIFICATIONS" }, alias = "notifications"),
    }
)
public class FlightRecorderPlugin extends Plugin {

    // options: { video: boolean, audio: boolean, emergencyAudio: boolean }
    @PluginMethod
    public void start(PluginCall call) {
        // A second start while already recording does nothing except report the current state, so
        // the options of this call are ignored.
        if (RecorderService.recording) {
            call.resolve(state());
            return;
        }
        // Each permission request below returns early, and its callback runs step again with the
        // same call. Only one prompt is open at a time, and the options travel in the call data.
        step(call);
    }

    private void step(PluginCall call) {
        // These are read again on every pass because afterCamera and afterMicrophone may have
        // rewritten them in the call data.
        boolean wantVideo = call.getBoolean("video", false);
        boolean wantAudio = call.getBoolean("audio", false);

        // location is mandatory — without it there is no flight
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "afterLocation");
            return;
        }
        // camera/mic are best-effort — flight starts without them if refused
        if (wantVideo && getPermissionState("camera") == PermissionState.PROMPT) {
            // Only the PROMPT state triggers a request. Any other refused state falls through, and
            // begin later drops video because it checks GRANTED again.
            requestPermissionForAlias("camera", call, "afterCamera");
            return;
        }
        // emergencyAudio needs the mic too, not only audio-on-video
        if ((wantVideo && wantAudio || call.getBoolean("emergencyAudio", false))
            && getPermissionState("microphone") == PermissionState.PROMPT) {
            // && binds tighter than ||, so the mic is asked for either video with audio or
            // emergencyAudio alone. For example, video false with emergencyAudio true still asks.
            requestPermissionForAlias("microphone", call, "afterMicrophone");
            return;
        }
        // notifications are best-effort: recording starts regardless of the answer
        if (Build.VERSION.SDK_INT >= 33
            && getPermissionState("notifications") == PermissionState.PROMPT) {
            // Notification posting is a runtime permission only from API 33, so older devices skip
            // this step.
            requestPermissionForAlias("notifications", call, "afterNotifications");
            return;
        }
        // Reached only when location is granted and no optional prompt is still outstanding.
        begin(call);
    }

    @PermissionCallback
    private void afterLocation(PluginCall call) {
        // A refusal rejects with "location" as both message and code. A grant resumes the chain at
        // the next check.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("location", "location");
            return;
        }
        step(call);
    }

    @PermissionCallback
    private void afterCamera(PluginCall call) {
        // Setting video to false makes the next step pass skip both the camera check and the
        // mic-for-video check, so the chain moves on instead of asking again.
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            call.getData().put("video", false); // degrade: GPS-only, no error
        }
        step(call);
    }

    @PermissionCallback
    private void afterMicrophone(PluginCall call) {
        // Both options are cleared so that the microphone condition in step is false on re-entry,
        // even when only emergencyAudio had requested the mic.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.getData().put("audio", false); // degrade only, never a reject
            call.getData().put("emergencyAudio", false);
        }
        step(call);
    }

    // Goes straight to begin instead of step, so nothing is rechecked after this last prompt.
    @PermissionCallback
    private void afterNotifications(PluginCall call) {
        // starting regardless of the user's answer
        begin(call);
    }

    // Returns the display rotation constant for the service. API 30 and later take the display
    // from the activity, and older versions use the window manager. A missing display or any
    // exception yields 0.
    private int rotation() {
        int r = 0;
        try {
            Display d = Build.VERSION.SDK_INT >= 30
                ? getActivity().getDisplay() : getActivity().getWindowManager().getDefaultDisplay();
            if (d != null) r = d.getRotation();
        } catch (Exception e) { /* falls back to 0 */ }
        return r;
    }

    // begin + emergency options passed straight to the service:
    //   { emergency: url|"", emergencyAuto, emergencyWait(s), emergencyImages }
    // emergencyImages is ignored (forced false) when video is not actually on.
    private void begin(PluginCall call) {
        // The camera permission is checked again here, so video depends on its state now and not
        // on how the prompts went.
        boolean wantVideo = call.getBoolean("video", false) && getPermissionState("camera") == PermissionState.GRANTED;
        // Clip audio exists only with video on. For example, video false with audio true gives
        // wantAudio false.
        boolean wantAudio = wantVideo && call.getBoolean("audio", false) && getPermissionState("microphone") == PermissionState.GRANTED;

        // Missing options default to emergencyAuto true and emergencyWait 30. emergencyAudio
        // depends only on the mic grant, not on video.
        Intent svc = new Intent(getContext(), RecorderService.class).setAction(RecorderService.START)
            .putExtra(RecorderService.EXTRA_VIDEO, wantVideo)
            .putExtra(RecorderService.EXTRA_AUDIO, wantAudio)
            .putExtra(RecorderService.EXTRA_ROTATION, rotation())
            .putExtra(RecorderService.EXTRA_LIVE, call.getString("live", ""))
            .putExtra(RecorderService.EXTRA_LIVE_ORIGIN, call.getString("liveOrigin", ""))
            // emergency options are passed straight to the service
            .putExtra(RecorderService.EXTRA_EMG, call.getString("emergency", ""))
            .putExtra(RecorderService.EXTRA_EMG_AUTO, call.getBoolean("emergencyAuto", true))
            .putExtra(RecorderService.EXTRA_EMG_WAIT, call.getInt("emergencyWait", 30))
            .putExtra(RecorderService.EXTRA_EMG_AUDIO, call.getBoolean("emergencyAudio", false)
                && getPermissionState("microphone") == PermissionState.GRANTED)
            .putExtra(RecorderService.EXTRA_EMG_IMAGES, call.getBoolean("emergencyImages", false) && wantVideo)
            // traffic (FLARM/GDL90)
            .putExtra(RecorderService.EXTRA_TRAFFIC, call.getBoolean("traffic", false))
            .putExtra(RecorderService.EXTRA_TRAFFIC_HOST, call.getString("trafficHost", ""))
            // runway alerts
            .putExtra(RecorderService.EXTRA_RWY, call.getBoolean("runway", false))
            .putExtra(RecorderService.EXTRA_RWY_TEXT, call.getString("runwayText", ""))
            .putExtra(RecorderService.EXTRA_RWY_LANG, call.getString("runwayLang", ""));
        try {
            // ContextCompat calls startForegroundService on API 26 and later, and startService
            // before that.
            ContextCompat.startForegroundService(getContext(), svc);
        } catch (Exception e) {
            // the service could not be started (e.g. from the background)
            call.reject("start", "start");
            return;
        }
        // videoAsked is the raw option, while videoOn and audioOn are the values actually sent. A
        // refused camera therefore shows videoAsked true with videoOn false.
        JSObject r = state();
        r.put("videoAsked", call.getBoolean("video", false));
        r.put("videoOn", wantVideo);
        r.put("audioOn", wantAudio);
        call.resolve(r);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // While idle, no intent is sent. startService delivers asynchronously, so the state read
        // next may still show recording until the service handles STOP.
        if (RecorderService.recording) {
            getContext().startService(
                new Intent(getContext(), RecorderService.class).setAction(RecorderService.STOP)
            );
        }
        call.resolve(state());
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(state());
    }

    // Returns the whole traffic receiver state and the target list in one call.
    @PluginMethod
    public void traffic(PluginCall call) {
        JSObject r = new JSObject();
        long now = System.currentTimeMillis();
        r.put("status", TrafficReceiver.status);
        r.put("flarm", TrafficReceiver.gotFlarm);
        r.put("gdl90", TrafficReceiver.gotGdl);
        // Milliseconds since the last received data, or -1 while lastRx is still 0.
        r.put("rxAgo", TrafficReceiver.lastRx > 0 ? (now - TrafficReceiver.lastRx) : -1);
        // the one collision-alarm summary (see TrafficReceiver.alarm*)
        if (TrafficReceiver.alarmLevel > 0) {
            // The alarm object is present only while the level is above 0. Any NaN value is left
            // out, so the page sees a missing key instead of a number.
            JSObject al = new JSObject();
            al.put("level", TrafficReceiver.alarmLevel);
            al.put("type", TrafficReceiver.alarmType);
            if (!Double.isNaN(TrafficReceiver.alarmBrg)) al.put("brg", TrafficReceiver.alarmBrg);
            if (!Double.isNaN(TrafficReceiver.alarmDz)) al.put("dz", TrafficReceiver.alarmDz);
            if (!Double.isNaN(TrafficReceiver.alarmDist)) al.put("dist", TrafficReceiver.alarmDist);
            r.put("alarm", al);
        }

        // undirected targets are only counted, not listed; targets without a
        // position are skipped
        JSArray list = new JSArray();
        int undirected = 0;
        // Undirected targets are counted before the position check, so they count even without a
        // position. Directional targets lacking lat are dropped entirely.
        for (TrafficReceiver.Target t : TrafficReceiver.targets.values()) {
            if (!t.directional) {
                undirected++;
                continue;
            }
            if (Double.isNaN(t.lat)) continue;
            JSObject o = new JSObject();
            // A short display key: the low 16 bits of the key's hash in hex. For example, hash
            // 0x1234ABCD gives "abcd". Two keys can end up with the same k.
            o.put("k", Integer.toHexString(t.key.hashCode() & 0xffff));
            o.put("src", t.src);
            o.put("kind", TrafficReceiver.kind(t.type));
            o.put("lat", t.lat);
            o.put("lon", t.lon);
            if (!Double.isNaN(t.dAltM)) o.put("dAlt", t.dAltM);
            if (!Double.isNaN(t.gs)) o.put("gs", t.gs);
            if (!Double.isNaN(t.trk)) o.put("trk", t.trk);
            if (!Double.isNaN(t.vs)) o.put("vs", t.vs);
            if (!Double.isNaN(t.dist)) o.put("dist", t.dist);
            o.put("alarm", t.alarm);
            // Uses the same now as rxAgo, so all ages in one reply share a reference time.
            o.put("age", now - t.seen);
            list.put(o);
        }
        r.put("targets", list);
        r.put("undirected", undirected);
        call.resolve(r);
    }

    // Trip the emergency alert now. Rejects when not recording or when the
    // emergency box is off/refused.
    @PluginMethod
    public void emergencyTrigger(PluginCall call) {
        // Only these two state strings block the call. Any other state, including a countdown
        // already running, lets the trigger through.
        if (!RecorderService.recording
            || "off".equals(EmergencyBox.state) || "refused".equals(EmergencyBox.state)) {
            call.reject("off", "off");
            return;
        }
        getContext().startService(
            new Intent(getContext(), RecorderService.class).setAction(RecorderService.EMG_TRIGGER)
        );
        call.resolve(state());
    }

    // Cancel a running countdown. When the service can't be reached,
    // EmergencyBox cancels on its own.
    @PluginMethod
    public void emergencyCancel(PluginCall call) {
        try {
            // There is no recording check here, unlike emergencyTrigger. A cancel is attempted in
            // every case, and the call resolves after either path.
            getContext().startService(
                new Intent(getContext(), RecorderService.class).setAction(RecorderService.EMG_CANCEL)
            );
        } catch (Exception e) {
            EmergencyBox.cancelDetached();
        }
        call.resolve(state());
    }

    // SIM / registered-network country ISO (uppercase), empty when unknown.
    @PluginMethod
    public void country(PluginCall call) {
        JSObject r = new JSObject();
        try {
            // A missing telephony service or any exception leaves both fields as empty strings,
            // never null.
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String net = tm != null ? tm.getNetworkCountryIso() : null;
            String sim = tm != null ? tm.getSimCountryIso() : null;
            // Locale.ROOT keeps the uppercase mapping independent of the device language, which
            // avoids the Turkish dotted I, for example.
            r.put("network", net != null ? net.toUpperCase(Locale.ROOT) : "");
            r.put("sim", sim != null ? sim.toUpperCase(Locale.ROOT) : "");
        } catch (Exception e) {
            r.put("network", "");
            r.put("sim", "");
        }
        call.resolve(r);
    }

    // Builds every reply from shared static fields. Null and NaN values are left out instead of
    // being sent.
    private JSObject state() {
        JSObject j = new JSObject();
        j.put("recording", RecorderService.recording);
        j.put("filming", RecorderService.filming);
        j.put("audio", RecorderService.withAudio);
        j.put("startedAt", RecorderService.startedAt);
        j.put("lastFixAt", RecorderService.lastFixAt);
        j.put("points", RecorderService.points);
        // a runway alert fired (see RunwayWatch.alerted)
        if (RunwayWatch.alerted != null) {
            j.put("rwyAlert", RunwayWatch.alerted);
            j.put("rwyAt", RunwayWatch.alertedAt);
        }
        // lon is emitted together with lat and is gated only on lat.
        if (!Double.isNaN(RecorderService.lat)) { j.put("lat", RecorderService.lat); j.put("lon", RecorderService.lon); }
        if (!Double.isNaN(RecorderService.alt)) j.put("alt", RecorderService.alt);
        if (!Double.isNaN(RecorderService.speed)) j.put("speed", RecorderService.speed);
        if (!Double.isNaN(RecorderService.trk)) j.put("trk", RecorderService.trk);
        if (!Double.isNaN(RecorderService.acc)) j.put("acc", RecorderService.acc);
        if (!Float.isNaN(RecorderService.hPa)) j.put("hPa", RecorderService.hPa);
        if (RecorderService.file != null) j.put("file", RecorderService.file);
        if (RecorderService.video != null) {
            j.put("video", RecorderService.video);
            // This is the current length of the file while it is being written. File.length
            // returns 0 if the file does not exist yet.
            j.put("videoBytes", new File(RecorderService.video).length());
        }
        if (RecorderService.error != null) j.put("error", RecorderService.error);
        // Reports whether the permission is granted, not whether a fix has arrived.
        j.put("location", getPermissionState("location") == PermissionState.GRANTED);

        // an 'open' state whose countdown deadline has passed is reported as 'alerted'
        JSObject em = new JSObject();
        String emState = EmergencyBox.state;
        // The expiry is judged at read time. For example, a deadline of 1000 with now at 1000
        // already reports alerted, while a deadline of 0 never does.
        if ("open".equals(emState) && EmergencyBox.deadline > 0
            && System.currentTimeMillis() >= EmergencyBox.deadline) emState = "alerted";
        em.put("state", emState);
        if (EmergencyBox.cause != null) em.put("cause", EmergencyBox.cause);
        if (EmergencyBox.id != null) em.put("id", EmergencyBox.id);
        em.put("seenAt", EmergencyBox.seenAt);
        em.put("deadline", EmergencyBox.deadline);
        em.put("pausedUntil", EmergencyBox.pausedUntil);
        em.put("parts", EmergencyBox.parts);
        em.put("queued", EmergencyBox.queued);
        em.put("inFlight", EmergencyBox.inFlight);
        em.put("auto", EmergencyBox.auto);
        em.put("online", EmergencyBox.online);
        em.put("audio", BoxAudio.on);
        em.put("media", EmergencyBox.mediaSent);
        if (!Double.isNaN(EmergencyBox.vs)) em.put("vs", EmergencyBox.vs);
        j.put("emergency", em);
        return j;
    }

    // ── file library ────────────────────────────────────────────────────────

    private File dir() {
        // The directory is not created here. If it is absent, listFiles returns null, and list
        // treats that as an empty library.
        return new File(getContext().getFilesDir(), "flights");
    }

    // list all finished recordings (excludes the one in progress)
    @PluginMethod
    public void list(PluginCall call) {
        // The filter keeps only .gpx files, so companion files never appear as separate entries.
        File[] files = dir().listFiles((d, n) -> n.endsWith(".gpx"));
        JSArray out = new JSArray();
        if (files != null) {
            // Newest first by modification time.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File f : files) {
                // The live track is hidden only while recording. After stop, the same path is
                // listed normally.
                if (RecorderService.recording && f.getAbsolutePath().equals(RecorderService.file)) continue;
                JSObject o = new JSObject();
                o.put("name", f.getName());
                o.put("path", f.getAbsolutePath());
                o.put("size", f.length());
                o.put("modified", f.lastModified());
                // the companion .json names the video file and its timing
                File meta = new File(f.getAbsolutePath().replace(".gpx", ".json"));
                // Metadata is optional. A missing or broken .json only omits the video fields, and
                // the track is still listed.
                try {
                    if (meta.exists()) {
                        JSONObject m = new JSONObject(
                            new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
                        String vname = m.optString("video", "");
                        // An empty value or the text "null" means there is no clip; optString
                        // returns "null" for a JSON null. The name is resolved inside the flights
                        // directory and is used only if that file exists.
                        File vf = (vname.isEmpty() || "null".equals(vname)) ? null : new File(dir(), vname);
                        if (vf != null && vf.exists()) {
                            o.put("video", vf.getAbsolutePath());
                            o.put("videoName", vf.getName());
                            o.put("videoBytes", vf.length());
                            // epoch ms at video t=0
                            o.put("videoStart", m.optLong("videoStart", 0));
                            // first accepted fix + whether the clip carries audio
                            o.put("firstFix", m.optLong("firstFix", 0));
                            o.put("audio", m.optBoolean("audio", false));
                        }
                    }
                } catch (Exception e) { /* missing or unreadable metadata: track only */ }
                out.put(o);
            }
        }
        JSObject r = new JSObject();
        r.put("files", out);
        call.resolve(r);
    }

    // remove one recording. options: { name, what: 'all' | 'video' }
    // what='video' drops only the .mp4; any other value removes the track and
    // all its companion files.
    @PluginMethod
    public void remove(PluginCall call) {
        String name = call.getString("name", "");
        // Any value other than "video", including the default, removes the whole set.
        String what = call.getString("what", "all");
        // The pattern allows only letters, digits, dot, underscore and hyphen ending in .gpx, so
        // the name holds no path separator. An empty name fails the pattern.
        if (name == null || !name.matches("[A-Za-z0-9._-]+\\.gpx")) { call.reject("name", "name"); return; }
        File f = new File(dir(), name);
        File vid = new File(dir(), name.replace(".gpx", ".mp4"));
        File meta = new File(dir(), name.replace(".gpx", ".json"));
        // The .mp4 is deleted in both modes. In "video" mode, removed reports that delete.
        // Otherwise it is overwritten by the track delete, so a missing track gives false even if
        // the video was removed.
        boolean removed = vid.delete();
        if (!"video".equals(what)) {
            removed = f.delete();
            // Companion deletes are not checked, so absent companion files are ignored.
            meta.delete();
            new File(dir(), name.replace(".gpx", ".traffic.csv")).delete();
            new File(dir(), name.replace(".gpx", ".emergency.jsonl")).delete();
            new File(dir(), name.replace(".gpx", ".emergency.aac")).delete();
        }
        JSObject r = new JSObject();
        r.put("removed", removed);
        call.resolve(r);
    }
}
