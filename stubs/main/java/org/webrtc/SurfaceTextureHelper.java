// Stand-in for the WebRTC Android library (org.webrtc): the texture helper, which has nothing to hold here since
// the stand-in capturer draws no textures.
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) { return new SurfaceTextureHelper(); }

    public void dispose() { }
}
