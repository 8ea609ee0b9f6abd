/*
 * Wraps a PlayFragment and the PlayController inside a SlipVideoLayout into one playback object.
 * The constructor adds the fragment to the playview_layer container and hands both parts a
 * back-reference to this Player. Showing and hiding switch the sliding layer and the fragment's
 * video view together. Play, stop and screen-mode calls go to the fragment first and then to the
 * single OnPlayListener, if one is set. The object also holds the refer string, channel wid and
 * entry video list for other code to read.
 */
package com.belvilor.android.general_women.player;

import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.ui.extendviews.ExtendVideoView;
import com.belvilor.android.general_women.ui.extendviews.SlipVideoLayout;

import io.vov.vitamio.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频播放体
 *
 */
public class Player {

    private PlayFragment mPlayFragment;

    private PlayController mPlayController;

    private SlipVideoLayout mSlipVideoLayout;

    private FragmentActivity mContext;

    private OnPlayListener mPlayListener;

    private String mRefer = "";

    private String mChannelWid = "";

    /**
     * Stays null until setReferVideos is called; after that it holds the Player's own copy of the
     * list passed in.
     */
    private List<Video> mEntryVideos;

    /**
     * 构造函数,外部传入滑动视频层
     *
     * @param layout
     * @param ctx
     */
    public Player(SlipVideoLayout layout, FragmentActivity ctx) {
        mContext = ctx;
        mSlipVideoLayout = layout;
        mPlayController = (PlayController) layout.findViewById(R.id.play_controller);
        init();
    }

    /**
     * 初始化播放相关信息
     */
    private void init() {
        // commit() only schedules the transaction, so the fragment's view may not exist yet when
        // the constructor returns; the null checks in hiddenPlayer and showPlayer cover the case
        // where no video view is available.
        mPlayFragment = (PlayFragment) PlayFragment.instantiate(mContext, PlayFragment.class.getName());
        FragmentTransaction ft = mContext.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.playview_layer, mPlayFragment);
        ft.commit();

        // Both fragment and controller reach the Player through this reference, so they can use
        // its refer, channel wid and listener callbacks.
        mPlayFragment.setPlayHelper(this);
        mPlayController.setPlayHelper(this);
    }

    /**
     * 是否可以见
     *
     * @return
     */
    public boolean isShowing() {
        return mSlipVideoLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * 隐藏播放器 还原至原来状态
     */
    public void hiddenPlayer() {
        mSlipVideoLayout.setVisibility(View.GONE);

        // The fragment's video view is hidden with the layer so a visible video surface does not
        // stay on screen after the layer is gone.
        if (mPlayFragment != null && mPlayFragment.getVideoView() != null) {
            mPlayFragment.getVideoView().setVisibility(View.GONE);
        }
    }

    /**
     * 展示播放器
     */
    public void showPlayer() {
        mSlipVideoLayout.setVisibility(View.VISIBLE);

        if (mPlayFragment != null && mPlayFragment.getVideoView() != null) {
            mPlayFragment.getVideoView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取播放容器
     *
     * @return
     */
    public SlipVideoLayout getSlipVideoLayout() {
        return mSlipVideoLayout;
    }

    /**
     * 跳转至指定播放位置
     *
     * @param pos
     */
    public void seekToPos(long pos) {
        mPlayFragment.seekToPos(pos);
    }

    /**
     * 播放主体
     *
     * @return
     */
    public PlayFragment getPlayFragment() {
        return mPlayFragment;
    }

    /**
     * 播放容器
     *
     * @return
     */
    public VideoView getPlayVideoView() {
        return mPlayFragment.getVideoView();
    }

    //============播放相关控制==========================================

    /**
     * 改变播放模式
     *
     * @param mode
     */
    public void changePlayMode(int mode) {
        // Only notifies the listener; the fragment's own mode is not changed here.
        if (mPlayListener != null) {
            mPlayListener.onScreenModeChange(mode);
        }
    }

    /**
     * 播放视频列表中指定位置的视频
     *
     * @param videos
     * @param pos
     */
    public void playVideos(List<Video> videos, int pos) {
        // The listener hears onStartPlay only after the fragment has been asked to play, so it
        // runs after playback is requested.
        mPlayFragment.play(videos, pos);
        if (mPlayListener != null) {
            mPlayListener.onStartPlay();
        }
    }

    /**
     * 停止播放
     *
     * @param forceClose
     */
    public void stopPlayVideo(boolean forceClose) {
        mPlayFragment.stop(forceClose);
        if (mPlayListener != null) {
            mPlayListener.onPlayEnd(forceClose);
        }
    }

    /**
     * Returns true only when the sliding layer is already GONE; in every other case it returns
     * false. While the fragment reports locked, nothing is changed.
     */
    public boolean onBackPressed(boolean forceClose) {
        //锁屏状态不做任何处理
        if (mPlayFragment.isLocked()) {
            return false;
        }

        //滑动视频已经隐藏
        if (mSlipVideoLayout.getVisibility() == View.GONE) {
            return true;
        }

        //播放模式为1时停止播放并隐藏，否则切换至模式1
        if (mPlayFragment.getPlayMode() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            stopPlayVideo(forceClose);
            hiddenPlayer();
        } else {
            mPlayFragment.switchPlayMode(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false);
        }

        return false;
    }

    /**
     * fragment resume方法触发
     */
    public void resume() {
        mPlayFragment.onFragmentResume();
    }

    /**
     * fragment pause 触发
     */
    public void pause() {
        mPlayFragment.onFragmentPause();
    }

    public String getRefer() {
        return mRefer;
    }

    public void setRefer(String refer) {
        this.mRefer = refer;
    }

    public String getChannelWid() {
        return mChannelWid;
    }

    public void setChannelWid(String channelWid) {
        this.mChannelWid = channelWid;
    }

    public void setReferVideos(List<Video> videos) {
        // Copied into a new ArrayList, so later changes to the caller's list do not reach this
        // one; a null argument throws NullPointerException.
        mEntryVideos = new ArrayList<>(videos);
    }

    public List<Video> getReferVideos() {
        return mEntryVideos;
    }

    public void setVideoStatusListener(ExtendVideoView.VideoStatusListener ls) {
        mPlayFragment.setVideoStatusListener(ls);
    }

    public void setOnPlayListener(OnPlayListener ls) {
        mPlayListener = ls;
    }

    public interface OnPlayListener {

        void onStartPlay();

        void onPlayEnd(boolean forceClose);

        void onScreenModeChange(int mode);
    }
}
