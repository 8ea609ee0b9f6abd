/*
 * Search bar whose edit box lists matching keywords below it while the user types. Each text
 * change shows the history matches that the DAO returns for the trimmed text at once, then starts
 * a SearchTipsTask that fetches server tips in the background. When that task returns, it appends
 * the new keywords after the history rows, but only if the text and the show flag are unchanged.
 * setKeyword and setShowSearchResult(false) close the list and make late answers be dropped.
 */
package com.belvilor.android.general_women.ui.extendviews;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.store.dao.SearchHistoryDao;
import com.belvilor.android.framework.store.model.SearchHistory;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.ui.adapters.AbsListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索标题栏：关键字输入、语音/搜索按钮，输入时在下方列出匹配的搜索历史和服务器提示词。
 * Tips: GET ss.json?sid&q=<prefix> → {"datas":["kw",...]}.
 */
public class SearchTitleView extends LinearLayout implements TextWatcher, View.OnClickListener {

	public View mBackImg;
	public View mVoiceSearchBtn;
	public View mSearchActionBtn;
	public EditText mKeywordEdit;
	public View mListArea;
	public ListView mSearchTipListView;
	public SearchHistoryDao mSearchHistoryDao;
	public SearchHistoryAdapter mSearchAdapter;

	private View mDeleteImg;
	/**
	 * Set while tips may be shown; a task that finishes while this is false drops its answer.
	 */
	private boolean mShowSearchResult;
	/**
	 * True only during setKeyword, so the text change it causes opens no tip list.
	 */
	private boolean mSettingKeyword;

	public SearchTitleView(Context context) {
		this(context, null);
	}

	public SearchTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.include_search_title_view, this);
		mBackImg = findViewById(R.id.ll_back);
		mKeywordEdit = (EditText) findViewById(R.id.et_search_keyword);
		mVoiceSearchBtn = findViewById(R.id.btn_voice_search);
		mSearchActionBtn = findViewById(R.id.btn_search_action);
		mDeleteImg = findViewById(R.id.img_delete);
		mListArea = findViewById(R.id.v_list_area);
		mSearchTipListView = (ListView) findViewById(R.id.lv_search_tips);
		mSearchHistoryDao = SearchHistoryDao.getInstance();
		mSearchAdapter = new SearchHistoryAdapter(context);
		mSearchTipListView.setAdapter(mSearchAdapter);
		// The tip list and the clear button start hidden and appear only once there is text.
		mListArea.setVisibility(View.GONE);
		mDeleteImg.setVisibility(View.GONE);
		mDeleteImg.setOnClickListener(this);
		mKeywordEdit.addTextChangedListener(this);
	}

	/**
	 * Puts a keyword into the edit box without opening the tip list.
	 */
	public void setKeyword(String keyword) {
		// setText runs afterTextChanged before it returns, so the flag must be raised around it.
		// The clear button still updates, since afterTextChanged sets it before checking the flag.
		mSettingKeyword = true;
		mKeywordEdit.setText(keyword == null ? "" : keyword);
		mKeywordEdit.setSelection(mKeywordEdit.getText().length());
		mSettingKeyword = false;
		// Also hides a list left open and makes any request still running discard its tips.
		setShowSearchResult(false);
	}

	/**
	 * false closes the tip list and drops tips still on their way until the user types again.
	 */
	public void setShowSearchResult(boolean show) {
		mShowSearchResult = show;
		if (!show) {
			mListArea.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mDeleteImg) {
			// Empty text goes through afterTextChanged, which hides the clear button and the tip
			// list.
			mKeywordEdit.setText("");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String prefix = s.toString().trim();
		// Uses the untrimmed length, so text of spaces only shows the clear button but no tips.
		mDeleteImg.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
		if (mSettingKeyword) {
			return;
		}
		if (TextUtils.isEmpty(prefix)) {
			setShowSearchResult(false);
			return;
		}
		// Re-arms showing after setShowSearchResult(false); a task for an older prefix is still
		// turned away by the prefix check in onPostExecute.
		mShowSearchResult = true;
		// Local history matches show at once; the server's tips are appended when they arrive.
		List<SearchHistory> tips = new ArrayList<SearchHistory>(mSearchHistoryDao.like(prefix));
		// The same list goes to the adapter and to the task, which copies it before adding server
		// words.
		showTips(tips);
		// Every change starts its own request; only one whose prefix still equals the trimmed text
		// is shown.
		new SearchTipsTask(prefix, tips).execute();
	}

	private void showTips(List<SearchHistory> tips) {
		mSearchAdapter.setList(tips);
		mSearchAdapter.notifyDataSetChanged();
		// An empty result hides the whole area rather than showing an empty list.
		mListArea.setVisibility(tips.isEmpty() ? View.GONE : View.VISIBLE);
	}

	private final class SearchTipsTask extends AsyncTask<Void, Void, List<String>> {

		private final String mPrefix;
		private final List<SearchHistory> mLocal;

		SearchTipsTask(String prefix, List<SearchHistory> local) {
			mPrefix = prefix;
			mLocal = local;
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			ParamBuilder pb = new ParamBuilder();
			// sid comes from DeviceUtil.getMacAddress(), and q is the trimmed prefix.
			pb.append("sid", DeviceUtil.getMacAddress());
			pb.append("q", mPrefix);
			String json = ServiceManager.getNetworkService().getSync(WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.SEARCH_TIPS));
			List<String> words = new ArrayList<String>();
			// A failed request yields no words, so the history rows stay as they are.
			if (json == null) {
				return words;
			}
			try {
				// A missing "datas" gives null and an empty list; on a JSON error the words read
				// before it are kept.
				JSONArray datas = new JSONObject(json).optJSONArray("datas");
				for (int i = 0; datas != null && i < datas.length(); i++) {
					words.add(datas.getString(i));
				}
			} catch (JSONException e) {
				LogUtil.e(e);
			}
			return words;
		}

		@Override
		protected void onPostExecute(List<String> words) {
			// Stale answers (the text changed or a search was submitted meanwhile) are dropped.
			if (!mShowSearchResult || !mPrefix.equals(mKeywordEdit.getText().toString().trim())) {
				return;
			}
			// Server words are appended after the history rows, skipping empty ones and any
			// already in the list, server duplicates included: history ["abc"] with the answer
			// ["abc","abd","abd",""] shows ["abc","abd"].
			List<SearchHistory> tips = new ArrayList<SearchHistory>(mLocal);
			for (String word : words) {
				boolean known = false;
				for (SearchHistory h : tips) {
					known |= word.equals(h.keyword);
				}
				if (!known && !TextUtils.isEmpty(word)) {
					SearchHistory h = new SearchHistory();
					h.keyword = word;
					tips.add(h);
				}
			}
			showTips(tips);
		}
	}

	/**
	 * Keyword rows (list_item_search_history); also used for the history and hot words of the
	 * search page.
	 */
	public static class SearchHistoryAdapter extends AbsListAdapter<SearchHistory> {

		public SearchHistoryAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A reused row keeps its layout; only the keyword text is set again.
				convertView = mInflater.inflate(R.layout.list_item_search_history, null);
			}
			((TextView) convertView.findViewById(R.id.tv_history_keyword)).setText(getList().get(position).keyword);
			return convertView;
		}
	}
}
