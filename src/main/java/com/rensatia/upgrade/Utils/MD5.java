package com.rensatia.upgrade.Utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {

	/**
	 * Returns the lower-case hex MD5 of the file, or null when it can't be read.
	 */
	public String md5sum(String path) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// The file is read in 8192-byte chunks, so it is never held in memory whole.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// %02x keeps the leading zero, so byte 0x0a becomes "0a" and the result is always
				// 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
