package com.lanlara.b2c.Capture.upload;

/**
 * A chunked upload that can't go on; its message is handed to the listener.
 */
public class VRAFUploadException extends Exception {

    public VRAFUploadException(String message) {
        super(message);
    }
}
