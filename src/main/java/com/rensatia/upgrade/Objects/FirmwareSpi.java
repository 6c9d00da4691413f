/*
 * Mutable holder for one firmware entry that starts at the Spi tag. Each TAG_ constant names one
 * element or attribute, and each has a private string field with a plain getter and setter. Values
 * are stored exactly as given, with no parsing, checks or defaults beyond null, so callers fill it
 * while reading and convert types themselves.
 */
package com.rensatia.upgrade.Objects;

public class FirmwareSpi {
	public static final String START_TAG = "Spi";
	public static final String TAG_ID = "id";
	public static final String TAG_FORMAT = "format";
	public static final String TAG_NAME = "name";
	public static final String TAG_RECOVERY_VERSION =  "verrec";
	public static final String TAG_UBOOT_VERSION =  "verubt";
	public static final String TAG_HW_VERSION = "verhw";
	public static final String TAG_MEMORY_SIZE = "memsize";
	public static final String TAG_BOARD_NAME = "boardname";
	public static final String TAG_CUSTOMER_ID = "customerId";
	public static final String TAG_MD5 = "MD5";
	public static final String TAG_SizeInKB = "SizeInKB";
	public static final String TAG_URL =  "URL";	
		
	/**
	 * Every field starts null and stays null until its setter runs; a later call simply overwrites
	 * the earlier value.
	 */
	private String id = null;
	private String name = null;
	private String recovery_version = null;
	private String uboot_version = null;
	private String hw_version = null;
	private String memory_size = null;
	private String board_name = null;
	private String customer_id = null;	
	/**
	 * Checksum text as supplied; nothing here computes or compares it.
	 */
	private String md5 = null;
	/**
	 * Kept as a string, so for example "2048" is never turned into a number; callers must parse it
	 * and handle text that is not numeric.
	 */
	private String sizeInKB = null;
	private String url = null;
	private String format = null;
		
	public void setId(String value){
		id = value;
	}
	
	public String getId(){
		return id;
	}

	public void setName(String value){
		name = value;
	}
	
	public String getName(){
		return name;
	}
	
	public void setRecoveryVersion(String value){
		recovery_version = value;
	}

	public String getRecoveryVersion(){
		return recovery_version;
	}

	public void setUbootVersion(String value){
		uboot_version = value;
	}

	public String getUbootVersion(){
		return uboot_version;
	}

	public void setHwVersion(String value){
		hw_version = value;
	}

	public String getHwVersion(){
		return hw_version;
	}
	
	public void setMemorySize(String value){
		memory_size = value;
	}
	
	public String getMemorySize(){
		return memory_size;
	}
	
	public void setBoardName(String value){
		board_name = value;
	}
	
	public String getBoardName(){
		return board_name;
	}
	
	public void setCustomerId(String value){
		customer_id = value;
	}

	public String getCustomerId(){
		return customer_id;
	}	

	public void setURL(String value) {
		url = value;
	}

	public String getURL() {
		return url;
	}
	
	public void setMD5(String value) {
		md5 = value;
	}

	public String getMD5() {
		return md5;
	}

	public void setSizeInKB(String value) {
		sizeInKB = value;
	}

	public String getSizeInKB() {
		return sizeInKB;
	}

	public void setFormat(String value){
		format = value;
	}

	public String getFormat(){
		return format;
	}
	
}
