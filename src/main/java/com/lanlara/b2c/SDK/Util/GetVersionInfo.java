package com.lanlara.b2c.SDK.Util;

import android.content.Context;
import android.os.Build;

/**
 * Which signalling the call uses: the Janus media server's needs Android 5.0 or later.
 */
public class GetVersionInfo {

    /**
     * Set by the call screen when it opens its socket.
     */
    public static boolean isUsingJanus;

    public static boolean canUseJanus(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
