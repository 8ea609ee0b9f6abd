package com.belvilor.android.framework.parser;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.parser.m3u8.AbstractM3u8Parser;
import com.belvilor.android.framework.store.model.Video;

/**
 * Base for parsers that resolve a video's page URL into download URLs.
 */
public abstract class AbstractParser {

	public abstract int getParserType();

	public abstract VideoResolu getVideoDownloadUrl(Video video, DownloadUrlParser.Resolu resolu, boolean isPlay);

	/**
	 * The browser-like GET of AbstractM3u8Parser, shared by both parser hierarchies.
	 */
	protected String httpGet(String url) throws Exception {
		return AbstractM3u8Parser.httpGet(url);
	}

	/**
	 * Logs a "pup" event: "pd:p" for play, "pd:d" for download, "pt:" the parse time in ms.
	 */
	protected void analyticsParse(String wid, int result, String resolu, boolean isPlay, long sequenceId, long elapsedMs, String host) {
		Analytics.getInstance().event("pup", "wid:" + wid, "ft:" + getParserType(), "ru:" + resolu, "r:" + result,
				"pd:" + (isPlay ? "p" : "d"), "pt:" + elapsedMs, "seq:" + sequenceId, "h:" + host);
	}
}
