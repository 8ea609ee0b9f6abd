/*
 * Builds a playlist URL from the id segment of the video address without any network call. The
 * result is never null; if no id is found its url list is empty and typeLevel is left unset.
 */
package com.belvilor.android.framework.parser.m3u8;

import com.belvilor.android.framework.parser.DownloadUrlParser;
import com.belvilor.android.framework.parser.VideoResolu;
import com.belvilor.android.framework.store.model.Video;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Youku extends AbstractM3u8Parser {
	
	/**
	 * Captures the shortest run of non-dot characters after "/id_" up to the next dot, e.g.
	 * ".../id_ABC123.html" gives "ABC123".
	 */
	private Pattern pattern = Pattern.compile("/id_([^\\.]+?)\\.");

	@Override
	public int getParserType() {
		return 4;
	}

	public VideoResolu getM3u8Url(Video video, DownloadUrlParser.Resolu resolu) {
		Matcher matcher = pattern.matcher(video.url);
		VideoResolu vu = new VideoResolu();
		vu.resoluType = getParserType();
		vu.urls = new ArrayList<String>(1);
		String vid = null;
		if (matcher.find()) {
			vid = matcher.group(1);
			// Every branch builds the same mp4 URL; only the label differs. HIGH and SUPER keep
			// their own label, and every other request, LOW included, is labelled NORMAL.
			switch (resolu) {
			case HIGH:
				vu.typeLevel = DownloadUrlParser.Resolu.HIGH.toString();
				vu.urls.add("http://pl.youku.com/playlist/m3u8?ts=1394676342&keyframe=0&vid=" + vid + "&type=" + "mp4");
				break;
			case SUPER:
				vu.typeLevel = DownloadUrlParser.Resolu.SUPER.toString();
				vu.urls.add("http://pl.youku.com/playlist/m3u8?ts=1394676342&keyframe=0&vid=" + vid + "&type=" + "mp4");
				break;
			default:
				vu.typeLevel = DownloadUrlParser.Resolu.NORMAL.toString();
				vu.urls.add("http://pl.youku.com/playlist/m3u8?ts=1394676342&keyframe=0&vid=" + vid + "&type=" + "mp4");
				break;
			}
		}
		return vu;
	}
}
