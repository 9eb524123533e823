/*
 * Adapts the GLSurfaceView.Renderer callbacks to version-specific overloads. Each callback casts
 * the GL object to GLCommon and reads glVersion. It forwards to the GL20 overload when the version
 * is at least 131072, and to the GL10 overload otherwise. Subclasses override the empty overloads
 * for the versions they handle.
 */
package com.privalor.basket.opengl;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL;

@SuppressWarnings("unused")
public class Renderer implements GLSurfaceView.Renderer
{
    @Override
    public void onSurfaceCreated(GL gl, EGLConfig config)
    {
        GLCommon g = (GLCommon) gl;
        // 0x20000: OpenGL ES 2.0
        if (g.glVersion() >= 131072)
        {
            onSurfaceCreated((GL20) g, config);
        } else
        {
            onSurfaceCreated((GL10) g, config);
        }
    }

    @Override
    public void onSurfaceChanged(GL gl, int w, int h)
    {
        GLCommon g = (GLCommon) gl;
        // Same version test as in onSurfaceCreated; the casts use gl, which is the same object as
        // g.
        if (g.glVersion() >= 131072)
        {
            onSurfaceChanged((GL20) gl, w, h);
        } else
        {
            onSurfaceChanged((GL10) gl, w, h);
        }
    }

    @Override
    public void onDrawFrame(GL gl)
    {
        GLCommon g = (GLCommon) gl;
        if (g.glVersion() >= 131072)
        {
            onDrawFrame((GL20) gl);
        } else
        {
            onDrawFrame((GL10) gl);
        }
    }

    /**
     * This is empty, so losing the surface does nothing unless a subclass overrides it.
     */
    @Override
    public void onSurfaceLost()
    {
    }

    /**
     * All six overloads do nothing by default; only those matching the reported version are ever
     * called.
     */
    protected void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    }

    protected void onSurfaceChanged(GL10 gl, int width, int height)
    {
    }

    protected void onDrawFrame(GL10 gl)
    {
    }

    protected void onSurfaceCreated(GL20 gl, EGLConfig config)
    {
    }

    protected void onSurfaceChanged(GL20 gl, int width, int height)
    {
    }

    protected void onDrawFrame(GL20 gl)
    {
    }
}
