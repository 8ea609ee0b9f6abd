package com.belvilor.android.framework.net;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Options of one request: form params (null values are skipped), headers, and an optional file
 * field that turns a POST into multipart/form-data.
 */
public class HttpRequester {

	private Map<String, String> params;

	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	private Map.Entry<String, File> fileBody;

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public void addRequestHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setFileBody(Map.Entry<String, File> field) {
		this.fileBody = field;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public Map.Entry<String, File> getFileBody() {
		return fileBody;
	}
}
