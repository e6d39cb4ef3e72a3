/*
 * Captures microphone PCM on a daemon worker, encodes it to AAC LC with MediaCodec and keeps every
 * output frame, prefixed with its own ADTS header, in a ring trimmed by time. start() opens the
 * recorder and encoder and launches loop(), which pushes each finished frame through add(); add()
 * trims the ring and, while streaming, also queues the frame for next(). snapshot(), begin(),
 * next(), end() and add() all lock the instance, so a frame is either inside begin()'s parts or in
 * the pending list, never both and never dropped between them. The static on flag shows whether a
 * worker is running.
 */
package com.calrarex.flights;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The emergency box's microphone: AudioRecord into MediaCodec's AAC encoder, every frame with its
 * ADTS header, so parts play on their own and when concatenated. A ring keeps the last 90 s, so
 * an alarm carries the sound from before it; while streaming, new frames also wait for next().
 */
final class BoxAudio {

  private static final int RATE = 16000, BPS = 32000;
  private static final long RING_MS = 90_000, PART_MS = 10_000;

  /**
   * Static and volatile so other classes and threads can read it; start() sets it only after the
   * worker is running, and loop() on exit and stop() clear it.
   */
  static volatile boolean on = false;

  static final class Part {
    final long t; final byte[] data;
    Part(long t, byte[] d) { this.t = t; data = d; }
  }

  // {epoch ms, frame} pairs; the frame bytes already carry their ADTS header
  private final ArrayDeque<Object[]> ring = new ArrayDeque<>();
  /**
   * Frames added since begin() or the last next(); they are the same array objects that ring
   * holds.
   */
  private final ArrayList<Object[]> pend = new ArrayList<>();
  private boolean streaming = false;
  private volatile boolean running = false;
  private AudioRecord mic;
  private MediaCodec aac;
  private Thread worker;

  boolean start() {
    try {
      // getMinBufferSize returns a negative error code for an unsupported format; Math.max keeps
      // the buffer at 4096 bytes or more before doubling.
      int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      mic = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4096) * 2);
      // worker is still null here, so stop() only releases what has been created.
      if (mic.getState() != AudioRecord.STATE_INITIALIZED) { stop(); return false; }
      MediaFormat f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1);
      f.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      f.setInteger(MediaFormat.KEY_BIT_RATE, BPS);
      f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
      aac = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
      aac.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      aac.start();
      mic.startRecording();
    } catch (Exception e) { stop(); return false; }
    // running must be true before the thread starts, or loop() would leave its while at once.
    running = true;
    worker = new Thread(this::loop, "box-audio");
    worker.setDaemon(true);
    worker.start();
    on = true;
    return true;
  }

  /** Moves PCM from the microphone through the encoder into the ring until stop() or a failure. */
  private void loop() {
    byte[] pcm = new byte[2048];
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    try {
      while (running) {
        // Waits up to 10 ms for a free input buffer; when none comes, this round only drains the
        // output side.
        int in = aac.dequeueInputBuffer(10_000);
        if (in >= 0) {
          // mic.read blocks until PCM is available, which paces the whole loop to the microphone.
          int n = mic.read(pcm, 0, pcm.length);
          if (n < 0) break;   // the microphone is gone
          ByteBuffer b = aac.getInputBuffer(in);
          b.clear();
          n = Math.min(n, b.remaining());
          b.put(pcm, 0, n);
          // Presentation time in microseconds from the monotonic clock.
          aac.queueInputBuffer(in, 0, n, System.nanoTime() / 1000, 0);
        }
        // Drains every ready output buffer without waiting; negative results such as try-again or
        // format-changed end the drain.
        for (int o; (o = aac.dequeueOutputBuffer(info, 0)) >= 0; ) {
          // the codec-config entry is the AudioSpecificConfig, which ADTS headers replace
          if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
            // The first seven bytes are left free for the ADTS header, which adts() writes in
            // place.
            byte[] fr = new byte[7 + info.size];
            ByteBuffer b = aac.getOutputBuffer(o);
            b.position(info.offset);
            b.get(fr, 7, info.size);
            adts(fr);
            // Frames are stamped with wall-clock time as they leave the encoder; ring trimming and
            // part grouping both use these stamps.
            add(System.currentTimeMillis(), fr);
          }
          // Every dequeued buffer is released, config entries included, so the codec keeps output
          // buffers to hand out.
          aac.releaseOutputBuffer(o, false);
        }
      }
    } catch (Exception ignored) {}
    on = false;
  }

  /** ADTS header without CRC: AAC LC, 16 kHz (index 8), mono, frame length with the header. */
  private static void adts(byte[] f) {
    int len = f.length;
    f[0] = (byte) 0xFF;
    f[1] = (byte) 0xF1;
    f[2] = (byte) ((1 << 6) | (8 << 2));
    // The length is a 13-bit field spread over bytes 3 to 5: for a 200-byte payload len is 207, so
    // f[3] gets 0 in its low bits, f[4] gets 25 and f[5] gets 224 | 0x1F.
    f[3] = (byte) ((1 << 6) | (len >> 11));
    f[4] = (byte) (len >> 3);
    f[5] = (byte) (((len & 7) << 5) | 0x1F);
    f[6] = (byte) 0xFC;
  }

  private synchronized void add(long t, byte[] fr) {
    Object[] e = {t, fr};
    ring.addLast(e);
    while (t - (long) ring.peekFirst()[0] > RING_MS) ring.removeFirst();
    if (streaming) pend.add(e);
  }

  private static byte[] join(Iterable<Object[]> frames) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (Object[] e : frames) b.write((byte[]) e[1], 0, ((byte[]) e[1]).length);
    return b.toByteArray();
  }

  /** Frames as one part, timed by the first. */
  private static Part part(List<Object[]> frames) {
    // frames must not be empty; join copies the bytes, so the caller may clear the list
    // afterwards.
    return new Part((long) frames.get(0)[0], join(frames));
  }

  /** The ring's audio as one AAC body. */
  synchronized byte[] snapshot() { return join(ring); }

  /** Starts streaming; the ring's audio comes back in parts of about 10 s. */
  synchronized List<Part> begin() {
    // The lock is held while the ring is read, so every frame added after this point lands in pend
    // only.
    streaming = true;
    pend.clear();
    List<Part> parts = new ArrayList<>();
    ArrayList<Object[]> cur = new ArrayList<>();
    for (Object[] e : ring) {
      // A new part starts with the first frame PART_MS or more after the current part's first
      // frame: frames at 0, 4000, 9999 and 10000 ms give parts [0, 4000, 9999] and [10000]. An
      // empty ring gives an empty list.
      if (!cur.isEmpty() && (long) e[0] - (long) cur.get(0)[0] >= PART_MS) {
        parts.add(part(cur));
        cur.clear();
      }
      cur.add(e);
    }
    if (!cur.isEmpty()) parts.add(part(cur));
    return parts;
  }

  /** The audio recorded since the previous part, or null when there is none. */
  synchronized Part next() {
    // This also covers next() before begin() or after end(), when pend is cleared and not fed.
    if (pend.isEmpty()) return null;
    Part p = part(pend);
    pend.clear();
    return p;
  }

  /** Streaming stops; the ring goes on for a later alarm. */
  synchronized void end() { streaming = false; pend.clear(); }

  void stop() {
    // Clearing running lets loop() finish its current round; join waits at most 2 s.
    running = false;
    Thread w = worker; worker = null;
    if (w != null) try { w.join(2000); } catch (InterruptedException ignored) {}
    // Each release sits in its own try, so a failure while stopping the recorder still lets the
    // encoder be released.
    try { if (mic != null) { mic.stop(); mic.release(); } } catch (Exception ignored) {}
    try { if (aac != null) { aac.stop(); aac.release(); } } catch (Exception ignored) {}
    mic = null; aac = null;
    on = false;
  }
}
