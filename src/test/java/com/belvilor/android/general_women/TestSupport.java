package com.belvilor.android.general_women;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowMediaPlayer;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.MediaServer;

/** What every app test shares: the replacement server as the proxy, the host's media, waiting. */
public final class TestSupport {

	private static MediaServer server;

	private TestSupport() {
	}

	/** The one replacement server of this JVM, set as the HTTP(S) proxy. */
	public static synchronized MediaServer server() {
		if (server == null) {
			server = MediaServer.start().useAsProxy();
		}
		server.clearFailures();
		return server;
	}

	/** The host's part of playback: Robolectric's MediaPlayer plays every source for 60 s. */
	public static void hostMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
	}

	/** The titles of the server's catalogue. */
	public static List<String> catalogueTitles() {
		List<String> titles = new ArrayList<String>();
		for (JsonElement v : JsonParser.parseReader(new InputStreamReader(MediaServer.class
				.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("videos")) {
			titles.add(v.getAsJsonObject().get("title").getAsString());
		}
		return titles;
	}

	/** Runs the main looper until the condition holds (background work posts back to it). */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
