/*
 * Stand-in for ShareSDK's authorize-page adapter: the app registers its subclass in the manifest
 * (meta-data "AuthorizeAdapter" of the share page), and the page runs onCreate once it is built.
 */
package cn.sharesdk.framework.authorize;

import android.view.View;

public class AuthorizeAdapter {
	private View mTitleLayout;

	public void setTitleLayout(View titleLayout) {
		mTitleLayout = titleLayout;
	}

	public View getTitleLayout() {
		return mTitleLayout;
	}

	public void onCreate() {
	}
}
