package com.lanlara.b2c.Helpers;

import java.io.File;

public class Helper_File_IO {

    /**
     * True when the file was there and is now gone.
     */
    public static boolean deleteFile(String path) {
        if (path == null)
            return false;

        File file = new File(path);
        return file.exists() && file.delete();
    }
}
