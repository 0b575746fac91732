package com.lanlara.b2c.SDK;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Camera.Parameters mCamParams;
	private boolean mCamForwards;
	private int mScreenWidth;
	private int mCamID;
	private int mSurfaceWidth;
	private int mSurfaceHeight;

	private boolean bFlashOn = false;
	private boolean bInPreview = false;

	/**
	 * The screen width is stored but not read by the code here; camForwards picks the front or
	 * back facing, and the camera that faces so is opened.
	 */
	public CameraPreview(Context context, boolean camForwards, int screenWidth) {
		super(context);

		mCamForwards = camForwards;
		mScreenWidth = screenWidth;

		if (mCamForwards)
			mCamID = Camera.CameraInfo.CAMERA_FACING_FRONT;
		else
			mCamID = Camera.CameraInfo.CAMERA_FACING_BACK;
	}
	
	/**
	 * The open camera, or null while the surface has none.
	 */
	public Camera getCamera() {
		return mCamera;
	}

	public boolean cameraFacingForwards() {
		if (Camera.getNumberOfCameras() >= 2)
			return mCamID == Camera.CameraInfo.CAMERA_FACING_FRONT;
		
		return false;
	}
	/**
	 * Releases the current camera, flips facing only when two or more cameras exist, then reopens
	 * it, sets it up for the surface as surfaceChanged does and starts the preview; returns the
	 * facing now in use.
	 */
	public boolean switchCameras() {
		pause();

		//switch cameras - not all phones have two!
		if (Camera.getNumberOfCameras() >= 2) {
			if (mCamID == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mCamID = Camera.CameraInfo.CAMERA_FACING_BACK;
				mCamForwards = false;
			} else {
				mCamID = Camera.CameraInfo.CAMERA_FACING_FRONT;
				mCamForwards = true;
			}
		}
		try { 
			mCamera = Camera.open(cameraIndex(mCamID)); 
			mCamera.setPreviewDisplay(mHolder); 
            surfaceChanged(mHolder, 0, mSurfaceWidth, mSurfaceHeight); 
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return mCamForwards;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, acquire the camera and tell it where
		// to draw.
		try { 
			mCamera = Camera.open(cameraIndex(mCamID)); 
			mCamera.setPreviewDisplay(holder); 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The index of the first camera that faces so; the first camera when none does.
	 */
	private static int cameraIndex(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing)
				return i;
		}
		return 0;
	}
	
	/**
	 * Reuses the parameters captured in surfaceChanged; a failure leaves the state as it was.
	 */
	public boolean toggleFlash() {
		if (mCamera == null)
			return false;

		try {
			mCamParams.setFlashMode(!bFlashOn?Camera.Parameters.FLASH_MODE_TORCH:Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(mCamParams);
			bFlashOn = !bFlashOn;
		} catch (Exception e) {
		}

		return bFlashOn;
		
	}

	public boolean setFlashActive(boolean flashActive) {
		if (mCamera == null)
			return false;

		try {
			bFlashOn = flashActive;
			mCamParams.setFlashMode(bFlashOn?Camera.Parameters.FLASH_MODE_TORCH:Camera.Parameters.FLASH_MODE_OFF);
			mCamera.setParameters(mCamParams);
		} catch (Exception e) {
		}

		return bFlashOn;
	}

	/**
	 * Must run before another Camera.open, since only one client may hold the camera; also
	 * unregisters this view so surface callbacks stop.
	 */
	public void pause() {
		if (mCamera != null) {
			mHolder.removeCallback(this);
			
			try { mCamera.stopPreview(); } catch (RuntimeException e) { e.printStackTrace(); }
			mCamera.release();
			mCamera = null;
		}

		bInPreview = false;
	}

	/**
	 * Registering the callback makes surfaceCreated open the camera once the surface exists. A
	 * surface that outlived the pause calls back no more, so the camera is opened and set up here.
	 */
	public void resume() {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		mHolder = holder;
		Surface surface = holder.getSurface();
		if (mCamera == null && surface != null && surface.isValid()) {
			surfaceCreated(holder);
			surfaceChanged(holder, 0, mSurfaceWidth, mSurfaceHeight);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Surface will be destroyed when we return, so stop the preview.

		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	/**
	 * Runs after surfaceCreated, so mCamera is already open; the parameters fetched here are the
	 * ones later reused for the flash.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		mSurfaceWidth = w;
		mSurfaceHeight = h;
		mCamParams = mCamera.getParameters();

		List<Camera.Size> localPreviewSizes = mCamParams
				.getSupportedPreviewSizes();
		Camera.Size previewSize = getOptimalSize(localPreviewSizes, w, h);

		mCamParams.setPreviewSize(previewSize.width, previewSize.height);

		if (mCamParams.getSupportedFocusModes().contains(
				Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			mCamParams
					.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}

		mCamera.setParameters(mCamParams);

		// scale the view to the preview's aspect ratio, centring any overflow vertically
		int calcHeight = (int) (((float) w / previewSize.width) * previewSize.height);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, calcHeight);
		int diff = calcHeight - h;
		if (diff > 0) {
			// Negative margins split the overflow; 1620 against a height of 1500 gives -60 at the
			// top and -60 at the bottom.
			int marg = 0 - diff;
			marg = marg >> 1;
			params.setMargins(0, marg, 0, marg);
		}
		setLayoutParams(params);
		mCamera.startPreview();
		bInPreview = true;
	}

	/**
	 * Prefers the first size within 0.1 of 4:3; the height test always passes, so list order
	 * decides. Otherwise it takes the size whose height is closest to h. Returns null when the
	 * list is null.
	 */
	private Camera.Size getOptimalSize(List<Camera.Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = 1.33333;
		if (sizes == null)
			return null;

		Camera.Size optimalSize = null;

		// Try to find a size matching the aspect ratio
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - h) < Double.MAX_VALUE) {
				optimalSize = size;
				break;
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			double minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - h) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		return optimalSize;
	}

}
