/*
 * Robolectric tests that run the home screen's Recommend list against the stub media server and
 * check when a card's PreVideoView fetches, caches, mutes and plays its clip. setUp resets the
 * server, network, storage state, preferences and watch history, then stores the size of the
 * server's request log in since. previewAsked and the fetch count in the last test read only
 * requests after that index, so they see only the current test's requests. recommendTab builds a
 * fresh MainActivity, then cardWithPreview and previewPlays find a card's preview view, give it a
 * surface as the display would, and wait until it plays; player reads its private player by
 * reflection.
 */
package com.belvilor.android.general_women.ui;

import static com.belvilor.android.general_women.ui.PlayKit.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.ui.extendviews.AutoPlayListView;
import com.belvilor.android.general_women.ui.extendviews.PreVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.MediaServer;

/** J3 previews: the most visible card of the Recommend tab plays its short preview clip muted. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

	private MediaServer server;

	/**
	 * Size of server.requests() at the end of setUp; request scans start here, so requests logged
	 * before this test are ignored.
	 */
	private int since;

	@Before
	public void setUp() {
		server = TestSupport.server();
		TestSupport.hostMedia();
		TestSupport.network(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ScreenUtil.setDisplay(RuntimeEnvironment.getApplication());
		// The first-use flag is off and auto-play is on for every test; the second test turns
		// auto-play off itself before building the tab.
		PrefsUtil.saveBooleanPrefs("flag_first_use", false);
		PrefsUtil.saveBooleanPrefs("flag_auto_play_next", true);
		// An empty history means no card counts as watched; a watched video gets no automatic
		// preview, as the second test shows.
		HisVideoDao.getInstance().deleteAll(HisVideo.class);
		since = server.requests().size();
	}

	@Test
	public void theMostVisibleCardPreviewsMutedWithItsCountdown() {
		final ListView list = recommendTab();
		String previewed = null;
		// Two rounds: the second must find a previewing card with a different wid than the first,
		// so the preview moved after the drag at the end of round 0.
		for (int round = 0; round < 2; round++) {
			final View[] card = new View[1];
			// card is a one-element array because a lambda may capture only effectively final
			// locals; the await condition stores the found card as a side effect.
			PlayKit.await(() -> (card[0] = cardWithPreview(list)) != null);
			final Video video = (Video) list.getAdapter().getItem(list.getPositionForView(card[0]));
			assertFalse(video.wid.equals(previewed));
			previewed = video.wid;
			// The clip is cached in the preview dir under the video's wid; waiting for the file
			// comes before the request check below.
			PlayKit.await(() -> new File(FileHelper.getPreviewDir() + video.wid).exists());
			// Rebuilding the URL from the logged request path shows the clip was fetched from
			// exactly the URL the video names.
			assertEquals(video.preview, "http://media-app.example" + server.lastRequest("/preview/" + video.wid + ".mp4").path);
			PreVideoView preview = previewPlays(card[0]);
			// A left volume of 0 on the shadow player means the preview plays muted.
			assertEquals(0f, shadowOf(player(preview)).getLeftVolume(), 0f);
			// collecting garbage while it plays leaves the preview playing
			for (int i = 0; i < 3; i++) {
				System.gc();
				System.runFinalization();
			}
			assertTrue(preview.isPlaying());
			// The countdown reads 6 at start and 4 after 2000 ms of idling, so it drops by one
			// each second.
			assertEquals("预览 6 秒", ((TextView) card[0].findViewById(R.id.tv_time_count)).getText().toString());
			idle(2000);
			assertEquals("预览 4 秒", ((TextView) card[0].findViewById(R.id.tv_time_count)).getText().toString());

			// the user moves the list up by a card; the card most in view previews when it rests
			if (round == 0) {
				// Dragging from 10 px above the bottom by minus one card height moves the list up
				// by a card; 3000 ms of idling lets it come to rest, and the old preview stops.
				PlayKit.drag(list, list.getWidth() / 2f, list.getHeight() - 10, 0, -card[0].getHeight());
				idle(3000);
				assertFalse(preview.isPlaying());
			}
		}
	}

	@Test
	public void aPreviewNeedsTheSettingAndWifiOrACachedClipAndAnUnwatchedVideo() {
		// with auto-play off in the settings there are no previews at all
		PrefsUtil.saveBooleanPrefs("flag_auto_play_next", false);
		// The cast is needed for isMute and setVideoMute, which ListView lacks.
		AutoPlayListView offList = (AutoPlayListView) recommendTab();
		View off = offList.getChildAt(0);
		assertTrue(TestSupport.views(off, PreVideoView.class).isEmpty());
		// nothing previewed: nothing is muted, and muting does nothing
		assertFalse(offList.isMute());
		// With no preview playing, muting must change nothing: no tap prompt appears and no clip
		// is requested.
		offList.setVideoMute(true);
		assertFalse(off.findViewById(R.id.tv_click_play_preview).isShown());
		assertFalse(previewAsked());

		// on mobile data an uncached preview waits for a tap
		PrefsUtil.saveBooleanPrefs("flag_auto_play_next", true);
		// With the network flag off, the uncached first clip is not fetched; the card shows the
		// tap prompt instead.
		TestSupport.network(false);
		ListView mobile = recommendTab();
		Video first = (Video) mobile.getAdapter().getItem(0);
		View item = mobile.getChildAt(0);
		assertTrue(item.findViewById(R.id.tv_click_play_preview).isShown());
		assertFalse(previewAsked());
		// a tap plays it anyway
		item.findViewById(R.id.tv_click_play_preview).performClick();
		previewPlays(mobile.getChildAt(0));

		// once cached it previews on mobile data too (back on this tab)
		ViewPager tabs = (ViewPager) ((View) mobile.getParent()).getRootView().findViewById(R.id.view_pager);
		tabs.setCurrentItem(MainActivity.TAB_LOCAL);
		tabs.setCurrentItem(MainActivity.TAB_RECOM);
		assertFalse(mobile.getChildAt(0).findViewById(R.id.tv_click_play_preview).isShown());
		previewPlays(mobile.getChildAt(0));

		// a watched video is not previewed by itself, even on Wi-Fi
		TestSupport.network(true);
		// Saving a history row for the first video marks it watched; after the tab round trip its
		// card shows the prompt and holds no preview view, even with Wi-Fi.
		HisVideoDao.getInstance().save(new HisVideo(first));
		tabs.setCurrentItem(MainActivity.TAB_LOCAL);
		tabs.setCurrentItem(MainActivity.TAB_RECOM);
		assertTrue(mobile.getChildAt(0).findViewById(R.id.tv_click_play_preview).isShown());
		assertTrue(TestSupport.views(mobile.getChildAt(0), PreVideoView.class).isEmpty());
	}

	@Test
	public void aMissingPreviewLeavesTheCardAsItWas() {
		// Every clip request fails; after the request is seen, 1000 ms of idling lets the failure
		// be handled before the checks.
		server.failPath(".mp4");
		ListView list = recommendTab();
		Video first = (Video) list.getAdapter().getItem(0);
		PlayKit.await(() -> previewAsked());
		idle(1000);
		assertFalse(new File(FileHelper.getPreviewDir() + first.wid).exists());
		for (PreVideoView preview : TestSupport.views(list, PreVideoView.class)) {
			assertFalse(preview.isPlaying());
		}
		// the full video still plays from the card
		list.getChildAt(0).findViewById(R.id.tv_play_video).performClick();
		assertNotNull(shadowOf((MainActivity) list.getContext()).getNextStartedActivityForResult());
	}

	@Test
	public void aPreviewViewOpensACachedClipOnItsSurfaceDownloadsAClipOnceAndPausesWithNoPlayer() throws Exception {
		final PreVideoView view = new PreVideoView(RuntimeEnvironment.getApplication());
		// Pausing before any player exists must not throw.
		view.pause();
		view.setOnPreparedListener(mp -> mp.start());
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 1, 1);
		Video cached = video("outf0001");
		// A 10240-byte file at the clip's cache path makes it count as cached, so openVideo plays
		// it on the surface given above without a download.
		Files.write(new File(FileHelper.getPreviewDir() + cached.wid).toPath(), new byte[10240]);
		view.openVideo(cached);
		PlayKit.await(() -> view.isPlaying());

		// asked twice while its clip is on the way, the view fetches it once
		final Video clip = video("outf0002");
		// Slowed clip responses keep the first download running while the second openVideo
		// arrives.
		server.slowPath(".mp4", 24000);
		PreVideoView other = new PreVideoView(RuntimeEnvironment.getApplication());
		other.openVideo(clip);
		other.openVideo(clip);
		// Waiting for both the file and the end of the download makes the request count final;
		// exactly one request for this clip's path is allowed.
		PlayKit.await(() -> new File(FileHelper.getPreviewDir() + clip.wid).exists() && !other.isDownloading());
		int fetched = 0;
		for (MediaServer.Request r : server.requests().subList(since, server.requests().size())) {
			fetched += r.path.equals("/preview/" + clip.wid + ".mp4") ? 1 : 0;
		}
		assertEquals(1, fetched);
	}

	/**
	 * Deleting any cached clip first means each built video starts uncached.
	 */
	private static Video video(String wid) {
		Video v = new ScanVideo();
		v.wid = wid;
		v.preview = "http://media-app.example/preview/" + wid + ".mp4";
		new File(FileHelper.getPreviewDir() + wid).delete();
		return v;
	}

	private boolean previewAsked() {
		for (MediaServer.Request r : server.requests().subList(since, server.requests().size())) {
			if (r.path.startsWith("/preview/")) {
				return true;
			}
		}
		return false;
	}

	/** The Recommend tab of a new home screen, once its first page shows and auto-play had its turn. */
	private static ListView recommendTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.video_list);
		PlayKit.await(() -> list.getChildCount() > 1);
		idle(200);
		return list;
	}

	/**
	 * Returns the first child in list order that holds a PreVideoView, or null, so it can serve as
	 * an await condition.
	 */
	private static View cardWithPreview(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (!TestSupport.views(list.getChildAt(i), PreVideoView.class).isEmpty()) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The card's preview view, given its surface as the display does, once it plays. */
	private static PreVideoView previewPlays(View card) {
		final List<PreVideoView> views = new ArrayList<PreVideoView>();
		PlayKit.await(() -> {
			// The list is rebuilt on each poll, so it reflects only the card's current children;
			// the wait ends when exactly one preview view exists.
			views.clear();
			views.addAll(TestSupport.views(card, PreVideoView.class));
			return views.size() == 1;
		});
		final PreVideoView preview = views.get(0);
		// The surface is sized like the view, as the display would supply it; playback waits for
		// this call.
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1),
				preview.getWidth(), preview.getHeight());
		PlayKit.await(() -> preview.isPlaying());
		return preview;
	}

	private static android.media.MediaPlayer player(PreVideoView preview) {
		try {
			// The player is a private field, read by reflection; any failure becomes an
			// AssertionError so the test fails rather than getting null.
			Field f = PreVideoView.class.getDeclaredField("mMediaPlayer");
			f.setAccessible(true);
			return (android.media.MediaPlayer) f.get(preview);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
