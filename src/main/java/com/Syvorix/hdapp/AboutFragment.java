/*
 * Shows the about page with the app's version name read from the package manager, or an empty
 * string when the version is missing or the package lookup fails.
 */
package com.Syvorix.hdapp;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutFragment extends Fragment {
	private static String TAG = AboutFragment.class.getSimpleName();
	private TextView mTextAboutVersion;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent drops the layout root's parameters, so full-size parameters
		// are set on the view explicitly.
		View view = inflater.inflate(R.layout.setting_about, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		mTextAboutVersion = (TextView)view.findViewById(R.id.text_about_version);
		
		String curVer = "";
		try {
			curVer = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			if(curVer == null || curVer.length() <= 0)
				curVer = "";
		} catch (PackageManager.NameNotFoundException e) {			
			e.printStackTrace();
		}
		mTextAboutVersion.setText(curVer);
		return view;
	}

}
