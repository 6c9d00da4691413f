/*
 * Stand-in for ShareSDK's one-key share themes: only the one this app picks.
 */
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
	CLASSIC
}
