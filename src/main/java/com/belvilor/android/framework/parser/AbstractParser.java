package com.belvilor.android.framework.parser;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.store.model.Video;

/**
 * Base for parsers that resolve a video's page URL into download URLs.
 */
public abstract class AbstractParser {

	public abstract int getParserType();

	public abstract VideoResolu getVideoDownloadUrl(Video video, DownloadUrlParser.Resolu resolu, boolean isPlay);

	/**
	 * Sends the same browser-like headers as AbstractM3u8Parser.httpGet.
	 */
	protected String httpGet(String url) throws Exception {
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

	/**
	 * Logs a "pup" event: "pd:p" for play, "pd:d" for download, "pt:" the parse time in ms.
	 */
	protected void analyticsParse(String wid, int result, String resolu, boolean isPlay, long sequenceId, long elapsedMs, String host) {
		Analytics.getInstance().event("pup", "wid:" + wid, "ft:" + getParserType(), "ru:" + resolu, "r:" + result,
				"pd:" + (isPlay ? "p" : "d"), "pt:" + elapsedMs, "seq:" + sequenceId, "h:" + host);
	}
}
