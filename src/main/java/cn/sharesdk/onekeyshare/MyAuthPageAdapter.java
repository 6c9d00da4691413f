/*
 * Hides the title bar of the share library's authorisation page when that page is created, logging
 * the call in debug mode.
 */
package cn.sharesdk.onekeyshare;

import android.util.Log;
import android.view.View;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class MyAuthPageAdapter extends AuthorizeAdapter {	

	@Override
	public void onCreate() {
		if(OnekeyShare.debug){
			Log.e("Share","MyAuthPageAdapter--onCreate:");
		}
		getTitleLayout().setVisibility(View.GONE);
	}
}
