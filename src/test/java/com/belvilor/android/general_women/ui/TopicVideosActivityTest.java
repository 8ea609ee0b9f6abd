/*
 * Tests the topic page: a view pager with two tabs, recommended and ranking, each listing the
 * topic's videos from the server. One test pages the recommended tab until the empty page ends it,
 * plays a row, and likes the topic from the title bar. After the like, a later visit uses the
 * big-card adapter in both tabs. The other tests cover the confirmation needed to unlike, and tabs
 * rebuilt by recreation for both like states; setUp starts each test with no liked topics and an
 * empty my_topic store.
 */
package com.belvilor.android.general_women.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.belvilor.android.framework.store.dao.MyTopicDao;
import com.belvilor.android.framework.store.model.MyTopic;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.components.TopicLike;
import com.belvilor.android.general_women.ui.adapters.AbsListAdapter;
import com.belvilor.android.general_women.ui.adapters.TopicVideoListAdapter;
import com.belvilor.android.general_women.ui.adapters.TopicVideoListBigModelAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stubs.server.MediaServer;

/** J6: a topic's recommended and ranking tabs, paged, and its like toggle in the title bar. */
@RunWith(RobolectricTestRunner.class)
public class TopicVideosActivityTest {

	private MediaServer server;
	private String sid;

	@Before
	public void setUp() {
		server = TestSupport.server();
		TestSupport.unlikeAllTopics();
		MyTopicDao.getInstance().deleteAll(MyTopic.class);
		sid = DeviceUtil.getMacAddress();
	}

	@Test
	public void topicTabsPageTheirVideosAndTheTopicIsLiked() {
		final TopicVideosActivity page = open("fitness");
		final ListView recom = list(page, 0), rank = list(page, 1);
		// Each tab loads on its own, so the test waits until both have rows.
		TestSupport.waitFor(() -> items(recom).size() > 0 && items(rank).size() > 0);
		// An unliked topic uses the plain list adapter.
		assertTrue(adapter(recom) instanceof TopicVideoListAdapter);
		assertEquals("10", server.lastRequest("/c/general_women/fitness.json").param("size"));
		assertEquals("fitness", server.lastRequest("rankings.json").param("cid"));
		List<ScanVideo> newest = items(recom), ranked = items(rank);
		// Only 7 videos come back, fewer than the requested page size of 10.
		assertEquals(7, newest.size());
		for (int i = 1; i < ranked.size(); i++) {
			// The ranking is ordered by non-increasing watch count and the recommended tab by
			// non-increasing creation time; both are checked over the ranking's length.
			assertTrue(ranked.get(i - 1).watchCount >= ranked.get(i).watchCount);
			assertTrue(newest.get(i - 1).createTime.compareTo(newest.get(i).createTime) >= 0);
		}

		// pull-up asks from last_post; the empty page after the last ends the list
		assertEquals(View.VISIBLE, GoodTabTest.footer(recom).getVisibility());
		GoodTabTest.footer(recom).performClick();
		// The next page asks to start at 7, the count already shown; the empty reply hides the
		// footer, and the count stays 7.
		TestSupport.waitFor(() -> "7".equals(server.lastRequest("/c/general_women/fitness.json").param("start"))
				&& GoodTabTest.footer(recom).getVisibility() == View.GONE);
		assertEquals(7, items(recom).size());

		// a row plays the tab's list from there, with the tab's refer
		recom.getAdapter().getView(2, null, recom).performClick();
		Intent play = shadowOf(page).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		// The player gets the tab's refer "ptr" and the clicked row's index, 2.
		assertEquals("ptr", play.getStringExtra("extra_refer"));
		assertEquals(2, play.getIntExtra("extra_video_index", -1));

		// the title bar's heart likes the topic; the next visit shows the big cards
		likeButton(page).performClick();
		// The like is recorded locally at once; the success toast follows the server's reply.
		assertTrue(TopicLike.topicIsLiked("fitness"));
		TestSupport.waitFor(() -> "喜欢成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("fitness"), server.api().likedTopics(sid));

		TopicVideosActivity again = open("fitness");
		// Once liked, both tabs use the big-card adapter.
		assertTrue(adapter(list(again, 0)) instanceof TopicVideoListBigModelAdapter);
		assertTrue(adapter(list(again, 1)) instanceof TopicVideoListBigModelAdapter);
	}

	@Test
	public void unlikeAsksForConfirmationFirst() {
		TopicLike.doLike("yoga", false);
		TestSupport.waitFor(() -> TopicLike.topicIsLiked("yoga"));
		TopicVideosActivity page = open("yoga");
		// The dialog record is reset so the latest dialog is the one this click opens.
		ShadowDialog.reset();

		likeButton(page).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(page.getString(R.string.app_cancel_unlike_topic), shadowOf(ask).getMessage().toString());
		// The negative button keeps the like, both locally and on the server.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TopicLike.topicIsLiked("yoga"));
		assertEquals(Arrays.asList("yoga"), server.api().likedTopics(sid));

		likeButton(page).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming removes the like locally; the server's list becomes empty once the success
		// toast appears.
		assertFalse(TopicLike.topicIsLiked("yoga"));
		TestSupport.waitFor(() -> "取消喜欢成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.api().likedTopics(sid).isEmpty());
	}

	@Test
	public void theSystemRecreatesBothKindsOfTopicTabs() {
		// Runs first unliked, then liked, so both adapter kinds are rebuilt by recreation.
		for (boolean liked : new boolean[] { false, true }) {
			if (liked) {
				TopicLike.doLike("yoga", false);
				TestSupport.waitFor(() -> TopicLike.topicIsLiked("yoga"));
			}
			Topic topic = new Topic();
			topic.cid = "yoga";
			ActivityController<TopicVideosActivity> page = Robolectric.buildActivity(TopicVideosActivity.class,
					new Intent().putExtra("topic", topic)).setup();
			// as after a rotation: the tabs come back with their topic
			page.recreate();
			final ListView recom = list(page.get(), 0), rank = list(page.get(), 1);
			TestSupport.waitFor(() -> items(recom).size() > 0 && items(rank).size() > 0);
			// After recreation, the adapter kind still follows the like state.
			assertEquals(liked, adapter(recom) instanceof TopicVideoListBigModelAdapter);
			// The page is torn down before the second pass builds a new one.
			page.pause().stop().destroy();
		}
	}

	private static TopicVideosActivity open(String cid) {
		Topic topic = new Topic();
		topic.cid = cid;
		// The name is set to the cid, which is enough for the title bar.
		topic.name = cid;
		Intent intent = new Intent().putExtra("topic", topic);
		return Robolectric.buildActivity(TopicVideosActivity.class, intent).setup().get();
	}

	private static View likeButton(TopicVideosActivity page) {
		return page.findViewById(R.id.title_bar).findViewById(R.id.img_like);
	}

	/** The list of tab i (0 recommended, 1 ranking). */
	private static ListView list(TopicVideosActivity page, int i) {
		ViewPager pager = (ViewPager) page.findViewById(R.id.view_pager);
		// Assumes the pager's children are in tab order and that each holds one ListView.
		return TestSupport.views(pager.getChildAt(i), ListView.class).get(0);
	}

	private static Object adapter(ListView list) {
		return GoodTabTest.adapter(list);
	}

	@SuppressWarnings("unchecked")
	private static List<ScanVideo> items(ListView list) {
		// Both tab adapters extend AbsListAdapter over ScanVideo, so the cast yields their item
		// list.
		return ((AbsListAdapter<ScanVideo>) adapter(list)).getList();
	}
}
