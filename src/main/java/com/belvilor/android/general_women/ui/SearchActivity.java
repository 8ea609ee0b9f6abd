/*
 * Search page: a keyword box with a tip list, the saved history, and hot words fetched from the
 * server. onCreate wires the views and listeners and then requests the hot words once. onResume
 * reloads the history each time. Every way to search goes through handlerSearch: typing with Enter
 * or the search button, a tip, a history or hot word, or a voice result. handlerSearch rejects
 * blank keywords, saves the keyword to the history and opens SearchResultActivity. Back first
 * closes an open tip list.
 */
package com.belvilor.android.general_women.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.lib.RequestListener;
import com.belvilor.android.framework.store.model.SearchHistory;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.general_women.AnalyticsInfo;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.ui.extendviews.LinearListView;
import com.belvilor.android.general_women.ui.extendviews.SearchTitleView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索页：关键字输入与提示、搜索历史、热门搜索词。
 * Hot words: GET hq.json?sid → {"datas":["kw",...]}.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, LinearListView.OnItemClickListener {

	/**
	 * The title view owns the keyword box, the buttons, the tip list and its adapter, and the
	 * history DAO used here.
	 */
	private SearchTitleView mSearchTitleView;
	private View mHistoryArea;
	private View mHotArea;
	private LinearListView mHistoryView;
	private LinearListView mHotView;
	/**
	 * Both adapters have the same type; the one for hot words is told apart by the view it is set
	 * on.
	 */
	private SearchTitleView.SearchHistoryAdapter mHistoryAdapter;
	private SearchTitleView.SearchHistoryAdapter mHotAdapter;

	private String mRefer;

	public static void invoke(Context context, String refer) {
		Intent intent = new Intent(context, SearchActivity.class);
		intent.putExtra("refer", refer);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is in place before super.onCreate, and the views are looked up after it.
		setContentView(R.layout.layer_global_search);
		super.onCreate(savedInstanceState);
		mRefer = getIntent().getStringExtra("refer");
		initView();
		registListener();
		loadHotWords();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on each return so a keyword searched from the result page shows here too.
		loadHistory();
	}

	private void initView() {
		mSearchTitleView = (SearchTitleView) findViewById(R.id.v_search_title);
		mHistoryArea = findViewById(R.id.v_history_area);
		mHistoryView = (LinearListView) findViewById(R.id.v_search_history);
		mHotArea = findViewById(R.id.v_hot_area);
		mHotView = (LinearListView) findViewById(R.id.v_search_hot);
		mHistoryAdapter = new SearchTitleView.SearchHistoryAdapter(this);
		mHotAdapter = new SearchTitleView.SearchHistoryAdapter(this);
		// The hot area stays hidden until at least one word arrives.
		mHotArea.setVisibility(View.GONE);
	}

	private void registListener() {
		mSearchTitleView.mBackImg.setOnClickListener(this);
		mSearchTitleView.mVoiceSearchBtn.setOnClickListener(this);
		mSearchTitleView.mSearchActionBtn.setOnClickListener(this);
		mSearchTitleView.mSearchTipListView.setOnItemClickListener(this);
		mSearchTitleView.mKeywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// A hardware Enter comes as a key down and a key up; only the down searches.
				if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
					return true;
				}
				handlerSearch(mSearchTitleView.mKeywordEdit.getText().toString(), AnalyticsInfo.PAGE_FLAG_SEARCH);
				return true;
			}
		});
		// LinearListView wires its rows only when the listener is set before setAdapter.
		mHistoryView.setOnItemClickListener(this);
		mHotView.setOnItemClickListener(this);
	}

	private void loadHistory() {
		List<SearchHistory> all = mSearchTitleView.mSearchHistoryDao.getAll();
		mHistoryAdapter.setList(all);
		// Setting the adapter again rebuilds the LinearListView rows from the new list.
		mHistoryView.setAdapter(mHistoryAdapter);
		// The history area is hidden when no keyword has been saved.
		mHistoryArea.setVisibility(all.isEmpty() ? View.GONE : View.VISIBLE);
	}

	private void loadHotWords() {
		ParamBuilder pb = new ParamBuilder();
		pb.append("sid", DeviceUtil.getMacAddress());
		ServiceManager.getNetworkService().get(WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.HOTS_QUERY), new RequestListener() {

			@Override
			public void onComplete(int statusCode, String result) {
				// A failed request, an empty body or a closing page leaves the hot area hidden.
				if (statusCode != 200 || result == null || isFinishing()) {
					return;
				}
				List<SearchHistory> hots = new ArrayList<SearchHistory>();
				try {
					JSONArray datas = new JSONObject(result).optJSONArray("datas");
					// A body without "datas" gives no words, and the area stays hidden.
					for (int i = 0; datas != null && i < datas.length(); i++) {
						SearchHistory h = new SearchHistory();
						h.keyword = datas.getString(i);
						hots.add(h);
					}
				} catch (JSONException e) {
					LogUtil.e(e);
				}
				mHotAdapter.setList(hots);
				mHotView.setAdapter(mHotAdapter);
				mHotArea.setVisibility(hots.isEmpty() ? View.GONE : View.VISIBLE);
			}
		});
	}

	/**
	 * An empty keyword only shows a hint; any other is saved to the history and opens the results.
	 */
	private void handlerSearch(String keyword, String refer) {
		// A keyword of only spaces counts as empty, so "  " only shows the hint.
		if (TextUtils.isEmpty(keyword) || TextUtils.isEmpty(keyword.trim())) {
			CommonUtil.showToast(this, R.string.search_search_tips, Toast.LENGTH_SHORT);
			return;
		}
		mSearchTitleView.setShowSearchResult(false);
		// Saved before the result page opens, so the history reloaded in onResume already holds
		// it.
		mSearchTitleView.mSearchHistoryDao.save(keyword);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when the service is available.
		if (imm != null) {
			imm.hideSoftInputFromWindow(mSearchTitleView.mKeywordEdit.getWindowToken(), 0);
		}
		// refer tells the result page where the search came from: a typed word or a hot one.
		SearchResultActivity.invoke(this, keyword, refer);
	}

	@Override
	public void onBackPressed() {
		// An open tip list is closed before the page is left.
		if (mSearchTitleView.mListArea.getVisibility() == View.VISIBLE) {
			mSearchTitleView.mListArea.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// The back image takes the same path as the back key, so it closes an open tip list first.
		if (v == mSearchTitleView.mBackImg) {
			onBackPressed();
		} else if (v == mSearchTitleView.mVoiceSearchBtn) {
			// The recognizer's answer is read in onActivityResult under request code 1.
			CommonUtil.startVoiceRecognition(this);
			Analytics.getInstance().event("svc");
		} else if (v == mSearchTitleView.mSearchActionBtn) {
			handlerSearch(mSearchTitleView.mKeywordEdit.getText().toString(), AnalyticsInfo.PAGE_FLAG_SEARCH);
		}
	}

	/** A tap on a tip. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the tip adapter of the title view; a null row does nothing.
		SearchHistory hi = mSearchTitleView.mSearchAdapter.getItem(position);
		if (hi != null) {
			mSearchTitleView.setKeyword(hi.keyword);
			handlerSearch(hi.keyword, AnalyticsInfo.PAGE_FLAG_SEARCH);
		}
	}

	/** A tap on a history or hot word. */
	@Override
	public void onItemClick(View parent, View view, int position) {
		// Any parent other than the hot view is the history view.
		boolean hot = parent == mHotView;
		String keyword = (hot ? mHotAdapter : mHistoryAdapter).getItem(position).keyword;
		mSearchTitleView.setKeyword(keyword);
		// The keyword is written into the box before the search, so it is still there after the
		// user comes back.
		handlerSearch(keyword, hot ? AnalyticsInfo.PAGE_FLAG_SEARCH_HOT : AnalyticsInfo.PAGE_FLAG_SEARCH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 carries voice results; a cancelled recognition is ignored.
		if (resultCode == RESULT_OK && requestCode == 1) {
			// 语音识别
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (!CommonUtil.isEmpty(results)) {
				// Only the first match is used, which is the recognizer's best one.
				String keyword = results.get(0);
				mSearchTitleView.setKeyword(keyword);
				handlerSearch(keyword, AnalyticsInfo.PAGE_FLAG_SEARCH);
			}
		}
	}
}
