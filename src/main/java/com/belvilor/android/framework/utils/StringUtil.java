/*
 * String helpers: a blank check, reading a stream fully as UTF-8, and joining values with a
 * separator.
 */
package com.belvilor.android.framework.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtil {

	/**
	 * True for null, empty or blank.
	 */
	public static boolean isNull(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it.
	 */
	public static String getFromStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 only at the end of the stream, and n may be fewer than 4096 bytes,
			// so only n bytes are copied.
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static String join(Object[] parts, String sep) {
		StringBuilder sb = new StringBuilder();
		// The separator goes before every part but the first: {"a","b"} with "," gives "a,b", and
		// a null part appends "null".
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}
}
