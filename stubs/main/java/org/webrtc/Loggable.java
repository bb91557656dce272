// Stand-in for the WebRTC Android library (org.webrtc): an injected logger.
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
