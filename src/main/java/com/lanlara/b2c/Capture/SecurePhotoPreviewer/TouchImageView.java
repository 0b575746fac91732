/*
 * Shows an image fitted and centred at zoom 1, lets a pinch zoom it about the fingers' focus
 * between 1 and the maximum zoom, and lets a drag pan it once zoomed in. Every change goes through
 * one Matrix applied with setImageMatrix. mZoom tracks the scale relative to the fitted state, and
 * fit resets both whenever the bitmap or the view size changes.
 */
package com.lanlara.b2c.Capture.SecurePhotoPreviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image is fitted into the view and centred at zoom 1, zoomed with a pinch up
 * to the maximum zoom, and moved with a drag.
 */
public class TouchImageView extends ImageView {

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    /**
     * The upper zoom limit; setMaxZoom affects only later pinches.
     */
    private float mMaxZoom = 3f;
    private float mZoom = 1f;
    private float mLastX, mLastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new zoom to the range 1 to max. For example, mZoom 2.5 with a scale
                // factor of 1.5 gives 3.75, which is clamped to 3.
                float zoom = Math.max(1f, Math.min(mMaxZoom, mZoom * detector.getScaleFactor()));
                // Scales by the ratio to the previous zoom about the focus point: 3/2.5 = 1.2 in
                // the example above.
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
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        // Does nothing until there is both a drawable and a laid-out size; onSizeChanged calls it
        // again once the view has a size.
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) return;
        RectF image = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        mMatrix.setRectToRect(image, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mZoom = 1f;
        setImageMatrix(mMatrix);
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
                // Pans only when no pinch is in progress and the image is zoomed in. The last
                // position is still updated, so the next move starts from the current finger
                // position.
                if (!mScaleDetector.isInProgress() && mZoom > 1f) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    setImageMatrix(mMatrix);
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
        }
        // Every event is consumed so that the move events of the gesture keep arriving.
        return true;
    }
}
