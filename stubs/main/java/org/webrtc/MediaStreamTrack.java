// Stand-in for the WebRTC Android library (org.webrtc): a local media track that can be switched off.
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    final MediaType type;
    volatile boolean enabled = true;

    MediaStreamTrack(MediaType type) { this.type = type; }

    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
    public void dispose() { enabled = false; }
}
