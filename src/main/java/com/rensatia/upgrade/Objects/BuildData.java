/*
 * Shared static record of one build's identity: five property key names, enable flags and the
 * matching values. All of it is read and written directly, with no instances, and Init resets
 * every field before a new pass.
 */
package com.rensatia.upgrade.Objects;

public class BuildData {

	public static final String BUILD_ID = "ro.build.id";
	public static final String BUILD_VERSION ="ro.build.version.incremental";
	public static final String BUILD_DEVICE = "ro.product.device";
	public static final String BUILD_PRODUCT = "ro.build.product";
	public static final String BUILD_CUSTOMER_ID = "ro.product.customer";
	
	public static boolean BuildEnable = false;
	public static boolean ScriptEnable = false;
	public static boolean SpiEnable = false;
	/**
	 * Declared null, but Init sets this and WipeMediaEnable to the text "Disable", so any read
	 * before Init sees null.
	 */
	public static String WipeDataEnable = null;
	public static String WipeMediaEnable = null;
	
	public static String Id = null;
	public static String Version = null;
	public static String Device = null;
	public static String Product = null;
	public static String Customer_Id = null;
	public static String Script_Device = null;
	public static String Script_Product = null;
	public static String Uboot = null;
	public static String Recovery = null;

	/**
	 * 5 equals the number of BUILD_* keys above; MaxScriptValues 2 equals the two Script_ fields.
	 */
	public static int MaxBuildValues = 5;
	public static int MaxScriptValues = 2;
	
	public static void Init(){
		BuildEnable = false;
		ScriptEnable = false;
		SpiEnable = false;
		WipeDataEnable = "Disable";
		WipeMediaEnable = "Disable";
		Id = null;
		Version = null;
		Device = null;
		Product = null;
		Customer_Id = null;
		Script_Device = null;
		Script_Product = null;
		Uboot = null;
		Recovery = null;
	}
}
