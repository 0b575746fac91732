/* Stand-in for the WebRTC library's camera enumeration (stubs/): names the phone's cameras. */
package org.webrtc;

import android.hardware.Camera;

public class CameraEnumerationAndroid {

    public static String getDeviceName(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (index < 0 || index >= Camera.getNumberOfCameras())
            return null;
        Camera.getCameraInfo(index, info);
        // Names stop after the facing, whereas the WebRTC library also appends ", Orientation" and
        // the angle.
        return "Camera " + index + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
    }

    public static String getNameOfFrontFacingDevice() {
        return nameOf(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static String getNameOfBackFacingDevice() {
        return nameOf(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static String nameOf(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                return getDeviceName(i);
        }
        return null;
    }

    static int idOf(String deviceName) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (getDeviceName(i).equals(deviceName))
                return i;
        }
        return 0;
    }
}
