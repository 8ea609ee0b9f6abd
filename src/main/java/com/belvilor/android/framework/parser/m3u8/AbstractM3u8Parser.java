/*
 * Base for parsers that map a Video to a VideoResolu of playlist URLs; each subclass supplies
 * getM3u8Url and a numeric type that it stamps on results and that analyticsParse records. Also
 * provides a static synchronous GET helper with fixed browser-like headers.
 */
package com.belvilor.android.framework.parser.m3u8;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.parser.DownloadUrlParser;
import com.belvilor.android.framework.parser.VideoResolu;
import com.belvilor.android.framework.store.model.Video;

public abstract class AbstractM3u8Parser {
	
	/**
	 * Blocks until the network service returns the response body as a string; any failure is
	 * thrown to the caller, which decides whether to log or report it.
	 */
	public static String httpGet(String url) throws Exception {
		HttpRequester request = new HttpRequester();
		request.addRequestHeader("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		request.addRequestHeader("Accept-Encoding", "gzip,deflate,sdch");
		request.addRequestHeader("Accept-Language", "zh-CN,zh;q=0.8");
		request.addRequestHeader("Connection", "keep-alive");
		request.addRequestHeader(
				"User-Agent",
				"Mozilla/5.0 (Linux; Android 4.1; Galaxy Nexus Build/JRN84D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");
		return ServiceManager.getNetworkService().getSync(url, request);
	}
	
	protected void analyticsParse(String wid, int result, String resolu, long sequenceId, String host) {
		// The ft field comes from the subclass's getParserType, so each event records which parser
		// produced it; sequenceId and host let events from one request be grouped.
		Analytics.getInstance().event("pup", "wid:" + wid, "ft:" + getParserType(), "ru:"+resolu, "r:"+result, "pd:p", "seq:" + sequenceId,"h:"+host);
	}
	
	public abstract VideoResolu getM3u8Url(Video video, DownloadUrlParser.Resolu resolu);
	
	public abstract int getParserType();
	
}
