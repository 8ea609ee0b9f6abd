/*
 * Shows a paged list of video groups fetched per subscribed topic, with a status view for the
 * first load and a pull listener for loading more. The first view creation builds the adapter and
 * starts a first request; each request runs a RequestVideosTask, which in the background fetches
 * the topic list once into mTopics, then asks for videos of the next two topics starting at
 * mParamIndex. The task then parses the reply on the UI thread and either appends it to the
 * adapter or shows the error state. onMore and onError start a task only when none is running, so
 * mParamIndex moves through the topics one batch at a time.
 */
package com.belvilor.android.general_women.ui.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.content.GoodVideosContent;
import com.belvilor.android.general_women.content.TopicContent;
import com.belvilor.android.general_women.ui.MainActivity;
import com.belvilor.android.general_women.ui.TopicsActivity;
import com.belvilor.android.general_women.ui.adapters.GoodVideoListAdapter;
import com.belvilor.android.general_women.ui.extendviews.LoadStatusView;
import com.belvilor.android.general_women.ui.widget.ScrollOverListView;

import java.util.List;

public class GoodFragment extends BaseFragment implements ScrollOverListView.OnPullDownListener, View.OnClickListener, LoadStatusView.OnLoadErrorListener {

    private static final int REQUEST_FIRST = 0;
    private static final int REQUEST_MORE = 1;

    private MainActivity mContext;

    private LoadStatusView mStatusView;
    private ScrollOverListView mListView;
    private GoodVideoListAdapter mAdapter;

    private RequestVideosTask mRequestTask;

    private GoodVideosContent mVideosContent;

    /**
     * Fetched once and reused by later tasks; while it is null or empty, the next task fetches the
     * topics again.
     */
    private List<Topic> mTopics;

    /**
     * 加载数据所用的topic数据参数位置
     */
    private int mParamIndex = 0;

    public static GoodFragment getInstance() {
        return new GoodFragment();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layer_like, null);
        mListView = (ScrollOverListView) view.findViewById(R.id.video_list);
        mStatusView = (LoadStatusView) view.findViewById(R.id.lsv_context);
        // The adapter and its items outlive a recreated view, so an adapter that still holds no
        // items shows the network-error state instead of a blank list.
        if (mAdapter != null && CommonUtil.isEmpty(mAdapter.getList())) {
            mStatusView.setStatus(LoadStatusView.Status.STATUS_NET_ERROR);
        }
        // Only the first view creation builds the adapter and starts the first request; later
        // recreations reuse the items already loaded.
        if (mAdapter == null) {
            mAdapter = new GoodVideoListAdapter(mContext);
            requestLoadData(REQUEST_FIRST);
        }
        mAdapter.setAbsView(mListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnPullDownListener(this);
        mStatusView.setLoadErrorListener(this);
        return view;
    }

    @Override
    public void onError() {
        // Retries only when no task is pending or running, so this retry cannot overlap a task
        // that is still moving mParamIndex.
        if (mRequestTask == null || mRequestTask.getStatus() == AsyncTask.Status.FINISHED) {
            // the failed first page showed none of its topics: ask for them again
            mParamIndex = 0;
            requestLoadData(REQUEST_FIRST);
        }
    }

    @Override
    public void onMore() {
        // Ignores pull-ups while a task is still running; each finished task has already moved
        // mParamIndex past the topics it used.
        if (mRequestTask == null || mRequestTask.getStatus() == AsyncTask.Status.FINISHED) {
            requestLoadData(REQUEST_MORE);
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onClick(View v) {
        TopicsActivity.invoke(mContext);
    }

    public void refreshAdapter() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void requestLoadData(int requestType) {
        // Keeps the latest task so onMore and onError can check whether it has finished.
        mRequestTask = new RequestVideosTask(requestType);
        mRequestTask.execute();
    }

    /**
     * 数据加载异步任务
     */
    private class RequestVideosTask extends AsyncTask<Void, Void, String> {

        private int mLoadType = REQUEST_MORE;

        public RequestVideosTask(int loadType) {
            mLoadType = loadType;
        }

        /**
         * 获取所有已经订阅的topic
         */
        private List<Topic> getAllTopics() {
            // Blocking request made from doInBackground; a null parse result gives null, which
            // doInBackground treats like an empty topic list.
            ParamBuilder pb = new ParamBuilder();
            pb.append("sid", DeviceUtil.getMacAddress());
            pb.append("showliked", "true");
            String requestUrl = WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.TOPIC_RECOM);
            String content = ServiceManager.getNetworkService().getSync(requestUrl);
            TopicContent topicContent = JsonUtil.fromJson(content, TopicContent.class);
            return topicContent != null ? topicContent.datas : null;
        }

        /**
         * 使用拼接的cid获取多个topic下的视频数据
         */
        private String getTopicsVideos(String cids) {
            // Empty cids means no topics remain past mParamIndex, so no request is made and the
            // task ends with a null result.
            if (TextUtils.isEmpty(cids))
                return null;

            ParamBuilder pb = new ParamBuilder();
            pb.append("sid", DeviceUtil.getMacAddress());
            pb.append("size", 3);
            pb.append("cids", cids);

            // Stored scanned ids are sent only when non-empty; onPostExecute clears this key after
            // a page is added, so the next request sends none unless new ids are stored.
            String scanIds = PrefsUtil.getStringPrefs("flag_scanned_good_videos", "");
            if (!TextUtils.isEmpty(scanIds)) {
                pb.append("scanned", scanIds);
            }
            String requestUrl = WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.GOOD_TOPIC_VIDEOS);
            return ServiceManager.getNetworkService().getSync(requestUrl);
        }

        @Override
        protected void onPreExecute() {
            // Only the first page shows the loading state; later pages finish through the list's
            // footer in onPostExecute.
            if (mLoadType == REQUEST_FIRST) {
                mStatusView.setStatus(LoadStatusView.Status.STATUS_LOADING);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            if (CommonUtil.isEmpty(mTopics)) {
                mTopics = getAllTopics();
            }
            if (CommonUtil.isEmpty(mTopics)) {
                return null;

            } else {
                int count = 0;
                StringBuilder cids = new StringBuilder();
                // 每次拼接两个topic的cid
                while (mParamIndex < mTopics.size() && count < 2) {
                    cids.append(mTopics.get(mParamIndex).cid).append(",");
                    count++;
                    mParamIndex++;
                }
                // Drops the trailing comma, so cids a and b turn "a,b," into "a,b"; an empty
                // builder is left as it is.
                if (cids.length() > 1) {
                    cids.delete(cids.length() - 1, cids.length());
                }
                return getTopicsVideos(cids.toString());
            }

        }

        @Override
        protected void onPostExecute(String result) {
            // Ends the loading state or the footer's load-more before the reply is parsed, so both
            // end whether the reply is good or not.
            if (mLoadType == REQUEST_FIRST) {
                mStatusView.setStatus(LoadStatusView.Status.STATUS_COMPLETION);
            } else if (mLoadType == REQUEST_MORE) {
                mListView.loadMoreComplete();
            }
            mVideosContent = JsonUtil.fromJson(result, GoodVideosContent.class);
            // A null or topic-less reply hides the list footer; on the first page it also shows
            // the error view, whose retry reaches onError.
            if (mVideosContent == null || CommonUtil.isEmpty(mVideosContent.topics)) {
                if (mLoadType == REQUEST_FIRST)
                    mStatusView.setStatus(LoadStatusView.Status.STATUS_NET_ERROR);
                mListView.setHideFooter();
            } else {
                mAdapter.addAll(mVideosContent.topics);
                mAdapter.notifyDataSetChanged();
                mListView.setShowFooter();
                PrefsUtil.saveStringPrefs("flag_scanned_good_videos", "");
            }
        }
    }
}
