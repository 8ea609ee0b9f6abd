/*
 * Shows a focusable drop-down popup that lists the user's liked topics in one section and
 * recommended topics in another. The constructor builds the list view and the window once, and
 * showPopLikeListView reloads the data and animates the dimmed background and the list into view
 * on each show. Tapping a topic opens its videos, while tapping the background or the footer only
 * closes the popup (the footer also opens the topics screen). Every close path tells the hosting
 * activity through onPopupWindowAction(false), and the dismiss listener logs the topic ids the
 * adapter recorded, then clears them.
 */
package com.belvilor.android.general_women.popwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.TopicLike;
import com.belvilor.android.general_women.ui.BaseActivity;
import com.belvilor.android.general_women.ui.TopicVideosActivity;
import com.belvilor.android.general_women.ui.TopicsActivity;
import com.belvilor.android.general_women.ui.adapters.LikeTopicsAdapter;
import com.belvilor.android.general_women.ui.widget.pinnedlistview.PinnedHeaderListView;

import java.util.List;

public class TopicLikePopupWindow implements PopupWindow.OnDismissListener{

	private PopupWindow mLikeListPopupWindow;
	private PopupLikeListView mPopupListView;
	private BaseActivity mContext;
	
	public TopicLikePopupWindow(BaseActivity context){
		
		this.mContext = context;
		mPopupListView = new PopupLikeListView(mContext);
		// Height is the screen height less 72dp; the last argument makes the window focusable so
		// it takes key and touch input.
		mLikeListPopupWindow = new PopupWindow(mPopupListView, LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.HEIGHT - ScreenUtil.dip2px(mContext, 72), true);
		
		// A background drawable with no bitmap lets the popup close on outside touch and the back
		// key on older platform versions without drawing anything.
		mLikeListPopupWindow.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(),(Bitmap) null));
		// Style 0 turns off the window animation, so only the view animations started in
		// showPopLikeListView play.
		mLikeListPopupWindow.setAnimationStyle(0);
		mLikeListPopupWindow.setOnDismissListener(this);
	}
	
	
	public class PopupLikeListView extends LinearLayout implements View.OnClickListener{

		public PinnedHeaderListView mLikeTopicsListView;
		public LikeTopicsAdapter mLikeTopicAdapter;
		public View mFooterView;
		public View mListViewArea;
		public View mListViewBg;
		
		public PopupLikeListView(Context context) {
			super(context);
			
			initView();
			initData();
		}
		
		public void initView(){
			
			LayoutInflater inflater = LayoutInflater.from(getContext());
			inflater.inflate(R.layout.include_popup_like_list, this);
			mFooterView = findViewById(R.id.tv_more);
			mLikeTopicsListView = (PinnedHeaderListView) findViewById(R.id.lv_like_topic);
			mListViewArea = findViewById(R.id.list_area);
			mListViewBg = findViewById(R.id.v_bg);
			
			mListViewBg.setOnClickListener(this);
			mFooterView.setOnClickListener(this);
			mLikeTopicsListView.setOnItemClickListener(new PinOnItemClickListener());
		}
		
		/**
		 * Called from the constructor and again on every show, so the lists always reflect the
		 * current cached topics.
		 */
		public void initData(){
			
			List<Topic> likeTopics = TopicLike.getCachedLikeTopics();
			List<Topic> recomTopics = TopicLike.getCachedRecomTopics();
			
			// Removes from the recommended list, in place, every topic whose cid matches a liked
			// one, so no topic appears in both sections.
			for(int i = 0; i < likeTopics.size(); i ++) {
				Topic likeTopic = likeTopics.get(i);
				for(int j = 0; j < recomTopics.size(); j ++) {
					if(recomTopics.get(j).cid.equals(likeTopic.cid)) {
						recomTopics.remove(j);
						// Steps back after a removal because the next element shifts into index j;
						// with recom cids [a, b, b, c] and liked b, j=1 removes b, j returns to 1
						// and the second b is removed too, leaving [a, c].
						j --;
					}
				}
			}
			
			// Each refresh builds a new adapter, so scanned cids collected by the previous one
			// must already have been logged and cleared in onDismiss.
			mLikeTopicAdapter = new LikeTopicsAdapter(mContext);
			mLikeTopicAdapter.setLikedList(likeTopics);
			mLikeTopicAdapter.setRecomList(recomTopics);
			
			mLikeTopicsListView.setAdapter(mLikeTopicAdapter);
		}
		
		public void refreshData(){
			
			initData();
		}
		
		private class PinOnItemClickListener extends PinnedHeaderListView.OnItemClickListener {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
				
				Topic topic;
				// Section 0 is the liked list; any other section maps to the recommended list, and
				// position indexes within that section.
				if (section == 0) {
					topic = mLikeTopicAdapter.getLikedList().get(position);
				} else {
					topic = mLikeTopicAdapter.getRecomList().get(position);
				}
				
				TopicVideosActivity.invoke(TopicLikePopupWindow.this.mContext, topic);
				// Closes the popup and informs the activity after launching the videos screen,
				// just as the background and footer taps do.
				mLikeListPopupWindow.dismiss();
				TopicLikePopupWindow.this.mContext.onPopupWindowAction(false);
				
				Analytics.getInstance().event("ldcc", "cid:"+topic.cid);
			}

			@Override
			public void onSectionClick(AdapterView<?> adapterView, View view, int section, long id) {}
		}

		@Override
		public void onClick(View view) {
			
			mLikeListPopupWindow.dismiss();
			TopicLikePopupWindow.this.mContext.onPopupWindowAction(false);
			
			// Background and footer taps share the dismissal above; only the footer goes on to
			// open the full topics screen.
			if(view == mFooterView){
				
				TopicsActivity.invoke(mContext);
				Analytics.getInstance().event("ldcmc");
			}
		}
	}
	
	public void showPopLikeListView(View anchor){
		
		// Both views start hidden so nothing shows in its final position before its animation
		// begins.
		mPopupListView.mListViewBg.setVisibility(View.GONE);
		mPopupListView.mListViewArea.setVisibility(View.GONE);
		
		mPopupListView.refreshData();
		mLikeListPopupWindow.showAsDropDown(anchor, 0, 0);
		
		//蒙版动画
		AlphaAnimation alphaAn = new AlphaAnimation(0, 1);
		// The mask fades from transparent to opaque over 260 ms.
		alphaAn.setDuration(260);
		mPopupListView.mListViewBg.setVisibility(View.VISIBLE);
		mPopupListView.mListViewBg.startAnimation(alphaAn);
		
		//列表动画
		TranslateAnimation transAn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_SELF, 0f);
		// The list slides in from one parent width to the right to its resting place over 300 ms.
		transAn.setDuration(300);
		mPopupListView.mListViewArea.setVisibility(View.VISIBLE);
		mPopupListView.mListViewArea.startAnimation(transAn);
		
	}

	@Override
	public void onDismiss() {
		// Logs only when the adapter reported a non-empty set of scanned cids; clearing afterwards
		// keeps the next session's report from repeating them.
		if(mPopupListView != null && mPopupListView.mLikeTopicAdapter != null &&
				!TextUtils.isEmpty(mPopupListView.mLikeTopicAdapter.getScanedCids())){
			Analytics.getInstance().event("ldc", "cids:" + mPopupListView.mLikeTopicAdapter.getScanedCids());
			mPopupListView.mLikeTopicAdapter.clearScanedCids();
		}
	}
}
