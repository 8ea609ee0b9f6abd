/*
 * Robolectric tests of SearchActivity, the page before the results: history, hot words, type-ahead
 * tips, voice input and submission. Setup clears the history and saves one keyword, so the page
 * opens with one history row whose frequency is 1. open builds the page and keeps it and its title
 * bar in fields that the tests and assertResultsOpened use. assertResultsOpened pops the next
 * started intent and checks its target, keyword and referrer.
 */
package com.belvilor.android.general_women.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.belvilor.android.framework.store.dao.SearchHistoryDao;
import com.belvilor.android.framework.store.model.SearchHistory;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.ui.extendviews.SearchTitleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.MediaServer;

/** J8: the search page — history, hot words, type-ahead tips, voice; submitting opens the results. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private MediaServer server;
	private SearchActivity page;
	private SearchTitleView title;

	@Before
	public void oneKeywordSearchedBefore() {
		server = TestSupport.server();
		SearchHistoryDao.getInstance().deleteAll(SearchHistory.class);
		SearchHistoryDao.getInstance().save("瑜伽");
	}

	private void open(Intent intent) {
		page = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		title = (SearchTitleView) page.findViewById(R.id.v_search_title);
	}

	@Test
	public void tipsHistoryAndHotWordsOpenTheirResults() {
		// the 🔍 of the home title bar
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.title_bar).findViewById(R.id.img_search).performClick();
		open(shadowOf(home).getNextStartedActivity());
		// The seeded keyword is the only history row shown; hot words arrive from the server
		// later, hence the wait.
		assertEquals(Arrays.asList("瑜伽"), LaunchTest.texts(page.findViewById(R.id.v_search_history)));
		TestSupport.waitFor(() -> LaunchTest.texts(page.findViewById(R.id.v_search_hot)).contains("美食厨房"));

		// typing shows the matching history first, then the server's tips
		title.mKeywordEdit.setText("瑜");
		// More than one tip means the server's tips have joined the history match.
		TestSupport.waitFor(() -> title.mSearchAdapter.getCount() > 1);
		List<String> tips = LaunchTest.texts(title.mSearchTipListView);
		assertEquals("瑜伽", tips.get(0));
		assertTrue(tips.contains("睡前放松瑜伽，改善睡眠"));
		// The tips request sends the typed text as q.
		assertEquals("瑜", server.lastRequest("ss.json").param("q"));

		// submitting a keyword saves it (one row per keyword) and opens its results
		title.setKeyword("瑜伽");
		title.mSearchActionBtn.performClick();
		assertResultsOpened("瑜伽", "psearch");
		SearchHistory yoga = SearchHistoryDao.getInstance().getByKeyword("瑜伽");
		// The seeded save plus this submit give frequency 2 on the same row, not a second row.
		assertEquals(2, yoga.frequency.intValue());

		// a hot word opens its results too
		TestSupport.tap(page.findViewById(R.id.v_search_hot), "美食厨房");
		assertResultsOpened("美食厨房", "psearchhots");
		// The tapped hot word is saved too and is listed ahead of the earlier keyword.
		assertEquals(Arrays.asList("美食厨房", "瑜伽"), keywords(SearchHistoryDao.getInstance().getAll()));
	}

	@Test
	public void anEmptyKeywordOnlyAsksForOne() {
		open(null);
		// A keyword of only spaces counts as empty: a toast, no started activity, and an unchanged
		// history.
		title.setKeyword("  ");
		title.mSearchActionBtn.performClick();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(page).getNextStartedActivity());
		assertEquals(Arrays.asList("瑜伽"), keywords(SearchHistoryDao.getInstance().getAll()));
	}

	@Test
	public void aSpokenKeywordIsSearched() {
		open(null);
		title.mVoiceSearchBtn.performClick();
		Intent voice = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
		ArrayList<String> heard = new ArrayList<String>(Arrays.asList("发型"));
		// Delivering the recognizer result submits the heard word and also puts it in the keyword
		// box.
		shadowOf(page).receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		assertResultsOpened("发型", "psearch");
		assertEquals("发型", title.mKeywordEdit.getText().toString());
	}

	private void assertResultsOpened(String keyword, String refer) {
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(keyword, next.getStringExtra("keyword"));
		assertEquals(refer, next.getStringExtra("refer"));
	}

	private static List<String> keywords(List<SearchHistory> rows) {
		// Keeps the keywords in the order the rows came.
		List<String> out = new ArrayList<String>();
		for (SearchHistory h : rows) {
			out.add(h.keyword);
		}
		return out;
	}
}
