package com.lanlara.b2c.Capture.media;

import android.os.Environment;

import java.io.File;

/**
 * Storage management for the camera.
 */
public class Storage {

    public static long getAvailableBytes() {
        File dir = Environment.getExternalStorageDirectory();
        if (dir.exists() && dir.canRead()) {
            // Space usable by this app, which can be less than the raw free space.
            return dir.getUsableSpace();
        }

        // Storage not available - return indicates unknown
        return -1L;
    }
}
