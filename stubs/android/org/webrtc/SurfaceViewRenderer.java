/*
 * Stand-in for the WebRTC library's SurfaceViewRenderer (stubs/): a SurfaceView that a track is
 * drawn into; no frames are decoded here.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void release() {
    }
}
