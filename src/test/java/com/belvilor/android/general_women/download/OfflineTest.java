/*
 * Covers offline downloads started from the item menu, the rows of the Offline screen, the removal
 * of expired offline videos at start, and the notice when an offline download ends. offline()
 * opens the real ItemMenuPopupWindow and clicks its offline entry. Kit.runServices and Kit.await
 * then act as the system, so OfflineDownloadService really runs and fetches segments from the
 * media server. downloaded() instead seeds a finished offline row and its first segment file
 * directly. setUp clears the exit flag and restores the default expiry as each app start would,
 * and tearDown stops whatever is left.
 */
package com.belvilor.android.general_women.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.download.services.OfflineDownloadService;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.components.SettingsSync;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.config.Settings;
import com.belvilor.android.general_women.popwindow.ItemMenuPopupWindow;
import com.belvilor.android.general_women.ui.LaunchActivity;
import com.belvilor.android.general_women.ui.MainActivity;
import com.belvilor.android.general_women.ui.OfflineActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.server.MediaServer;

/** J16 manual offline and the Offline screen, J17 offline expiry, J36 the offline-complete notification. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

	private static final long DAY = 24 * 60 * 60 * 1000L;

	private MediaServer server;

	@Before
	public void setUp() {
		server = Kit.reset();
		// what every start does (Settings.sysInit): the app runs and offline videos keep 3 days
		PrefsUtil.saveBooleanPrefs(Constants.FLAG_APP_EXIT, false);
		Settings.setDefaultOfflineExpireTime();
	}

	@After
	public void tearDown() {
		Kit.stopAll();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The "离线" item of the item menu, as the Good tab offers it. */
	private static void offline(Activity host, Video v) {
		// Builds the menu around the given video and shows it. The idle makes it lay out before
		// its content is searched.
		ItemMenuPopupWindow menu = new ItemMenuPopupWindow(host);
		menu.setVideo(v);
		menu.show();
		idle();
		View menuView = shadowOf(Kit.app()).getLatestPopupWindow().getContentView();
		View item = item(menuView, host.getString(R.string.action_offline));
		(item != null ? item : item(menuView, host.getString(R.string.video_offline_complete))).performClick();
		idle();
	}

	/**
	 * Depth-first search that returns the first TextView whose text equals the given text exactly,
	 * or null if there is none.
	 */
	private static View item(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = item(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** An offline video already downloaded, saved at the given time. */
	private OfflineVideo downloaded(String wid, long updateTime) throws Exception {
		// Turns the catalogue entry into an OfflineVideo and marks it finished with status 3. Only
		// segment 0 at the normal level is written to disk.
		OfflineVideo v = new OfflineVideo(Kit.video(HisVideo.class, wid));
		v.downloadStatus = 3;
		v.updateTime = updateTime;
		OfflineVideoDao.getInstance().save(v);
		Files.write(new File(FileHelper.getOfflineDir() + wid + ".0").toPath(), server.api().segment(wid, "normal", 0));
		return v;
	}

	@Test
	public void theItemMenuOfflinesVideosOneAfterAnotherForTheOfflineScreen() throws Exception {
		// The server holds one normal segment for a and two for b, as the sameBytes checks below
		// expect.
		HisVideo a = Kit.video(HisVideo.class, "outf0001");
		HisVideo b = Kit.video(HisVideo.class, "love0001");
		OfflineActivity host = Robolectric.buildActivity(OfflineActivity.class).setup().get();

		offline(host, a);
		assertEquals("已加入离线", ShadowToast.getTextOfLatestToast());
		// Starts the service the first click asked for. Without this, isRunning below would stay
		// false.
		Kit.runServices();
		offline(host, b);
		// one offline service at a time: b waits for a
		assertTrue(Kit.isRunning(OfflineDownloadService.class));
		offline(host, a);
		// Asking again for a video that is still downloading gives the in-progress toast.
		assertEquals("离线中...", ShadowToast.getTextOfLatestToast());

		// Each await round runs the services and drops one that has stopped itself. So this
		// returns once both videos are done.
		Kit.await(() -> !Kit.isRunning(OfflineDownloadService.class));
		String dir = FileHelper.getOfflineDir();
		assertTrue(Kit.sameBytes(dir, a.wid, "normal", 1));
		assertTrue(Kit.sameBytes(dir, b.wid, "normal", 2));
		// An offline video stays out of the real download directory.
		assertFalse(FileHelper.downloadRealDownVideo(a.wid));
		offline(host, b);
		// Asking after completion goes through the completed label and shows the completed toast.
		assertEquals("已完成离线", ShadowToast.getTextOfLatestToast());

		OfflineActivity screen = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		idle();
		ListView rows = (ListView) screen.findViewById(R.id.sov_favorite_list);
		for (Video v : new Video[] { a, b }) {
			assertEquals(3, OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", v.wid).downloadStatus);
			// Both rows, saved just now, show three days left.
			assertEquals(screen.getString(R.string.video_offlined, "3天后删除"), Kit.text(Kit.row(rows, v.title), R.id.tv_offline));
		}
	}

	@Test
	public void aRowWaitingToOfflineShowsItOfflinedWhenItsDownloadEnds() throws Exception {
		HisVideo v = Kit.video(HisVideo.class, "outf0001");
		// The download is requested from one screen, and a second screen is built before any
		// service runs, so its row still shows the waiting text.
		offline(Robolectric.buildActivity(OfflineActivity.class).setup().get(), v);
		OfflineActivity screen = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		idle();
		ListView rows = (ListView) screen.findViewById(R.id.sov_favorite_list);
		assertEquals(screen.getString(R.string.video_wait_offline), Kit.text(Kit.row(rows, v.title), R.id.tv_offline));

		Kit.runServices();
		Kit.await(() -> !Kit.isRunning(OfflineDownloadService.class));
		idle();
		// The same list refreshes once the service ends, without building the screen again.
		assertEquals(screen.getString(R.string.video_offlined, "3天后删除"), Kit.text(Kit.row(rows, v.title), R.id.tv_offline));
	}

	@Test
	public void anOfflineRowIsKeptToDownloadsOrDeleted() throws Exception {
		final OfflineVideo keep = downloaded("hair0001", System.currentTimeMillis());
		// Saved one second earlier, so it sorts after keep.
		OfflineVideo delete = downloaded("hair0002", System.currentTimeMillis() - 1000);
		OfflineActivity screen = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		idle();
		ListView rows = (ListView) screen.findViewById(R.id.sov_favorite_list);

		Kit.row(rows, keep.title).findViewById(R.id.img_offline).performClick();
		Kit.await(() -> FileHelper.downloadRealDownVideo(keep.wid) && !FileHelper.downloadOfflineVideo(keep.wid));
		idle();
		assertEquals("已保留到我的下载中", ShadowToast.getTextOfLatestToast());
		assertEquals(3, DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", keep.wid).downloadStatus);
		assertNotNull(FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", keep.wid));
		assertNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", keep.wid));
		Intent reduced = null;
		for (Intent i : shadowOf(Kit.app()).getBroadcastIntents()) {
			reduced = VideoDownloader.ACTION_LOCAL_TO_REDUCE.equals(i.getAction()) ? i : reduced;
		}
		assertEquals(keep.wid, ((Video) reduced.getSerializableExtra(VideoDownloader.EXTRA_VIDEO)).wid);
		idle();
		// After keeping, the row shows the downloaded size text instead of the days left.
		assertEquals(screen.getString(R.string.video_downloaded, FileHelper.formatFileSize(FileHelper.getVideoLength(keep.wid))),
				Kit.text(Kit.row(rows, keep.title), R.id.tv_offline));

		Kit.row(rows, delete.title).findViewById(R.id.iv_video_menu).performClick();
		idle();
		item(shadowOf(Kit.app()).getLatestPopupWindow().getContentView(),
				screen.getString(R.string.action_delete)).performClick();
		idle();
		assertNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", delete.wid));
		assertFalse(FileHelper.downloadVideo(delete.wid));
		// Only the kept row is left.
		assertEquals(1, rows.getAdapter().getCount());
	}

	@Test
	public void eachStartClearsExpiredOfflineVideosAndRowsShowTheTimeLeft() throws Exception {
		PrefsUtil.saveBooleanPrefs(Constants.APP_INITED, true);
		// the user's choice of 3 days, pushed to the server as Settings does (the start fetches it back)
		PrefsUtil.saveLongPrefs(Constants.FLAG_OFFLINE_EXPIRE, 3 * DAY);
		SettingsSync.saveSettingsToRemote();
		TestSupport.waitFor(() -> server.api().settings(DeviceUtil.getMacAddress()).startsWith("expire:" + 3 * DAY + "|"));
		long now = System.currentTimeMillis();
		// Three days and a minute old, so it is past the expiry. fresh is one day and a minute old
		// and should show two days left.
		OfflineVideo expired = downloaded("baby0001", now - 3 * DAY - 60000);
		OfflineVideo fresh = downloaded("baby0002", now - DAY - 60000);

		// Building the launch screen runs the start-time cleanup that the asserts below check.
		Robolectric.buildActivity(LaunchActivity.class).setup();
		assertNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", expired.wid));
		assertFalse(FileHelper.downloadOfflineVideo(expired.wid));
		assertNotNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", fresh.wid));
		assertTrue(FileHelper.downloadOfflineVideo(fresh.wid));

		OfflineActivity screen = Robolectric.buildActivity(OfflineActivity.class).setup().get();
		idle();
		ListView rows = (ListView) screen.findViewById(R.id.sov_favorite_list);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(screen.getString(R.string.video_offlined, "2天后删除"), Kit.text(Kit.row(rows, fresh.title), R.id.tv_offline));
	}

	@Test
	public void anOfflineDownloadEndingAfterTheAppWasExitedIsNotified() throws Exception {
		HisVideo v = Kit.video(HisVideo.class, "love0002");
		PrefsUtil.saveBooleanPrefs("flag_first_use", false);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		offline(main.get(), v);
		main.get().onBackPressed();
		// Two back presses finish the main screen, as the next assert confirms, before it is torn
		// down while the download still runs.
		main.get().onBackPressed();
		assertTrue(main.get().isFinishing());
		main.pause().stop().destroy();

		final NotificationManager nm = (NotificationManager) Kit.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The download runs after the screen is gone, and await drives the service until a
		// notification shows.
		Kit.await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		assertTrue(FileHelper.downloadOfflineVideo(v.wid));
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		// Exactly one notification, titled with the video's title.
		assertEquals(1, shown.size());
		assertEquals(v.title, shown.get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void noOfflineNoticeWhileTheAppRunsWithTheSettingOffOrForAnAutoVideo() throws Exception {
		OfflineVideo v = downloaded("love0001", System.currentTimeMillis());
		NotificationManager nm = (NotificationManager) Kit.app().getSystemService(Context.NOTIFICATION_SERVICE);

		// the app still runs
		Kit.app().sendBroadcast(new Intent(VideoDownloader.ACTION_LOCAL_TO_ADD).putExtra(VideoDownloader.EXTRA_VIDEO, v));
		idle();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// exited, but the setting is off
		PrefsUtil.saveBooleanPrefs(Constants.FLAG_APP_EXIT, true);
		PrefsUtil.saveBooleanPrefs("flag_offline_down_notice", false);
		Kit.app().sendBroadcast(new Intent(VideoDownloader.ACTION_LOCAL_TO_ADD).putExtra(VideoDownloader.EXTRA_VIDEO, v));
		idle();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// exited and on, but the video came by automatic offline
		PrefsUtil.saveBooleanPrefs("flag_offline_down_notice", true);
		// The same video as a ZeromVideo, so only its type differs from the notifying case below.
		ZeromVideo z = Kit.video(ZeromVideo.class, v.wid);
		Kit.app().sendBroadcast(new Intent(VideoDownloader.ACTION_LOCAL_TO_ADD).putExtra(VideoDownloader.EXTRA_VIDEO, z));
		idle();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		// Exited, the setting on and an OfflineVideo: only this combination notifies.
		Kit.app().sendBroadcast(new Intent(VideoDownloader.ACTION_LOCAL_TO_ADD).putExtra(VideoDownloader.EXTRA_VIDEO, v));
		// the notice is built off the main thread
		Kit.await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}
}
