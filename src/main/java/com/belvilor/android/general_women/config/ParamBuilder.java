package com.belvilor.android.general_women.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * GET query parameters in append order, for WaquAPI.parseGetUrl; a null value is dropped, as
 * parseGetUrl cannot encode it.
 */
public class ParamBuilder {

	private final List<NameValuePair> params = new ArrayList<NameValuePair>();

	public ParamBuilder append(String name, String value) {
		// An absent value leaves the parameter out entirely rather than sending it empty.
		// Duplicate names are all kept.
		if (value != null) {
			params.add(new BasicNameValuePair(name, value));
		}
		return this;
	}

	public ParamBuilder append(String name, int value) {
		return append(name, String.valueOf(value));
	}

	public ParamBuilder append(String name, long value) {
		return append(name, String.valueOf(value));
	}

	public List<NameValuePair> getParamList() {
		// The live list is returned, so later appends show up in it.
		return params;
	}
}
