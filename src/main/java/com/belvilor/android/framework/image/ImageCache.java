package com.belvilor.android.framework.image;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.belvilor.android.framework.utils.FileHelper;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Image caches: bitmaps in memory (an eighth of the heap), and files "<hashKeyForDisk(url)>.0" in
 * FileHelper.getImagesDir(), as a DiskLruCache stores value 0 of an entry.
 */
public class ImageCache {

	private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	/**
	 * MD5 hex of the key, or its hashCode where MD5 is missing.
	 */
	public static String hashKeyForDisk(String key) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(key.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				String hex = Integer.toHexString(0xff & b);
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		}
	}

	public Bitmap getFromMemory(String url) {
		return memory.get(url);
	}

	public void putInMemory(String url, Bitmap bmp) {
		memory.put(url, bmp);
	}

	/** The disk cache file of url; it exists once the image is cached. */
	public File getDiskFile(String url) {
		return new File(FileHelper.getImagesDir(), hashKeyForDisk(url) + ".0");
	}
}
