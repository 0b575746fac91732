/* Stand-in for the WebRTC library's DataChannel (stubs/). */
package org.webrtc;

public class DataChannel {
}
