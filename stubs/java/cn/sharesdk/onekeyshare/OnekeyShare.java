/*
 * Stand-in for ShareSDK's one-key share: it keeps what the app sets, and show puts up SharePage,
 * a plain page with what would be shared. Nothing is sent to any platform.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class OnekeyShare {
	public static boolean debug = false;

	private final Bundle mContent = new Bundle();

	public void setSilent(boolean silent) {
		mContent.putBoolean("silent", silent);
	}

	/**
	 * Here platform, silent, theme, dialog mode and SSO flags are only stored; SharePage never
	 * reads them, whereas ShareSDK shares straight to the platform set here.
	 */
	public void setPlatform(String platform) {
		mContent.putString("platform", platform);
	}

	public void setTheme(OnekeyShareTheme theme) {
		mContent.putString("theme", theme.name());
	}

	public void setDialogMode() {
		mContent.putBoolean("dialogMode", true);
	}

	public void disableSSOWhenAuthorize() {
		mContent.putBoolean("disableSSO", true);
	}

	public void setTitle(String title) {
		mContent.putString("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		mContent.putString("titleUrl", titleUrl);
	}

	public void setText(String text) {
		mContent.putString("text", text);
	}

	public void setImagePath(String imagePath) {
		mContent.putString("imagePath", imagePath);
	}

	public void setImageUrl(String imageUrl) {
		mContent.putString("imageUrl", imageUrl);
	}

	public void setUrl(String url) {
		mContent.putString("url", url);
	}

	public void setComment(String comment) {
		mContent.putString("comment", comment);
	}

	public void setSite(String site) {
		mContent.putString("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		mContent.putString("siteUrl", siteUrl);
	}

	public void show(Context context) {
		Intent intent = new Intent(context, SharePage.class);
		intent.putExtras(mContent);
		context.startActivity(intent);
	}
}
