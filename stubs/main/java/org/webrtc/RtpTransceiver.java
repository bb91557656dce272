// Stand-in for the WebRTC Android library (org.webrtc): one media section of a peer connection, with its mid,
// direction, sender and codec preferences.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) { this.direction = direction; }
    }

    final String mid;
    final MediaStreamTrack.MediaType type;
    final RtpTransceiverDirection direction;
    volatile List<RtpCapabilities.CodecCapability> codecs;
    private final RtpSender sender = new RtpSender();

    RtpTransceiver(String mid, MediaStreamTrack.MediaType type, RtpTransceiverDirection direction, List<RtpCapabilities.CodecCapability> codecs) {
        this.mid = mid;
        this.type = type;
        this.direction = direction;
        this.codecs = codecs;
    }

    public RtpSender getSender() { return sender; }

    /**
     * An empty list leaves the section with no codecs here, whereas the library treats it as a
     * reset to its defaults.
     */
    public void setCodecPreferences(List<RtpCapabilities.CodecCapability> preferred) { codecs = new ArrayList<>(preferred); }
}
