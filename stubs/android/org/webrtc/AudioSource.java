/* Stand-in for the WebRTC library's AudioSource (stubs/). */
package org.webrtc;

public class AudioSource {

    /**
     * The stand-in captures no sound, so there is nothing to free.
     */
    public void dispose() {
    }
}
