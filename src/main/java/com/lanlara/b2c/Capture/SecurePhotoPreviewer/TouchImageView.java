package com.lanlara.b2c.Capture.SecurePhotoPreviewer;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image is zoomed with a pinch, between its own size and the maximum zoom, and
 * moved with a drag.
 */
public class TouchImageView extends ImageView {

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private float mMaxZoom = 3f;
    private float mZoom = 1f;
    private float mLastX, mLastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = Math.max(1f, Math.min(mMaxZoom, mZoom * detector.getScaleFactor()));
                mMatrix.postScale(zoom / mZoom, zoom / mZoom, detector.getFocusX(), detector.getFocusY());
                mZoom = zoom;
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress() && mZoom > 1f) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    setImageMatrix(mMatrix);
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
        }
        return true;
    }
}
