package com.lanlara.b2c.Helpers;

import java.io.UnsupportedEncodingException;

/**
 * Outcome of a JSON POST made through WebCallHelper.
 */
public interface WebCallHelperCallback {

    void serverResponse(String response) throws UnsupportedEncodingException;

    void error(String message);
}
