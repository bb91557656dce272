/*
 * Publishes one local track, audio or video, as a send-only WebRTC peer connection, with
 * signalling done through `BroadcastApi.rtc` calls: "publish", "ready" and "close". `connect`
 * blocks through the whole exchange. It gathers ICE before sending, so the offer goes out once
 * with all its candidates, then applies the answer, waits for CONNECTED and caps the sender
 * bitrate. A `generation` counter lets observer callbacks from a replaced connection be ignored.
 * `needsReconnect` is polled to decide when to call `connect` again. `close` also asks the server
 * to drop the old session, and `disposeLocal` tears down only locally.
 */
package uk.solvizo.onelesson.teacher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpParameters;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

final class RtcUpload {
  private final PeerConnectionFactory factory;
  private final BroadcastApi api;
  private final MediaStreamTrack track;
  private final boolean audio;
  /**
   * Sends "close" requests off the caller's thread. After `disposeLocal` shuts it down, `close`
   * skips the remote request.
   */
  private final ExecutorService cleanup = Executors.newSingleThreadExecutor();
  private PeerConnection pc;
  private String id = "";
  /**
   * Bumped by `connect`, `close` and `disposeLocal`, and compared with the epoch each observer
   * captured.
   */
  private volatile int generation;
  volatile PeerConnection.PeerConnectionState state = PeerConnection.PeerConnectionState.NEW;
  /**
   * Wall-clock time in ms when the connection was first seen not connected, and 0 while it is up.
   */
  long downAt;

  RtcUpload(PeerConnectionFactory factory, BroadcastApi api, MediaStreamTrack track, boolean audio) {
    this.factory = factory;
    this.api = api;
    this.track = track;
    this.audio = audio;
  }

  void connect() throws Exception {
    // Tears down any previous connection and, if it had a server id, queues its "close" request.
    close();
    final int epoch = ++generation;
    state = PeerConnection.PeerConnectionState.NEW;
    downAt = 0;
    // `ice` opens when gathering completes. `ready` opens on CONNECTED, FAILED or CLOSED, so a
    // failure ends the wait early.
    CountDownLatch ice = new CountDownLatch(1), ready = new CountDownLatch(1);
    PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(
      Collections.singletonList(
        PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer()
      )
    );
    cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
    pc = factory.createPeerConnection(cfg, new PeerConnection.Observer() {
      public void onSignalingChange(PeerConnection.SignalingState s) {}
      public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
      public void onIceConnectionReceivingChange(boolean r) {}
      public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
        if (s == PeerConnection.IceGatheringState.COMPLETE) ice.countDown();
      }
      public void onIceCandidate(IceCandidate candidate) {}
      public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
      public void onAddStream(MediaStream stream) {}
      public void onRemoveStream(MediaStream stream) {}
      public void onDataChannel(DataChannel channel) {}
      public void onRenegotiationNeeded() {}
      public void onConnectionChange(PeerConnection.PeerConnectionState s) {
        // Ignore callbacks from a connection attempt that has since been replaced.
        if (epoch == generation) {
          state = s;
          if (
            s == PeerConnection.PeerConnectionState.CONNECTED ||
            s == PeerConnection.PeerConnectionState.FAILED ||
            s == PeerConnection.PeerConnectionState.CLOSED
          ) ready.countDown();
        }
      }
    });
    if (pc == null) throw new Exception("無法建立串流連線");
    RtpTransceiver transceiver = pc.addTransceiver(
      track,
      new RtpTransceiver.RtpTransceiverInit(
        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
      )
    );
    // Keeps every sender codec with the wanted name: opus or PCMU for audio depending on
    // `internalAudio`, and VP8 for video. If none match, an exception is thrown.
    List<RtpCapabilities.CodecCapability> preferred = new ArrayList<>();
    for (RtpCapabilities.CodecCapability codec :
      factory.getRtpSenderCapabilities(
        audio
          ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
          : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
      ).codecs) {
      String wanted = audio
        ? (api.config.internalAudio ? "opus" : "PCMU")
        : "VP8";
      if (wanted.equalsIgnoreCase(codec.name)) preferred.add(codec);
    }
    if (preferred.isEmpty()) throw new Exception("手機不支援此廣播編碼");
    transceiver.setCodecPreferences(preferred);
    Sdp offer = new Sdp();
    pc.createOffer(offer, new MediaConstraints());
    offer.waitFor();
    Sdp local = new Sdp();
    pc.setLocalDescription(local, offer.description);
    local.waitFor();
    // The timeout result is ignored, so after 7 s the offer is sent with whatever candidates were
    // gathered by then.
    ice.await(7, TimeUnit.SECONDS);
    SessionDescription gathered = pc.getLocalDescription();
    // The server reply must carry an `id` and a `sessionDescription`, and a missing key throws
    // from the JSON calls.
    JSONObject publish = api.rtc(audio, "publish", new JSONObject()
      .put("sdp", gathered.description)
      .put("mid", BroadcastPolicy.mid(gathered.description, audio ? "audio" : "video")));
    // Stored before the answer is checked, so a later failure still leaves an id for the next
    // `close` to report to the server.
    id = publish.getString("id");
    JSONObject answer = publish.getJSONObject("sessionDescription");
    if (!"answer".equals(answer.getString("type"))) throw new Exception("串流回應格式不正確");
    Sdp remote = new Sdp();
    pc.setRemoteDescription(
      remote,
      new SessionDescription(
        SessionDescription.Type.ANSWER,
        answer.getString("sdp")
      )
    );
    remote.waitFor();
    // Fails both on an 18-second timeout and when `ready` was opened by FAILED or CLOSED.
    if (!ready.await(18, TimeUnit.SECONDS) || state != PeerConnection.PeerConnectionState.CONNECTED)
      throw new Exception("即時廣播連線逾時");
    RtpParameters params = transceiver.getSender().getParameters();
    for (RtpParameters.Encoding encoding : params.encodings) {
      // Audio is capped at 64 kbps, and video takes its bitrate and frame rate from the configured
      // profile.
      encoding.maxBitrateBps = audio ? 64_000 : api.config.profile.bitrate;
      if (!audio) encoding.maxFramerate = api.config.profile.fps;
    }
    if (!transceiver.getSender().setParameters(params))
      throw new Exception("手機無法套用廣播畫質，請改用省流量模式");
    api.rtc(audio, "ready", new JSONObject().put("id", id));
  }

  /**
   * Returns true on FAILED, or after more than 10 s without CONNECTED. For example, if it is first
   * seen down at time t, it returns false until t + 10001 ms. The first call that sees the
   * connection down starts the timer, so this must be polled.
   */
  boolean needsReconnect() {
    if (state == PeerConnection.PeerConnectionState.CONNECTED) {
      downAt = 0;
      return false;
    }
    if (downAt == 0) downAt = System.currentTimeMillis();
    return state == PeerConnection.PeerConnectionState.FAILED
      || System.currentTimeMillis() - downAt > 10_000;
  }

  void disposeLocal() {
    // Shutting the executor down first means the `close` calls that follow cannot queue a server
    // request, and the id is dropped without notifying the server.
    cleanup.shutdownNow();
    generation++;
    if (pc != null) {
      pc.close();
      pc.dispose();
      pc = null;
    }
    id = "";
  }

  void close() {
    // Bumped before `pc.close()` so that the CLOSED callback it triggers is ignored.
    generation++;
    if (pc != null) {
      pc.close();
      pc.dispose();
      pc = null;
    }
    // Captured for the queued task because `id` is reset on the next line.
    final String old = id;
    id = "";
    state = PeerConnection.PeerConnectionState.NEW;
    downAt = 0;
    if (!old.isEmpty()) try {
      cleanup.execute(() -> {
        try {
          api.rtc(audio, "close", new JSONObject().put("id", old));
        } catch (Exception ignored) {}
      });
    } catch (RejectedExecutionException ignored) {
      // The cleanup executor has already been shut down.
    }
  }

  /**
   * Each instance is used for one create or set call. The latch opens on success or failure, and
   * `waitFor` throws after 15 s or on failure. `description` is set only by a successful create.
   */
  private static final class Sdp extends SdpObserverAdapter {
    final CountDownLatch done = new CountDownLatch(1);
    SessionDescription description;
    boolean failed;

    public void onCreateSuccess(SessionDescription created) {
      description = created;
      done.countDown();
    }

    public void onSetSuccess() {
      done.countDown();
    }

    public void onCreateFailure(String error) {
      failed = true;
      done.countDown();
    }

    public void onSetFailure(String error) {
      failed = true;
      done.countDown();
    }

    void waitFor() throws Exception {
      if (!done.await(15, TimeUnit.SECONDS) || failed) throw new Exception("串流協商未完成");
    }
  }

  private static class SdpObserverAdapter implements SdpObserver {
    public void onCreateSuccess(SessionDescription description) {}
    public void onSetSuccess() {}
    public void onCreateFailure(String error) {}
    public void onSetFailure(String error) {}
  }
}
