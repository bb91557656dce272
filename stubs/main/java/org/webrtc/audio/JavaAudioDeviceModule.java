// Stand-in for the WebRTC Android library (org.webrtc.audio): an audio module without a device. With a buffer
// callback set and recording through the module off, a thread asks the callback for one 10 ms buffer of the
// builder's rate, channels and format every 10 ms while sound is on, until release().
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JavaAudioDeviceModule {
    public interface AudioBufferCallback {
        long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate, int bytesRead, long captureTimestampNs);
    }

    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
        private int sampleRate = 48000, audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        private boolean stereoInput;
        private AudioBufferCallback callback;

        public Builder setSampleRate(int sampleRate) { this.sampleRate = sampleRate; return this; }
        public Builder setUseStereoInput(boolean stereoInput) { this.stereoInput = stereoInput; return this; }
        public Builder setAudioFormat(int audioFormat) { this.audioFormat = audioFormat; return this; }
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }
        public Builder setEnableVolumeLogger(boolean enable) { return this; }
        public Builder setAudioBufferCallback(AudioBufferCallback callback) { this.callback = callback; return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(this); }
    }

    private final int sampleRate, audioFormat, channels;
    private final AudioBufferCallback callback;
    private volatile boolean recordEnabled = true;
    private boolean released;
    private Thread recorder;

    private JavaAudioDeviceModule(Builder builder) {
        sampleRate = builder.sampleRate;
        audioFormat = builder.audioFormat;
        channels = builder.stereoInput ? 2 : 1;
        callback = builder.callback;
    }

    public void setAudioRecordEnabled(boolean enable) { recordEnabled = enable; }

    /** Sound on: called by the stand-in's audio track, as the native engine starts recording for a sending track. */
    public synchronized void startRecording() {
        if (released || recorder != null || callback == null || recordEnabled) return;
        recorder = new Thread(this::feed, "AudioBufferCallback");
        recorder.start();
    }

    public synchronized void stopRecording() {
        if (recorder != null) recorder.interrupt();
        recorder = null;
    }

    public synchronized void release() {
        released = true;
        stopRecording();
    }

    private void feed() {
        int bytes = audioFormat == AudioFormat.ENCODING_PCM_FLOAT ? 4 : audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        ByteBuffer buffer = ByteBuffer.allocateDirect(sampleRate / 100 * channels * bytes).order(ByteOrder.nativeOrder());
        long next = System.nanoTime();
        while (!Thread.currentThread().isInterrupted()) {
            callback.onBuffer(buffer, audioFormat, channels, sampleRate, buffer.capacity(), System.nanoTime());
            next += 10_000_000L;
            long wait = next - System.nanoTime();
            try {
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException stopped) {
                return;
            }
        }
    }
}
