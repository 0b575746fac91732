/* Stand-in for the WebRTC library's MediaConstraints (stubs/): the key/value lists only. */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
    public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();
}
