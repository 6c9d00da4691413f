/*
 * Runs app updates as a started service: onStartCommand either begins a manual check through
 * UpdateCheck on a background thread, or shows an ongoing download notification and starts a
 * DownloadThread. The task resumes a partial zip download with an HTTP Range request and verifies
 * it by MD5. It then extracts the first archive entry, records its path and version in the
 * "config" preferences and opens the package installer. Progress goes both to the notification's
 * RemoteViews and to an ACTION_DOWNLOAD_PROGRESS broadcast. A receiver registered in onCreate
 * turns ACTION_UPDATE_NEW_VERSION broadcasts into a notification that opens MainActivity with the
 * version name.
 */
package com.rensatia.upgrade;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.Syvorix.hdapp.MainActivity;
import com.Syvorix.hdapp.R;
import com.rensatia.upgrade.Utils.UpdateCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpgradeService extends Service {
	
	private static final String TAG = "UpgradeService";
	
	public static final String ACTION_DOWNLOAD_UPDATE = "com.rensatia.update.download";
	
	public static final String ACTION_DOWNLOAD_PROGRESS = "com.rensatia.update.download.progress";
	
	public static final String ACTION_UPDATE_NEW_VERSION = "com.rensatia.update.newversion";
	
	public static final String ACTION_UPDATE_STATUS_CHANGED = "com.rensatia.update.status.changed";
	
	public static final int TYPE_ERROR = 1;
	
	public static final String UPDATE_VERSION_NAME = "version_name";
	
	public static final String UPDATE_VERSION_DESC = "version_desc";
	
	public static final String ACTION_CHECK_UPDATE = "com.rensatia.update.check";
	
	/**
	 * Supplies the download path, URL, MD5, size, name and version that DownloadThread reads; it
	 * is created in onCreate, so it is set before any command is handled.
	 */
	private UpdateCheck mUpdateCheck = null;
	
	/**
	 * Holds "apk_path" and "apk_ver" of the last extracted package, so the next update can delete
	 * the old file.
	 */
	private SharedPreferences m_Last;
	
	private final int NOTIFICATION_UPDATE = 1;
	private final int NOTIFICATION_DOWNLOAD = 2;
	
	/**
	 * Built by showDownloadNotification and updated in onProgressUpdate; onStartCommand shows the
	 * notification before starting the task, so this is set before the first progress update.
	 */
	RemoteViews remoteView;
	@Override
	public void onCreate() {
		super.onCreate();
		// update info 
		IntentFilter intentFilter = new IntentFilter(UpgradeService.ACTION_UPDATE_NEW_VERSION);
		intentFilter.addAction(UpgradeService.ACTION_UPDATE_STATUS_CHANGED);
		// Paired with unregisterReceiver in onDestroy; the two calls must stay balanced.
		registerReceiver(mUpdateReceiver, intentFilter);
		m_Last = getSharedPreferences("config", MODE_PRIVATE);
		
		mUpdateCheck = new UpdateCheck(UpgradeService.this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand action="+intent.getAction());
		// Only these two actions do anything; START_NOT_STICKY means the system does not restart
		// the service with a null intent after killing it.
		if (ACTION_CHECK_UPDATE.equals(intent.getAction())){
			startManualUpdate();
		}else if(ACTION_DOWNLOAD_UPDATE.equals(intent.getAction())){
			showDownloadNotification();
			// The download starts only when UpdateCheck reports enough free space, but the ongoing
			// notification above is posted before this check.
			if(mUpdateCheck.checkFreeSpece()){
				new DownloadThread().execute(0);
			}
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(mUpdateReceiver);
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "mUpdateReceiver action="+intent.getAction());
			if (ACTION_UPDATE_NEW_VERSION.equals(intent.getAction())){
				String strVerName = intent.getStringExtra(UPDATE_VERSION_NAME);
				Intent mIntent = new Intent(UpgradeService.this, MainActivity.class);
				// Passes the announced version name on to MainActivity under the "verName" key.
				mIntent.putExtra("verName", strVerName);
				PendingIntent contentIntent = PendingIntent.getActivity(UpgradeService.this, 0, mIntent, 0);
				showUpgradeNotification(contentIntent);
			} else if(ACTION_UPDATE_STATUS_CHANGED.equals(intent.getAction())){
			}
		}
	};
	
	private void showUpgradeNotification(PendingIntent contentIntent){
		
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		Notification notification=new Notification.Builder(UpgradeService.this)
		.setContentTitle(getString(R.string.app_name))
		.setContentText(getString(R.string.download_new_version))
		.setSmallIcon(R.drawable.logo)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
		.setContentIntent(contentIntent)
		.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE)
		.getNotification();
		
		mNM.notify(NOTIFICATION_UPDATE, notification);
	}
	
	private void showDownloadNotification(){
		
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes the "new version" notification so that only the download progress notification
		// remains.
		mNM.cancel(NOTIFICATION_UPDATE);
		
		remoteView = new RemoteViews(getPackageName(), R.layout.notification);
		remoteView.setTextViewText(R.id.text_per, "0%");
        // A maximum of 100 lets the percentages from onProgressUpdate be used directly as progress
        // values.
        remoteView.setProgressBar(R.id.progress_bar, 100, 0, false);
		Intent mIntent = new Intent(UpgradeService.this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(UpgradeService.this, 0, mIntent, 0);
		
		Notification notification=new Notification.Builder(UpgradeService.this)
		.setSmallIcon(R.drawable.logo)
		.setAutoCancel(false)
		.setOngoing(true)
		.setContent(remoteView)
		.getNotification();
		mNM.notify(NOTIFICATION_DOWNLOAD, notification);
	}
	
	public void startManualUpdate(){
		startManualUpdateThread();
	}
	
	/**
	 * onStartCommand runs on the main thread, so the check is moved to its own thread to keep it
	 * from blocking there.
	 */
	public void startManualUpdateThread(){
		Thread t = new Thread(){
			public void run(){
				mUpdateCheck.checkManualUpdate();
			}
		};
		t.start();
	}
	
    /**
     * Extracts only the first entry of zipFile into location, creating the directory if needed. It
     * returns that entry's path, or null on any failure, including an entry that resolves outside
     * location.
     */
    public String unzip(String zipFile,String location) throws IOException {
    	        int bufferSize = 1024;
    	        byte[] buffer = new byte[bufferSize];
    	        
    	        String outPath = null;
    	        try {
    	                File f = new File(location);
    	                if(!f.isDirectory()) {
    	                        f.mkdirs();
    	                }

    	                //Use ZipInputStream to read the zipped file
    	                ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
    	                try{
    	                        // Only the first entry of the archive is extracted
    	                        ZipEntry ze = null;
    	                        if ((ze = zin.getNextEntry()) != null) {
    	                                outPath = location + "/" + ze.getName();
    	                                Log.d(TAG, "unzip path="+outPath);
    	                                // For location "/data/dl" and an entry "../a.apk", the
    	                                // canonical path is "/data/a.apk", which fails the check;
    	                                // the IOException is caught below and the method returns
    	                                // null.
    	                                if (!isInsideDirectory(f, new File(outPath))) {
    	                                        throw new IOException("Zip entry outside target directory: " + ze.getName());
    	                                }
    								//Given file is a directory
    	                                if (ze.isDirectory()) {
    	                                    File unzipFile = new File(outPath);
    	                                        if(!unzipFile.isDirectory()) {
    	                                            unzipFile.mkdirs();
    	                                        }    
    	                                    } 
    	                                 else {
    	                                         // Opened with append set to false, so an existing
    	                                         // file from an earlier update is overwritten.
    	                                         FileOutputStream fout = new FileOutputStream(outPath, false);
    	                                         try {
    	                                                for (int c = zin.read(buffer); c != -1; c = zin.read(buffer)) {
    	                                                        fout.write(buffer, 0, c);
    	                                                }
    	                                                zin.closeEntry(); 
    	                                                }
    	                                        finally {
    														fout.close();
    	                                        }   
    	                                }
    	                         }
    	                 }
    	                 finally {
    	                                 zin.close();
    	                 }
    	         }
    	         catch(Exception e) {			 
    	        	 Log.e(TAG,"Unzip exception",e);
    	        	 return null;
    	         }
    	        return outPath;
    	 }

    /**
     * Canonical paths resolve ".." segments, so the comparison is made on real locations. Adding
     * the separator keeps "/data/dl2" from counting as inside "/data/dl".
     */
    private static boolean isInsideDirectory(File dir, File target) throws IOException {
        String basePath = dir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }
	
	public void install(Context context, String filePath) {  
		Intent i = new Intent(Intent.ACTION_VIEW);  
		i.setDataAndType(Uri.parse("file://" + filePath),  
				"application/vnd.android.package-archive");  
		// The flag is required to start an activity from a Service context, which is not an
		// Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);  
	}  
	
    
    /**
     * Bytes counted toward the percentage for the current download; it is reset to zero at the
     * start of each doInBackground run.
     */
    long mCurTotalSize=0;
    private final int DOWNLOAD_SUCCESS = 0 ,DOWNLOAD_FAIL=-1;
    private Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		
			default:
				break;
			}
    	};
	};
    
    class DownloadThread  extends AsyncTask<Integer, Integer, Integer>{

    	@Override
    	protected Integer doInBackground(Integer... params) {
    		int retVal=0;
    		try {
    			String path = mUpdateCheck.getDownloadPath()+"/"+mUpdateCheck.getApkName()+".zip";
    			String urlToDownload = mUpdateCheck.getDownlaodUrl();
    			String mMd5=mUpdateCheck.getMD5();
    			long size = mUpdateCheck.getApkSize();
    			Log.d(TAG, "path="+path);
    			Log.d(TAG, "url="+urlToDownload);
    			Log.d(TAG, "md5="+mMd5);
    			File file = new File(path);
    			long mCurSize=0;
    			// An existing file is treated as a partial earlier download, and its available()
    			// count is taken as the bytes already received.
    			if (file.exists()) {
    				FileInputStream fis = new FileInputStream(file);
    				mCurSize = fis.available();
    				fis.close();
    				mCurTotalSize=0;
    			}else{
    				file.createNewFile();
    				mCurTotalSize=0;
    			}
    			// A reported size of zero returns success at once, skipping the MD5 check,
    			// extraction and installation.
    			if (size == 0) {
    				return DOWNLOAD_SUCCESS;
    			}else if (mCurSize != size) {
    				Log.d(TAG, "start download");
    				mCurTotalSize+=mCurSize;
    				// For example, 500 bytes on disk out of 2000 gives 500*100/2000 = 25, shown
    				// before any new bytes arrive.
    				int per=(int)(mCurTotalSize*100/size);
    				publishProgress(per);
    				URL url = new URL(urlToDownload);
    				HttpURLConnection c = (HttpURLConnection) url.openConnection();
    				c.setRequestProperty("User-Agent", "Android");
    				// Asks the server to send only the bytes from offset mCurSize onward, for
    				// example "bytes=500-", so the download continues where the file ends.
    				String sProperty="bytes=" + mCurSize + "-";
    				c.setRequestProperty("RANGE",sProperty);
    				c.setConnectTimeout(20000);
    				c.setReadTimeout(20000);
    				try (InputStream is = c.getInputStream();
    						FileOutputStream fileOutputStream=new FileOutputStream(file, true)) {
    					byte[] buf=new byte[8192];
    					int ch = 0;
    					if (is != null) {
    						while ((ch = is.read(buf)) != -1) {
    							fileOutputStream.write(buf, 0 ,ch);
    							fileOutputStream.flush();
    							// Each chunk is synced to storage before it is counted, so a later
    							// resume reads a file length that matches the bytes actually kept.
    							fileOutputStream.getFD().sync();
    							mCurSize+=ch;
    							mCurTotalSize+=ch;
    							int value=(int)(mCurTotalSize*100/size);
    							// Progress is published only when the integer percentage changes,
    							// which limits notification rebuilds to about 100 per download.
    							if(per!=value){
    								per=value;
    								publishProgress(per);
    							}
    						}
    					}
    					fileOutputStream.flush();
    				} finally {
    					c.disconnect();
    				}
    				Log.d(TAG, "Download success");
    				int value=(int)(mCurTotalSize*100/size);
    				publishProgress(value);
    			}
    			Log.d(TAG, "start check md5");
    			// On a mismatch the zip is deleted, so the next attempt downloads it again from
    			// zero instead of resuming corrupt data.
    			if (!mUpdateCheck.checkMD5(file.getAbsolutePath(), mMd5)) {
    				Log.d(TAG, "check md5 fail");
    				mCurTotalSize=0;
    				file.delete();
    				return DOWNLOAD_FAIL;
    			}
    			// Removes the package file recorded by the previous successful update before the
    			// new one is extracted.
    			String strOldApk = m_Last.getString("apk_path", "");
    			if(strOldApk!=null||!strOldApk.isEmpty()){
    				 File tmpfile=new File(strOldApk);
    				 if(tmpfile.isFile()){
    					 tmpfile.delete();
    				 }
    			}
    			Log.d(TAG, "check md5 success");
    			String unzipPath = unzip(path, mUpdateCheck.getDownloadPath());
    			if (unzipPath == null) {
    				return DOWNLOAD_FAIL;
    			}
    			Log.d(TAG, "unzip success");
    			
    			
    			// The zip is deleted only after a successful extraction. The preferences then
    			// record the new package so that it can be found and removed on the next update.
    			file.delete();
    			SharedPreferences.Editor edit = m_Last.edit();
    			edit.putString("apk_path", unzipPath);
    			edit.putLong("apk_ver", mUpdateCheck.getApkVer());
    			// commit writes synchronously, so the record is stored before the installer is
    			// launched.
    			edit.commit();
    			install(UpgradeService.this, unzipPath);
    			
    		} catch (Exception e) {
    			Log.d(TAG, "Download thread exception :" + e.toString());
    			retVal =  DOWNLOAD_FAIL;
    		}
    		return retVal;
    		
    	}
    	@Override
    	protected void onPostExecute(Integer result) {
    		super.onPostExecute(result);
    		
    		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    		if(result==DOWNLOAD_FAIL){
    			Intent mIntent = new Intent(UpgradeService.this, MainActivity.class);
    			PendingIntent contentIntent = PendingIntent.getActivity(UpgradeService.this, 0, mIntent, 0);

				Notification notification = new Notification.Builder(UpgradeService.this)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(getString(R.string.downlaod_failed))
						.setSmallIcon(R.drawable.logo)
						.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
						.setContentIntent(contentIntent)
						.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE)
						.getNotification();
    			mNM.notify(NOTIFICATION_UPDATE, notification);
    			// tells the upgrade page, so its button can start another download
    			Intent status = new Intent(ACTION_UPDATE_STATUS_CHANGED);
    			status.putExtra("type", TYPE_ERROR);
    			status.putExtra("msg", getString(R.string.downlaod_failed));
    			sendBroadcast(status);
    		}
    		if(result==DOWNLOAD_SUCCESS){
    			mNM.cancel(NOTIFICATION_DOWNLOAD);
    		}
    	}
    	@Override
    	protected void onProgressUpdate(Integer... values) {
    		super.onProgressUpdate(values);
    		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    		Log.d (TAG,"updateNotify per="+values[0]);
    		String strPer=values[0].toString()+"%";
    		remoteView.setTextViewText(R.id.text_per, strPer);
			remoteView.setProgressBar(R.id.progress_bar, 100, values[0], false);
    		Notification notification= new Notification.Builder(UpgradeService.this)
			.setSmallIcon(R.drawable.logo)
			.setAutoCancel(false)
			.setOngoing(true)
			.setContent(remoteView)
			.setNumber(values[0])
			.getNotification();
    		mNM.notify(NOTIFICATION_DOWNLOAD, notification);
    		Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS);
    		intent.putExtra("value", values[0].intValue());
    		sendBroadcast(intent);
    	}
    }
}
