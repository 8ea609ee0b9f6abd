/*
 * Robolectric tests of DownloadUrlParser against the MediaServer stub, which is started as the
 * proxy and stopped around each test. Videos are FavVideo rows whose url is the server's page for
 * the wid. The tests check the segment list for a requested resolution, the fallback when that
 * resolution is missing, and the playlist scraped from a Tudou page.
 */
package com.belvilor.android.framework.parser;

import static org.junit.Assert.assertEquals;

import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.Video;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import stubs.server.MediaServer;

/** URL resolution against the server: the proxy's data.fs and the Tudou page scrape. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.belvilor.android.framework.Application.class)
public class DownloadUrlParserTest {

	private MediaServer server;

	@Before
	public void startServer() {
		server = MediaServer.start().useAsProxy();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private Video video(String wid) {
		Video v = new FavVideo();
		v.wid = wid;
		v.url = server.api().url(wid);
		return v;
	}

	@Test
	public void theProxyGivesTheSegmentsOfTheAskedResolution() {
		// A HIGH request for slim0002 must yield the server's hd1 segments, with resoluType 6.
		VideoResolu vu = new DownloadUrlParser().getVideoDownloadUrl(video("slim0002"), DownloadUrlParser.Resolu.HIGH, false);
		assertEquals(server.api().segmentUrls("slim0002", "hd1"), vu.urls);
		assertEquals(6, vu.resoluType);
	}

	@Test
	public void aMissingResolutionFallsBackToTheBestPresent() {
		// food0001 has no set for SUPER, and the expected result is its normal segments.
		VideoResolu vu = new DownloadUrlParser().getVideoDownloadUrl(video("food0001"), DownloadUrlParser.Resolu.SUPER, false);
		assertEquals(server.api().segmentUrls("food0001", "normal"), vu.urls);
	}

	@Test
	public void aTudouPageIsScrapedForItsPlaylist() {
		VideoResolu vu = new DownloadUrlParser().parseOnlineUrl(video("yoga0003"), DownloadUrlParser.Resolu.NORMAL);
		assertEquals(Arrays.asList("http://vr.tudou.com/v2proxy/v2?it=20000008&st=1&pw="), vu.urls);
	}
}
