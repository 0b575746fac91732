/* Stand-in for the WebRTC library's MediaStream (stubs/): a set of tracks. */
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();

    /**
     * The label is dropped here, while the WebRTC library's stream keeps an id.
     */
    public MediaStream(String label) {
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }
}
