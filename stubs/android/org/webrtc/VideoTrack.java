/* Stand-in for the WebRTC library's VideoTrack (stubs/): keeps the renderers it is drawn into. */
package org.webrtc;

import java.util.LinkedList;

public class VideoTrack {
    private final String mId;
    public final LinkedList<VideoRenderer> renderers = new LinkedList<VideoRenderer>();

    public VideoTrack(String id) {
        mId = id;
    }

    public String id() {
        return mId;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }
}
