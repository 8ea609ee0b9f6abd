/*
 * Lists downloaded videos in one adapter: offline downloads sorted by update time come first,
 * followed by downloaded zerom videos, with an empty tip when there are none. setListData builds
 * this list and records how many rows belong to each group, and getOfflineViewOffset uses the
 * offline count to work out how far to scroll to reach the first zerom row. Tab resume and pause
 * start and stop auto-play in the AutoPlayListView, and a help tip is shown until tapped once.
 */
package com.belvilor.android.general_women.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.LocalVideoUtils;
import com.belvilor.android.general_women.ui.MainActivity;
import com.belvilor.android.general_women.ui.adapters.LocalVideoListAdapter;
import com.belvilor.android.general_women.ui.extendviews.AutoPlayListView;

import java.util.ArrayList;
import java.util.List;

public class LocalFragment extends BaseFragment {

    public AutoPlayListView mListView;

    private LocalVideoListAdapter mAdapter;

    private MainActivity mContext;

    /**
     * Number of offline rows at the head of the adapter's list; rows from this index on are zerom
     * videos.
     */
    private int mOfflineCount;

    private int mZeromCount;

    private ViewGroup mEmptyTip;

    public static BaseFragment getInstance() {
        return new LocalFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private void helpTip(View v) {
        // Shown only when the list has rows and the stored flag is still false; tapping the tip
        // hides it and saves the flag, so later views skip it.
        if (mAdapter != null && mAdapter.getCount() != 0) {
            if (!PrefsUtil.getBooleanPrefs("flag_local_keep_tip", false)) {
                final RelativeLayout tipView = (RelativeLayout) v.findViewById(R.id.rl_keep_tip);
                tipView.setVisibility(View.VISIBLE);
                tipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipView.setVisibility(View.GONE);
                        PrefsUtil.saveBooleanPrefs("flag_local_keep_tip", true);
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(mContext, R.layout.layer_local_videos, null);
        mEmptyTip = (ViewGroup) view.findViewById(R.id.v_empty_tip);
        mListView = (AutoPlayListView) view.findViewById(R.id.video_list);
        // The adapter outlives a recreated view, so an empty list shows the empty tip again.
        if (mAdapter != null && CommonUtil.isEmpty(mAdapter.getList())) {
            mEmptyTip.setVisibility(View.VISIBLE);
        }
        // mEmptyTip is found before this point, so setListData can set its visibility on the first
        // load.
        if (mAdapter == null) {
            mAdapter = new LocalVideoListAdapter(mContext);
            setListData();
        }
        mAdapter.setAbsView(mListView);
        // Called after setListData, because the tip depends on the adapter already having rows.
        helpTip(view);
        mListView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void refreshData() {
        setListData();
    }

    @Override
    public void onFragmentResume() {
        // Rebinds the rows, which marks the ones now shown on the selected tab as seen.
        refreshAdapter();
        // Starts playback only when the player is not already showing.
        if (mListView != null && !mListView.isPlayerShow()) {
            mListView.playCurrentVideo();
        }
    }

    @Override
    public void onFragmentPause() {
        if (mListView != null) {
            mListView.stopPlayVideo();
        }
    }

    public void refreshAdapter() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void smoothScrollToZeroms() {
        // Scrolls over 300 ms by the height of the offline rows from the first visible one down,
        // which brings the zerom section up.
        mListView.smoothScrollBy(getOfflineViewOffset(), 300);
    }

    /**
     * 获取离线部分视频组件所占的实际高度（未显示的部分也要计算在内）
     */
    public int getOfflineViewOffset() {
        int first = mListView.getFirstVisiblePosition();
        int offsetTotal = 0;
        // Once the first visible row is a zerom row, the offset stays 0 and no scroll happens.
        if (first < mOfflineCount) {
            for (int i = first; i < mOfflineCount; i++) {
                // Each remaining offline row is built fresh, measured unconstrained and counted
                // with 20 extra; for example first 1, mOfflineCount 3 and rows 150 high give 2 ×
                // 170 = 340.
                View view = mAdapter.getView(i, null, mListView);
                view.measure(0, 0);
                offsetTotal = offsetTotal + view.getMeasuredHeight() + 20;
            }
        }
        return offsetTotal;
    }

    private void setListData() {
        List<Video> videos = new ArrayList<Video>();
        videos.addAll(OfflineVideoDao.getInstance().getDownloadVideos());
        // Sorting happens before zerom videos are appended, so only the offline group is
        // reordered.
        LocalVideoUtils.sortVideosByUpdateTime(videos);
        mOfflineCount = videos.size();
        videos.addAll(ZeromVideoDao.getInstance().getDownloadedList());
        // For example 3 offline and 5 zerom videos give mOfflineCount 3 and mZeromCount 5.
        mZeromCount = videos.size() - mOfflineCount;
        // mEmptyTip and mAdapter are null until onCreateView, so a refresh before then only
        // recomputes the counts.
        if (mEmptyTip != null) {
            mEmptyTip.setVisibility(CommonUtil.isEmpty(videos) ? View.VISIBLE : View.GONE);
        }
        if (mAdapter != null) {
            mAdapter.setList(videos);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void destroy() {
        // mListView is null before onCreateView runs, as when the first use closes on the Good tab.
        if (mListView != null) {
            mListView.stopPlayVideo();
        }
    }
}
