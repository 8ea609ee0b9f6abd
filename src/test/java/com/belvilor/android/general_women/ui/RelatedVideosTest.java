/*
 * Robolectric tests of PlayActivity's related videos, using topic lists from PlayKit. Playing a
 * video asks vrv.json with its wid, and the related list holds the topic's other videos. Tapping
 * one plays it in place and fetches its own related videos. An ended video moves on to the next
 * related one only while auto-play is set. In landscape an ended video shows the related strip
 * with its topic. Each step waits on the video view or its source through PlayKit.await.
 */
package com.belvilor.android.general_women.ui;

import static com.belvilor.android.general_women.ui.PlayKit.idle;
import static com.belvilor.android.general_women.ui.PlayKit.source;
import static com.belvilor.android.general_women.ui.PlayKit.videoView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.MediaServer;

/** J11: the related videos of the playing video (vrv.json), and what plays when it ends. */
@RunWith(RobolectricTestRunner.class)
public class RelatedVideosTest {

	private MediaServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
		TestSupport.hostMedia();
		TestSupport.network(true);
		HisVideoDao.getInstance().deleteAll(HisVideo.class);
		PrefsUtil.saveBooleanPrefs("flag_auto_play_next", true);
	}

	@Test
	public void theRelatedListPlaysAndAnEndedVideoGoesOnToTheNext() {
		List<Video> makeup = PlayKit.topic("makeup");
		// Opens the last video of the topic list.
		final PlayActivity play = PlayKit.open(makeup, makeup.size() - 1, 0);
		Video last = makeup.get(makeup.size() - 1);
		final ViewGroup related = (ViewGroup) play.findViewById(R.id.ll_video_recom_list);
		PlayKit.await(() -> videoView(play).isPlaying() && related.getChildCount() > 0);
		assertEquals(last.wid, server.lastRequest("vrv.json").param("wid"));
		List<String> titles = LaunchTest.texts(related);
		assertFalse(titles.contains(last.title));
		List<String> expected = new ArrayList<String>();
		for (Video v : makeup.subList(0, makeup.size() - 1)) {
			expected.add(v.title);
		}
		// retainAll keeps only topic titles; equal size means every other topic video is listed,
		// e.g. a topic of 4 gives 3 expected titles.
		titles.retainAll(expected);
		assertEquals(expected.size(), titles.size());

		// a related video plays in place, and its own related videos are fetched
		related.getChildAt(0).performClick();
		PlayKit.await(() -> videoView(play).isPlaying());
		String first = server.lastRequest("vrv.json").param("wid");
		// The playing source path contains "/<wid>.0.", so the file played belongs to the wid just
		// fetched.
		assertTrue(source(play), source(play).contains("/" + first + ".0."));
		assertFalse(first.equals(last.wid));
		PlayKit.await(() -> related.getChildCount() > 0);

		// at its end the next one of the related list follows in portrait
		long duration = videoView(play).getDuration();
		// Idling past the duration plus 1000 ms lets the video reach its end.
		idle(duration + 1000);
		PlayKit.await(() -> videoView(play).isPlaying());
		String next = server.lastRequest("vrv.json").param("wid");
		assertFalse(next.equals(first));
		assertTrue(source(play), source(play).contains("/" + next + ".0."));

		// without the auto-play setting, an ended video stays ended
		PrefsUtil.saveBooleanPrefs("flag_auto_play_next", false);
		// With auto-play off, the source clears at the end and is still null 2000 ms later, so
		// nothing follows.
		idle(videoView(play).getDuration() + 1000);
		PlayKit.await(() -> source(play) == null);
		idle(2000);
		assertNull(source(play));
	}

	@Test
	public void inLandscapeAnEndedVideoShowsTheRelatedStripWithItsTopic() {
		List<Video> yoga = PlayKit.topic("yoga");
		final PlayActivity play = PlayKit.open(yoga, 0, 0);
		PlayKit.await(() -> videoView(play).isPlaying() && !play.getRelationVideos().isEmpty());
		// The controller button switches to landscape before the video ends.
		play.findViewById(R.id.mediacontroller_to_screen).performClick();
		idle(videoView(play).getDuration() + 1000);
		assertFalse(videoView(play).isPlaying());
		assertEquals(View.VISIBLE, play.findViewById(R.id.hsv_relation_videos).getVisibility());
		assertTrue(LaunchTest.texts(play.findViewById(R.id.play_topic_view)).contains(play.getCurTopic().name));
		ViewGroup strip = (ViewGroup) play.findViewById(R.id.ll_relation_videos);
		assertEquals(play.getRelationVideos().size(), strip.getChildCount());
		// The second entry is chosen to check that strip order follows getRelationVideos.
		Video chosen = play.getRelationVideos().get(1);
		assertTrue(LaunchTest.texts(strip.getChildAt(1)).contains(chosen.title));

		strip.getChildAt(1).performClick();
		PlayKit.await(() -> videoView(play).isPlaying());
		assertEquals(chosen.wid, server.lastRequest("vrv.json").param("wid"));
		// Playing a strip video hides the strip again.
		assertEquals(View.GONE, play.findViewById(R.id.hsv_relation_videos).getVisibility());
	}
}
