package com.belvilor.android.framework;

import java.security.MessageDigest;

/**
 * Fixed values of this build of the framework.
 */
public class Config {

	public static final String CLIENT_TAG = "general_women";

	public static final String PACKAGE_ID = "com.belvilor.android.general_women";

	public static final String PARTNER_ID = "belvilor";

	public static final String DEFAULT_DATABASE = "waqu.db";

	public static final long POLLING_INTERVAL = 30 * 60 * 1000L;

	public static final long DEFLAUT_ZEROM_SPACE = 500L * 1024 * 1024;

	private static final String PB_KEY_SALT = "waqu-pb-key";

	/**
	 * Lowercase MD5 hex of s + the salt.
	 */
	public static String generalPbKey(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] d = md.digest((s + PB_KEY_SALT).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
