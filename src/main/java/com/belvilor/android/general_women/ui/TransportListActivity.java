/*
 * Lists videos received by transfer, as stored through TransportDao, and lets the user play or
 * delete them. The title-bar action toggles edit mode. In edit mode the adapter calls select() on
 * every selection change so the select-all and delete labels match its edit list. Deleting asks
 * for confirmation, then removes each video's record, its file in the transfer folder and its
 * adapter entry. Back goes to the player first, then leaves edit mode, and only then closes the
 * screen.
 */
package com.belvilor.android.general_women.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.TransportDao;
import com.belvilor.android.framework.store.model.TransportVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.player.WrapperPlayer;
import com.belvilor.android.general_women.share.sina.SinaAgent;
import com.belvilor.android.general_women.ui.adapters.TransportListAdapter;
import com.belvilor.android.general_women.ui.adapters.VideoListAdapter;

import java.util.List;

/**
 * 本地视频列表页面
 */
public class TransportListActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener,VideoListAdapter.OnSelectDeleteListener {
	private TransportListAdapter mAdapter;
	private ListView mListView;
	private WrapperPlayer mPlayer;
	/**
	 * Bottom bar with select-all and delete. It is visible only in edit mode.
	 */
	protected ViewGroup mDeleteContainer;
	protected TextView mDeleteTv;
	protected TextView mSelectTv;

	public static void invoke(Context context) {
		Intent intent = new Intent(context, TransportListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layer_transport);
		super.onCreate(savedInstanceState);
		mPlayer = new WrapperPlayer(this);

		mTitleBar.setNaviViewHide();
		mTitleBar.setActionVisible(true);
		mTitleBar.mAction.setOnClickListener(this);
		mTitleBar.mTitleContent.setText(R.string.app_my_transport);

		mListView = (ListView) findViewById(R.id.sov_zerom_list);
		
		mAdapter = new TransportListAdapter(this);
		// The list is loaded once here and not reloaded in onResume. Videos received later appear
		// only when the activity is recreated.
		mAdapter.setList(TransportDao.getInstance().getTransportVideosForTitleLike(""));
		mAdapter.setAbsView(mListView);
		mListView.setAdapter(mAdapter);

		mDeleteContainer = (ViewGroup)findViewById(R.id.v_delete_area);
		mSelectTv =	(TextView)findViewById(R.id.tv_select);
		mDeleteTv =	(TextView)findViewById(R.id.tv_delete);
		
		mListView.setOnItemClickListener(this);
		mAdapter.setOnSelectDeleteListener(this);
		mDeleteTv.setOnClickListener(this);
		mSelectTv.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPlayer.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPlayer.pause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mPlayer.isPlaying()) {
			mPlayer.getPlayer().stopPlayVideo(true);
		}
		// Subtracts header rows so the tap maps to an adapter index.
		PlayActivity.invoke(this, mAdapter.getList(), position - mListView.getHeaderViewsCount(), "pmytd", "");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.REQUEST_FLAG_PLAY:
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
		// Every result, whatever its codes, goes to SinaAgent so its single-sign-on share flow can
		// complete.
		SinaAgent.getInstance().shareSsoHandler(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// Leaves edit mode or closes the screen only when the player returns true.
		if (mPlayer.getPlayer().onBackPressed(true)) {
			if (null != mAdapter && mAdapter.getEditModel()){
				mAdapter.setEditModel(false);
				mTitleBar.mAction.setText(R.string.action_delete);
				mDeleteContainer.setVisibility(View.GONE);
			}else{
				super.onBackPressed();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == mTitleBar.mAction){
			if (mAdapter.getEditModel()){
				mAdapter.setEditModel(false);
				mTitleBar.mAction.setText(R.string.action_delete);
				mDeleteContainer.setVisibility(View.GONE);
			} else {
				mAdapter.setEditModel(true);
				// Entering edit mode clears the earlier selection, so both labels start in their
				// plain form.
				mAdapter.unSelectAll();
				mSelectTv.setText(R.string.action_select_all);
				mDeleteTv.setText(R.string.action_delete);
				mDeleteContainer.setVisibility(View.VISIBLE);
				mTitleBar.mAction.setText(R.string.action_cancel);
			}
		} else if (v == mSelectTv) {
			// Equal sizes mean everything is selected, so this tap unselects all. An empty list
			// gives 0 == 0 and also takes this branch.
			if (mAdapter.getEditList().size() == mAdapter.getList().size()) {
				mAdapter.unSelectAll();
				mDeleteTv.setText(R.string.action_delete);
				mSelectTv.setText(R.string.action_select_all);
			} else {
				mAdapter.selectAll();
				mSelectTv.setText(R.string.action_un_select_all);
				// The label includes the count; five selected videos format the string with 5.
				mDeleteTv.setText(mContext.getString(R.string.action_delete_count, mAdapter.getEditList().size()));
			}
		} else if (v == mDeleteTv) {
			// Edit mode closes right away. The removal itself runs later, and only if the dialog
			// is confirmed.
			delete(mAdapter.getEditList());
			mAdapter.setEditModel(false);
			mDeleteTv.setText(R.string.action_delete);
			mTitleBar.mAction.setText(R.string.action_delete);
			mDeleteContainer.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void select() {
		if (mAdapter.getEditList().size() == mAdapter.getList().size()) {
			mSelectTv.setText(R.string.action_un_select_all);
		} else {
			mSelectTv.setText(R.string.action_select_all);
		}
		if (mAdapter.getEditList().size() > 0) {
			mDeleteTv.setText(mContext.getString(R.string.action_delete_count, mAdapter.getEditList().size()));
		} else {
			mDeleteTv.setText(R.string.action_delete);
		}
	}
	
	public void delete(final List<Video> list){
		// No dialog appears when CommonUtil.isEmpty reports the list as empty.
		if(!CommonUtil.isEmpty(list)){
			AlertDialog.Builder builer = new AlertDialog.Builder(this);
			builer.setMessage("确定删除?");
			builer.setPositiveButton(getString(R.string.action_confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				    // Each entry is cast to TransportVideo, so any other Video subtype throws
				    // ClassCastException.
				    for(Video video : list){
				    	TransportDao.getInstance().delete((TransportVideo) video);
				    	FileHelper.deleteVideoForDir(video.wid, FileHelper.getKuaiChuanDir());
				    	mAdapter.getList().remove(video);
			    	}
					// The adapter is refreshed once, after the loop.
					mAdapter.notifyDataSetChanged();
				}
			});
			builer.setNegativeButton(getString(R.string.action_cancel), null);
			builer.show();
		}
	}

	/**
	 * Handles only message 1002, which minimizes the player and seeks to the Long in msg.obj.
	 * Other codes are ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1002:
				mPlayer.minimize();
				mPlayer.getPlayer().getPlayFragment().seekToPos((Long)msg.obj);
				break;
			default:
				break;
			}
		};
	};
}
