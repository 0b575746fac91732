/*
 * Stand-in for the WebRTC library's PeerConnection (stubs/). No media flows, but the negotiation
 * runs as the library's does: offers and answers describe the local streams, setting a local
 * description gathers one host ICE candidate, a remote description that sends media adds a remote
 * stream, and once both sides are set the ICE connection reports CONNECTED. Observers are called
 * on the factory's signalling thread.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class PeerConnection {

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
        public IceServer(String uri, String username, String password) {
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
    }

    private static int sNextPort = 50000;

    private final PeerConnectionFactory mFactory;
    private final Observer mObserver;
    private final List<MediaStream> mLocalStreams = new LinkedList<MediaStream>();
    private SessionDescription mLocalDescription;
    private SessionDescription mRemoteDescription;
    private MediaStream mRemoteStream;
    private boolean mClosed;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        mFactory = factory;
        mObserver = observer;
    }

    public SessionDescription getRemoteDescription() {
        return mRemoteDescription;
    }

    /**
     * Never fires onRenegotiationNeeded, which the library does after a stream is added.
     */
    public boolean addStream(MediaStream stream) {
        mLocalStreams.add(stream);
        return true;
    }

    public void removeStream(MediaStream stream) {
        mLocalStreams.remove(stream);
    }

    /**
     * True as soon as any remote description is set, without checking the candidate, whereas the
     * library parses it and can reject it.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return mRemoteDescription != null;
    }

    /**
     * The constraints are ignored; the library reads them, for instance to offer to receive media
     * when there are no local tracks.
     */
    public void createOffer(final SdpObserver observer, MediaConstraints constraints) {
        post(new Runnable() {
            public void run() {
                observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
            }
        });
    }

    public void createAnswer(final SdpObserver observer, MediaConstraints constraints) {
        post(new Runnable() {
            public void run() {
                if (mRemoteDescription == null || mRemoteDescription.type != SessionDescription.Type.OFFER)
                    observer.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
                else
                    observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
            }
        });
    }

    /**
     * Accepts any description in any signalling state and never calls onSetFailure, unlike the
     * library, which rejects invalid descriptions.
     */
    public void setLocalDescription(final SdpObserver observer, final SessionDescription sdp) {
        post(new Runnable() {
            public void run() {
                mLocalDescription = sdp;
                observer.onSetSuccess();
                mObserver.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
                mObserver.onIceGatheringChange(IceGatheringState.GATHERING);
                mObserver.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + (sNextPort++) + " typ host"));
                mObserver.onIceGatheringChange(IceGatheringState.COMPLETE);
                connectWhenNegotiated();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver observer, final SessionDescription sdp) {
        post(new Runnable() {
            public void run() {
                mRemoteDescription = sdp;
                observer.onSetSuccess();
                mObserver.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
                if (mRemoteStream == null && sendsMedia(sdp.description)) {
                    mRemoteStream = new MediaStream("remote" + sNextPort);
                    if (sdp.description.contains("m=video"))
                        mRemoteStream.addTrack(new VideoTrack("remote_video"));
                    if (sdp.description.contains("m=audio"))
                        mRemoteStream.addTrack(new AudioTrack("remote_audio"));
                    mObserver.onAddStream(mRemoteStream);
                }
                // Runs after every description, so each renegotiation reports CHECKING and then
                // CONNECTED again, whereas the library reports no change while the connection
                // stays up.
                connectWhenNegotiated();
            }
        });
    }

    /**
     * The close runs later on the signalling thread, after this call returns, whereas the library
     * closes before returning.
     */
    public void close() {
        post(new Runnable() {
            public void run() {
                if (mClosed)
                    return;
                mClosed = true;
                mObserver.onSignalingChange(SignalingState.CLOSED);
                mObserver.onIceConnectionChange(IceConnectionState.CLOSED);
            }
        });
    }

    /**
     * Closes the connection if it is still open; the stand-in holds nothing else.
     */
    public void dispose() {
        close();
    }

    private void connectWhenNegotiated() {
        if (mLocalDescription != null && mRemoteDescription != null && !mClosed) {
            mObserver.onIceConnectionChange(IceConnectionState.CHECKING);
            mObserver.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    // A media section sends unless it is marked recvonly or inactive.
    private static boolean sendsMedia(String description) {
        return description != null && description.contains("m=")
                && !description.contains("a=recvonly") && !description.contains("a=inactive");
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        boolean audio = false, video = false;
        for (MediaStream stream : mLocalStreams) {
            audio |= !stream.audioTracks.isEmpty();
            video |= !stream.videoTracks.isEmpty();
        }
        String direction = (audio || video) ? "a=sendrecv\r\n" : "a=recvonly\r\n";
        sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n").append(direction);
        sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n").append(direction);
        return sdp.toString();
    }

    private void post(Runnable task) {
        mFactory.mSignalingThread.execute(task);
    }
}
