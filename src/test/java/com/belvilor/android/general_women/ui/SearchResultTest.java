/*
 * Robolectric tests of SearchResultActivity against the stub server's s.json. search submits a
 * keyword from SearchActivity's title bar and builds the result page from the started intent. rows
 * keeps only catalogue titles from the list text, so labels and headers are not counted.
 * pagesSince filters the request log to s.json calls after an index, and isLoading checks the
 * footer spinner. Together they cover paging, topic chips, the local-copy marker, the play intent,
 * searching again, the topic filter, and the empty and error views.
 */
package com.belvilor.android.general_women.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.belvilor.android.framework.store.dao.SearchHistoryDao;
import com.belvilor.android.framework.store.model.SearchHistory;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.ui.extendviews.SearchTitleView;
import com.belvilor.android.general_women.ui.widget.ScrollOverListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.MediaServer;

/** J9: the results of a keyword — s.json pages, topic chips, empty and net-error views, re-search, play. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultTest {

	private MediaServer server;

	@Before
	public void clearHistory() {
		server = TestSupport.server();
		SearchHistoryDao.getInstance().deleteAll(SearchHistory.class);
	}

	/** Submits the keyword on the search page and opens the result page it starts. */
	private SearchResultActivity search(String keyword) {
		SearchActivity page = Robolectric.buildActivity(SearchActivity.class).setup().get();
		SearchTitleView title = (SearchTitleView) page.findViewById(R.id.v_search_title);
		title.setKeyword(keyword);
		title.mSearchActionBtn.performClick();
		return Robolectric.buildActivity(SearchResultActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
	}

	private static List<String> rows(SearchResultActivity r) {
		List<String> shown = LaunchTest.texts(r.findViewById(R.id.sov_list));
		shown.retainAll(TestSupport.catalogueTitles());
		return shown;
	}

	@Test
	public void resultsPageOnPlayAndSearchAgain() throws Exception {
		// One offline file makes that video the only one with a local copy; the marker check below
		// relies on it.
		new File(FileHelper.getOfflineDir(), "slim0002.0").createNewFile();
		final int before = server.requests().size();
		final SearchResultActivity r = search("瘦");
		TestSupport.waitFor(() -> rows(r).size() == 4);
		MediaServer.Request first = pagesSince(before).get(0);
		assertEquals("瘦", first.param("q"));
		// The first page starts at 0.
		assertEquals("0", first.param("start"));
		// the topics of the hits become chips after "全部"
		assertEquals(Arrays.asList("全部", "瘦身操", "美食厨房"), LaunchTest.texts(r.findViewById(R.id.h_list_view)));
		// the next page starts where this one ended; it is empty here, so the list stays as it is
		ScrollOverListView list = (ScrollOverListView) r.findViewById(R.id.sov_list);
		GoodTabTest.footer(list).performClick();
		// The next page starts at 4, the rows already shown; waiting until loading ends makes the
		// row count below final.
		TestSupport.waitFor(() -> "4".equals(server.lastRequest("s.json").param("start")) && !isLoading(r));
		assertEquals(4, rows(r).size());
		// only the video with a file on this device carries the local-copy marker
		List<String> marked = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View local = list.getChildAt(i).findViewById(R.id.img_local);
			if (local != null && local.isShown()) {
				marked.addAll(LaunchTest.texts(list.getChildAt(i)));
			}
		}
		marked.retainAll(TestSupport.catalogueTitles());
		assertEquals(Arrays.asList("燃脂有氧操，在家就能跳"), marked);

		// a tap on a result plays the page's list from that video
		int pos = rows(r).indexOf("瘦腿拉伸，告别小粗腿");
		// ListView positions count header views, so the row index is shifted, e.g. row 2 with one
		// header is position 3.
		list.performItemClick(list.getChildAt(pos + list.getHeaderViewsCount()), pos + list.getHeaderViewsCount(), 0);
		Intent play = shadowOf(r).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("psresult", play.getStringExtra("extra_refer"));
		@SuppressWarnings("unchecked")
		List<Video> played = (List<Video>) play.getSerializableExtra(Constants.EXTRA_VIDEO);
		// extra_video_index points into the passed list at the tapped video.
		assertEquals("瘦腿拉伸，告别小粗腿", played.get(play.getIntExtra("extra_video_index", -1)).title);

		// searching again from the title bar keeps the keyword and shows its hits
		SearchTitleView title = (SearchTitleView) r.findViewById(R.id.v_search_title);
		title.setKeyword("发型");
		title.mSearchActionBtn.performClick();
		TestSupport.waitFor(() -> rows(r).equals(Arrays.asList("三分钟简单盘发教程", "短发女生的编发技巧")));
		// A keyword new to the history gets a frequency of 1.
		assertEquals(1, SearchHistoryDao.getInstance().getByKeyword("发型").frequency.intValue());
	}

	@Test
	public void aChosenTopicFiltersEveryPage() {
		final SearchResultActivity r = search("瘦");
		TestSupport.waitFor(() -> rows(r).size() == 4);
		final int before = server.requests().size();
		TestSupport.tap(r.findViewById(R.id.h_list_view), "美食厨房");
		TestSupport.waitFor(() -> rows(r).equals(Arrays.asList("十分钟快手减脂沙拉")));
		// The chosen chip's topic is sent as cid on the first page after the tap.
		assertEquals("food", pagesSince(before).get(0).param("cid"));
		assertTrue(r.findViewById(R.id.v_topic_view).isShown());

		// the one row ends the list, which asks for the next page itself: it keeps the topic
		TestSupport.waitFor(() -> pagesSince(before).size() > 1 && !isLoading(r));
		for (MediaServer.Request page : pagesSince(before)) {
			assertEquals("food", page.param("cid"));
		}
		assertEquals(Arrays.asList("十分钟快手减脂沙拉"), rows(r));

		TestSupport.tap(r.findViewById(R.id.h_list_view), "全部");
		TestSupport.waitFor(() -> rows(r).size() == 4);
		// The first chip clears the filter: no cid is sent and the topic header is hidden.
		assertNull(server.lastRequest("s.json").param("cid"));
		assertFalse(r.findViewById(R.id.v_topic_view).isShown());

		// a new keyword drops the chosen topic and its header
		TestSupport.tap(r.findViewById(R.id.h_list_view), "美食厨房");
		TestSupport.waitFor(() -> r.findViewById(R.id.v_topic_view).isShown() && rows(r).size() == 1);
		SearchTitleView title = (SearchTitleView) r.findViewById(R.id.v_search_title);
		title.setKeyword("发型");
		title.mSearchActionBtn.performClick();
		TestSupport.waitFor(() -> rows(r).equals(Arrays.asList("三分钟简单盘发教程", "短发女生的编发技巧")));
		assertFalse(r.findViewById(R.id.v_topic_view).isShown());
	}

	@Test
	public void noHitsShowTheEmptyViewAndNoNetworkTheErrorViewThatRetries() {
		final SearchResultActivity empty = search("没有这个词");
		TestSupport.waitFor(() -> empty.findViewById(R.id.tv_no_data).isShown());
		assertFalse(empty.findViewById(R.id.sov_list).isShown());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network and failing s.json leads to the error view.
		shadowOf(cm).setActiveNetworkInfo(null);
		server.failPath("s.json");
		final SearchResultActivity offline = search("瑜伽");
		TestSupport.waitFor(() -> offline.findViewById(R.id.iv_error_view).isShown());

		server.clearFailures();
		// After the failures are cleared, tapping the error view retries the search.
		offline.findViewById(R.id.iv_error_view).performClick();
		TestSupport.waitFor(() -> rows(offline).size() == 3);
	}

	private List<MediaServer.Request> pagesSince(int index) {
		List<MediaServer.Request> out = new ArrayList<MediaServer.Request>();
		List<MediaServer.Request> all = server.requests();
		for (MediaServer.Request q : all.subList(index, all.size())) {
			if (q.path.endsWith("s.json")) {
				out.add(q);
			}
		}
		return out;
	}

	private static boolean isLoading(SearchResultActivity r) {
		// The footer may be absent, so a missing view counts as not loading.
		return r.findViewById(R.id.pulldown_footer_loading) != null && r.findViewById(R.id.pulldown_footer_loading).isShown();
	}
}
