package com.lanlara.b2c.Capture.CaptureActivity;

/**
 * What the camera screen captures. Callers pass a mode as its ordinal, so the order is fixed.
 */
public class Capture {

	public enum CaptureMode {
		STILL_PHOTO,
		MOVIE_FILE,
		LIVE_STREAM
	}
}
