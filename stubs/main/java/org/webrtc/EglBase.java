// Stand-in for the WebRTC Android library (org.webrtc): an EGL context holder without a GPU.
package org.webrtc;

public interface EglBase {
    interface Context { }

    static EglBase create() {
        Context context = new Context() { };
        return new EglBase() {
            @Override public Context getEglBaseContext() { return context; }
            @Override public void release() { }
        };
    }

    Context getEglBaseContext();
    void release();
}
