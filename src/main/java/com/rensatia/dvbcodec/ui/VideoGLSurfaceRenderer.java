/*
 * Forwards GLSurfaceView render callbacks, which arrive on the GL thread, to native code, passing
 * the new surface size and the stored picture mode on each surface change, and then sets the GL
 * viewport to cover the whole surface.
 */
package com.rensatia.dvbcodec.ui;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoGLSurfaceRenderer implements GLSurfaceView.Renderer{
	private String TAG="VideoGLSurfaceRenderer";
	/**
	 * These are static, so every instance of this renderer shares one stored size and picture
	 * mode.
	 */
	private  static int m_iWidth=0,m_iHeight=0,m_iPictureMode=0;
	private static native void nativeOnSurfaceChanged(int iWidth,int iHeight,int iPictureMode);
    private static native void nativeOnSurfaceCreated();
    private static native void nativeOnDrawFrame();
	@Override
	public void onDrawFrame(GL10 gl) {	
		nativeOnDrawFrame();
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		m_iWidth=width;
		m_iHeight=height;
		Log.d(TAG,"###onSurfaceChanged:"+width+";"+height);
		nativeOnSurfaceChanged(width,height,m_iPictureMode);
		GLES20.glViewport(0,0,width,height);
	}
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        nativeOnSurfaceCreated();
	}
	/**
	 * The new mode reaches native code only on the next onSurfaceChanged call; nothing is sent
	 * from here.
	 */
	public void TestPictureSize(int mode){
		m_iPictureMode=mode;
	}
}
