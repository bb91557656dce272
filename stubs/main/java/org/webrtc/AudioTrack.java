// Stand-in for the WebRTC Android library (org.webrtc): an audio track; while it is enabled its source's audio
// module records, as the native engine starts recording for a sending track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private final AudioSource source;

    AudioTrack(AudioSource source) {
        super(MediaType.MEDIA_TYPE_AUDIO);
        this.source = source;
        source.sound(true);
    }

    @Override public boolean setEnabled(boolean enable) {
        super.setEnabled(enable);
        source.sound(enable);
        return true;
    }

    @Override public void dispose() { setEnabled(false); }
}
