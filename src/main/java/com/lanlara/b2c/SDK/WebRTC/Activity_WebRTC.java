package com.lanlara.b2c.SDK.WebRTC;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.lanlara.b2c.Theme.ThemePack;

/**
 * The two-way call as a whole screen: the call window of Activity_WebRTC_Mini over the full
 * display, with no cancel zone.
 */
public class Activity_WebRTC {

    /**
     * The pack is [claim, user, password, server, STUN server, display name]; a pack of seven has
     * the socket address after the server, which the call screen doesn't take.
     */
    public static void launch(Activity activity, ThemePack themePack, String[] pack) {
        String[] params = pack;
        if (pack.length == 7)
            params = new String[]{pack[0], pack[1], pack[2], pack[3], pack[5], pack[6]};

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        Rect screen = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        Activity_WebRTC_Mini.launch(activity, themePack, params, screen, screen, new Rect(), metrics.widthPixels > metrics.heightPixels);
    }

    /**
     * Shows the message on the open call screen; without one there is nowhere to show it.
     */
    public static void popup(final String message) {
        if (!(Activity_WebRTCBase.mContextStatic instanceof Activity))
            return;
        final Activity callScreen = (Activity) Activity_WebRTCBase.mContextStatic;
        callScreen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(callScreen).setMessage(message).setPositiveButton("OK", null).show();
            }
        });
    }
}
