/* Stand-in for the WebRTC library's VideoCapturer (stubs/). */
package org.webrtc;

public class VideoCapturer {
    public void dispose() {
    }
}
