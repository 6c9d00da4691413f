package com.rensatia.dvbcodec.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

/**
 * Video view: the DVBCodec library decodes the stream it reads from the pipe that ChangeChannel
 * opens, and VideoGLSurfaceRenderer draws the pictures.
 */
public class VideoGLSurfaceView extends GLSurfaceView {
	private VideoGLSurfaceRenderer mRenderer;
	private OnSizeEventListener mOnSizeEventListener;
	/**
	 * The handler is bound to the main looper, so the listener runs on the UI thread whichever
	 * thread the decoder calls from.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnSizeEventListener {
		void onSize(int w, int h, int nPicNum, int nPicDen);
	}

	public VideoGLSurfaceView(Context context) {
		this(context, null);
	}

	public VideoGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The GLES 2 context must be requested before setRenderer, because GLSurfaceView refuses
		// it afterwards.
		setEGLContextClientVersion(2);
		mRenderer = new VideoGLSurfaceRenderer();
		setRenderer(mRenderer);
	}

	public void TestPictureSize(int mode) {
		mRenderer.TestPictureSize(mode);
	}

	public void setEventListener(OnSizeEventListener l) {
		mOnSizeEventListener = l;
	}

	/**
	 * 1 opens the decoder's input pipe and returns its write end for the tuner; 0 closes it.
	 */
	public static native int ChangeChannel(int start, VideoGLSurfaceView view);

	/** Called by the decoder, on its own thread, when it finds the picture size of the stream. */
	private void onPictureSize(final int w, final int h, final int nPicNum, final int nPicDen) {
		// Posting keeps the decoder thread from touching views. The listener gets the sizes in the
		// order they were reported.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the post runs. Clearing it before then drops that
				// size.
				if (mOnSizeEventListener != null) {
					mOnSizeEventListener.onSize(w, h, nPicNum, nPicDen);
				}
			}
		});
	}
}
