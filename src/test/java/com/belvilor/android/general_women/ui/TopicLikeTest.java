/*
 * Tests the liked-topics popup opened from the main title bar's heart. One test seeds a like on
 * the server only and clears the local my_topic store, then checks that the start-up refresh
 * restores it along with the recommended cache. The popup's adapter splits topics into a liked
 * section and a recommended section, and liking a recommended row must move it between sections
 * after a re-open. Rows open a topic page, and the footer opens the topic directory.
 */
package com.belvilor.android.general_women.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.MyTopicDao;
import com.belvilor.android.framework.store.model.MyTopic;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.components.TopicLike;
import com.belvilor.android.general_women.popwindow.TopicLikePopupWindow;
import com.belvilor.android.general_women.ui.adapters.LikeTopicsAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubs.server.MediaServer;

/** J7: the liked-topics popup of the title bar, liking from it, and the my_topic cache. */
@RunWith(RobolectricTestRunner.class)
public class TopicLikeTest {

	private MediaServer server;
	private String sid;

	@Before
	public void setUp() {
		server = TestSupport.server();
		sid = DeviceUtil.getMacAddress();
		// Every test starts with no liked topics.
		TestSupport.unlikeAllTopics();
	}

	@Test
	public void popupListsMyAndRecommendedTopicsAndLikesFromThem() {
		// a like kept on the server only: the start-up refresh brings it into my_topic
		TopicLike.doLike("love", false);
		// The like must reach the server before the local copy is deleted.
		TestSupport.waitFor(() -> server.api().likedTopics(sid).contains("love"));
		MyTopicDao.getInstance().deleteAll(MyTopic.class);
		// The launch's intent is kept so MainActivity is built only after the refresh below
		// completes.
		Intent next = shadowOf(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getNextStartedActivity();
		// Waits for both the restored like and a non-empty recommendation cache.
		TestSupport.waitFor(() -> TopicLike.topicIsLiked("love")
				&& !PrefsUtil.getStringPrefs(TopicLike.TOPIC_RECOM_CACHE_KEY, "").isEmpty());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

		TopicLikePopupWindow.PopupLikeListView popup = openPopup(main);
		LikeTopicsAdapter topics = popup.mLikeTopicAdapter;
		assertTrue(cids(topics.getLikedList()).contains("love"));
		assertTrue(topics.getRecomList().size() > 2);
		// A liked topic is not listed among the recommended ones.
		assertFalse(cids(topics.getRecomList()).contains("love"));
		assertEquals("我喜欢的主题", ((TextView) topics.getSectionHeaderView(0, null, null)).getText().toString());
		assertEquals("推荐的主题", ((TextView) topics.getSectionHeaderView(1, null, null)).getText().toString());

		// like the first recommended topic from its row: stored on the server, my_topic refreshed
		final Topic recom = topics.getRecomList().get(0);
		ListView list = popup.mLikeTopicsListView;
		// getItemView(1, 0, …) is the first row of section 1, the recommended topics; its heart
		// sends the like.
		topics.getItemView(1, 0, null, list).findViewById(R.id.img_like).performClick();
		TestSupport.waitFor(() -> server.api().likedTopics(sid).contains(recom.cid));
		// The cached topics marked as liked must now include both cids.
		TestSupport.waitFor(() -> TopicLike.getCachedLikeTopics().stream().filter(t -> t.liked)
				.map(t -> t.cid).collect(Collectors.toList()).containsAll(Arrays.asList("love", recom.cid)));

		// shown again, the topic is among mine and no longer among the recommended (cached) ones
		popup.mListViewBg.performClick();
		// Clicking the list's background dismisses the popup.
		assertFalse(latestPopup().isShowing());
		popup = openPopup(main);
		topics = popup.mLikeTopicAdapter;
		assertTrue(cids(topics.getLikedList()).contains(recom.cid));
		// The recommendation cache still holds the topic; only the adapter's recommended section
		// leaves it out.
		assertTrue(cids(TopicLike.getCachedRecomTopics()).contains(recom.cid));
		assertFalse(cids(topics.getRecomList()).contains(recom.cid));

		// a topic row opens its page; the footer opens the directory
		int raw = 1; // raw 0 is the header of section 0
		popup.mLikeTopicsListView.performItemClick(null, raw, raw);
		Intent topic = shadowOf(main).getNextStartedActivity();
		assertEquals(TopicVideosActivity.class.getName(), topic.getComponent().getClassName());
		// The first liked topic is passed to the topic page as a serializable "topic" extra.
		assertEquals(popup.mLikeTopicAdapter.getLikedList().get(0).cid, ((Topic) topic.getSerializableExtra("topic")).cid);

		popup = openPopup(main);
		popup.mFooterView.performClick();
		assertEquals(TopicsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Opening the directory also dismisses the popup.
		assertFalse(latestPopup().isShowing());
	}

	private static TopicLikePopupWindow.PopupLikeListView openPopup(MainActivity main) {
		main.findViewById(R.id.title_bar).findViewById(R.id.img_like).performClick();
		PopupWindow window = latestPopup();
		assertTrue(window.isShowing());
		// The popup's content view is the list view that holds the adapter and the footer.
		return (TopicLikePopupWindow.PopupLikeListView) window.getContentView();
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static List<String> cids(List<Topic> topics) {
		List<String> out = new ArrayList<String>();
		for (Topic t : topics) {
			out.add(t.cid);
		}
		return out;
	}
}
