/* Stand-in for the WebRTC library's MediaConstraints (stubs/): the key/value lists only. */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {

    public static class KeyValuePair {
        public KeyValuePair(String key, String value) {
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
    public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();
}
