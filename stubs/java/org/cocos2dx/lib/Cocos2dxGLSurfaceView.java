package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceView;

/**
 * Stand-in for the Cocos2d-x engine's GL surface (the renderer is not rebuilt): a plain surface
 * whose pixel format the movie and camera proxies switch between translucent and opaque.
 */
public class Cocos2dxGLSurfaceView extends SurfaceView {
    private static Cocos2dxGLSurfaceView current;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        current = this;
    }

    public static void setFormatTranslucent() {
        if (current != null) current.getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    public static void setFormatOpaque() {
        if (current != null) current.getHolder().setFormat(PixelFormat.OPAQUE);
    }
}
