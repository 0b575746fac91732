/*
 * Stand-in for the WebRTC library's camera capturer (stubs/): it holds the camera state that the
 * call screen changes (zoom, flash) and hands a photo request to the phone's camera.
 */
package org.webrtc;

import android.hardware.Camera;
import android.view.MotionEvent;

public class VideoCapturerAndroid extends VideoCapturer {

    public interface Capture_Recording_State_Interface {
        void recordingComplete(String filenameGlobalId);
    }

    private final String mDeviceName;
    private int mZoom;
    private boolean mFlash;

    private VideoCapturerAndroid(String deviceName) {
        mDeviceName = deviceName;
    }

    public static VideoCapturerAndroid create(String deviceName, Object eventsHandler) {
        return new VideoCapturerAndroid(deviceName);
    }

    public int zoom(boolean zoomIn) {
        mZoom = Math.max(0, mZoom + (zoomIn ? 1 : -1));
        return mZoom;
    }

    public boolean toggleFlash() {
        mFlash = !mFlash;
        return mFlash;
    }

    public void handleTouch(MotionEvent event) {
    }

    public void takePhoto(Camera.PictureCallback callback) {
        Camera camera = Camera.open(CameraEnumerationAndroid.idOf(mDeviceName));
        camera.takePicture(null, null, callback);
        camera.release();
    }
}
