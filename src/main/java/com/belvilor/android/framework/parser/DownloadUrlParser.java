package com.belvilor.android.framework.parser;

import com.belvilor.android.framework.parser.m3u8.Tudou;
import com.belvilor.android.framework.parser.m3u8.Youku;
import com.belvilor.android.framework.store.model.Url;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Facade over the URL resolvers; every method blocks and returns null or an empty urls list on
 * failure. resoluType: 1 flvab, 2 flvcd, 4 Youku m3u8, 5 Tudou m3u8, 6 waqu proxy.
 */
public class DownloadUrlParser {

	public static enum Resolu {
		LOW, NORMAL, HIGH, SUPER
	}

	private final WaquParser waquParser = new WaquParser();

	/**
	 * flvab goes through the same proxy as WaquParser and reports type 1.
	 */
	private final WaquParser flvabParser = new WaquParser() {
		@Override
		public int getParserType() {
			return 1;
		}
	};

	private final FlvcdParser flvcdParser = new FlvcdParser();

	private final Youku youku = new Youku();

	private final Tudou tudou = new Tudou();

	public VideoResolu getVideoDownloadUrl(Video video, Resolu resolu, boolean isPlay) {
		return waquParser.getVideoDownloadUrl(video, resolu, isPlay);
	}

	public VideoResolu parseVideoDownloadUrl(Video video, Resolu resolu, boolean isPlay) {
		if (isSite(video, "youku.com")) {
			return youku.getM3u8Url(video, resolu);
		} else if (isSite(video, "tudou.com")) {
			return tudou.getM3u8Url(video, resolu);
		}
		return parseVideoUrlForFlvab(video, resolu, isPlay);
	}

	public VideoResolu parseVideoUrlForFlvab(Video video, Resolu resolu, boolean isPlay) {
		return flvabParser.getVideoDownloadUrl(video, resolu, isPlay);
	}

	public VideoResolu parseVideoUrlForFlvcd(Video video, Resolu resolu, boolean isPlay) {
		return flvcdParser.getVideoDownloadUrl(video, resolu, isPlay);
	}

	/**
	 * First parse for online play: the m3u8 playlist for Youku/Tudou pages, otherwise the proxy.
	 */
	public VideoResolu parseOnlineUrl(Video video, Resolu resolu) {
		if (isSite(video, "youku.com")) {
			return youku.getM3u8Url(video, resolu);
		} else if (isSite(video, "tudou.com")) {
			return tudou.getM3u8Url(video, resolu);
		}
		return waquParser.getVideoDownloadUrl(video, resolu, true);
	}

	private boolean isSite(Video video, String host) {
		return video.url != null && video.url.contains(host);
	}

	/**
	 * Type 2: no network call; takes the video's resolved urls, else its download_url.
	 */
	private static class FlvcdParser extends AbstractParser {

		@Override
		public int getParserType() {
			return 2;
		}

		@Override
		public VideoResolu getVideoDownloadUrl(Video video, Resolu resolu, boolean isPlay) {
			long startTime = System.currentTimeMillis();
			VideoResolu vu = new VideoResolu();
			vu.typeLevel = resolu.toString();
			vu.resoluType = getParserType();
			vu.urls = new ArrayList<String>();
			List<Url> urls = video.getUrls();
			if (!CommonUtil.isEmpty(urls)) {
				for (Url url : urls) {
					if (url.resolved && !StringUtil.isNull(url.url)) {
						vu.urls.add(url.url);
					}
				}
			}
			if (vu.urls.isEmpty() && !StringUtil.isNull(video.download_url)) {
				vu.urls.add(video.download_url);
			}
			analyticsParse(video.wid, vu.urls.isEmpty() ? 0 : 1, resolu.toString(), isPlay, video.sequenceId,
					System.currentTimeMillis() - startTime, CommonUtil.getUrlHost(video.url));
			return vu;
		}
	}
}
