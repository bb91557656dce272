// Stand-in for the WebRTC Android library (org.webrtc): an audio source fed by the factory's audio module.
package org.webrtc;

import org.webrtc.audio.JavaAudioDeviceModule;

public class AudioSource {
    private final JavaAudioDeviceModule device;

    AudioSource(JavaAudioDeviceModule device) { this.device = device; }

    void sound(boolean on) {
        if (device == null) return;
        if (on) device.startRecording(); else device.stopRecording();
    }

    public void dispose() { sound(false); }
}
