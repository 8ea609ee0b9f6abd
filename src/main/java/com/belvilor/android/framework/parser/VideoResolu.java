package com.belvilor.android.framework.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One resolution result: the ordered segment urls, the resolution name and the type of the parser
 * that produced it. The proxy's resolution object (data.fs.{low|normal|hd1|hd2}) has the shape
 * {"urls":["<seg url>", ...]}.
 */
public class VideoResolu {

	/**
	 * Segment urls in the order the proxy listed them; null when built by the no-argument
	 * constructor.
	 */
	public ArrayList<String> urls;

	public String typeLevel;

	public int resoluType;

	public VideoResolu() {
	}

	/**
	 * Throws JSONException when "urls" is missing or is not an array; an empty array gives an
	 * empty list. resoluType is not set here.
	 */
	public VideoResolu(String typeLevel, JSONObject levelObj) throws JSONException {
		this.typeLevel = typeLevel;
		JSONArray array = levelObj.getJSONArray("urls");
		urls = new ArrayList<String>(array.length());
		for (int i = 0; i < array.length(); i++) {
			urls.add(array.getString(i));
		}
	}
}
