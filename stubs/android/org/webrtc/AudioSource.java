/* Stand-in for the WebRTC library's AudioSource (stubs/). */
package org.webrtc;

public class AudioSource {
}
