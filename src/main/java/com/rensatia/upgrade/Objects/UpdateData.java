/*
 * Static, process-wide record of one pending update; clearUpdateData returns every field to its
 * declared initial value, so both must change together.
 */
package com.rensatia.upgrade.Objects;

public class UpdateData {
	public static String Name = null;
	public static String Id = null;
	public static String Version = null;
	public static String Md5 = null;
	public static long SizeInKb = 0;
	public static String URL = null;
	public static String Path = null;
	public static int Download = 0;
	
	public static void clearUpdateData(){
		Name = null;
		Id = null;
		Version = null;
		Md5 = null;
		SizeInKb = 0;
		URL = null;
		Path = null;
		Download = 0;
	}
}
