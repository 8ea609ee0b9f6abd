/*
 * Shows and hides a horizontal strip of related videos over the player, and plays one when it is
 * tapped. The constructor finds the strip inside the given container and registers itself as the
 * strip's click listener. show fills the strip from the PlayActivity's related list and moves the
 * play/pause button above it, and hide reverses that layout. onItemClick hands the chosen item
 * back to PlayActivity and then calls hide.
 */
package com.belvilor.android.general_women.player;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.LogUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.ui.PlayActivity;
import com.belvilor.android.general_women.ui.extendviews.HorizontalPlayTopicView;
import com.belvilor.android.general_women.ui.extendviews.LinearListView;

public class HorizontalRelationVideosController implements LinearListView.OnItemClickListener {

    private Activity mActivity;
    private View mContainerView;
    private HorizontalScrollView mRelationHSV;
    private LinearListView mRelationVideosLv;
    private HorizontalPlayTopicView mTopicView;
    private HorizontalRelationVideosAdapter mAdapter;
    private Video mCurVideo;

    public HorizontalRelationVideosController(Activity act, View containerView) {
        mActivity = act;
        mContainerView = containerView;
        mTopicView = (HorizontalPlayTopicView) mContainerView.findViewById(R.id.play_topic_view);
        mRelationVideosLv = (LinearListView) mContainerView.findViewById(R.id.ll_relation_videos);
        mRelationHSV = (HorizontalScrollView) mContainerView.findViewById(R.id.hsv_relation_videos);
        // The spacing between items comes from the global_padding dimension, truncated to whole
        // pixels by the int cast.
        mRelationVideosLv.setSpacing((int) (act.getResources().getDimension(R.dimen.global_padding)));
        mRelationVideosLv.setOnItemClickListener(this);

    }

    public void show(Video video){
        // A host that is not a PlayActivity makes show do nothing, so mAdapter stays null until a
        // PlayActivity call; onItemClick checks for that.
        if (!(mActivity instanceof PlayActivity)) return;
        // The comparison is by reference: the adapter is rebuilt only when a different Video
        // object is passed, so calling show again with the same object keeps the existing list and
        // rows.
        if (mCurVideo == null || mCurVideo != video) {
            mCurVideo = video;
            mAdapter = new HorizontalRelationVideosAdapter(mActivity);
            mAdapter.setList(((PlayActivity) mActivity).getRelationVideos());
            mRelationVideosLv.setAdapter(mAdapter);
        }

        mRelationHSV.setVisibility(View.VISIBLE);
        mTopicView.setVisibility(View.VISIBLE);
        mTopicView.setTopic(((PlayActivity) mActivity).getCurTopic());
        // While the strip is up, the lock and resolution buttons are hidden, and the action bar
        // and the strip's background image are shown.
        mContainerView.findViewById(R.id.tv_video_lock).setVisibility(View.GONE);
        mContainerView.findViewById(R.id.tv_video_resolu).setVisibility(View.GONE);
        mContainerView.findViewById(R.id.rl_fragment_actionbar).setVisibility(View.VISIBLE);
        mContainerView.findViewById(R.id.iv_bg_horizontal_right_relation_videos).setVisibility(View.VISIBLE);

        // With an empty list, the play/pause button keeps its current position and the controller
        // background is left unchanged.
        if(mAdapter.getCount()!=0) {
            //如果有相关视频,需要调整播放暂停键的布局
            mContainerView.findViewById(R.id.video_controller).setBackgroundResource(R.color.transparent);
            View playBT = mContainerView.findViewById(R.id.mediacontroller_play_pause);

            RelativeLayout container = (RelativeLayout) mContainerView.findViewById(R.id.rl_mediacontraner_conttainer);
            // The button is detached and re-added with new params so that its rules take effect:
            // centered horizontally and placed directly above hsv_relation_videos.
            container.removeView(playBT);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl.addRule(RelativeLayout.ABOVE, R.id.hsv_relation_videos);

            container.addView(playBT, rl);
        }
    }

    public void hide(){
        mTopicView.setVisibility(View.GONE);
        mRelationHSV.setVisibility(View.GONE);

        //隐藏lock与清晰度选择按钮
        mContainerView.findViewById(R.id.tv_video_lock).setVisibility(View.GONE);
        mContainerView.findViewById(R.id.tv_video_resolu).setVisibility(View.GONE);
        mContainerView.findViewById(R.id.rl_fragment_actionbar).setVisibility(View.GONE);
        mContainerView.findViewById(R.id.iv_bg_horizontal_right_relation_videos).setVisibility(View.GONE);

        // Restores the translucent controller background that show replaced with a transparent
        // one.
        mContainerView.findViewById(R.id.video_controller).setBackgroundResource(R.color.blacktranslucent_background);
        View playBT = mContainerView.findViewById(R.id.mediacontroller_play_pause);
        RelativeLayout container = (RelativeLayout) mContainerView.findViewById(R.id.rl_mediacontraner_conttainer);

        // Re-adding the button with CENTER_IN_PARENT undoes the above-the-strip placement, and
        // this runs even if show never moved the button.
        container.removeView(playBT);
        RelativeLayout.LayoutParams rl =new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);

        container.addView(playBT,rl);
    }

    @Override
    public void onItemClick(View parentView, View itemView, int position) {
        try {
            // A tap does nothing until show has built a non-empty adapter.
            if (mAdapter == null || mAdapter.getCount() == 0)
                return;
            // The current topic's cid is passed, or an empty string when no topic is set.
            String cId = ((PlayActivity) mActivity).getCurTopic() == null ? "" : ((PlayActivity) mActivity).getCurTopic().cid;
            ((PlayActivity) mActivity).playRelationVideo(mAdapter.getList(), position, "pplayb", cId);
            hide();
        }catch (Exception e){
            // Any exception here, including a failed cast when the host is not a PlayActivity, is
            // logged and not rethrown.
            LogUtil.e(e);
        }
    }

}
