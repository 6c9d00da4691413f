/*
 * Captures the current screen to a PNG file and then opens a share panel that uses that file as
 * its image. showShare drives the flow: takeScreenShot either reads the frame from the video GL
 * surface on its render thread or grabs the window's drawing cache, and saveCurrentImag writes the
 * bitmap. initShare then fills one reused OnekeyShare instance with text, links and the image path
 * before it is shown. getInShareFacade hands out a single lazily created instance, and
 * getImageSavePath and getSDPath give callers a path to pass in, on external storage when it is
 * mounted.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLException;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.Syvorix.hdapp.R;
import com.rensatia.dvbcodec.ui.VideoGLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class ShareFacade {
	static ShareFacade shareFacade;
	/**
	 * Created on the first initShare call and reused by each later share.
	 */
	OnekeyShare oks;
	
	/**
	 * Double-checked creation: the unlocked test skips the lock once the instance exists, and the
	 * second test inside the lock stops two threads that both saw null from each creating one.
	 */
	public static ShareFacade getInShareFacade() {
		if (shareFacade == null){
			synchronized (ShareFacade.class) {
	    		if (shareFacade == null) {
					shareFacade = new ShareFacade();
	    		}
	    	}
		}
		
		return shareFacade;
	}
	
	private void takeScreenShot(final Activity activity, final String imgePath,VideoGLSurfaceView mVideoGLSurfaceView, boolean isVideoPlaying) {
		if(OnekeyShare.debug){
			Log.e("Share","mainActivity takeScreenShot");
		}
		
		WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();        
        // The screen size in pixels sets the area read back from the GL surface, starting at its
        // bottom-left corner.
        final int width = display.getWidth();
        final int height = display.getHeight();
        if(OnekeyShare.debug){
        	Log.e("Share","mainActivity takeScreenShot mVideoGLSurfaceViewIsPlaying"+isVideoPlaying);
        }
        if(isVideoPlaying){
        	// glReadPixels needs the current GL context, so the read runs on the surface's render
        	// thread through queueEvent and the save is posted back to the UI thread; this branch
        	// returns before the file is written.
        	mVideoGLSurfaceView.queueEvent(new Runnable() {			
    			@Override
    			public void run() {
    				EGL10 egl = (EGL10) EGLContext.getEGL();
    				GL10 gl = (GL10)egl.eglGetCurrentContext().getGL();
    				final Bitmap snapshotBitmap = createBitmapFromGLSurface(0, 0, width, height, gl);					
    				activity.runOnUiThread(new Runnable() {						
    					@Override
    					public void run() {
    	    				saveCurrentImag(snapshotBitmap, imgePath);
    					}
    				});
    			}
    		});
        }else{
			// With no video playing, the window's drawing cache holds the whole screen, so it is
			// saved directly on the calling thread.
			View decorview = activity.getWindow().getDecorView();
			decorview.setDrawingCacheEnabled(true);
			final Bitmap snapshotBitmap = decorview.getDrawingCache();
			saveCurrentImag(snapshotBitmap, imgePath);
        }
	}	
	
	private Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl) 
	{
		if(OnekeyShare.debug){
			Log.e("Share","mainActivity createBitmapFromGLSurface");
		}
	    // Two w*h arrays: the raw rows as read, and the converted, flipped result.
	    int bitmapBuffer[] = new int[w * h];
	    int bitmapSource[] = new int[w * h];
	    IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
	    intBuffer.position(0);
	    try 
	    {
	    	Bitmap inBitmap = null;
	    	boolean createNewBitmap = false;
	        // Fills the int buffer with RGBA bytes, one int per pixel.
	        gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
	 
	        // swap red and blue channels and flip the rows vertically
	        for (int offset1 = 0, offset2 = (h - 1) * w; offset1 < h; offset1++, offset2 -= w) {
	            // GL rows start at the bottom, so source row offset1 is written at row
	            // h-1-offset1; with h=3, row 0 lands in row 2.
	            for (int i = 0; i < w; i++) {
	                int texturePixel = bitmapBuffer[offset1 * w + i];
	                // Exchanges bits 0-7 with bits 16-23 and keeps bits 8-15 and 24-31: 0x11223344
	                // gives blue 0x22, red 0x00440000 and kept 0x11003300, so pixel 0x11443322,
	                // the ARGB int that createBitmap expects.
	                int blue = (texturePixel >> 16) & 0xff;
	                int red = (texturePixel << 16) & 0x00ff0000;
	                int pixel = (texturePixel & 0xff00ff00) | red | blue;
	                bitmapSource[offset2 + i] = pixel;
	            }
	        }
	 
	        if (!createNewBitmap) {
	            if (inBitmap == null || !inBitmap.isMutable() ||
	                    inBitmap.getWidth() != w || inBitmap.getHeight() != h) {
	                inBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	            }
	        }
	 
	        inBitmap.copyPixelsFromBuffer(intBuffer);
	        // The returned bitmap is built from the converted array; on a GLException null is
	        // returned instead.
	        Bitmap bitmap = Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
	        return bitmap;
	    } catch (GLException e) {
	        Log.e("Share", "createBitmapFromGLSurface: " + e.getMessage(), e);
	        return null;
	    }
	}
	
	private void saveCurrentImag(Bitmap bitmap, String filepath){
		if(OnekeyShare.debug){
			Log.e("Share","mainActivity saveCurrentImag");
		}
		
		try
		{
			if(OnekeyShare.debug){
				Log.e("Share","GetandSaveCurrentImage bitmap"+bitmap);
			}

			// Creates missing parent directories and the file before opening it; any failure here
			// or while compressing, including a null bitmap, is caught below and only printed.
			File file = new File(filepath);
			File parentFile = file.getParentFile();
			if(!parentFile.exists()){
				parentFile.mkdirs();
			}
			if(!file.exists()){
				file.createNewFile();
			}
			
			// try-with-resources closes the stream even when compress throws.
			try (FileOutputStream fos = new FileOutputStream(file))
			{
				int compressTime = 0;
				if(OnekeyShare.debug){
					// Truncating to int can wrap, but the later int subtraction wraps the same
					// way, so the elapsed time stays correct for spans under about 24 days.
					compressTime =(int)System.currentTimeMillis();
				}
				// PNG is lossless, so the quality value 90 is ignored.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
				if(OnekeyShare.debug){
					compressTime =(int)System.currentTimeMillis() - compressTime;
					Log.e("Share","OnekeyShare--GetandSaveCurrent ImagecompressTime:" + compressTime);
				}
				fos.flush();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the full path of a fixed PNG file name when that file exists or could be created,
	 * and otherwise only the directory path.
	 */
	public String getImageSavePath(Activity activity) 
	{
		if(OnekeyShare.debug){
			Log.e("Share","mainActivity getFileSavePath");
		}
		File filePathParent = new File(getSDPath(activity));
		String imgSavePath = filePathParent.getAbsolutePath();
		String filepath = imgSavePath+"/NetTV.png";

		if (!filePathParent.exists())
		{
			filePathParent.mkdirs();
		}
		File file = new File(filepath);
		if(file.exists())
		{
			imgSavePath = filepath;	
		}
		else
	    {
			boolean isSuccess = true;
			try {
				file.createNewFile();
			} catch (IOException e) {
				isSuccess = false;
			}
			if(isSuccess)
			{
				imgSavePath = filepath;
			}
	    }
		return imgSavePath;
	}
	
	/**
	 * If external storage is not mounted, the app's own files directory is used instead.
	 */
	public String getSDPath(Activity activity){ 
		if(OnekeyShare.debug){
			Log.e("Share","mainActivity getSDPath");
		}
		File sdDir = activity.getFilesDir(); 
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 
		if(sdCardExist){                               
			sdDir = Environment.getExternalStorageDirectory();//获取跟目录 
		} 		
		return sdDir.getAbsolutePath();   
    }
	
	/**
	 * All share content comes from string resources except the image path, and the image URL is
	 * set empty.
	 */
	private void initShare(Activity activity, String fname, boolean isDialogMode, String imgePath) {
		if(OnekeyShare.debug){
			Log.e("Share","mainActivity initShare");
		}
		if(oks == null){
			oks = new OnekeyShare();
		}
		if(!isDialogMode){// setSilent：false 显示编辑页；true 隐藏
			oks.setSilent(true);
		}else{
			oks.setSilent(false);
		}				
		// With a null fname no platform is set here.
		if (fname != null) {
			oks.setPlatform(fname);
		}
		
		// 令编辑页面显示为Dialog模式
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.setDialogMode();
		
		// 在自动授权时可以禁用SSO方式
		oks.disableSSOWhenAuthorize();		
		// title标题
		oks.setTitle(activity.getString(R.string.share_title));
		
		// titleUrl是标题的网络链接
		oks.setTitleUrl(activity.getString(R.string.share_title_url));
		
		// text是分享文本
		oks.setText(activity.getString(R.string.share_text));
		
		// imagePath是图片的本地路径
		oks.setImagePath(imgePath);

		// imageUrl是图片的网络路径
		oks.setImageUrl("");
		
		// url是分享的链接
		oks.setUrl(activity.getString(R.string.share_url));
		
		// comment是我对这条分享的评论
		oks.setComment(activity.getString(R.string.share_comment));
		
		// site是分享此内容的网站名称
		oks.setSite(activity.getString(R.string.share_site));
		
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(activity.getString(R.string.share_site_url));
	}
	
	/**
	 * The screenshot is taken before the share settings, and initShare must run before show
	 * because it creates oks on first use; imgePath serves both as the save target and as the
	 * shared image.
	 */
	public void showShare(Activity activity, String platformToShare,boolean showContentEdit, String imgePath, VideoGLSurfaceView mVideoGLSurfaceView, boolean isPlaying) {
		if(OnekeyShare.debug){
			Log.e("Share","OnekeyShare--MainActivity showShare" + imgePath);
		}
		takeScreenShot(activity, imgePath, mVideoGLSurfaceView, isPlaying);
		initShare(activity, platformToShare, showContentEdit, imgePath);
		oks.show(activity);
	}
}
