// Stand-in for the WebRTC Android library (org.webrtc): a video track that hands its source's frames to its sinks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(VideoSource source) {
        super(MediaType.MEDIA_TYPE_VIDEO);
        this.source = source;
        source.tracks.add(this);
    }

    public void addSink(VideoSink sink) { sinks.add(sink); }
    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    void onFrame(VideoFrame frame) {
        if (enabled) for (VideoSink sink : sinks) sink.onFrame(frame);
    }

    @Override public void dispose() {
        super.dispose();
        source.tracks.remove(this);
        sinks.clear();
    }
}
