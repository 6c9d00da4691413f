/*
 * Checks a remote JSON manifest for a newer build of this app and exposes the manifest's details
 * to the download side. checkManualUpdate drives the flow: it tests connectivity, fetches the
 * manifest through getUpdataInfo and getContent, and compares the manifest's version code with the
 * installed one. It then either installs a previously saved APK or announces the new version, with
 * progress text sent out as status broadcasts. The fetched record is kept in mInfo, so checkMemory
 * and the getters for name, URL, size, MD5 and version rely on a successful checkManualUpdate
 * having run first. The private "config" preferences may override the manifest URL and record an
 * earlier download's version and path.
 */
package com.rensatia.upgrade.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.Syvorix.hdapp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateCheck {
	
	/**
	 * Log tag shared by most log calls here.
	 */
	public final static String TAG="PadTVUpdateCheck";

    /**
     * Default manifest location, used when the preferences hold no "update_url" entry.
     */
    final public String UPDATE_URL="https://www.update-host.example/down-eng/upgrade/padtv/update.txt";
    /**
     * Manifest entries whose appname differs from this value are ignored by getContent and
     * getUpdataInfo.
     */
    final public String APP_NAME="padtv";
    /**
     * JSON keys read from each manifest entry.
     */
    final public String UPDATE_APPNAME="appname";
    final public String UPDATE_APKNAME="apkname";
    final public String UPDATE_VERNAME="verName";
    final public String UPDATE_VERCODE="verCode";
    final public String UPDATE_SIZE="size";
    final public String UPDATE_DOWNLOAD="downloadUrl";
    final public String UPDATE_MD5="md5";
    final public String UPDATE_DESC="desc";
    /**
     * Parsed manifest entry from the last check; null until checkManualUpdate gets a matching
     * entry, and overwritten, possibly with null, on each later check.
     */
    private UpdataInfo mInfo=null;
    private Context mContext;
    
    /**
     * Read here for "update_url", "apk_ver" and "apk_path".
     */
    private SharedPreferences m_Last;
    
    public UpdateCheck(Context context)
    {
    	mContext=context;
    
    	m_Last = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);

    }
    
    /**
     * Returns true as soon as any network reported by getAllNetworkInfo is in the CONNECTED state;
     * a null array or no connected entry yields false.
     */
    boolean checkNetwordConnected()
    {
    	boolean bNetworkOk = false;

        ConnectivityManager conManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkinfo =conManager.getAllNetworkInfo();

        if (networkinfo != null)
        {
            for(int i=0;i<networkinfo.length;i++)
            {
                if(networkinfo[i].getState()==NetworkInfo.State.CONNECTED)
                {
                    bNetworkOk=true;
                    break;
                }
            }
        }

        return bNetworkOk;
        
    }
    /**
     * Returns true when an update was found and either announced or installed. Example: manifest
     * verCode "12" against installed 10 is newer; if "apk_ver" is also 12 and the file at
     * "apk_path" exists, that file is installed and no new-version broadcast is sent. If the saved
     * file is missing, it falls through to the announcement.
     */
    public boolean checkManualUpdate()
    {
    	String strMsg;
    	boolean bNewVer=false;
    	// Without a connection, reports no_network and returns false before any request is made.
    	if (!checkNetwordConnected())
        {
            strMsg = mContext.getString(R.string.no_network);
            sendBroadcast(1,strMsg);
      	  
      	  return bNewVer;
        }
    	
    	strMsg = mContext.getString(R.string.connecting_service);
        sendBroadcast(1,strMsg);
  	  
        try {
            // The preference value wins over the default, so the manifest location can change
            // without a rebuild.
            mInfo = getUpdataInfo(m_Last.getString("update_url", UPDATE_URL));
            if(mInfo==null)
            {
                strMsg = mContext.getString(R.string.connect_service_fail);
                sendBroadcast(1,strMsg);
      	 	
            }
            else
            {
            	// verCode arrives as a string; a non-numeric value throws NumberFormatException,
            	// which the last catch reports as connect_service_fail.
            	int verCode=Integer.parseInt(mInfo.getVerCode());
            	Log.d(TAG,"verCode=" + verCode);
            	if (verCode > getAppVersionCode(mContext))
            	{
            		// Version of an APK saved by an earlier download; 0 when none was recorded,
            		// which never equals a positive verCode.
            		long oldApkver = m_Last.getLong("apk_ver", 0);
            		Log.d(TAG, "oldApkver="+oldApkver);
        			if(verCode==oldApkver)
        			{
        				String strOldApk = m_Last.getString("apk_path", "");
        				Log.d(TAG, "strOldApk="+strOldApk);
        				
        				if (new File(strOldApk).exists())
						{
							Log.d(TAG, "Install ....  "+strOldApk);
							
							install(mContext, strOldApk);
							return true;
						}
        				
        			}
        			
            		strMsg = mContext.getString(R.string.new_version);
                    sendBroadcast(1,strMsg);
                    
                    // Second broadcast carrying the version name and description, separate from
                    // the status message.
                    Intent intent = new Intent("com.rensatia.update.newversion");
                    intent.putExtra("version_name", mInfo.getVerName());
                    intent.putExtra("version_desc", mInfo.getDescription());
                    mContext.sendBroadcast(intent);
                    bNewVer=true;
              	 
            	}
            	else
            	{
            		strMsg = mContext.getString(R.string.old_version);
                    sendBroadcast(1,strMsg);
            	}
            	              
            }
            
      	  

        } catch (MalformedURLException e) {
      	  // These two branches only print the trace; only the generic branch below also broadcasts
      	  // connect_service_fail.
      	  e.printStackTrace();
        } catch (IOException e) {
      	  e.printStackTrace();
        }
        catch (Exception e) {
      	  e.printStackTrace();
      	  sendBroadcast(1,mContext.getString(R.string.connect_service_fail));
        }
        
    	return bNewVer;
    }
    
    /**
     * Builds an UpdataInfo from the first manifest entry whose appname matches. Any exception from
     * the request or from a missing or mistyped key is logged and swallowed, so callers get null
     * instead of an exception, just as when nothing matches.
     */
    public UpdataInfo getUpdataInfo(String updateUrl) throws Exception 
    {
        UpdataInfo info =new UpdataInfo();
        
        try {
    		JSONObject jsonObject=getContent(updateUrl);
    		if(jsonObject==null)
    		{
    			return null;
    		}
    		else
    		{
    			String strAppName=jsonObject.getString(UPDATE_APPNAME);
    			// getContent already filters on appname; the check is repeated on the returned
    			// object.
    			if(strAppName.equals(APP_NAME))
    			{
    				info.setVerCode(jsonObject.getString(UPDATE_VERCODE));
    				info.setVerName(jsonObject.getString(UPDATE_VERNAME));
    				info.setSize(jsonObject.getLong(UPDATE_SIZE));
    				info.setApkName(jsonObject.getString(UPDATE_APKNAME));
    				info.setDownloadUrl(jsonObject.getString(UPDATE_DOWNLOAD));
    				info.setMd5(jsonObject.getString(UPDATE_MD5));
    				info.setDescription(jsonObject.getString(UPDATE_DESC));
    				
    				return info;
    			}
    			else
    			{
    				return null;
    			}
    		}
    		
        }
        catch (Exception e) {
        	Log.d(TAG, "getUpdataInfo exception="+e.toString());
        }
        
        return null;
    }
    
    /**
     * Fetches the URL with a 3-second connect timeout and a 5-second read timeout, then reads the
     * body line by line, parsing each line as a JSON array. Example: a line holding two objects
     * whose appname values are some other name and then APP_NAME yields the second object. Returns
     * null when no line matches or the response has no entity; a line that is not a JSON array
     * throws.
     */
    public JSONObject getContent(String url) throws Exception 
    {
		
    	String lineString=null;
		
    	HttpClient client = new DefaultHttpClient();
 	    HttpParams httpParameters = client.getParams();
 	    HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
 	    HttpConnectionParams.setSoTimeout(httpParameters, 5000);
 	    HttpGet get = new HttpGet(url);
 	    HttpResponse response = client.execute(get);
 	    
    	BufferedReader reader = null;
        HttpEntity responseEntity = response.getEntity();
        
        try {
            if(responseEntity!=null)
            {
            	Log.d(TAG, "getContent");
            	// Body decoded as UTF-8 through an 8 KB buffer.
            	reader = new BufferedReader(new InputStreamReader(responseEntity.getContent(), "UTF-8"), 8192);
            	while ( (lineString = reader.readLine()) != null)
     		    {
                    JSONArray jsonArray = new JSONArray(lineString);
                    for (int i = 0; i < jsonArray.length(); i++) 
                    {
                    	JSONObject jsonObject=jsonArray.getJSONObject(i);
                    	if(jsonObject!=null)
                    	{
                    		// getString throws when an entry lacks appname, which aborts the whole
                    		// fetch rather than skipping that entry.
                    		String strAppName=jsonObject.getString(UPDATE_APPNAME);
                    		if(strAppName.equals(APP_NAME))
                    		{
                    			return jsonObject;
                    		}
                    	}
                    }
     		    }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            // Runs on every exit, including the early return of a match, so the client's
            // connections are released.
            client.getConnectionManager().shutdown();
        }
        
        return null;
    }
    
    /**
     * Reads versionCode of the running package; returns 0 if the lookup fails or the code is not
     * positive, which makes any positive manifest version count as newer.
     */
    public int getAppVersionCode(Context context) { 
        int versionCode = 0; 
        
        try { 
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0); 
            versionCode = pi.versionCode; 
            if (versionCode <= 0) { 
                return 0;
            } 
        } 
        catch (Exception e) { 
            Log.e("VersionInfo", "Exception", e); 
        } 
        Log.d(TAG, "getAppVersionCode >>" + versionCode);
        return versionCode; 
    } 
    
    /**
     * Broadcasts no_free_space_msg and returns false when checkMemory finds too little room.
     */
    public boolean checkFreeSpece()
    {
    	String str;
    	if (!checkMemory())
        {
        	str = mContext.getString(R.string.no_free_space_msg);
        	sendBroadcast(1,str);
        	
        	return false;
        }
        
        return true;    
    }
    
    /**
     * Compares available bytes on external storage with the manifest size, so it needs mInfo from
     * a successful check. Example: 1000 available blocks of 4096 bytes give 4,096,000 bytes,
     * enough for a 3,000,000-byte APK; equal sizes count as too little.
     */
    public boolean checkMemory() 
    {
        File path = Environment.getExternalStorageDirectory();
        Log.d(TAG, "path=" + path.getPath());
        
        StatFs stat = new StatFs(path.getPath());
        long nBlocSize = stat.getBlockSize();
        long nAvailaBlock = stat.getAvailableBlocks();
        
        
        // Both factors are long, so the product of large block counts does not overflow int.
        long free_size=nAvailaBlock*nBlocSize;
        
        Log.d(TAG, "checkMemory free=" + free_size + ",size=" + mInfo.getSize());
        
        if (free_size > mInfo.getSize()) 
        {
             return true;
        }
        return false;
    }
    
    /**
     * Compares the digest from md5sum with the expected value ignoring case, so upper- and
     * lower-case hex both match; a null digest counts as a mismatch.
     */
    public boolean checkMD5(String file,String md5)
    {
        boolean bMd5Ok=true;
        
        MD5 mMD5=new MD5();
        
        String md5_str = mMD5.md5sum(file);
        if(md5_str==null)
        {
            bMd5Ok=false;
            Log.e(TAG, "get download file md5 string error!");
        }
        else
        {
            Log.d(TAG, "file md5:"+md5_str + " and url md5:"+md5);
            if(!md5_str.equalsIgnoreCase(md5))
            {
                bMd5Ok=false;
                Log.e(TAG, "the download file md5 string is not equal string from network!");
            }
        }
        
        return bMd5Ok;
    }
    
    /**
     * This getter and the three after getDownloadPath read mInfo and need a prior successful
     * checkManualUpdate.
     */
    public String getApkName()
    {
    	return mInfo.getApkName();
    }
    
    /**
     * Downloads are placed at the root of external storage.
     */
    public String getDownloadPath()
    {
    	File path = Environment.getExternalStorageDirectory();
    	
    	return path.getPath();
    }
    
    public String getDownlaodUrl()
    {
    	return mInfo.getDownloadUrl();
    }
    
    public String getMD5()
    {
    	return mInfo.getMd5();
    }
    
    public long getApkSize()
    {
    	return mInfo.getSize();
    }
    
    /**
     * Parses the manifest verCode as int and widens it to long, the type stored under "apk_ver".
     */
    public long getApkVer()
    {
    	return Integer.parseInt(mInfo.getVerCode());
    }
    
    /**
     * Every call site in this class passes type 1.
     */
    private void sendBroadcast(int type,String msg)
    {
        Intent intent = new Intent("com.rensatia.update.status.changed");
        intent.putExtra("type", type);
        intent.putExtra("msg", msg);
        mContext.sendBroadcast(intent);
    }
    
    //安装应用的流程
	public void install(Context context, String filePath) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + filePath),
				"application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
    
}
