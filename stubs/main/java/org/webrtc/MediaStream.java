// Stand-in for the WebRTC Android library (org.webrtc): named in the peer connection observer's signatures only.
package org.webrtc;

public class MediaStream { }
