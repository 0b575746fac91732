/* Stand-in for the WebRTC library's VideoSource (stubs/): stopping it stops its capturer. */
package org.webrtc;

public class VideoSource {
    private final VideoCapturer mCapturer;

    VideoSource(VideoCapturer capturer) {
        mCapturer = capturer;
    }

    public void stop() {
        if (mCapturer != null)
            mCapturer.dispose();
    }

    /**
     * The capturer is let go by stop; the stand-in has no frames to free.
     */
    public void dispose() {
    }
}
