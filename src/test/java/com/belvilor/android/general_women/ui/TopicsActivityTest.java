/*
 * Drives TopicsActivity under Robolectric against the test MediaServer. It waits for the root
 * topic level to load, then opens a folder, which stacks a second TopicsView level on top of the
 * first. It likes all of the folder's children through the title-bar action and checks the likes
 * both in the local MyTopic rows and on the server under the device's sid. Back then pops the
 * folder level without finishing, a leaf at the root starts TopicVideosActivity, and a second back
 * finishes. The helpers read the topmost level, simulate a row click and extract cids.
 */
package com.belvilor.android.general_women.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.MyTopicDao;
import com.belvilor.android.framework.store.model.MyTopic;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.ui.extendviews.TopicsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.server.MediaServer;

/** J5: the hot-topics directory, its folders drilled into in place and back, and "like all". */
@RunWith(RobolectricTestRunner.class)
public class TopicsActivityTest {

	private MediaServer server;

	/**
	 * Likes are cleared both on the server and in the local MyTopic table, so the liked checks
	 * below cannot pass on state left by an earlier run.
	 */
	@Before
	public void setUp() {
		server = TestSupport.server();
		TestSupport.unlikeAllTopics();
		MyTopicDao.getInstance().deleteAll(MyTopic.class);
	}

	@Test
	public void foldersDrillDownLikeAllAndGoBack() {
		final TopicsActivity topics = Robolectric.buildActivity(TopicsActivity.class).setup().get();
		final ViewGroup content = (ViewGroup) topics.findViewById(R.id.v_list_content);
		// Loading is asynchronous; a single child means the root TopicsView level is in place.
		TestSupport.waitFor(() -> content.getChildCount() == 1);
		TextView title = (TextView) topics.findViewById(R.id.tv_title_content);
		View action = topics.findViewById(R.id.btn_action);
		assertEquals("热门主题", title.getText().toString());
		List<Topic> root = top(content).mAdapter.getList();
		assertEquals("beauty", root.get(0).cid);
		// The click at position 0 below depends on this: the first root topic is the "beauty"
		// folder with two children.
		assertEquals(2, root.get(0).children.size());

		// a folder opens its children in place, with "like all" in the title bar
		click(top(content), 0);
		// Drilling in adds a level instead of replacing one, so the count goes from 1 to 2 and top
		// now returns the child level.
		assertEquals(2, content.getChildCount());
		assertEquals(root.get(0).name, title.getText().toString());
		assertTrue(action.isShown());
		assertEquals(Arrays.asList("makeup", "skincare"), cids(top(content).mAdapter.getList()));

		// The like is checked locally right after the click, but on the server only after waiting,
		// since the upload arrives later.
		action.performClick();
		for (String cid : Arrays.asList("makeup", "skincare")) {
			assertTrue(cid, MyTopicDao.getInstance().getForEq(MyTopic.class, "cid", cid).liked);
		}
		// The server records likes under the MAC-address sid the app sends.
		final String sid = DeviceUtil.getMacAddress();
		TestSupport.waitFor(() -> server.api().likedTopics(sid).size() == 2);
		assertEquals(new HashSet<String>(Arrays.asList("makeup", "skincare")), new HashSet<String>(server.api().likedTopics(sid)));

		// back returns to the root level; a leaf opens the topic page
		topics.onBackPressed();
		// With two levels, back removes the top level and keeps the activity open; only at the
		// root does back finish it.
		assertFalse(topics.isFinishing());
		assertEquals(1, content.getChildCount());
		assertEquals("热门主题", title.getText().toString());
		assertFalse(action.isShown());

		// The position of "food" is looked up in the root list rather than fixed.
		int food = cids(root).indexOf("food");
		click(top(content), food);
		Intent next = shadowOf(topics).getNextStartedActivity();
		assertEquals(TopicVideosActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("food", ((Topic) next.getSerializableExtra("topic")).cid);

		topics.onBackPressed();
		assertTrue(topics.isFinishing());
	}

	private static TopicsView top(ViewGroup content) {
		// Levels are appended to the container in order, so the last child is the level on screen.
		return (TopicsView) content.getChildAt(content.getChildCount() - 1);
	}

	private static void click(TopicsView level, int position) {
		ListView list = level.mListView;
		// performItemClick needs a row view; a fresh one from the adapter is enough, and the
		// listener gets the position as both position and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static List<String> cids(List<Topic> topics) {
		List<String> out = new java.util.ArrayList<String>();
		for (Topic t : topics) {
			out.add(t.cid);
		}
		return out;
	}
}
