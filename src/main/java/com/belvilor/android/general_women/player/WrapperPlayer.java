/*
 * Puts the shared player layout into an Activity's content view and drives one Player over it. The
 * constructor inflates include_player only if no play_controller view is already present, builds
 * the Player, starts it hidden and registers itself as the Player's listener. Player events reach
 * the optional outer listener, and a forced end also finishes a PlayActivity and hides the player.
 * List scrolling can shrink the sliding layer to its small state.
 */
package com.belvilor.android.general_women.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.ui.BaseActivity;
import com.belvilor.android.general_women.ui.PlayActivity;
import com.belvilor.android.general_women.ui.extendviews.SlipVideoLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频播放体
 *
 */
public class WrapperPlayer implements Player.OnPlayListener {

    private Activity mContext;

    private ViewGroup mContentView;

    private SlipVideoLayout mSlipLayout;

    private Player mPlayer;

    private Player.OnPlayListener mPlayListener;

    /**
     * Starts as portrait and then holds the last mode reported through onScreenModeChange.
     */
    private int mPlayMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    /**
     * 构造函数,外部传入Activity
     *
     * @param ctx
     */
    public WrapperPlayer(Activity ctx) {
        mContext = ctx;
        mContentView = (ViewGroup) ctx.getWindow().findViewById(android.R.id.content);

        // Checking for play_controller keeps a second player layout from being added when the
        // Activity already has one.
        if (mContentView.findViewById(R.id.play_controller) == null) {
            mContentView.addView(LayoutInflater.from(ctx).inflate(R.layout.include_player, null));
        }

        mSlipLayout = (SlipVideoLayout) mContentView.findViewById(R.id.v_slip_video_layout);
        // The Activity must be a BaseActivity, or this cast throws ClassCastException.
        mPlayer = new Player(mSlipLayout, (BaseActivity) ctx);

        // The player starts hidden; playVideos is what makes it visible.
        mPlayer.hiddenPlayer();
        enableSlipPlay(CommonUtil.hasHoneycomb());
        mSlipLayout.setVisibility(View.GONE);
        mPlayer.setOnPlayListener(this);
    }

    public void setOnPlayListener(Player.OnPlayListener ls) {
        mPlayListener = ls;
    }

    /**
     * 视频播放是否可以滑动
     *
     * @param enable
     */
    public void enableSlipPlay(boolean enable) {
        mSlipLayout.enable(enable);
    }

    /**
     * 播放时需要传入播放参考地址及频道ID
     *
     * @param videos
     * @param position
     * @param refer
     * @param channelWid
     */
    public void playVideos(List<? extends Video> videos, int position, String refer, String channelWid) {
        // Refer and channel wid are set on the Player before play starts, so they are already
        // there when the fragment begins playback.
        mPlayer.setRefer(refer);
        mPlayer.setChannelWid(channelWid);
        mSlipLayout.setPlayFragment(mPlayer.getPlayFragment());
        mPlayer.showPlayer();
        mSlipLayout.setVisibility(View.VISIBLE);
        // The list must be an ArrayList at runtime, or this cast throws ClassCastException.
        mPlayer.playVideos((ArrayList<Video>) videos, position);
    }

    public Player getPlayer() {
        return mPlayer;
    }

    @Override
    public void onStartPlay() {
        if (mPlayListener != null) {
            mPlayListener.onStartPlay();
        }
    }

    @Override
    public void onPlayEnd(boolean forceClose) {
        if (mPlayListener != null) {
            mPlayListener.onPlayEnd(forceClose);
        }

        // Only a forced end closes a PlayActivity; a normal end leaves the Activity and player as
        // they are.
        if (mContext instanceof PlayActivity && forceClose) {
            mContext.finish();
        }

        if (mPlayer != null && forceClose) {
            mPlayer.hiddenPlayer();
        }
    }

    @Override
    public void onScreenModeChange(int mode) {
        if (mPlayListener != null) {
            mPlayListener.onScreenModeChange(mode);
        }
        mPlayMode = mode;
    }

    /**
     * 是否处于播放状态
     *
     * @return
     */
    public boolean isPlaying() {
        // True when the fragment has not reported completion and the sliding layer is visible, so
        // a finished video or a hidden layer both give false.
        return !mPlayer.getPlayFragment().isComplition() && mPlayer.isShowing();
    }

    /**
     * 列表滑动处理
     *
     * @param scrollState
     */
    public void scrollChange(int scrollState) {
        // Minimizes only for a full-size, non-GONE layer while the list is scrolling; for example,
        // a touch scroll with the full player shown shrinks it, while an idle state or an already
        // small layer does nothing.
        if (!mSlipLayout.isSmallStatus() && mSlipLayout.getVisibility() != View.GONE && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            minimize();
        }
    }

    /**
     * 窗口最小化
     */
    public void minimize() {
        mSlipLayout.minimize();
    }

    public void resume() {
        mPlayer.resume();
    }

    public void pause() {
        mPlayer.pause();
    }
}
