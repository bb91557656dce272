// Stand-in for the WebRTC Android library (org.webrtc): a sender that keeps its parameters. Like the library it
// hands out copies, so a change counts only once it is set, and it refuses another number of encodings.
package org.webrtc;

public class RtpSender {
    private RtpParameters parameters = copy(new RtpParameters(), 1);

    public synchronized RtpParameters getParameters() { return copy(parameters, parameters.encodings.size()); }

    public synchronized boolean setParameters(RtpParameters changed) {
        if (changed.encodings.size() != parameters.encodings.size()) return false;
        parameters = copy(changed, changed.encodings.size());
        return true;
    }

    private static RtpParameters copy(RtpParameters from, int count) {
        RtpParameters to = new RtpParameters();
        for (int i = 0; i < count; i++) {
            RtpParameters.Encoding encoding = new RtpParameters.Encoding();
            if (i < from.encodings.size()) {
                encoding.maxBitrateBps = from.encodings.get(i).maxBitrateBps;
                encoding.maxFramerate = from.encodings.get(i).maxFramerate;
            }
            to.encodings.add(encoding);
        }
        return to;
    }
}
