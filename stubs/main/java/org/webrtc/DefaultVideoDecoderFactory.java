// Stand-in for the WebRTC Android library (org.webrtc): the decoder factory; the stand-in decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) { }
}
