/*
 * Stand-in for ShareSDK, an outside sign-in and sharing service that is not rebuilt here: only
 * the members this app calls. initSDK keeps the application context; nothing is sent anywhere.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	private static Context sContext;

	public static void initSDK(Context context) {
		sContext = context.getApplicationContext();
	}
}
