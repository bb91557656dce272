// Stand-in for the WebRTC Android library (org.webrtc): a peer connection without a network. It writes an offer
// from its transceivers, gathers one loopback host candidate, and accepts an answer that answers each mid with the
// same kind, codecs that it offered and a direction that fits; it then reports CONNECTED. No media is sent.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    /**
     * Three of the library's six signaling states only; the remote-offer and provisional-answer
     * states are missing here.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }
    /** Named in the project's observer only. */
    public enum IceConnectionState { }
    public enum SdpSemantics { UNIFIED_PLAN }

    public static class IceServer {
        final String url;

        private IceServer(String url) { this.url = url; }

        public static Builder builder(String url) { return new Builder(url); }

        public static class Builder {
            private final String url;

            private Builder(String url) { this.url = url; }

            public IceServer createIceServer() { return new IceServer(url); }
        }
    }

    public static class RTCConfiguration {
        final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    /**
     * Two callbacks only; the library's observer also reports each candidate, signaling changes,
     * streams and data channels.
     */
    public interface Observer {
        void onIceGatheringChange(IceGatheringState state);
        void onConnectionChange(PeerConnectionState state);
    }

    private static final String CANDIDATE = "a=candidate:1 1 udp 2130706431 127.0.0.1 9 typ host\r\na=end-of-candidates\r\n";

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final long session = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private SignalingState signaling = SignalingState.STABLE;
    private SessionDescription local;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(String.valueOf(transceivers.size()), track.type, init.direction,
                factory.getRtpSenderCapabilities(track.type).codecs);
        transceivers.add(transceiver);
        return transceiver;
    }

    /**
     * Constraints are ignored, and the observer is called at once on the caller's thread, while
     * the library answers asynchronously.
     */
    public synchronized void createOffer(SdpObserver sdp, MediaConstraints constraints) {
        if (signaling == SignalingState.CLOSED) { sdp.onCreateFailure("The peer connection is closed"); return; }
        StringBuilder offer = new StringBuilder("v=0\r\no=- " + session + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (RtpTransceiver transceiver : transceivers) {
            offer.append("m=").append(kind(transceiver.type)).append(" 9 UDP/TLS/RTP/SAVPF");
            for (RtpCapabilities.CodecCapability codec : transceiver.codecs) offer.append(' ').append(codec.preferredPayloadType);
            offer.append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(transceiver.mid)
                    .append("\r\na=").append(direction(transceiver.direction)).append("\r\n");
            for (RtpCapabilities.CodecCapability codec : transceiver.codecs) offer.append(codec.rtpmap());
        }
        sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offer.toString()));
    }

    public synchronized void setLocalDescription(SdpObserver sdp, SessionDescription offer) {
        if (signaling != SignalingState.STABLE || offer.type != SessionDescription.Type.OFFER) { sdp.onSetFailure("Called in wrong state"); return; }
        signaling = SignalingState.HAVE_LOCAL_OFFER;
        local = offer;
        sdp.onSetSuccess();
        // Gathering here is synchronous: one loopback host candidate goes into each section before
        // returning, with no per-candidate callbacks, while the library gathers real candidates
        // asynchronously.
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        StringBuilder gathered = new StringBuilder();
        boolean media = false;
        for (String line : offer.description.split("\r\n")) {
            if (line.startsWith("m=") && media) gathered.append(CANDIDATE);
            media |= line.startsWith("m=");
            gathered.append(line).append("\r\n");
        }
        if (media) gathered.append(CANDIDATE);
        local = new SessionDescription(SessionDescription.Type.OFFER, gathered.toString());
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    public synchronized SessionDescription getLocalDescription() { return local; }

    public synchronized void setRemoteDescription(SdpObserver sdp, SessionDescription answer) {
        String error = signaling != SignalingState.HAVE_LOCAL_OFFER || answer.type != SessionDescription.Type.ANSWER
                ? "Called in wrong state" : mismatch(answer.description);
        if (error != null) { sdp.onSetFailure(error); return; }
        signaling = SignalingState.STABLE;
        sdp.onSetSuccess();
        // Both states come at once when the answer is set, with no ICE or DTLS exchange, unlike
        // the library.
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    /** The first reason why the answer does not answer this offer, or null. */
    private String mismatch(String answer) {
        List<String[]> sections = new ArrayList<>(); // kind, mid, direction, then the payload types
        String[] section = null;
        for (String line : answer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] media = line.substring(2).split(" ");
                section = new String[media.length];
                section[0] = media[0];
                section[2] = "sendrecv";
                System.arraycopy(media, 3, section, 3, media.length - 3);
                sections.add(section);
            } else if (section != null && line.startsWith("a=mid:")) {
                section[1] = line.substring(6);
            } else if (section != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                section[2] = line.substring(2);
            }
        }
        for (RtpTransceiver transceiver : transceivers) {
            String[] found = null;
            for (String[] candidate : sections) if (transceiver.mid.equals(candidate[1])) found = candidate;
            if (found == null || !found[0].equals(kind(transceiver.type))) return "No " + kind(transceiver.type) + " answer for mid " + transceiver.mid;
            String ours = direction(transceiver.direction);
            if (found[2].startsWith("send") && !(ours.equals("sendrecv") || ours.equals("recvonly"))
                    || (found[2].equals("sendrecv") || found[2].equals("recvonly")) && !ours.startsWith("send"))
                return "Direction " + found[2] + " does not answer " + ours;
            List<String> offered = new ArrayList<>();
            for (RtpCapabilities.CodecCapability codec : transceiver.codecs) offered.add(String.valueOf(codec.preferredPayloadType));
            List<String> answered = Arrays.asList(found).subList(3, found.length);
            if (answered.isEmpty() || !offered.containsAll(answered)) return "Codecs " + answered + " were not offered for mid " + transceiver.mid;
        }
        return null;
    }

    private static String kind(MediaStreamTrack.MediaType type) {
        return type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
    }

    private static String direction(RtpTransceiver.RtpTransceiverDirection direction) {
        return direction.name().replace("_", "").toLowerCase();
    }

    public synchronized void close() { signaling = SignalingState.CLOSED; }

    public void dispose() { close(); }
}
