/*
 * Checks that a resolution saved under VideoDownloader.FLAG_DOWNLOAD_RESOLU is what the
 * downloader's private getDownloadResolu returns. That method is reached by reflection. It also
 * checks that VideoResolu keeps the urls array in order together with the level string it is
 * given.
 */
package com.belvilor.android.framework.parser;

import static org.junit.Assert.assertEquals;

import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.utils.PrefsUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The download resolution as Settings stores it and VideoDownloader reads it back, and the shape
 * of the proxy's resolution object.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.belvilor.android.framework.Application.class)
public class ResoluTest {

	private static DownloadUrlParser.Resolu readByDownloader() throws Exception {
		Method m = VideoDownloader.class.getDeclaredMethod("getDownloadResolu");
		// getDeclaredMethod finds the non-public method, but invoking it needs
		// setAccessible(true).
		m.setAccessible(true);
		return (DownloadUrlParser.Resolu) m.invoke(VideoDownloader.getInstance());
	}

	@Test
	public void storedResoluIsReadBackByTheDownloader() throws Exception {
		// With nothing stored the downloader gives SUPER. This check must run before the loop
		// stores any value.
		assertEquals(DownloadUrlParser.Resolu.SUPER, readByDownloader());
		for (DownloadUrlParser.Resolu resolu : DownloadUrlParser.Resolu.values()) {
			// Each value is stored as its toString() text, and the reader must map that text back
			// to the same constant.
			PrefsUtil.saveStringPrefs(VideoDownloader.FLAG_DOWNLOAD_RESOLU, resolu.toString());
			assertEquals(resolu, readByDownloader());
		}
	}

	@Test
	public void resolutionObjectGivesTheSegmentUrlsInOrder() throws Exception {
		VideoResolu vu = new VideoResolu("NORMAL",
				new JSONObject("{\"urls\":[\"http://media-app.example/m/w.0\",\"http://media-app.example/m/w.1\"]}"));
		assertEquals(Arrays.asList("http://media-app.example/m/w.0", "http://media-app.example/m/w.1"), vu.urls);
		assertEquals("NORMAL", vu.typeLevel);
	}
}
