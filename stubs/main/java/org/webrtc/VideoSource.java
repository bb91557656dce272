// Stand-in for the WebRTC Android library (org.webrtc): a video source that scales captured frames to its output
// format and passes them to its tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile int width, height;

    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) { }
        @Override public void onCapturerStopped() { }
        @Override public void onFrameCaptured(VideoFrame frame) {
            VideoFrame.Buffer buffer = frame.getBuffer();
            int w = width, h = height;
            VideoFrame out = w == 0 || (buffer.getWidth() == w && buffer.getHeight() == h) ? frame
                    : new VideoFrame(buffer.cropAndScale(0, 0, buffer.getWidth(), buffer.getHeight(), w, h), frame.getRotation(), frame.getTimestampNs());
            for (VideoTrack track : tracks) track.onFrame(out);
        }
    };

    public CapturerObserver getCapturerObserver() { return observer; }

    public void adaptOutputFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
    }

    public void dispose() { tracks.clear(); }
}
