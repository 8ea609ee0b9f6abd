/*
 * Turns a video's page address into download URLs for one requested resolution by fetching JSON
 * through a fixed proxy prefix and reading the object at data.fs. If the requested entry is
 * missing, or any step throws after fs was read, it falls back to the highest entry present,
 * checking hd2, then hd1, then normal, then low. Each call sends one analytics event with a
 * success flag and the elapsed time.
 */
package com.belvilor.android.framework.parser;

import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.LogUtil;

import org.json.JSONObject;

public class WaquParser extends AbstractParser{
	
	@Override
	public int getParserType() {
		// Stamped onto every returned result as resoluType and sent as the parser type in
		// analytics.
		return 6;
	}
	
	private static final String prefix = "http://flvab.belvilor.com/v/?u=";

	@Override
	public VideoResolu getVideoDownloadUrl(Video video,
			DownloadUrlParser.Resolu resolu,boolean isPlay) {
		long startTime = System.currentTimeMillis();
		VideoResolu vu = null;
		JSONObject fsObj = null;
		try {
			String jsonStr = httpGet(prefix + video.url);
			// A missing "data" key throws while fsObj is still null, so the catch finds no
			// fallback and the result is null. A missing "fs" only yields null here, and the
			// method returns null without throwing.
			fsObj = new JSONObject(jsonStr).getJSONObject("data").optJSONObject("fs");
			if (fsObj != null) {
				switch(resolu) {
		    	case LOW:
		    		// getJSONObject throws when the key is absent, which sends control to the
		    		// fallback. Example: HIGH requested, no "hd1" but "normal" present: hd2 and
		    		// hd1 are absent, so the result is built from normal and labelled NORMAL.
		    		vu = new VideoResolu(DownloadUrlParser.Resolu.LOW.toString(), fsObj.getJSONObject("low"));
		    		break;
		    	case NORMAL:
		    		vu = new VideoResolu(DownloadUrlParser.Resolu.NORMAL.toString(), fsObj.getJSONObject("normal"));
		    		break;
		    	case HIGH:
		    		vu = new VideoResolu(DownloadUrlParser.Resolu.HIGH.toString(), fsObj.getJSONObject("hd1"));
		    		break;
		    	case SUPER:
		    		vu = new VideoResolu(DownloadUrlParser.Resolu.SUPER.toString(), fsObj.getJSONObject("hd2"));
		    		break;
		    	}
			}
		} catch (Exception e) {
			// fall back to the best resolution that is available
			if (fsObj != null) {
				// labelled with the resolution it holds, not the one requested
				JSONObject urls = fsObj.optJSONObject("hd2");
				DownloadUrlParser.Resolu level = DownloadUrlParser.Resolu.SUPER;
				if (urls == null) {
					urls = fsObj.optJSONObject("hd1");
					level = DownloadUrlParser.Resolu.HIGH;
				}
				if (urls == null) {
					urls = fsObj.optJSONObject("normal");
					level = DownloadUrlParser.Resolu.NORMAL;
				}
				if (urls == null) {
					urls = fsObj.optJSONObject("low");
					level = DownloadUrlParser.Resolu.LOW;
				}
				if (urls != null) {
					try {
						vu = new VideoResolu(level.toString(), urls);
					} catch (Exception ex) {
						LogUtil.e(ex);
					}
				}
			}
		}
		if (vu != null) {
			vu.resoluType = getParserType();
		}
		// Success is 1 only when a result exists and its url list is not empty; the host is taken
		// from the video's own url, not the proxy address.
		analyticsParse(video.wid, vu != null && !CommonUtil.isEmpty(vu.urls) ? 1 : 0, resolu.toString(), isPlay, video.sequenceId, System.currentTimeMillis() - startTime, CommonUtil.getUrlHost(video.url));
		return vu;
	}

}
