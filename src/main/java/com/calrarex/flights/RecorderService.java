package com.calrarex.flights;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Size;
import android.webkit.CookieManager;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleService;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

// Foreground service that does the recording work:
//  - GPS: 1 Hz GPX trackpoints (lat/lon/alt + speed/course/hacc + baro hpa)
//  - optional video through CameraX, named with the same yyyy-MM-dd-HHmm key as the GPX
//  - a JSON sidecar that ties the video start to the first GPS fix
//  - optional live tracking, emergency box, runway watch and traffic recording.
public class RecorderService extends LifecycleService implements LocationListener, SensorEventListener
{
    public static final String START = "com.calrarex.flights.REC_START";
    public static final String STOP = "com.calrarex.flights.REC_STOP";
    public static final String EXTRA_VIDEO = "video";
    public static final String EXTRA_AUDIO = "audio";
    public static final String EXTRA_ROTATION = "rotation";
    public static final String EXTRA_LIVE = "live";
    public static final String EXTRA_LIVE_ORIGIN = "liveOrigin";
    public static final String EXTRA_EMG = "emergency";
    public static final String EXTRA_EMG_AUDIO = "emergencyAudio";
    public static final String EXTRA_EMG_IMAGES = "emergencyImages";
    public static final String EXTRA_EMG_WAIT = "emergencyWait";
    public static final String EXTRA_EMG_AUTO = "emergencyAuto";
    public static final String EXTRA_RWY = "runway";
    public static final String EXTRA_RWY_LANG = "runwayLang";
    public static final String EXTRA_RWY_TEXT = "runwayText";
    public static final String EXTRA_TRAFFIC = "traffic";
    public static final String EXTRA_TRAFFIC_HOST = "trafficHost";
    public static final String EMG_CANCEL = "com.calrarex.flights.EMG_CANCEL";
    public static final String EMG_TRIGGER = "com.calrarex.flights.EMG_TRIGGER";

    private static final int NOTE_ID = 7101;
    private static final int EMG_NOTE_ID = 7102;
    private static final String EMG_CHANNEL = "emergency";
    private static final String CHANNEL = "recorder";
    private static final int VIDEO_BPS = 2_200_000;

    static volatile boolean recording;
    static volatile boolean filming;           // video actually capturing (start callback fired)
    static volatile boolean withAudio;         // video records sound
    static volatile String file;               // GPX path
    static volatile String video;              // MP4 path
    static volatile String error;              // key of the last failure
    static volatile int points;
    static volatile long startedAt;
    static volatile long lastFixAt;
    static volatile long videoStartedAt;
    static volatile long firstFixTime;         // GPS time (epoch ms) of the first fix
    // latest fix, read from any thread
    static volatile double lat = Double.NaN, lon = Double.NaN, alt = Double.NaN;
    static volatile double speed = Double.NaN, acc = Double.NaN, trk = Double.NaN;
    static volatile float hPa = Float.NaN;     // barometer pressure, if the phone has one

    private LocationManager lm;
    private BufferedWriter out;
    private Recording rec;
    private ProcessCameraProvider camera;
    private SensorManager sm;
    // Emergency
    private EmergencyBox box;
    private RunwayWatch rwy;
    private TrafficReceiver traffic;
    private File trafficCsv;
    private boolean boxMic = false;
    private boolean boxStills = false;
    private volatile ImageCapture stills;                 // bound to the camera lifecycle while filming + stills on
    private volatile String liveApi = null;   // live-tracking API base, null when off
    private volatile String liveOrigin = "https://app.tracklog.example";
    private volatile boolean liveOff = false;
    private long lastLiveT = 0;
    private final ArrayList<String> liveQueue = new ArrayList<>();   // pending point JSON (drained by worker thread)
    private int liveDropped;                                         // points dropped at the cap since the last snapshot
    private final ArrayDeque<double[]> liveAlt = new ArrayDeque<>(); // {t ms, gps alt} window for vs
    private ScheduledExecutorService liveExec;
    private final SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    private boolean stopping;

    @Override public IBinder onBind(Intent intent)
    {
        // Returns null, so the service cannot be bound; it is driven only by start intents.
        super.onBind(intent);
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int id)
    {
        // LifecycleService needs this super call to move its lifecycle to started; the camera
        // binding in film() uses this service as its lifecycle owner.
        super.onStartCommand(intent, flags, id);
        String action = intent != null ? intent.getAction() : null;
        if(STOP.equals(action))
        {
            finish();
            return START_NOT_STICKY;
        }
        if(EMG_TRIGGER.equals(action))        // manual trigger
        {
            if(box != null) box.trigger("manual");
            // The service was only started to deliver this action, so with no recording it stops
            // again.
            if(!recording) stopSelf();
            return START_NOT_STICKY;
        }
        if(EMG_CANCEL.equals(action))         // false-alarm cancel
        {
            if(box != null) box.cancel();
            else
            {
                // recorder off: no box instance, so cancel statically
                EmergencyBox.cancelDetached();
                clearAlarm();
            }
            if(!recording) stopSelf();
            return START_NOT_STICKY;
        }
        // A START while a recording runs is ignored.
        if(START.equals(action) && !recording)
        {
            String eb = intent.getStringExtra(EXTRA_EMG);
            // Only an http or https URL turns the box on; anything else, null included, leaves mic
            // and stills off.
            boolean boxOn = eb != null && (eb.startsWith("https://") || eb.startsWith("http://"));
            // mic and stills only arm with a valid emergency URL
            boxMic = boxOn && intent.getBooleanExtra(EXTRA_EMG_AUDIO, false) && granted(Manifest.permission.RECORD_AUDIO);
            boxStills = boxOn && intent.getBooleanExtra(EXTRA_EMG_IMAGES, false);
            begin(intent.getBooleanExtra(EXTRA_VIDEO, false),
                  intent.getBooleanExtra(EXTRA_AUDIO, false),
                  intent.getIntExtra(EXTRA_ROTATION, 0));
            // the rest only starts once begin() succeeded
            if(recording)
            {
                String origin = intent.getStringExtra(EXTRA_LIVE_ORIGIN);
                if(origin != null && !origin.isEmpty()) liveOrigin = origin;
                startLive(intent.getStringExtra(EXTRA_LIVE));
                // a new flight forgets any standing runway alert
                RunwayWatch.alerted = null;
                RunwayWatch.alertedAt = 0;
                if(intent.getBooleanExtra(EXTRA_RWY, false))
                    rwy = new RunwayWatch(this, intent.getStringExtra(EXTRA_RWY_TEXT),
                                          intent.getStringExtra(EXTRA_RWY_LANG));
                // received traffic is written to a csv next to the track
                if(intent.getBooleanExtra(EXTRA_TRAFFIC, false) && file != null)
                {
                    trafficCsv = new File(file.replace(".gpx", ".traffic.csv"));
                    traffic = new TrafficReceiver(this, intent.getStringExtra(EXTRA_TRAFFIC_HOST),
                        new TrafficReceiver.Own()
                        {
                            public double lat() { return lat; }
                            public double lon() { return lon; }
                            public double altM() { return alt; }
                            public double hPa() { return Float.isNaN(hPa) ? Double.NaN : hPa; }
                            public double trk() { return trk; }
                        }, trafficCsv);
                    traffic.start();
                }
                String eu = intent.getStringExtra(EXTRA_EMG);
                if(eu != null && (eu.startsWith("https://") || eu.startsWith("http://")) && file != null)
                {
                    // mic only when asked; a failed audio start leaves the box without audio
                    BoxAudio aac = boxMic && (aac = new BoxAudio()).start() ? aac : null;
                    box = new EmergencyBox(this, eu, liveOrigin,
                        intent.getIntExtra(EXTRA_EMG_WAIT, 30),
                        intent.getBooleanExtra(EXTRA_EMG_AUTO, true),   // absent = on
                        new File(file),
                        new EmergencyBox.Alarm()
                        {
                            public void raise(String source) { RecorderService.this.raiseAlarm(); }
                            public void clear() { RecorderService.this.clearAlarm(); }
                        }, aac, boxStills ? this::shoot : null);
                }
                else
                {
                    // no emergency endpoint: mark the box off
                    EmergencyBox.state = "off";
                }
            }
        }
        return START_NOT_STICKY;
    }

    // Emergency alarm notification: vibrates, rings and shows on the lock screen,
    // with an OK action that cancels the alarm.
    private void raiseAlarm()
    {
        try
        {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if(Build.VERSION.SDK_INT >= 26)
            {
                NotificationChannel ch = new NotificationChannel(EMG_CHANNEL, getString(R.string.emg_channel), NotificationManager.IMPORTANCE_HIGH);
                ch.enableVibration(true);
                ch.setVibrationPattern(new long[] { 0, 700, 300, 700, 300, 700 });
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                nm.createNotificationChannel(ch);
            }
            PendingIntent open = PendingIntent.getActivity(this, 2,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent cancel = PendingIntent.getService(this, 3,
                new Intent(this, RecorderService.class).setAction(EMG_CANCEL),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new NotificationCompat.Builder(this, EMG_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_rec)
                .setContentTitle(getString(R.string.emg_title))
                .setContentText(getString(R.string.emg_text))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.emg_text)))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(0xFFE5484D)
                .setOngoing(true)                 // stays until the pilot answers it
                .setContentIntent(open)
                .addAction(0, getString(R.string.emg_ok), cancel)
                .build();
            nm.notify(EMG_NOTE_ID, n);
        }
        catch(Exception e) { }
    }

    private void clearAlarm()
    {
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(EMG_NOTE_ID); }
        catch(Exception e) { }
    }

    // One box frame: a still of what the camera sees right now, reported back
    // through the callback on the main executor.
    private void shoot(Consumer<byte[]> done)
    {
        ImageCapture ic = stills;
        // Stills need a bound ImageCapture and a running video; otherwise no frame is taken and
        // the callback is never called.
        if(ic == null || !filming) return;   // no camera bound: no still
        try
        {
            ic.takePicture(ContextCompat.getMainExecutor(this), new ImageCapture.OnImageCapturedCallback()
            {
                @Override public void onCaptureSuccess(ImageProxy image)
                {
                    byte[] jpg = null;
                    try
                    {
                        // For a JPEG capture the whole encoded image is in plane 0.
                        ByteBuffer buf = image.getPlanes()[0].getBuffer();
                        jpg = new byte[buf.remaining()];
                        buf.get(jpg);
                    }
                    catch(Exception e) { }
                    finally { image.close(); }            // hands the buffer back to CameraX
                    if(jpg != null) done.accept(jpg);
                }
                // On a capture error the callback is not called.
                @Override public void onError(ImageCaptureException e) { }
            });
        }
        catch(Exception e) { }
    }

    private boolean granted(String perm)
    {
        return ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED;
    }

    // Live tracking: points become a JSON queue a worker POSTs every 10 s.
    private void startLive(String api)
    {
        if(api == null || !(api.startsWith("https://") || api.startsWith("http://"))) return;
        liveApi = api.replaceAll("/+$", "");
        liveOff = false;
        lastLiveT = 0;
        synchronized(liveQueue) { liveQueue.clear(); }
        liveExec = Executors.newSingleThreadScheduledExecutor();
        liveAlt.clear();
        // Fixed delay, not fixed rate: the next beat starts 10 s after the previous POST ends, so
        // a slow POST (up to 10 s connect plus 10 s read) pushes the schedule back instead of
        // overlapping it.
        liveExec.scheduleWithFixedDelay(this::sendLive, 10, 10, TimeUnit.SECONDS);
    }

    // POSTs the queued points with the WebView's cookie for the API host.
    private void sendLive()
    {
        String api = liveApi;
        if(api == null || liveOff) return;
        StringBuilder sb;
        int n;
        synchronized(liveQueue)
        {
            // Snapshot of the queue size; only these n points are sent and later removed.
            n = liveQueue.size();
            if(n == 0) return;
            liveDropped = 0;
            sb = new StringBuilder("{\"points\":[");
            for(int i = 0; i < n; i++) { if(i > 0) sb.append(','); sb.append(liveQueue.get(i)); }
            sb.append("]}");
        }
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(api + "/api/live").openConnection();
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // no WebView sends this request, so the Origin is set by hand
            conn.setRequestProperty("Origin", liveOrigin);
            String cookie = CookieManager.getInstance().getCookie(api);
            if(cookie != null) conn.setRequestProperty("Cookie", cookie);
            byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
            // body.length is the UTF-8 byte count, which is what the fixed length must match.
            conn.setFixedLengthStreamingMode(body.length);   // stream the body without buffering it
            try(OutputStream os = conn.getOutputStream()) { os.write(body); }
            int code = conn.getResponseCode();
            // Other status codes leave the queue as it is, so those points are retried on the next
            // beat.
            if(code == 200)
            {
                ByteArrayOutputStream resp = new ByteArrayOutputStream();
                try(InputStream in = conn.getInputStream())
                {
                    byte[] buf = new byte[1024];
                    for(int r; (r = in.read(buf)) > 0;) resp.write(buf, 0, r);
                }
                // sent: drop the points that went out, less those the cap already dropped
                synchronized(liveQueue) { liveQueue.subList(0, Math.max(0, Math.min(n - liveDropped, liveQueue.size()))).clear(); }
                // the server can switch sharing off in its reply
                if(resp.toString("UTF-8").contains("\"share\":\"off\"")) liveOff = true;
            }
            else if(code == 401 || code == 403 || code == 428) liveOff = true;   // refused: stop trying
        }
        catch(Exception e) { /* POST failed in transport — the points stay queued for the next beat */ }
        finally { if(conn != null) conn.disconnect(); }
    }

    private void begin(boolean wantVideo, boolean wantAudio, int rotation)
    {
        // Set before the first fix is formatted. The SimpleDateFormat is not thread-safe and is
        // only used from onLocationChanged on the main looper.
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // video only with the camera permission; sound only with video and the mic permission
        boolean video = wantVideo && granted(Manifest.permission.CAMERA);
        boolean audio = video && wantAudio && granted(Manifest.permission.RECORD_AUDIO);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= 26)
        {
            NotificationChannel ch = new NotificationChannel(CHANNEL, getString(R.string.rec_channel),
                                                             NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
            new Intent(this, RecorderService.class).setAction(STOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification note = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_rec)
            .setContentTitle(getString(R.string.rec_title))
            .setContentText(getString(video
                ? ((boxMic || audio) ? R.string.rec_text_video_mic : R.string.rec_text_video)
                : (boxMic ? R.string.rec_text_mic : R.string.rec_text)))
            .setOngoing(true)
            .setUsesChronometer(true)       // elapsed time in the shade
            .setWhen(System.currentTimeMillis())
            .setContentIntent(open)
            .addAction(0, getString(R.string.rec_stop), stop)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build();
        try
        {
            // declare the foreground service types for what is captured:
            // location always, camera with video, microphone when the mic is used
            if(Build.VERSION.SDK_INT >= 30)
            {
                int fgType = video ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                                   : ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
                // The microphone type is declared for either the video's sound or the box's mic.
                if(audio || boxMic) fgType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                startForeground(NOTE_ID, note, fgType);
            }
            else if(Build.VERSION.SDK_INT >= 29)
                startForeground(NOTE_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else
                startForeground(NOTE_ID, note);
        }
        catch(Exception e)
        {
            error = "foreground";   // the OS refused the foreground service
            stopSelf();
            return;
        }

        File dir = new File(getFilesDir(), "flights");
        if(!dir.exists()) dir.mkdirs();
        // The key is local time to the minute; a second start within the same minute gets a
        // numbered key, so the earlier flight's files are kept.
        String base = "flight-" + new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(new Date()), key = base;
        for(int i = 2; new File(dir, key + ".gpx").exists(); i++) key = base + "-" + i;
        try
        {
            File gpxFile = new File(dir, key + ".gpx");
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(gpxFile), StandardCharsets.UTF_8));
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<gpx version=\"1.1\" creator=\"Tracklog for Android\" "
                    + "xmlns=\"http://www.topografix.com/GPX/1/1\" "
                    + "xmlns:etep=\"https://www.tracklog.example/gpx/1\">\n"
                    + "<trk><name>" + key + "</name><trkseg>\n");
            file = gpxFile.getAbsolutePath();
        }
        catch(Exception e) { error = "file"; finish(); return; }  // the track file could not be created

        // Status fields are static and reset on every start, so values of the previous flight do
        // not show through.
        recording = true; stopping = false; error = null; filming = false; withAudio = audio;
        RecorderService.video = null; startedAt = System.currentTimeMillis(); lastFixAt = 0; firstFixTime = 0; videoStartedAt = 0; points = 0;
        trk = acc = speed = alt = lon = lat = Double.NaN;
        hPa = Float.NaN;
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // 1000 ms and 0 m give one fix per second regardless of movement. Delivery on the main
        // looper puts fixes on the same thread as the CameraX callbacks and the calls from
        // onStartCommand, so out, stopping and iso are used from one thread.
        try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper()); }
        catch(SecurityException | IllegalArgumentException e) { error = "location"; finish(); return; }
        // barometer, when present, feeds the hpa extension
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor baro = sm != null ? sm.getDefaultSensor(Sensor.TYPE_PRESSURE) : null;
        if(baro != null) sm.registerListener(this, baro, SensorManager.SENSOR_DELAY_NORMAL);
        if(video) film(new File(dir, key + ".mp4"), audio, rotation);
    }

    private void film(File target, boolean audio, int rotation)
    {
        ListenableFuture<ProcessCameraProvider> ready = ProcessCameraProvider.getInstance(this);
        ready.addListener(() ->
        {
            try
            {
                // This listener runs later on the main executor, so the recording may already have
                // been stopped by then.
                if(!recording || stopping) return;   // recording ended before the camera came up
                camera = ready.get();
                Recorder recorder = new Recorder.Builder()
                    .setQualitySelector(QualitySelector.from(Quality.HD,
                        FallbackStrategy.lowerQualityOrHigherThan(Quality.HD)))
                    .setTargetVideoEncodingBitRate(VIDEO_BPS)
                    .build();
                VideoCapture<Recorder> vc = VideoCapture.withOutput(recorder);
                vc.setTargetRotation(rotation);
                // Clears use cases from any earlier binding before binding the new ones.
                camera.unbindAll();
                // box stills are bound together with the video; if that bind
                // fails, the video is bound alone and there are no stills
                ImageCapture ic = null;
                if(boxStills)
                {
                    try
                    {
                        ic = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                            .setJpegQuality(60).setResolutionSelector(new ResolutionSelector.Builder()
                                .setResolutionStrategy(new ResolutionStrategy(new Size(640, 480),
                                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)).build())
                            .build();
                        // Video and stills are bound in one call, so a device that cannot combine
                        // both fails here and the video is bound alone.
                        camera.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, vc, ic);
                    }
                    catch(Exception e)
                    {
                        camera.unbindAll();                       // the fallback must bind clean
                        ic = null;
                    }
                }
                if(ic == null) camera.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, vc);
                stills = ic;
                PendingRecording pending = recorder.prepareRecording(this, new FileOutputOptions.Builder(target).build());
                if(audio) pending = pending.withAudioEnabled();
                rec = pending.start(ContextCompat.getMainExecutor(this), ev ->
                {
                    if(ev instanceof VideoRecordEvent.Start)
                    {
                        videoStartedAt = System.currentTimeMillis();
                        filming = true;
                        video = target.getAbsolutePath();
                    }
                    else if(ev instanceof VideoRecordEvent.Finalize)
                    {
                        VideoRecordEvent.Finalize fin = (VideoRecordEvent.Finalize) ev;
                        filming = false;
                        // a finalize error can still leave a usable file: drop the video only when the file is missing
                        if(fin.hasError() && fin.getError() != VideoRecordEvent.Finalize.ERROR_NONE && !target.exists())
                        {
                            video = null;
                            error = "video";
                        }
                        // release the camera
                        if(camera != null) { camera.unbindAll(); camera = null; }
                        // The sidecar waits for Finalize, so it sees the final video path and
                        // whether the file exists.
                        if(stopping) { writeSidecar(); done(); }
                        // Finalized on its own mid-flight (storage full, camera taken away): the
                        // GPX keeps recording, and finish() writes the sidecar later.
                        else rec = null;
                    }
                });
            }
            catch(Exception e) { error = "video"; filming = false; }  // camera setup failed: the GPX keeps recording
        }, ContextCompat.getMainExecutor(this));
    }

    @Override public void onLocationChanged(Location l)
    {
        if(!recording || out == null || stopping) return;
        // Prefer a mean-sea-level altitude when the platform gives one (Android 14+);
        // keep plain altitude otherwise.
        double altV = l.getAltitude();
        // The MSL value replaces the raw altitude only when the platform reports one.
        if(Build.VERSION.SDK_INT >= 34 && l.hasMslAltitude()) altV = l.getMslAltitudeMeters();
        lat = l.getLatitude();
        lon = l.getLongitude();
        alt = l.hasAltitude() ? altV : Double.NaN;
        speed = l.hasSpeed() ? l.getSpeed() : Double.NaN;
        acc = l.hasAccuracy() ? l.getAccuracy() : Double.NaN;
        // course only when moving faster than 5 m/s
        trk = l.hasBearing() && l.hasSpeed() && l.getSpeed() > 5 ? l.getBearing() : trk;
        lastFixAt = System.currentTimeMillis();
        // Zero marks "no fix yet", so only the first fix sets this. It is GPS time, while
        // videoStartedAt is wall-clock time; the sidecar carries both.
        if(firstFixTime == 0) firstFixTime = l.getTime();   // sidecar: GPS time of the first fix

        StringBuilder sb = new StringBuilder(220);
        sb.append(String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"%.7f\">", lat, lon));
        if(l.hasAltitude()) sb.append(String.format(Locale.US, "<ele>%.1f</ele>", altV));
        sb.append("<time>").append(iso.format(new Date(l.getTime()))).append("</time>");
        StringBuilder ext = new StringBuilder();
        if(l.hasSpeed()) ext.append(String.format(Locale.US, "<etep:speed>%.2f</etep:speed>", l.getSpeed()));
        if(l.hasBearing()) ext.append(String.format(Locale.US, "<etep:course>%.1f</etep:course>", l.getBearing()));
        if(l.hasAccuracy()) ext.append(String.format(Locale.US, "<etep:hacc>%.1f</etep:hacc>", l.getAccuracy()));
        if(!Float.isNaN(hPa)) ext.append(String.format(Locale.US, "<etep:hpa>%.2f</etep:hpa>", hPa));
        if(ext.length() > 0) sb.append("<extensions>").append(ext).append("</extensions>");
        sb.append("</trkpt>\n");

        EmergencyBox b = box;
        if(b != null) b.onFix(l, l.hasAltitude() ? altV : Double.NaN);

        RunwayWatch rw = rwy;
        if(rw != null) rw.onFix(l);

        // vertical speed for the live point, from the last few GPS altitudes
        double vsMs = Double.NaN;
        if(l.hasAltitude())
        {
            liveAlt.addLast(new double[] { l.getTime(), altV });
            while(liveAlt.size() > 4) liveAlt.removeFirst();
            double[] first = liveAlt.peekFirst();
            double dts = (l.getTime() - first[0]) / 1000.0;
            if(dts >= 1.5) vsMs = (altV - first[1]) / dts;
        }
        // prefer the emergency box's vertical speed when it has one
        if(box != null && !Double.isNaN(EmergencyBox.vs)) vsMs = EmergencyBox.vs;
        // Throttled on GPS time to one point per 2 s. At 1 Hz fixes every second fix is queued, so
        // a 10 s beat sends about 5 points and the 150-point cap holds about 300 s of backlog.
        if(liveApi != null && !liveOff && (l.getTime() - lastLiveT) >= 2000)
        {
            lastLiveT = l.getTime();
            String pt = String.format(Locale.US,
                "{\"t\":%d,\"lat\":%.6f,\"lon\":%.6f%s%s%s%s}",
                l.getTime(), lat, lon,
                l.hasAltitude() ? String.format(Locale.US, ",\"alt\":%.0f", altV) : "",
                l.hasSpeed() ? String.format(Locale.US, ",\"gs\":%.1f", l.getSpeed()) : "",
                l.hasBearing() ? String.format(Locale.US, ",\"trk\":%.0f", l.getBearing()) : "",
                Double.isNaN(vsMs) ? "" : String.format(Locale.US, ",\"vs\":%.1f", vsMs));
            synchronized(liveQueue)
            {
                liveQueue.add(pt);
                if(liveQueue.size() > 150) { liveQueue.remove(0); liveDropped++; }   // keep at most 150 points, dropping the oldest
            }
        }

        try
        {
            out.write(sb.toString());
            points++;
            // At 1 Hz this flushes about every 10 s, so a crash loses at most about 10 points.
            if(points % 10 == 0) out.flush();   // bound loss on a crash, without a flush per point
        }
        catch(Exception e) { error = "write"; }
    }

    @Override public void onSensorChanged(SensorEvent e)
    {
        // For a pressure sensor values[0] is the pressure in hPa.
        if(e.values.length > 0) hPa = e.values[0];
    }
    @Override public void onAccuracyChanged(Sensor s, int acc) { }

    // The sidecar lets the app line the recorded video up with the recorded GPX:
    // firstFix is the GPS time of the first fix, videoStart the wall clock at video start.
    private void writeSidecar()
    {
        if(file == null) return;
        File side = new File(file.replace(".gpx", ".json"));
        // Only reference the movie if it actually exists.
        boolean haveVideo = video != null && new File(video).exists();
        String vname = haveVideo ? "\"" + new File(video).getName() + "\"" : "null";
        String json = String.format(Locale.US,
            "{\"video\":%s,\"videoStart\":%d,\"firstFix\":%d,\"audio\":%b}\n", vname, videoStartedAt, firstFixTime, withAudio);
        try(FileOutputStream o = new FileOutputStream(side)) { o.write(json.getBytes(StandardCharsets.UTF_8)); }
        catch(Exception e) { }
    }

    private void finish()
    {
        // finish() can be reached from STOP, from a failed begin() and from onDestroy(); this
        // guard makes a second call a no-op until done() clears the flag.
        if(stopping) return;
        stopping = true;
        if(lm != null)
        {
            try { lm.removeUpdates(this); } catch(Exception e) { }
            lm = null;
        }
        // final live batch — a one-shot runnable on the same worker cannot race a 10 s tick
        if(liveExec != null)
        {
            // shutdown() still runs a task submitted before it, so this last batch goes out;
            // liveApi stays set so sendLive() does not return early.
            liveExec.execute(this::sendLive);
            liveExec.shutdown();
            liveExec = null;
        }
        if(sm != null) { sm.unregisterListener(this); sm = null; }
        EmergencyBox b = box;
        if(b != null) { b.stop(); box = null; }
        RunwayWatch rw = rwy;
        if(rw != null) { rw.close(); rwy = null; }
        stills = null;
        // Read before the receiver is stopped, so the src attribute uses the values seen during
        // the flight.
        boolean sawFlarm = TrafficReceiver.gotFlarm, sawGdl = TrafficReceiver.gotGdl;
        TrafficReceiver tr = traffic;
        if(tr != null) { tr.stop(); traffic = null; }
        BufferedWriter w = out;
        if(w != null)
        {
            try
            {
                // GPX 1.1 puts gpx-level extensions after every trk element, so the track is
                // closed before the traffic block is written.
                w.write("</trkseg></trk>\n");
                // the recorded traffic goes into the track file
                if(trafficCsv != null && trafficCsv.length() > 0)
                {
                    w.write("<extensions><etep:traffic fmt=\"" + TrafficReceiver.header()
                        + "\" src=\"" + (sawFlarm && sawGdl ? "flarm gdl90" : sawFlarm ? "flarm" : sawGdl ? "gdl90" : "")
                        + "\">\n");
                    try(BufferedReader r = new BufferedReader(
                            new InputStreamReader(new FileInputStream(trafficCsv), StandardCharsets.UTF_8)))
                    {
                        char[] buf = new char[8192];
                        for(int rd; (rd = r.read(buf)) > 0;) w.write(buf, 0, rd);
                    }
                    w.write("</etep:traffic></extensions>\n");
                }
                w.write("</gpx>\n");
                w.close();
            }
            catch(Exception e)
            {
                // the track could not be closed: report it, release the file and keep the CSV
                error = "write";
                try { w.close(); } catch(Exception x) { }
                trafficCsv = null;
            }
            out = null;
        }
        // an empty CSV is removed as well
        if(trafficCsv != null) { trafficCsv.delete(); trafficCsv = null; }   // copied into the gpx, or empty
        if(rec != null)
        {
            // Stopping is asynchronous: the Finalize event later writes the sidecar and calls
            // done(), so recording stays true until then and the stopping flag keeps late fixes
            // out.
            rec.stop();     // Finalize event writes the sidecar and finishes
            rec = null;
        }
        else
        {
            // Without an active video recording a camera may still be bound; it is released here,
            // and the sidecar and done() run directly.
            if(camera != null) { camera.unbindAll(); camera = null; }
            writeSidecar();
            done();
        }
    }

    private void done()
    {
        // a track without points is not kept, nor anything recorded alongside it
        if(file != null && points == 0)
        {
            new File(file).delete();
            new File(file.replace(".gpx", ".json")).delete();
            new File(file.replace(".gpx", ".emergency.jsonl")).delete();
            new File(file.replace(".gpx", ".emergency.aac")).delete();
            new File(file.replace(".gpx", ".traffic.csv")).delete();
            if(video != null) new File(video).delete();
            file = null; video = null;
        }
        recording = false;
        filming = false;
        stopping = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public void onDestroy()
    {
        // Covers the service being destroyed without a STOP, so the files are still closed.
        if(recording && !stopping) finish();
        super.onDestroy();
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onProviderDisabled(String provider) { }
}
