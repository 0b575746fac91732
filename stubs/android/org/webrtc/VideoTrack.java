/* Stand-in for the WebRTC library's VideoTrack (stubs/): keeps the renderers it is drawn into. */
package org.webrtc;

import java.util.LinkedList;

public class VideoTrack {
    private final LinkedList<VideoRenderer> mRenderers = new LinkedList<VideoRenderer>();

    public VideoTrack(String id) {
    }

    public void addRenderer(VideoRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        mRenderers.remove(renderer);
    }

    public void dispose() {
        mRenderers.clear();
    }
}
