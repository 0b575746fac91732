/* Stand-in for the WebRTC library's AudioTrack (stubs/). */
package org.webrtc;

public class AudioTrack {
    private final String mId;

    public AudioTrack(String id) {
        mId = id;
    }

    public String id() {
        return mId;
    }
}
