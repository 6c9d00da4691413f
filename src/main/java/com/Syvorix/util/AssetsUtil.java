/*
 * Copies a bundled asset file to a directory on storage and parses the same asset into country and
 * frequency lists. It also builds a settings list from resource arrays and a fixed table of rating
 * flags. The constructor allocates four lists, each init method fills one of them, and the getters
 * hand back those same list objects. A caller therefore sees the data only after the matching init
 * method has run, and sees any later changes to it.
 */
package com.Syvorix.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.util.Log;

import com.Syvorix.hdapp.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class AssetsUtil {
    private static final String TAG = "AssetsUtil";
    private Context mContext;
    /**
     * Default directory, always replaced by the constructor's dir argument.
     */
    private String strDir = "/storage/sdcard0";
    
    /**
     * Name of the asset that is read, also used as the file name of the copy written into strDir.
     */
    private final String strFileName = "Genia_country_list";
    private ArrayList<HashMap<String, Object>> mCountryList;
    private ArrayList<HashMap<String, Object>> mFreqList;
    private ArrayList<HashMap<String, Object>> mSettingList;
    private ArrayList<Integer> mPGList;
    
    public AssetsUtil(Context context, String dir) {
        mContext = context;
        strDir = dir;
        mCountryList = new ArrayList<HashMap<String, Object>>();
        mFreqList = new ArrayList<HashMap<String, Object>>();
        mSettingList = new ArrayList<HashMap<String, Object>>();
        mPGList = new ArrayList<Integer>();
    }
    
    /**
     * Writes the asset to strDir under its own name, overwriting any existing file. Both streams
     * are closed by try-with-resources, and any failure is only logged.
     */
    public void initAssetsResource() {

        AssetManager assetManager = mContext.getAssets();

        File file = new File(strDir, strFileName);
        try (BufferedOutputStream outputStream = new BufferedOutputStream(
                    new FileOutputStream(file), 128 * 1024);
                BufferedInputStream inputStream = new BufferedInputStream(
                    assetManager.open(strFileName, AssetManager.ACCESS_BUFFER),
                    128 * 1024)) {

            byte[] buffer = new byte[1024];

            // read returns -1 at end of stream, and the last chunk may be partial. For a 2500-byte
            // asset the writes are 1024, 1024 and 452 bytes.
            while (true) {
                int readCount = inputStream.read(buffer);

                if (readCount == -1) {
                    break;
                }
                outputStream.write(buffer, 0, readCount);
            }

        } catch (Exception e) {

            Log.e(TAG, "Error! Install failed.");
            Log.e(TAG, e.getMessage());
        }

    }
    
    /**
     * Parses the asset line by line, where "[Country]" and "[DVBn]" headers switch the mode that
     * later lines are read in. The flag for a country comes from the same position in
     * country_id_array as its name in country_name_array, so the two resource arrays are paired by
     * index.
     */
    public void initCountryList()
    {
    	// Clearing first keeps repeated calls from duplicating entries.
    	if (mCountryList.size() > 0) {
			mCountryList.clear();
		}
    	if (mFreqList.size() > 0) {
    		mFreqList.clear();
		}
    	
    	String[] countryNameList = mContext.getResources().getStringArray(R.array.country_name_array);
    	TypedArray flags = mContext.getResources().obtainTypedArray(R.array.country_id_array);
        int[] countryIDList = new int[flags.length()];
        for (int i=0; i<flags.length(); i++){
        	// getResourceId gives 0 for entries that are not resource references.
        	countryIDList[i] = flags.getResourceId(i, 0);
        }
        flags.recycle();
    	
    	AssetManager assetManager = mContext.getAssets();
    	
    	try
    	{
    		InputStream is = assetManager.open(strFileName, AssetManager.ACCESS_BUFFER);
    		BufferedReader br = new BufferedReader(new InputStreamReader(is));
    		String strLine;
    		boolean isCountry = false;
    		String[] countries;
    		boolean isDVB = false;
    		ArrayList<HashMap<String, Object>> freqList = null;
    		while(null != (strLine = br.readLine()))
    		{
    			// Skips comment lines, empty lines and any line with a leading space.
    			if(strLine.startsWith("#") || strLine.equals("") || strLine.startsWith(" "))
    				continue;
    			
    			if (strLine.equals("[Country]")) {
    				isCountry = true;
    				continue;
				}
    			
    			// Section header of the form "[DVB<index>]" starts a new frequency list
    			if (strLine.startsWith("[DVB")) {
    				isCountry = false;
    				isDVB = true;
    				freqList = new ArrayList<HashMap<String,Object>>();
					HashMap<String, Object> list = new HashMap<String, Object>();
					Log.d(TAG, "freqList>>>" + Integer.valueOf(strLine.substring(4, strLine.length()-1)));
					// The substring strips "[DVB" and "]", so "[DVB3]" gives 3. A header with a
					// non-numeric index throws and ends the whole parse in the catch below, and
					// the lists keep only what was added before it.
					list.put("freq_index", Integer.valueOf(strLine.substring(4, strLine.length()-1)));
					if (freqList != null) {
						if (list != null) {
							// The new freqList goes into the map while still empty, and the
							// frequency lines that follow fill the same object.
							list.put("freq_list", freqList);
							mFreqList.add(list);
						}
					}
    				continue;
				}
    			
    			if(isCountry)
    			{
    				// Searches the known names in order and keeps the first match, so a line whose
    				// name is not in the array adds nothing.
    				for(int i=0; i<countryNameList.length; i++)
    				{
    					String strCountry = countryNameList[i];
    					
	    				countries = strLine.split(";"); 
	    				if(countries.length >= 2 && strCountry.equals(countries[0]))
	    				{
	    					HashMap<String, Object> country = new HashMap<String, Object>();
	    					country.put("country_name", countries[0]);
	    		    		// A non-numeric second field throws and ends the parse.
	    		    		country.put("country_index", Integer.valueOf(countries[1]));
	    		    		country.put("country_flag", countryIDList[i]);
	    		    		mCountryList.add(country);
	    		    		Log.d(TAG, "countries>>" + Integer.valueOf(countries[1]));
	    		    		break;
	    				}
    				}
    			}
    			else if(isDVB)
    			{
    				// At least three fields are needed, but only the first is kept, so "100;2;3"
    				// stores freq_item 100.
    				String[] arrayDVB = strLine.split(";");
    				if (arrayDVB.length >= 3) {
						if (freqList != null) {
							HashMap<String, Object> list = new HashMap<String, Object>();
							list.put("freq_item", Integer.valueOf(arrayDVB[0]));
							freqList.add(list);
						}
    				}
    			}
    		}
    		
    		is.close();
    	}
    	catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
    
    /**
     * The ATSC arrays are chosen only when isATSC is 1, and any other value picks the default
     * arrays. Names and icons are paired by position.
     */
    public void initSettingList(int isATSC)
    {
    	String[] settingNameList;
    	TypedArray icons;
    	if (isATSC == 1) {
    		settingNameList = mContext.getResources().getStringArray(R.array.setting_name_array_atsc);
    		icons = mContext.getResources().obtainTypedArray(R.array.setting_id_array_atsc);
		}else {
	    	settingNameList = mContext.getResources().getStringArray(R.array.setting_name_array);
	    	icons = mContext.getResources().obtainTypedArray(R.array.setting_id_array);
		}
    	int[] settingIDList = new int[icons.length()];
        for (int i = 0; i < icons.length(); i++){
        	settingIDList[i] = icons.getResourceId(i, 0);
        }
        icons.recycle();
    	
        // Unlike initPGList, this rebuilds the list on each call.
        mSettingList.clear();
        for(int index=0; index<settingNameList.length; index++)
        {
        	HashMap<String, Object> setting = new HashMap<String, Object>();
        	setting.put("setting_icon", settingIDList[index]);
        	setting.put("setting_name", settingNameList[index]);
        	mSettingList.add(setting);
        }
    }
    
    /**
     * Appends 36 values column by column: for each position i, one value from each of the six
     * arrays in the order shown. Array k's value at position i lands at index i*6+k, so
     * Rating_status_D[4] is at 4*6+5 = 29. The list is not cleared, so a second call makes it 72
     * long.
     */
    public void initPGList()
    {
    	int[] Rating_status_ALL = new int[]{1,1,1,1,1,1};
    	int[] Rating_status_FV = new int[]{-1,1,-1,-1,-1,-1};
    	int[] Rating_status_V = new int[]{-1,-1,-1,1,1,1};
    	int[] Rating_status_S = new int[]{-1,-1,-1,1,1,1};
    	int[] Rating_status_L = new int[]{-1,-1,-1,1,1,1};
    	int[] Rating_status_D = new int[]{-1,-1,-1,1,1,-1};
    	
    	for(int i=0; i<6; i++)
    	{
    		mPGList.add(Rating_status_ALL[i]);
    		mPGList.add(Rating_status_FV[i]);
    		mPGList.add(Rating_status_V[i]);
    		mPGList.add(Rating_status_S[i]);
    		mPGList.add(Rating_status_L[i]);
    		mPGList.add(Rating_status_D[i]);
    	}
    }
    
    public ArrayList<HashMap<String, Object>> getCountryList()
    {
    	// The constructor already allocates the list, so this normally returns the same instance
    	// that initCountryList fills.
    	if(mCountryList == null)
    		mCountryList = new ArrayList<HashMap<String,Object>>();
    	return mCountryList;
    }
    
    public ArrayList<HashMap<String, Object>> getFreqList()
    {
    	if(mFreqList == null)
    		mFreqList = new ArrayList<HashMap<String,Object>>();
    	return mFreqList;
    }
    
    public ArrayList<HashMap<String, Object>> getSettingList()
    {
    	if(mSettingList == null)
    		mSettingList = new ArrayList<HashMap<String,Object>>();
    	return mSettingList;
    }
    
    public ArrayList<Integer> getPGList()
    {
    	if(mPGList == null)
    		mPGList = new ArrayList<Integer>();
    	return mPGList;
    }
    
}
