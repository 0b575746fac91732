package com.lanlara.b2c.Capture.CaptureActivity.location;

/**
 * One recorded location fix.
 */
public class LocationItem {
	public double latitude;
	public double longitude;
}
