package com.lanlara.b2c.SDK.Util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Logs a call event under the logged-in service user.
 */
public class Logging {

    private static final String TAG = "LanlaRa";

    public static void Log(String message, SharedPreferences prefs, Context context) {
        android.util.Log.i(TAG, prefs.getString("inet_user", "") + ": " + message);
    }
}
