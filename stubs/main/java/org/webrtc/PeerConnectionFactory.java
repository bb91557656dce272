// Stand-in for the WebRTC Android library (org.webrtc): the factory of sources, tracks and peer connections, with
// the codecs that the stand-in can offer.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context applicationContext) { return new Builder(); }

        public static class Builder {
            public Builder setEnableInternalTracer(boolean enable) { return this; }
            public Builder setInjectableLogger(Loggable logger, Logging.Severity severity) { return this; }
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    /**
     * Does nothing here, while the library loads its native code and applies the options.
     */
    public static void initialize(InitializationOptions options) { }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private JavaAudioDeviceModule audioDevice;

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }
        public Builder setAudioDeviceModule(JavaAudioDeviceModule module) { audioDevice = module; return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(audioDevice); }
    }

    private final JavaAudioDeviceModule audioDevice;

    private PeerConnectionFactory(JavaAudioDeviceModule audioDevice) { this.audioDevice = audioDevice; }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(source); }
    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(audioDevice); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(source); }
    /**
     * The configuration, ICE servers included, is ignored.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(this, observer);
    }

    /**
     * A fixed list of codecs and payload types, whatever encoder factory was given; the library
     * reports what its factories support.
     */
    public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType type) {
        RtpCapabilities capabilities = new RtpCapabilities();
        if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
            capabilities.codecs.add(new RtpCapabilities.CodecCapability(96, "VP8", 90000, null));
            capabilities.codecs.add(new RtpCapabilities.CodecCapability(98, "VP9", 90000, null));
        } else {
            capabilities.codecs.add(new RtpCapabilities.CodecCapability(111, "opus", 48000, 2));
            capabilities.codecs.add(new RtpCapabilities.CodecCapability(0, "PCMU", 8000, null));
            capabilities.codecs.add(new RtpCapabilities.CodecCapability(8, "PCMA", 8000, null));
        }
        return capabilities;
    }

    public void dispose() { }
}
