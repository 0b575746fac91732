/*
 * Stand-in for the native WebRTC library's PeerConnectionFactory (stubs/, not the real library):
 * it builds the Java-side objects that WebRTC_Client uses; no media is captured or encoded.
 */
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {

    // Observers are called on this thread, as the library calls them on its signalling thread.
    final ExecutorService mSignalingThread = Executors.newSingleThreadExecutor();

    public static void initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo, boolean videoHwAcceleration) {
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /**
     * Ends the signalling thread once the tasks already given to it have run.
     */
    public void dispose() {
        mSignalingThread.shutdown();
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(this, observer);
    }
}
