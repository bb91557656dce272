// Stand-in for the WebRTC Android library (org.webrtc): the codecs that a sender can use.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpCapabilities {
    public static class CodecCapability {
        public final int preferredPayloadType;
        public final String name;
        public final int clockRate;
        public final Integer numChannels;

        CodecCapability(int preferredPayloadType, String name, int clockRate, Integer numChannels) {
            this.preferredPayloadType = preferredPayloadType;
            this.name = name;
            this.clockRate = clockRate;
            this.numChannels = numChannels;
        }

        /**
         * Not in the library: the rtpmap line this stub's peer connection puts in offers.
         */
        String rtpmap() {
            return "a=rtpmap:" + preferredPayloadType + " " + name + "/" + clockRate + (numChannels == null ? "" : "/" + numChannels) + "\r\n";
        }
    }

    public final List<CodecCapability> codecs = new ArrayList<>();
}
