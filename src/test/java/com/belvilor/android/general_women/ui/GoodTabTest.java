/*
 * Robolectric tests of the Good tab in MainActivity. They find its ListView by adapter type, check
 * the topic and video requests recorded by the stub MediaServer, and then use the load-more
 * footer, a video row, the like heart and the topic name. Static helpers unwrap a
 * HeaderViewListAdapter, build the footer's view and collect TextView texts. The error test fails
 * topicwithvideo.json first and checks that retry asks for the same cids.
 */
package com.belvilor.android.general_women.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.MyTopicDao;
import com.belvilor.android.framework.store.model.MyTopic;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.components.TopicLike;
import com.belvilor.android.general_women.content.GoodVideosContent;
import com.belvilor.android.general_women.ui.adapters.GoodVideoListAdapter;
import com.belvilor.android.general_women.ui.extendviews.GoodVideosView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.server.MediaServer;

/** J2: the Good tab shows two topics a page, each with its videos, and opens them. */
@RunWith(RobolectricTestRunner.class)
public class GoodTabTest {

	private MediaServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
		// Topic likes and saved topics are cleared so the like assertion starts from an unliked
		// topic.
		TestSupport.unlikeAllTopics();
		MyTopicDao.getInstance().deleteAll(MyTopic.class);
	}

	@Test
	public void goodTabPagesTopicsAndOpensVideosAndTopics() {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The adapter exists only after the tab loads, so both null and the count are polled; two
		// entries make one page.
		TestSupport.waitFor(() -> goodAdapter(main) != null && goodAdapter(main).getCount() == 2);
		assertEquals("true", server.lastRequest("recommTopics.json").param("showliked"));
		List<GoodVideosContent.TVideo> page = goodAdapter(main).getList();
		MediaServer.Request videos = server.lastRequest("topicwithvideo.json");
		// Videos are requested for exactly the page's two cids, joined by a comma, with size "3".
		assertEquals(page.get(0).cid + "," + page.get(1).cid, videos.param("cids"));
		assertEquals("3", videos.param("size"));

		// The first GoodVideosView is the first topic's card; its texts must include the topic
		// name and every video title.
		GoodVideosView first = TestSupport.views(main.getWindow().getDecorView(), GoodVideosView.class).get(0);
		List<String> texts = texts(first);
		assertTrue(texts.contains(page.get(0).name));
		for (Video v : page.get(0).videos) {
			assertTrue(texts.contains(v.title));
		}

		// pull-up: the next two topics, with the wids already seen sent as scanned
		footer(goodList(main)).performClick();
		TestSupport.waitFor(() -> goodAdapter(main).getCount() == 4);
		MediaServer.Request more = server.lastRequest("topicwithvideo.json");
		// The second request lists the first seen wid followed by a comma under scanned, and it no
		// longer asks for the first topic.
		assertTrue(more.param("scanned").startsWith(page.get(0).videos.get(0).wid + ","));
		assertFalse(more.param("cids").contains(page.get(0).cid));

		// a tap on a video plays it alone
		first = TestSupport.views(main.getWindow().getDecorView(), GoodVideosView.class).get(0);
		TestSupport.tap(first, page.get(0).videos.get(1).title);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("pgtopic", play.getStringExtra("extra_refer"));
		// extra_video is read as a List of Video, and its first entry is the tapped video.
		assertEquals(page.get(0).videos.get(1).wid, ((List<Video>) play.getSerializableExtra("extra_video")).get(0).wid);

		// the header's heart likes the topic; its name opens the topic page
		final String cid = page.get(0).cid;
		first.findViewById(R.id.img_like).performClick();
		// The like is recorded locally at once, while the server's liked list is only polled until
		// it catches up.
		assertTrue(TopicLike.topicIsLiked(cid));
		TestSupport.waitFor(() -> server.api().likedTopics(DeviceUtil.getMacAddress()).contains(cid));

		TestSupport.tap(first, page.get(0).name);
		Intent topic = shadowOf(main).getNextStartedActivity();
		assertEquals(TopicVideosActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(page.get(0).cid, ((Topic) topic.getSerializableExtra("topic")).cid);
	}

	@Test
	public void aServerErrorShowsTheErrorViewAndRetryLoadsTheSameTopics() {
		server.failPath("topicwithvideo.json");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The error view is found under the list's parent, not inside the list.
		final View error = ((View) goodList(main).getParent()).findViewById(R.id.iv_error_view);
		TestSupport.waitFor(() -> error.isShown());
		// Kept so the retry's request can be compared with the failed one.
		String cids = server.lastRequest("topicwithvideo.json").param("cids");

		server.clearFailures();
		error.performClick();
		TestSupport.waitFor(() -> goodAdapter(main).getCount() == 2);
		assertFalse(error.isShown());
		// Retry asks for the same topics that failed.
		assertEquals(cids, server.lastRequest("topicwithvideo.json").param("cids"));
	}

	/**
	 * Returns null until some ListView holds a GoodVideoListAdapter, which the callers' waits
	 * treat as not loaded yet.
	 */
	static ListView goodList(MainActivity main) {
		for (ListView l : TestSupport.views(main.getWindow().getDecorView(), ListView.class)) {
			if (adapter(l) instanceof GoodVideoListAdapter) {
				return l;
			}
		}
		return null;
	}

	static GoodVideoListAdapter goodAdapter(MainActivity main) {
		ListView l = goodList(main);
		return l == null ? null : (GoodVideoListAdapter) adapter(l);
	}

	static ListAdapter adapter(ListView list) {
		ListAdapter a = list.getAdapter();
		// A list with header or footer views reports a HeaderViewListAdapter, so the wrapped
		// adapter is returned to make the instanceof checks work.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The list's "pull or click to load more" footer. */
	static View footer(ListView list) {
		// The last position is the footer; its view is built through the adapter with no
		// convertView, and the first child is the clickable part.
		return ((android.view.ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0);
	}

	/**
	 * Texts are in the order TestSupport.views returns them; only membership is checked by
	 * callers.
	 */
	static List<String> texts(View root) {
		List<String> out = new java.util.ArrayList<String>();
		for (TextView t : TestSupport.views(root, TextView.class)) {
			out.add(t.getText().toString());
		}
		return out;
	}
}
