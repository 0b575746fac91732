/* Stand-in for the WebRTC library's VideoRenderer (stubs/): ties a track to the view it draws in. */
package org.webrtc;

public class VideoRenderer {

    public interface Callbacks {
    }

    public final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
