package com.fendefen.captureit.classes.SurfaceView;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * OpenGL ES 2.0 surface that draws the warped background grid through MyGLRenderer. The renderer
 * is public so that touch handlers can push forces into its grid.
 */
public class MyGLSurfaceView extends GLSurfaceView {

    public final MyGLRenderer mRenderer;

    public MyGLSurfaceView(Context context) {
        this(context, null);
    }

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // LinesTest compiles GLSL ES 2.0 shaders, so an OpenGL ES 2.0 context is needed.
        setEGLContextClientVersion(2);

        mRenderer = new MyGLRenderer();
        setRenderer(mRenderer);
        // The grid animates on its own, so frames are drawn continuously.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }
}
