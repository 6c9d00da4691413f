/*
 * Plain holder for one update entry with a getter and setter per field and no checks: version code
 * and name as strings, size as a long, apk name, download address, MD5 text and description.
 */
package com.rensatia.upgrade.Utils;

/**
 * One entry of the update server's update.txt.
 */
public class UpdataInfo {
	private String verCode;
	private String verName;
	/**
	 * Stays 0 until setSize is called; the String fields stay null until set.
	 */
	private long size;
	private String apkName;
	private String downloadUrl;
	/**
	 * Nothing here checks the format; MD5.md5sum in the same package yields lower-case hex.
	 */
	private String md5;
	private String description;

	public String getVerCode() {
		return verCode;
	}

	public void setVerCode(String verCode) {
		this.verCode = verCode;
	}

	public String getVerName() {
		return verName;
	}

	public void setVerName(String verName) {
		this.verName = verName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getApkName() {
		return apkName;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
