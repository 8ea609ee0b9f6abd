/*
 * Settings screen that reads and writes preferences through PrefsUtil for playback switches,
 * offline cache capacity, download resolution and offline expiry, and shows storage usage and an
 * estimate of traffic saved. onCreate binds views and registers this activity as the single click
 * and switch listener. onResume recomputes the space figures, starts a count-up animation of saved
 * traffic, refreshes the expiry label and snapshots the cache capacity. onDestroy compares the
 * current capacity with that snapshot to trim the offline directory. If offline videos were
 * cleared, finish reports it to the caller that launched the screen through invoke.
 */
package com.belvilor.android.general_women.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.download.VideoExpireder;
import com.belvilor.android.framework.parser.DownloadUrlParser;
import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.SettingsSync;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.ui.widget.SlipButton;

import java.io.File;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, SlipButton.OnChangedListener {
	/**
	 * 100 MiB (104,857,600 bytes), used as the step of the add and reduce buttons and as the
	 * free-disk margin that blocks further growth.
	 */
	private static final int ONCE_HANDLE_SPACE = 100 * 1024 * 1024;
	private RelativeLayout mAutoZeromRl;
	private RelativeLayout mCleanZeromRl;
	private RelativeLayout mCleanHisRl;
	private SlipButton mAutoZeromSv;
	private TextView mZeromLenTv;
	private ImageButton mAddSpaceBtn;
	private ImageButton mReduceSpaceBtn;
	private ProgressBar mOfflineSpaceBar;
	private TextView mOfflineLenTitleTv;
	private TextView mAutoOfflineLenTitleTv;
	private TextView mFreeOfflineLenTitleTv;
	private TextView mPhoneHasLenTitleTv;
	private TextView mHandleOfflineTitleTv;
	private RelativeLayout mResoluRl;
	private TextView mResoluValueTv;
	private TextView mOfflineExpireTv;

	private RelativeLayout mAutoPlayRl;
	private SlipButton mAutoPlaySv;
	private RelativeLayout mMutePreviewRl;
	private SlipButton mMutePreviewSv;
	private TextView mHisWatchCountTv;
	private TextView mShengMTv;
	/**
	 * Numeric part of the formatted saved-traffic size, with '.' as the decimal separator so
	 * Double.parseDouble can read it; mShengAnim counts up to this value.
	 */
	private String mShengCount = "0";
	private RelativeLayout mOfflineExpireRl;

	/**
	 * Index into R.array.switch_resolu: 0 normal, 1 high, 2 super; preselects the resolution
	 * dialog.
	 */
	private int mSwitchChooseResolu;

	private RelativeLayout mOfflineNoticeRl;
	private SlipButton mOfflineNoticeSv;
	/**
	 * 进入初始化占用空间大小
	 */
	private long mInitZeromSize;
	private Handler mHandler = new Handler();

	/**
	 * 是否有删除离线视频信息
	 */
	private boolean isClearData;

	/**
	 * Started for result so the caller can read the "has_clear" extra set in finish.
	 */
	public static void invoke(Activity context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		context.startActivityForResult(intent, Constants.REQUEST_FLAG_SETTINGS);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layer_settings);
		super.onCreate(savedInstanceState);
		initView();
		registListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initTopAnim();
		initSpaceValue();
		setOfflineExpireTime(false);
		// Snapshot of the capacity at each resume; onDestroy trims files only if capacity is below
		// this value.
		mInitZeromSize = PrefsUtil.getLongPrefs("zerom_disk_count", Config.DEFLAUT_ZEROM_SPACE);
	}

	@Override
	public void finish() {
		// A result is set only after a confirmed clear; otherwise the caller gets Android's
		// default RESULT_CANCELED with no data.
		if (isClearData) {
			Intent intent = new Intent();
			intent.putExtra("has_clear", isClearData);
			setResult(Activity.RESULT_OK, intent);
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		long zeromCouont = PrefsUtil.getLongPrefs("zerom_disk_count", Config.DEFLAUT_ZEROM_SPACE);
		// 缓存容量被调小时，删除超出容量的离线视频
		if (mInitZeromSize > zeromCouont) {
			long videoDirlen = FileHelper.getDirSize(new File(FileHelper.getOfflineDir()));
			if (videoDirlen >= zeromCouont) {
				VideoExpireder.getInstance().delZeromVideo(videoDirlen - zeromCouont);
			}
		}
	}

	private void initView() {
		mTitleBar.setNaviViewHide();
		mTitleBar.mTitleContent.setText(R.string.menu_settings);
		mOfflineSpaceBar = (ProgressBar) findViewById(R.id.pb_offline_space_bar);
		mAddSpaceBtn = (ImageButton) findViewById(R.id.btn_add_space);
		mReduceSpaceBtn = (ImageButton) findViewById(R.id.btn_reduce_space);
		mResoluRl = (RelativeLayout) findViewById(R.id.rl_resolu_change);
		mResoluValueTv = (TextView) findViewById(R.id.tv_resolu_value);
		mOfflineLenTitleTv = (TextView) findViewById(R.id.tv_offline_len_title);
		mAutoOfflineLenTitleTv = (TextView) findViewById(R.id.tv_auto_offline_len_title);
		mFreeOfflineLenTitleTv = (TextView) findViewById(R.id.tv_free_offline_len_title);
		mPhoneHasLenTitleTv = (TextView) findViewById(R.id.tv_phone_has_len_title);
		mHandleOfflineTitleTv = (TextView) findViewById(R.id.tv_handle_offline_len_title);
		mShengMTv = (TextView) findViewById(R.id.tv_shengM);
		mHisWatchCountTv = (TextView) findViewById(R.id.tv_watch_count);
		mAutoZeromSv = (SlipButton) findViewById(R.id.sv_auto_zerom);
		mAutoZeromRl = (RelativeLayout) findViewById(R.id.rl_auto_zerom);
		mAutoPlaySv = (SlipButton) findViewById(R.id.sv_auto_play);
		mAutoPlayRl = (RelativeLayout) findViewById(R.id.rl_auto_play);
		mMutePreviewSv = (SlipButton) findViewById(R.id.sv_preview_mute);
		mMutePreviewRl = (RelativeLayout) findViewById(R.id.rl_preview_mute);

		mZeromLenTv = (TextView) findViewById(R.id.tv_zerom_len);
		mCleanZeromRl = (RelativeLayout) findViewById(R.id.rl_clean_zerom);
		mCleanHisRl = (RelativeLayout) findViewById(R.id.rl_clean_his);

		// Every switch defaults to on when its key has never been saved.
		mMutePreviewSv.setChecked(PrefsUtil.getBooleanPrefs("flag_pre_view_mute", true));
		mAutoPlaySv.setChecked(PrefsUtil.getBooleanPrefs("flag_auto_play_next", true));
		mAutoZeromSv.setChecked(PrefsUtil.getBooleanPrefs("flag_auto_save_next", true));
		mOfflineExpireRl = (RelativeLayout) findViewById(R.id.rl_offline_expire);
		mOfflineExpireTv = (TextView) findViewById(R.id.tv_offline_expire);

		mOfflineNoticeRl = (RelativeLayout) findViewById(R.id.rl_offline_notice);
		mOfflineNoticeSv = (SlipButton) findViewById(R.id.sv_offline_notice);
		mOfflineNoticeSv.setChecked(PrefsUtil.getBooleanPrefs("flag_offline_down_notice", true));
		// The resolution row is shown only while automatic offline saving is enabled.
		checkResoluView();

		// 老版本不支持自动连播，隐藏该选项
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mAutoPlayRl.setVisibility(View.GONE);
		}
	}

	private void setResoluValue() {
		// The stored string is read back through valueOf after upper-casing, so it must name an
		// enum constant; any other value makes valueOf throw IllegalArgumentException. The default
		// is SUPER.
		String resoluStr = PrefsUtil.getStringPrefs("flag_download_resolu", DownloadUrlParser.Resolu.SUPER.toString());
		DownloadUrlParser.Resolu resolu = DownloadUrlParser.Resolu.valueOf(resoluStr.toUpperCase());
		switch (resolu) {
		case HIGH:
			mResoluValueTv.setText("优先离线高清");
			mSwitchChooseResolu = 1;
			break;

		case SUPER:
			mResoluValueTv.setText("优先离线超清");
			mSwitchChooseResolu = 2;
			break;

		// Covers NORMAL and any other constant, all mapped to index 0.
		default:
			mResoluValueTv.setText("优先离线标清");
			mSwitchChooseResolu = 0;
			break;
		}
	}

	private void checkResoluView() {
		if (PrefsUtil.getBooleanPrefs("flag_auto_save_next", true)) {
			mResoluRl.setVisibility(View.VISIBLE);
			setResoluValue();
		} else {
			mResoluRl.setVisibility(View.GONE);
		}
	}

	/**
	 * Estimates saved traffic from history by scaling each downloaded video's file length by the
	 * share watched, then starts the count-up animation.
	 */
	private void initTopAnim() {
		mShengMTv.setText("0");
		List<HisVideo> hisVideos = HisVideoDao.getInstance().getVideos();
		if (CommonUtil.isEmpty(hisVideos)) {
			mShengCount = "0";
		} else {
			long count = 0;
			for (HisVideo video : hisVideos) {
				// Only videos that were downloaded count toward saved traffic.
				if (!FileHelper.downloadVideo(video.wid)) {
					continue;
				}

				if (video.duration != 0 && video.maxWatchDuration != 0) {
					// Multiplying before dividing keeps precision in long arithmetic; example: a
					// 200 MB file with 30 of 120 seconds watched adds 50 MB. A zero duration is
					// skipped to avoid division by zero.
					count += FileHelper.getVideoLength(video.wid) * video.maxWatchDuration / video.duration;
				}
			}
			mShengCount = FileHelper.formatFileSize(count, "#.00");
			// The last character of the formatted size is taken as its unit and moved into the
			// title; the rest becomes the animation target with the locale decimal separator
			// replaced by '.'.
			String suffix = mShengCount.substring(mShengCount.length() - 1, mShengCount.length());
			mShengCount = mShengCount.substring(0, mShengCount.length() - 1)
			        .replace(DecimalFormatSymbols.getInstance().getDecimalSeparator(), '.');
			((TextView) findViewById(R.id.tv_his_sheng_title)).setText("共节省流量(" + suffix + ")");
			// Removing pending callbacks first stops two animation loops running after repeated
			// resumes.
			mHandler.removeCallbacks(mShengAnim);
			mHandler.post(mShengAnim);
		}
	}

	/**
	 * Splits the offline directory usage into manual and automatic parts against the configured
	 * capacity and sets two progress bars as percentages of that capacity.
	 */
	private void initSpaceValue() {
		long zeromlen = PrefsUtil.getLongPrefs("zerom_disk_count", Config.DEFLAUT_ZEROM_SPACE);
		long availableCount = FileHelper.getAvailableDiskCount();

		long useZeromLen = FileHelper.getDirSize(new File(FileHelper.getOfflineDir()));
		mHandleOfflineTitleTv.setText(FileHelper.formatFileSize(zeromlen));
		// Usage beyond the capacity is shown as the capacity itself.
		mZeromLenTv.setText(FileHelper.formatFileSize(Math.min(useZeromLen, zeromlen)));
		mHisWatchCountTv.setText(getString(R.string.video_play_for_offline, HisVideoDao.getInstance()
		        .getLocalWatchVideos().size()));

		List<Video> videos = OfflineVideoDao.getInstance().getDownloadVideos();
		long offlineSpace = 0;
		for (Video v : videos) {
			// Manual offline usage is the summed file size of the downloaded videos in
			// OfflineVideoDao.
			offlineSpace += FileHelper.getVideoLength(v.wid, FileHelper.getOfflineDir());
		}
		mOfflineLenTitleTv.setText("手动离线\n" + FileHelper.formatFileSize(Math.min(offlineSpace, zeromlen)));
		mAutoOfflineLenTitleTv
		        .setText("自动离线\n" + FileHelper.formatFileSize(Math.min(useZeromLen - offlineSpace, zeromlen)));
		mFreeOfflineLenTitleTv.setText("空闲\n" + FileHelper.formatFileSize(Math.max(zeromlen - useZeromLen, 0)));
		mPhoneHasLenTitleTv.setText("手机剩余"
		        + FileHelper.formatFileSize(Math.max(availableCount - Math.max(zeromlen - useZeromLen, 0), 0)));
		// Example: capacity 1000 MB, manual 100 MB, used 400 MB gives progress 10 and secondary
		// progress 40; both are raised to at least 1 so the bar never looks empty.
		mOfflineSpaceBar.setProgress(Math.max((int) (Math.min(offlineSpace, zeromlen) * 100 / zeromlen), 1));
		mOfflineSpaceBar.setSecondaryProgress(Math.max((int) (Math.min(useZeromLen, zeromlen) * 100 / zeromlen), 1));
	}

	private void registListener() {
		mAddSpaceBtn.setOnClickListener(this);
		mReduceSpaceBtn.setOnClickListener(this);
		mAutoZeromRl.setOnClickListener(this);
		mCleanZeromRl.setOnClickListener(this);
		mAutoZeromSv.setOnChangedListener(this);
		mAutoPlaySv.setOnChangedListener(this);
		mMutePreviewSv.setOnChangedListener(this);
		mAutoPlayRl.setOnClickListener(this);
		mCleanHisRl.setOnClickListener(this);
		mMutePreviewRl.setOnClickListener(this);
		mResoluRl.setOnClickListener(this);
		mOfflineExpireRl.setOnClickListener(this);
		mOfflineNoticeRl.setOnClickListener(this);
		mOfflineNoticeSv.setOnChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		// A row click sets its switch to the opposite of the stored preference, not of the switch
		// state; onChanged saves the preference.
		if (v == mAutoZeromRl) {
			mAutoZeromSv.setChecked(!PrefsUtil.getBooleanPrefs("flag_auto_save_next", true));
			checkResoluView();
		} else if (v == mAutoPlayRl) {
			mAutoPlaySv.setChecked(!PrefsUtil.getBooleanPrefs("flag_auto_play_next", true));
		} else if (v == mOfflineNoticeRl) {
			mOfflineNoticeSv.setChecked(!PrefsUtil.getBooleanPrefs("flag_offline_down_notice", true));
		} else if (v == mMutePreviewRl) {
			mMutePreviewSv.setChecked(!PrefsUtil.getBooleanPrefs("flag_pre_view_mute", true));
		} else if (v == mCleanZeromRl) {
			cleanZeromFile();
		} else if (v == mAddSpaceBtn) {
			handlerSpace(ONCE_HANDLE_SPACE);
		} else if (v == mReduceSpaceBtn) {
			handlerSpace(-ONCE_HANDLE_SPACE);
		} else if (v == mCleanHisRl) {
			cleanHis();
		} else if (v == mResoluRl) {
			switchResolu();
		} else if (v == mOfflineExpireRl) {
			setOfflineExpireTime(true);
		}
	}

	/**
	 * Shows a single-choice dialog preselected at mSwitchChooseResolu; choosing the current item
	 * only closes it, while a new choice saves the resolution, refreshes the label and logs an
	 * event.
	 */
	private void switchResolu() {
		AlertDialog.Builder switchResoluDialog = new AlertDialog.Builder(this);
		switchResoluDialog.setSingleChoiceItems(R.array.switch_resolu, mSwitchChooseResolu,
		        new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
				        if (which != mSwitchChooseResolu) {
					        mSwitchChooseResolu = which;
					        switch (mSwitchChooseResolu) {
					        case 0:
									PrefsUtil.saveStringPrefs("flag_download_resolu", DownloadUrlParser.Resolu.NORMAL.toString());
						        break;
					        case 1:
									PrefsUtil.saveStringPrefs("flag_download_resolu", DownloadUrlParser.Resolu.HIGH.toString());
						        break;
					        case 2:
									PrefsUtil.saveStringPrefs("flag_download_resolu", DownloadUrlParser.Resolu.SUPER.toString());
						        break;
					        default:
						        break;
					        }
							setResoluValue();
						Analytics.getInstance().event("scr", "r:" + which);
				        }

				        dialog.dismiss();
			        }
		        }).create().show();
	}

	/**
	 * 设置离线过期时间
	 */
	private void setOfflineExpireTime(boolean showDialog) {
		// This array and times are indexed together, so both must list the same durations in the
		// same order.
		final String[] timesStr = getResources().getStringArray(R.array.offline_expire);
		// When the stored value matches none of the durations, including the unset default 0, the
		// second entry (three days) is shown.
		int index = 1;
		// Durations in milliseconds; the long literal makes the last multiplication long, needed
		// because 30 days is 2,592,000,000 ms, more than int can hold.
		final long[] times = new long[] { 1 * 24 * 3600 * 1000l, 3 * 24 * 3600 * 1000l, 7 * 24 * 3600 * 1000l,
		        14 * 24 * 3600 * 1000l, 30 * 24 * 3600 * 1000l };
		long exitsTime = PrefsUtil.getLongPrefs("flag_offline_expire", 0l);
		for (int i = 0; i < times.length; i++) {
			if (times[i] == exitsTime) {
				index = i;
			}
		}
		mOfflineExpireTv.setText(timesStr[index]);
		AlertDialog.Builder switchDialog = new AlertDialog.Builder(this);
		switchDialog.setSingleChoiceItems(R.array.offline_expire, index, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				mOfflineExpireTv.setText(timesStr[which]);
				PrefsUtil.saveLongPrefs("flag_offline_expire", times[which]);
				SettingsSync.saveSettingsToRemote();
				dialogInterface.dismiss();
			}
		});
		// The dialog is always built but shown only on a click; onResume passes false to refresh
		// just the label.
		if (showDialog) {
			switchDialog.show();
		}
	}

	private void cleanHis() {
		// With empty history a toast is shown and no dialog opens.
		if (CommonUtil.isEmpty(HisVideoDao.getInstance().getVideos())) {
			CommonUtil.showToast(this, "已经清空啦", Toast.LENGTH_SHORT);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("是否要清空所有的历史记录?");
		builder.setPositiveButton(getString(R.string.action_confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The count is logged before deleteAll so it reflects the records removed.
				Analytics.getInstance().event("sch",
				        "s:" + HisVideoDao.getInstance().countOf(HisVideo.class));
				HisVideoDao.getInstance().deleteAll(HisVideo.class);
				// Labels are reset directly rather than recomputed from the now empty history.
				mHisWatchCountTv.setText("0流量播放0个视频");
				mShengMTv.setText("0");
			}
		});
		builder.setNegativeButton(getString(R.string.action_cancel), null);
		builder.show();
	}

	private void handlerSpace(int handleSpace) {
		long space = PrefsUtil.getLongPrefs("zerom_disk_count", Config.DEFLAUT_ZEROM_SPACE);
		// Shrinking is refused once capacity is at or below 100 MiB; the check uses the current
		// value, so 150 MiB can still drop to 50 MiB.
		if (handleSpace <= 0 && space <= 100 * 1024 * 1024) {
			CommonUtil.showToast(this, "为了观看流畅,请至少保留" + FileHelper.formatFileSize(space), Toast.LENGTH_SHORT);
			return;
		}
		// Growth is refused when capacity is within 100 MiB of free disk space; example: with 2048
		// MiB free, growth stops once capacity reaches 1948 MiB.
		if (handleSpace >= 0 && space >= FileHelper.getAvailableDiskCount() - ONCE_HANDLE_SPACE) {
			CommonUtil.showToast(this, "为了保障手机运行流畅,请保障手机剩余空间", Toast.LENGTH_SHORT);
			return;
		}
		// The new capacity is saved immediately, but deleting files beyond it waits for onDestroy.
		PrefsUtil.saveLongPrefs("zerom_disk_count", handleSpace + space);
		initSpaceValue();

		// Sizes in the event are whole mebibytes because of integer division.
		Analytics.getInstance().event("c0s",
		        "incre:" + (handleSpace > 0 ? 1 : 0), "cs:" + (handleSpace + space) / 1024 / 1024,
		        "cus:" + FileHelper.getDirSize(new File(FileHelper.getOfflineDir())) / 1024 / 1024);
	}

	private void cleanZeromFile() {
		final List<ZeromVideo> videos = ZeromVideoDao.getInstance().getDownloadedList();
		List<Video> offlineVideos = OfflineVideoDao.getInstance().getDownloadVideos();
		// Nothing to clear only when both the automatic and the manual lists are empty.
		if (CommonUtil.isEmpty(videos) && CommonUtil.isEmpty(offlineVideos)) {
			CommonUtil.showToast(this, "已经清空啦", Toast.LENGTH_SHORT);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定清空离线的视频吗?");
		builder.setPositiveButton("清空", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Marks the clear so finish returns RESULT_OK with "has_clear".
				isClearData = true;
				// Logged before deletion so the count and directory size describe what is being
				// removed.
				Analytics.getInstance().event(
				        "scz",
				        "s:" + ZeromVideoDao.getInstance().countOf(ZeromVideo.class),
				        "c:" + FileHelper.getDirSize(new File(FileHelper.getOfflineDir())));

				for (ZeromVideo v : videos) {
					ZeromVideoDao.getInstance().delete(v);
				}

				// 清除离线视频文件、数据库和离线一天时长
				FileHelper.deleteDir(FileHelper.getOfflineDir());
				OfflineVideoDao.getInstance().deleteAll(OfflineVideo.class);
				// Resets the stored daily download total along with the files and records.
				PrefsUtil.saveLongPrefs("oneday_download_size", 0l);

				initSpaceValue();
			}
		});
		builder.setNegativeButton(getString(R.string.action_cancel), null);
		builder.show();
	}

	/**
	 * Saves each switch's new state under its preference key; the auto-save switch also shows or
	 * hides the resolution row, and the mute switch also syncs settings remotely.
	 */
	@Override
	public void onChanged(View v, boolean checkState) {
		if (v == mAutoZeromSv) {
			PrefsUtil.saveBooleanPrefs("flag_auto_save_next", checkState);
			checkResoluView();
			Analytics.getInstance().event("caz", "d:" + (checkState ? 0 : 1));
		} else if (v == mAutoPlaySv) {
			PrefsUtil.saveBooleanPrefs("flag_auto_play_next", checkState);
			Analytics.getInstance().event("capp", "d:" + (checkState ? 0 : 1));
		} else if (v == mOfflineNoticeSv) {
			PrefsUtil.saveBooleanPrefs("flag_offline_down_notice", checkState);
		} else if (v == mMutePreviewSv) {
			PrefsUtil.saveBooleanPrefs("flag_pre_view_mute", checkState);
			SettingsSync.saveSettingsToRemote();
		}
	}

	/**
	 * Raises the displayed number toward mShengCount every 50 ms, with a step sized to the target;
	 * example: a target of 500 uses steps of 10.21, about 49 ticks.
	 */
	private Runnable mShengAnim = new Runnable() {
		@Override
		public void run() {
			// Grouping commas added by setText are removed before parsing the current value.
			String curStr = mShengMTv.getText().toString().replace(",", "");
			double cur = Double.parseDouble(curStr);
			double shengCount = Double.parseDouble(mShengCount);
			double speed = 0;
			if (shengCount > (99999)) {
				speed = cur + (12131.12);
			} else if (shengCount > (9999)) {
				speed = cur + (1213.21);
			} else if (shengCount > (999)) {
				speed = cur + (102.12);
			} else if (shengCount > (99)) {
				speed = cur + (10.21);
			} else {
				speed = cur + (1.51);
			}

			// Below 90% of the target the intermediate value is shown; from there the exact target
			// string is shown. Example: for a target of 50.00, once speed reaches 45 the text
			// becomes "50.00".
			String text = speed < (shengCount - shengCount / 10) ? String.format(Locale.US, "%.2f", speed)
			        : mShengCount;
			setText(text);

			// Posting stops once the step reaches the target, which ends the loop.
			if (speed < shengCount) {
				mHandler.postDelayed(mShengAnim, 50);
			}
		}

		// Inserts commas into a number with two decimals; example: "12345.67" becomes "12,345.67"
		// and "1234567.89" becomes "1,234,567.89".
		private void setText(String str) {
			if (str.length() <= 6) {
				mShengMTv.setText(str);
			} else if (str.length() > 6 && str.length() <= 9) {
				mShengMTv.setText(str.substring(0, str.length() - 6) + "," + str.substring(str.length() - 6));
			} else {
				mShengMTv.setText(str.substring(0, str.length() - 9) + ","
				        + str.substring(str.length() - 9, str.length() - 6) + "," + str.substring(str.length() - 6));
			}
		}
	};

}
