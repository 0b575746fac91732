/* Stand-in for the WebRTC library's EglBase (stubs/): no GL context is made. */
package org.webrtc;

public class EglBase {

    public static class Context {
    }

    private final Context mContext = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return mContext;
    }
}
