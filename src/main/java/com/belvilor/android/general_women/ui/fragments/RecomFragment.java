/*
 * Shows recommended videos page by page with auto-play, a loading and error status view, and a
 * timed prompt offering downloaded videos when the first load is slow. Each LoadDataTask builds a
 * request for five videos, starting from the last parsed reply's last_post when there is one,
 * fetches it in the background and appends the parsed ScanVideo list on the UI thread. mHandler
 * ties these together: a REQUEST_FIRST message posted when a first load starts shows the prompt
 * unless a successful reply removes it first, and a REQUEST_PV message starts playback shortly
 * after a first page arrives. The first video of each first page is stored in ScanVideoDao and its
 * topics in TopicDao.
 */
package com.belvilor.android.general_women.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.ScanVideoDao;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.NetworkUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.content.VideosContent;
import com.belvilor.android.general_women.ui.MainActivity;
import com.belvilor.android.general_women.ui.adapters.RecomVideoListAdapter;
import com.belvilor.android.general_women.ui.extendviews.AutoPlayListView;
import com.belvilor.android.general_women.ui.extendviews.LoadStatusView;
import com.belvilor.android.general_women.ui.widget.ScrollOverListView;

import java.util.List;

public class RecomFragment extends BaseFragment implements ScrollOverListView.OnPullDownListener, LoadStatusView.OnLoadErrorListener {

    private static final int REQUEST_FIRST = 0;
    private static final int REQUEST_PV = 1;

    private MainActivity mContext;
    private LoadStatusView mStatusView;
    public AutoPlayListView mListView;
    private RecomVideoListAdapter mAdapter;
    private VideosContent mVideoContent;

    /**
     * Message codes reuse the request-type constants: REQUEST_FIRST means the first load took too
     * long and shows the prompt, REQUEST_PV means start playback.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_FIRST:
                    loadDataErrorTip();
                    break;
                case REQUEST_PV:
                    mListView.playCurrentVideo();
                    break;
            }
        }
    };

    public static BaseFragment getInstance() {
        return new RecomFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layer_recom, null);
        mListView = (AutoPlayListView) view.findViewById(R.id.video_list);
        mStatusView = (LoadStatusView) view.findViewById(R.id.lsv_context);
        // The adapter outlives a recreated view, so an adapter with no items shows the
        // network-error state again.
        if (mAdapter != null && CommonUtil.isEmpty(mAdapter.getList())) {
            mStatusView.setStatus(LoadStatusView.Status.STATUS_NET_ERROR);

        }
        // Only the first view creation builds the adapter and starts the first load.
        if (mAdapter == null) {
            mAdapter = new RecomVideoListAdapter(mContext);
            requestLoadData(REQUEST_FIRST);
        }
        mAdapter.setAbsView(mListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnPullDownListener(this);
        mStatusView.setLoadErrorListener(this);
        return view;
    }

    @Override
    public void refreshData() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFragmentResume() {
        if (mListView != null) {
            mListView.playCurrentVideo();
        }
    }

    @Override
    public void onFragmentPause() {
        if (mListView != null) {
            mListView.stopPlayVideo();
        }
    }

    @Override
    public void onMore() {
        // Each pull-up asks for the next five videos, starting after the last parsed reply.
        requestLoadData(REQUEST_PV);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onError() {
        // Retrying from the error view repeats a full first load, including the loading state and
        // the delayed prompt.
        requestLoadData(REQUEST_FIRST);
    }

    public void refreshAdapter() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void loadDataErrorTip() {
        // The dialog needs a live activity; the finishing check is repeated just before show
        // because the builder is set up in between.
        if (mContext == null || mContext.isFinishing())
            return;

        // No prompt appears while the Local tab is selected, or when there are no downloaded zerom
        // videos to offer.
        if (mContext.getSelectTab() != MainActivity.TAB_LOCAL) {
            List<? extends Video> list = ZeromVideoDao.getInstance().getDownloadedList();
            if (list.size() != 0) {
                AlertDialog.Builder build = new AlertDialog.Builder(mContext);
                build.setMessage("\u76ee\u524d\u7f51\u7edc\u4e0d\u7545\uff0c\u662f\u5426\u89c2\u770b\u672c\u5730\u89c6\u9891");
                build.setPositiveButton(mContext.getString(R.string.action_confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming switches to the Local tab, which holds the downloaded videos.
                        mContext.setSelectTab(MainActivity.TAB_LOCAL);
                        Analytics.getInstance().event("hsz");
                    }
                });

                // The second button's label depends on connectivity when the dialog is built;
                // tapping it reloads only if the device is still offline at that moment.
                build.setNegativeButton(NetworkUtil.isConnected(mContext) ? "\u7ee7\u7eed\u7b49\u5f85" : "\u91cd\u65b0\u52a0\u8f7d",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!NetworkUtil.isConnected(mContext)) {
                                    requestLoadData(REQUEST_FIRST);
                                }
                                // Logs w:1 or w:0 depending on whether the device is connected
                                // when the button is tapped.
                                Analytics.getInstance().event("hwl",
                                        "w:" + (NetworkUtil.isConnected(mContext) ? "1" : "0"));
                            }
                        });

                if(!mContext.isFinishing()){
                    build.show();
                }
            }
        }
    }

    @Override
    public void destroy() {
        mListView.stopPlayVideo();
    }

    public void requestLoadData(int requestType) {
        // Each call runs a new task, and no reference to it is kept.
        new LoadDataTask(requestType).execute();
    }

    /**
     * 加载数据异步任务
     */
    private final class LoadDataTask extends AsyncTask<String, Void, String> {

        private int mLoadType = REQUEST_PV;

        public LoadDataTask(int loadType) {
            mLoadType = loadType;
        }

        private String geRequestUrl() {
            ParamBuilder pb = new ParamBuilder();
            pb.append("sid", DeviceUtil.getMacAddress());
            pb.append("size", 5);
            // Without an earlier parsed reply the request carries no start parameter.
            if (mVideoContent != null) {
                pb.append("start", mVideoContent.last_post);
            }
            if (mLoadType == REQUEST_FIRST) {
                // First loads send the wids saved by the last page that was added, joined with ~,
                // as scanned.
                pb.append("scanned", PrefsUtil.getStringPrefs("flag_latest_recom_wids", ""));
            }
            return WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.PREVIOUS_VIDEOS);
        }

        @Override
        protected void onPreExecute() {
            if (mLoadType == REQUEST_FIRST) {
                // The prompt message is queued 100 ms ahead when offline and 3000 ms ahead
                // otherwise; a successful first reply removes it, while a failed one lets it fire.
                mStatusView.setStatus(LoadStatusView.Status.STATUS_LOADING);
                //超过一定时间就提示加载失败
                mHandler.sendEmptyMessageDelayed(REQUEST_FIRST, !NetworkUtil.isConnected(mContext) ? 100 : 3000);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String requestUrl = geRequestUrl();
            System.out.println("url = " + requestUrl);
            return ServiceManager.getNetworkService().getSync(requestUrl);

        }

        @Override
        protected void onPostExecute(String result) {
            // Playback is requested as soon as a first load finishes, before the reply is checked.
            if (mLoadType == REQUEST_FIRST) {
                mStatusView.setStatus(LoadStatusView.Status.STATUS_COMPLETION);
                mListView.playCurrentVideo();
            } else if (mLoadType == REQUEST_PV) {
                mListView.loadMoreComplete();
            }
            mVideoContent = JsonUtil.fromJson(result, VideosContent.class);
            // A null or empty reply hides the footer and, on a first load, shows the error view;
            // the pending prompt message is left in place.
            if (mVideoContent == null || CommonUtil.isEmpty(mVideoContent.datas)) {
                if (mLoadType == REQUEST_FIRST)
                    mStatusView.setStatus(LoadStatusView.Status.STATUS_NET_ERROR);
                mListView.setHideFooter();
            } else {
                if (mLoadType == REQUEST_FIRST) {
                    // A good first page cancels the pending slow-load prompt.
                    mHandler.removeMessages(REQUEST_FIRST);
                    ScanVideo sv = mVideoContent.datas.get(0);
                    // Only the first video of a first page is kept: all ScanVideo rows are deleted
                    // before it is saved, and its topics are saved under its wid.
                    ScanVideoDao.getInstance().deleteAll(ScanVideo.class);
                    ScanVideoDao.getInstance().save(sv);
                    TopicDao.getInstance().saveTopics(sv.wid, sv.getTopics());
                }
                // Each added page overwrites the stored wids; for example wids 7 and 9 give "7~9~"
                // with a trailing separator, which the next first load sends as scanned.
                StringBuilder widBuilder = new StringBuilder();
                for (ScanVideo sv : mVideoContent.datas) {
                    widBuilder.append(sv.wid).append("~");
                }
                PrefsUtil.saveStringPrefs("flag_latest_recom_wids", widBuilder.toString());
                mAdapter.addAll(mVideoContent.datas);
                mAdapter.notifyDataSetChanged();
                mListView.setShowFooter();
                // Auto-play is delayed 100 ms and happens only when the Recommend tab is selected, so
                // this list does not start playing behind another tab.
                if (mLoadType == REQUEST_FIRST && mContext.getSelectTab() == MainActivity.TAB_RECOM) {
                    mHandler.sendEmptyMessageDelayed(REQUEST_PV, 100);
                }
            }
        }
    }
}
