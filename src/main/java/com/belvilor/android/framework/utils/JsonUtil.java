package com.belvilor.android.framework.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtil {

	private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	/**
	 * Only @Expose fields are filled; null, empty or malformed input gives null.
	 */
	public static <T> T fromJson(String json, Class<T> cls) {
		if (StringUtil.isNull(json)) {
			return null;
		}
		try {
			return GSON.fromJson(json, cls);
		} catch (RuntimeException e) {
			LogUtil.e(e);
			return null;
		}
	}
}
