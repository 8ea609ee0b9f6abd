/*
 * Scrapes the video page for an iid value and an optional mp4segs value and builds one proxy URL
 * from them. The result is never null and is labelled "normal": its url list holds one entry on
 * success and stays empty when iid is not found or the fetch fails.
 */
package com.belvilor.android.framework.parser.m3u8;

import com.belvilor.android.framework.parser.DownloadUrlParser;
import com.belvilor.android.framework.parser.VideoResolu;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.LogUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tudou extends AbstractM3u8Parser {

	/**
	 * Accepts ':' or '=' with optional spaces, so "iid: 12345" and "iid=12345" both capture 12345;
	 * mp4segs must be digits in single quotes.
	 */
	Pattern patternIID = Pattern.compile("iid\\s*[:=]\\s*(\\d+)");
	Pattern patternMp4Segs = Pattern.compile("mp4segs\\s*[:=]\\s*'(\\d+)'");

	@Override
	public int getParserType() {
		return 5;
	}


	public VideoResolu getM3u8Url(Video video, DownloadUrlParser.Resolu resolu) {
		VideoResolu vu = new VideoResolu();
		vu.typeLevel = "normal";
		vu.resoluType = getParserType();
		vu.urls = new ArrayList<String>(1);
		try {
			String v = httpGet(video.url);
			Matcher m = patternIID.matcher(v);
			if (m.find()) {
				String iid = m.group(1);
				m = patternMp4Segs.matcher(v);
				// Without mp4segs the URL carries only the it parameter; with it, st is added plus
				// an empty pw.
				String url = "http://vr.tudou.com/v2proxy/v2?it=" + iid;
				if (m.find()) {
					String mp4segs = m.group(1);
					url = "http://vr.tudou.com/v2proxy/v2?it=" + iid + "&st="
							+ mp4segs + "&pw=";
				}
				vu.urls.add(url);
			}
		} catch (Exception e) {
			LogUtil.e(e);
			// Only failures are reported, always with result 0; a page with no iid returns an
			// empty list without any event.
			analyticsParse(video.wid, 0, resolu.toString(), video.sequenceId, CommonUtil.getUrlHost(video.url));
		}
		return vu;
	}

}
