/*
 * Robolectric tests of the Recommend tab against the stub server. The first launch asks pv.json
 * for a page of 5 with no start and saves only its first shown video to ScanVideoDao. The next
 * launch reports that video as scanned. Footer clicks page on from the loaded count. Cards open
 * PlayActivity and TopicVideosActivity. When the feed fails, an offer of local videos appears
 * after a delay and switches tabs. recomList and recomAdapter find the list by its adapter type
 * and return null until it exists.
 */
package com.belvilor.android.general_women.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.belvilor.android.framework.store.dao.ScanVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.ui.adapters.RecomVideoListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.server.MediaServer;

/** J3: the Recommend tab pages the feed by last_post, keeps the latest video, and opens cards. */
@RunWith(RobolectricTestRunner.class)
public class RecomTabTest {

	private MediaServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
		PrefsUtil.saveBooleanPrefs("flag_first_use", false);
		// Clearing both tables makes the saved-count check and the local offer start from nothing.
		ScanVideoDao.getInstance().deleteAll(ScanVideo.class);
		ZeromVideoDao.getInstance().deleteAll(ZeromVideo.class);
	}

	@Test
	public void recommendTabPagesTheFeedAndOpensCards() {
		// Request-log index before launch, so only this launch's pv.json request is read.
		int before = server.requests().size();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(MainActivity.TAB_RECOM, main.getSelectTab());
		// The adapter may still be null before the list is set up, hence the null check inside the
		// wait.
		TestSupport.waitFor(() -> recomAdapter(main) != null && recomAdapter(main).getCount() >= 5);
		List<MediaServer.Request> requests = server.requests();
		MediaServer.Request first = requests.subList(before, requests.size()).stream()
				.filter(r -> r.path.endsWith("pv.json")).findFirst().get();
		assertEquals("5", first.param("size"));
		assertNull(first.param("start"));
		List<ScanVideo> shown = recomAdapter(main).getList();
		List<ScanVideo> saved = ScanVideoDao.getInstance().getAll(ScanVideo.class);
		// Only one video, the first shown card, is kept as scanned after a page loads.
		assertEquals(1, saved.size());
		assertEquals(shown.get(0).wid, saved.get(0).wid);

		// the next launch sends this page as scanned; paging on from what is left repeats no card
		final MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> recomAdapter(next) != null && recomAdapter(next).getCount() >= 5);
		// The scanned value begins with the saved wid followed by a tilde.
		assertTrue(server.lastRequest("pv.json").param("scanned").startsWith(shown.get(0).wid + "~"));
		GoodTabTest.footer(recomList(next)).performClick();
		TestSupport.waitFor(() -> recomAdapter(next).getCount() > 5);
		assertNoRepeats(next);

		// the end of the list asks for the next page from last_post
		final int count = recomAdapter(main).getCount();
		GoodTabTest.footer(recomList(main)).performClick();
		TestSupport.waitFor(() -> recomAdapter(main).getCount() > count);
		// start equals the cards already loaded, e.g. "5" after one page of 5; paging sends no
		// scanned value.
		assertEquals(String.valueOf(count), server.lastRequest("pv.json").param("start"));
		assertNull(server.lastRequest("pv.json").param("scanned"));
		assertNoRepeats(main);

		// a card's play button plays the feed from that card; its topic chip opens the topic
		View card = recomList(main).getChildAt(0);
		card.findViewById(R.id.tv_play_video).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("phome", play.getStringExtra("extra_refer"));
		// The play intent carries the feed starting at the tapped card, so its first entry is card
		// 0's video.
		assertEquals(shown.get(0).wid, ((List<Video>) play.getSerializableExtra("extra_video")).get(0).wid);

		card.findViewById(R.id.tv_topic).performClick();
		Intent topic = shadowOf(main).getNextStartedActivity();
		assertEquals(TopicVideosActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(shown.get(0).getTopics().get(0).cid, ((Topic) topic.getSerializableExtra("topic")).cid);
	}

	@Test
	public void aLateFirstPageOffersTheLocalVideos() throws Exception {
		ZeromVideo local = new ZeromVideo();
		local.wid = "local001";
		local.title = "local";
		ZeromVideoDao.getInstance().save(local);
		// An empty file named after the wid with the .0 suffix sits in the offline dir next to the
		// saved row.
		new FileOutputStream(new File(FileHelper.getOfflineDir(), local.wid + ".0")).close();
		server.failPath("pv.json");

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View error = ((View) recomList(main).getParent()).findViewById(R.id.iv_error_view);
		TestSupport.waitFor(() -> error.isShown());
		// The offer is not shown when the error view appears; it shows only after the main looper
		// idles 3 seconds.
		assertNull(localOffer(main));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		localOffer(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.TAB_LOCAL, main.getSelectTab());
	}

	/** The shown offer of the local videos: untitled, confirmed by "action_confirm". */
	private static AlertDialog localOffer(MainActivity main) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && TextUtils.isEmpty(shadowOf((AlertDialog) d).getTitle())
					&& main.getString(R.string.action_confirm).contentEquals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static void assertNoRepeats(MainActivity main) {
		Set<String> wids = new HashSet<String>();
		for (ScanVideo v : recomAdapter(main).getList()) {
			// HashSet.add returns false on a duplicate wid, which fails with that wid as the
			// message.
			assertTrue(v.wid, wids.add(v.wid));
		}
	}

	static ListView recomList(MainActivity main) {
		// Searches every ListView under the decor view for the one backed by
		// RecomVideoListAdapter.
		for (ListView l : TestSupport.views(main.getWindow().getDecorView(), ListView.class)) {
			if (GoodTabTest.adapter(l) instanceof RecomVideoListAdapter) {
				return l;
			}
		}
		return null;
	}

	static RecomVideoListAdapter recomAdapter(MainActivity main) {
		ListView l = recomList(main);
		return l == null ? null : (RecomVideoListAdapter) GoodTabTest.adapter(l);
	}
}
