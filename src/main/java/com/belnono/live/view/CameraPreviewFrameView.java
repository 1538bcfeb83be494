package com.belnono.live.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The live screen's camera preview surface, handed to MediaStreamingManager, which draws into it.
 */
public class CameraPreviewFrameView extends GLSurfaceView {

    public CameraPreviewFrameView(Context context) {
        super(context);
    }

    public CameraPreviewFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
