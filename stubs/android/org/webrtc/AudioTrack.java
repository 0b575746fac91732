/* Stand-in for the WebRTC library's AudioTrack (stubs/). */
package org.webrtc;

public class AudioTrack {

    public AudioTrack(String id) {
    }
}
