/*
 * Captures playback audio through a media projection and, when enabled, the microphone, and hands
 * it to a pull-style audio callback (`onBuffer`) as 16-bit mono PCM at 48 kHz mixed by PcmMixer.
 * `start` opens the AudioRecord sources and `close` tears them down. Both run under `lifecycle`,
 * while reads and releases are serialised on `readGate` so a source is never released in the
 * middle of a read. Failures are kept as messages, and `status()` combines them with the times of
 * the last samples and the last audible signal.
 */
package uk.solvizo.onelesson.teacher;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Captures allowed playback audio and, if enabled, the microphone. */
final class PlaybackAudioCapture {
  /**
   * Both sample arrays hold RATE / 10 = 4800 samples (100 ms), and `onBuffer` rejects any request
   * longer than that.
   */
  static final int RATE = 48_000;

  private volatile AudioRecord playback, mic;
  private volatile long samplesAt;
  private volatile long lastSignal;
  private volatile boolean stopped;
  /**
   * `lifecycle` keeps `start` and `close` from interleaving, and `readGate` makes `close` wait for
   * a read in progress before releasing.
   */
  private final Object lifecycle = new Object();
  private final Object readGate = new Object();
  private final short[] playbackSamples = new short[RATE / 10];
  private final short[] microphoneSamples = new short[RATE / 10];
  private volatile String playbackError = "", microphoneError = "";
  private final boolean microphone;

  PlaybackAudioCapture(boolean microphone) {
    this.microphone = microphone;
  }

  private static AudioFormat format() {
    return new AudioFormat.Builder()
      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
      .setSampleRate(RATE)
      .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
      .build();
  }

  /**
   * This is at least RATE / 5 * 2 = 19200 bytes (200 ms of mono 16-bit audio), or twice the
   * platform minimum if that is larger.
   */
  private static int bufferSize() {
    return Math.max(
      RATE / 5 * Short.BYTES,
      AudioRecord.getMinBufferSize(
        RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT
      ) * 2
    );
  }

  void start(MediaProjection projection) {
    synchronized (lifecycle) {
      // After `close` has run, a start here would open records that nothing would ever stop, so it
      // does nothing.
      if (stopped) return;
      try {
        // Playback capture needs API 29 and a projection, so throwing here sends these cases to
        // the same error message as a failed build.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || projection == null)
          throw new IllegalStateException();
        playback = startRecord(Api29.playback(projection));
      } catch (Exception ignored) {
        // `playback` stays null, so `onBuffer` then lets the microphone read block and set the
        // pace.
        playbackError = "內部收音未啟動，請重新允許本次分享";
      }
      if (microphone) {
        try {
          mic = startRecord(
            new AudioRecord.Builder()
              .setAudioSource(MediaRecorder.AudioSource.MIC)
              .setAudioFormat(format())
              .setBufferSizeInBytes(bufferSize())
              .build()
          );
        } catch (Exception ignored) {
          microphoneError = "麥克風未啟動，請檢查錄音權限或其他通話";
        }
      }
    }
  }

  /**
   * Any failure releases the record before rethrowing, so the caller gets either a recording
   * source or an exception, never a half-started record.
   */
  private AudioRecord startRecord(AudioRecord record) {
    try {
      if (record.getState() != AudioRecord.STATE_INITIALIZED) {
        throw new IllegalStateException();
      }
      record.startRecording();
      if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
        throw new IllegalStateException();
      return record;
    } catch (RuntimeException rejected) {
      record.release();
      throw rejected;
    }
  }

  /**
   * Returns the number of samples read, or 0. A null source or a stopped capture gives 0 with no
   * error. A negative result or an exception falls through and records an interruption.
   */
  private int read(AudioRecord record, short[] samples, int length, boolean blocking, boolean playback) {
    synchronized (readGate) {
      if (record == null || stopped) return 0;
      int mode = blocking ? AudioRecord.READ_BLOCKING : AudioRecord.READ_NON_BLOCKING;
      try {
        int read = record.read(samples, 0, length, mode);
        if (read >= 0) return read;
      } catch (RuntimeException ignored) {
        // close() may stop this source while WebRTC is draining the final buffer.
      }
    }
    // Once `close` has set `stopped`, read failures are expected and are not reported.
    if (!stopped) {
      if (playback) playbackError = "內部收音中斷，請重新開始分享";
      else microphoneError = "麥克風收音中斷";
    }
    return 0;
  }

  /**
   * Fills the whole buffer and returns the start time in nanoseconds. For example, a 960-byte
   * buffer gives 480 samples, which is 10 ms at RATE.
   */
  long onBuffer(
    ByteBuffer buffer,
    int audioFormat,
    int channelCount,
    int sampleRate,
    int bytesRead,
    long captureTimestampNs
  ) {
    long started = System.nanoTime();
    int length = buffer.capacity() / Short.BYTES;
    // Only 16-bit mono at RATE is filled; anything else gets silence.
    if (
      stopped ||
      audioFormat != AudioFormat.ENCODING_PCM_16BIT ||
      channelCount != 1 ||
      sampleRate != RATE ||
      length > playbackSamples.length
    ) {
      silence(buffer);
      // Sleeps for the rest of a 10 ms period so a caller with an unsupported format does not
      // spin.
      pace(started, 10);
      return started;
    }
    AudioRecord playback = this.playback,
      mic = this.mic;
    // The playback read blocks. The microphone read blocks only when there is no playback source.
    // Otherwise it takes whatever is already available.
    int playbackRead = read(playback, playbackSamples, length, true, true);
    int micRead = microphone
      ? read(mic, microphoneSamples, length, playback == null, false)
      : 0;
    // `close` may have run during the blocking read, so the mix is skipped.
    if (stopped) {
      silence(buffer);
      return started;
    }
    int level = PcmMixer.mix(
        buffer,
        length,
        playbackSamples,
        playbackRead,
        microphoneSamples,
        micRead,
        microphone
      );
    samplesAt = SystemClock.elapsedRealtime();
    // A mix level above 32 counts as audible, and `status` looks back 3 seconds from this time.
    if (level > 32) lastSignal = samplesAt;
    sleepNanos(AudioCaptureTiming.fallbackWaitNanos(
        length,
        RATE,
        playback == null ? micRead : playbackRead,
        System.nanoTime() - started
      ));
    return started;
  }

  /**
   * `clear` resets position and limit, and the absolute puts then zero every byte up to capacity.
   */
  private static void silence(ByteBuffer buffer) {
    ((Buffer) buffer).clear();
    for (int i = 0; i < buffer.capacity(); i++) buffer.put(i, (byte) 0);
  }

  private static void pace(long started, int periodMs) {
    sleepNanos(Math.max(
      0,
      periodMs * 1_000_000L - (System.nanoTime() - started)
    ));
  }

  private static void sleepNanos(long nanos) {
    if (nanos <= 0) return;
    try {
      // Splits the wait into milliseconds and a remainder, for example 2_500_000 ns becomes 2 ms
      // and 500000 ns. An interrupt is re-asserted rather than lost.
      Thread.sleep(nanos / 1_000_000L, (int) (nanos % 1_000_000L));
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    }
  }

  String status() {
    // A playback error takes priority, then the case of no samples yet, then whether a signal was
    // seen within the last 3000 ms.
    String audio = !playbackError.isEmpty()
      ? playbackError
      : samplesAt == 0
        ? "等待內部聲音樣本"
        : lastSignal > 0 && SystemClock.elapsedRealtime() - lastSignal < 3_000
          ? "已偵測內部聲音"
          : "未偵測內部聲音（未播放或來源不允許）";
    return audio +
      (microphone
          ? " · " + (!microphoneError.isEmpty() ? microphoneError : "麥克風已選擇開啟")
          : " · 麥克風關閉");
  }

  void close() {
    // Set first so that new reads return 0 and a later `start` does nothing.
    stopped = true;
    AudioRecord localPlayback, localMic;
    synchronized (lifecycle) {
      localPlayback = playback;
      localMic = mic;
      playback = null;
      mic = null;
    }
    // Stop first so a pending native read cannot dereference a released object.
    stop(localPlayback);
    stop(localMic);
    // Taking `readGate` waits for any read still inside the gate before the records are released.
    synchronized (readGate) {
      release(localPlayback);
      release(localMic);
    }
  }

  private static void stop(AudioRecord record) {
    if (record != null) try { record.stop(); } catch (Exception ignored) {}
  }

  private static void release(AudioRecord record) {
    if (record != null) try { record.release(); } catch (Exception ignored) {}
  }

  private static final class Api29 {
    /**
     * Matches media, game and unknown usages, with the same format and buffer size as the
     * microphone record.
     */
    static AudioRecord playback(MediaProjection projection) {
      AudioPlaybackCaptureConfiguration capture =
        new AudioPlaybackCaptureConfiguration.Builder(projection)
          .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
          .addMatchingUsage(AudioAttributes.USAGE_GAME)
          .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
          .build();
      return new AudioRecord.Builder()
        .setAudioFormat(PlaybackAudioCapture.format())
        .setBufferSizeInBytes(PlaybackAudioCapture.bufferSize())
        .setAudioPlaybackCaptureConfig(capture)
        .build();
    }
  }
}
