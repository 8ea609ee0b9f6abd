/*
 * Drives the settings screen reached from the main screen's title-bar menu under Robolectric,
 * against the media server fetched before each test. Each test seeds the offline, auto-offline and
 * history stores, plus sparse files on a volume whose free space is faked. It then builds the
 * activity, clicks its switches, rows and dialogs, and checks the saved preferences, the labels
 * and the space progress bar. Later tests cover clearing the stores and reporting back to the
 * Local tab, the quota bounds, the auto-offline switch as seen by the queue service, and settings
 * that come back through the server after a wiped install. The static helpers menu, freeDisk,
 * catalogueAs and file serve every test here, and ShareTest imports menu.
 */
package com.belvilor.android.general_women.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.download.services.ZeromDownloadService;
import com.belvilor.android.framework.download.services.ZeromLoadQueueService;
import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.ui.adapters.LocalVideoListAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.server.MediaServer;

/** J25–J27: the settings screen reached from the title-bar menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Because MB is a long, products such as 2048 * MB are computed in long arithmetic and cannot
	 * overflow an int.
	 */
	static final long MB = 1024 * 1024;

	private MediaServer server;

	@Before
	public void setUp() {
		// A fresh server handle per test; tests read its request log and its api() records to see
		// what the app sent.
		server = TestSupport.server();
	}

	/** Taps ☰ on the activity's title bar, then the menu entry; returns the intent it started. */
	static Intent menu(BaseActivity activity, int entry) {
		// Opening the menu shows a popup window, which Robolectric records on the application's
		// shadow.
		activity.mTitleBar.mImageMenu.performClick();
		// The entry is looked up inside that latest popup's content view, so the click must have
		// opened the popup first.
		shadowOf(Application.getInstance()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
		// Pops the intent of the activity the entry started; it is null if the click started
		// nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Gives the app's volume this many free bytes. */
	static void freeDisk(long bytes) {
		// Integer division drops any partial block, and the int cast caps the count, so only
		// block-sized amounts are reproduced exactly.
		int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
		// Total, free and available blocks are all set to the same count, so the volume looks
		// empty apart from the requested free space.
		ShadowStatFs.registerStats(FileHelper.getRootDirectory(Application.getInstance()), blocks, blocks, blocks);
	}

	static String text(Activity a, int id) {
		// Assumes the view is a TextView; converting to String lets assertEquals compare against
		// String literals.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void togglesChoicesAndQuotaAreSaved() throws Exception {
		// 2048 MB free and all three stores emptied, so every size and count below comes only from
		// what this test seeds.
		freeDisk(2048 * MB);
		OfflineVideoDao.getInstance().deleteAll(OfflineVideo.class);
		ZeromVideoDao.getInstance().deleteAll(ZeromVideo.class);
		HisVideoDao.getInstance().deleteAll(HisVideo.class);
		// Three catalogue videos are read as offline models, but only index 0 is saved as a manual
		// offline video.
		List<OfflineVideo> videos = catalogueAs(OfflineVideo.class, 3);
		OfflineVideoDao.getInstance().save(videos.get(0));
		// A 20 MB file for the manual video; it is shown below as "手动离线\n20.0M".
		file(FileHelper.getOfflineDir(), videos.get(0).wid, 20 * MB);
		// Index 1 is used as the auto-offline video with a 30 MB file, shown as "自动离线\n30.0M".
		ZeromVideo auto = catalogueAs(ZeromVideo.class, 3).get(1);
		ZeromVideoDao.getInstance().save(auto);
		file(FileHelper.getOfflineDir(), auto.wid, 30 * MB);
		// a downloaded video watched for half its length saved half its size
		file(FileHelper.getRealDownloadsDir(), videos.get(2).wid, 4 * MB);
		// History for video 2 with 30 of 60 seconds watched; over its 4 MB downloaded file, half
		// gives the 2 MB read below as "2.00".
		HisVideo watched = new HisVideo(videos.get(2));
		watched.duration = 60;
		watched.maxWatchDuration = 30;
		HisVideoDao.getInstance().save(watched);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = menu(main, R.id.v_settings);
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Idling one second lets work posted to the main looper update the labels before they are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("2.00", text(s, R.id.tv_shengM));
		assertEquals("共节省流量(M)", text(s, R.id.tv_his_sheng_title));
		// the same where a comma is the decimal separator
		Locale locale = Locale.getDefault();
		// Under the German default locale the figure must still use a period, so it must not be
		// formatted with the default locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			SettingsActivity de = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals("2.00", text(de, R.id.tv_shengM));
		} finally {
			// Restored in finally, so a failing assertion cannot leave later tests running under
			// the German locale.
			Locale.setDefault(locale);
		}
		// One history entry gives a count of 1.
		assertEquals("0流量播放1个视频", text(s, R.id.tv_watch_count));
		assertEquals("手动离线\n20.0M", text(s, R.id.tv_offline_len_title));
		assertEquals("自动离线\n30.0M", text(s, R.id.tv_auto_offline_len_title));
		assertEquals(4, ((ProgressBar) s.findViewById(R.id.pb_offline_space_bar)).getProgress());
		assertEquals(10, ((ProgressBar) s.findViewById(R.id.pb_offline_space_bar)).getSecondaryProgress());

		// Each switch click turns its flag off; reading with a default of true shows that false
		// was actually stored.
		s.findViewById(R.id.sv_auto_zerom).performClick();
		s.findViewById(R.id.sv_auto_play).performClick();
		s.findViewById(R.id.sv_offline_notice).performClick();
		s.findViewById(R.id.sv_preview_mute).performClick();
		assertFalse(PrefsUtil.getBooleanPrefs("flag_auto_save_next", true));
		assertFalse(PrefsUtil.getBooleanPrefs("flag_auto_play_next", true));
		assertFalse(PrefsUtil.getBooleanPrefs("flag_offline_down_notice", true));
		assertFalse(PrefsUtil.getBooleanPrefs("flag_pre_view_mute", true));
		// Clicking the row rather than the switch flips it back; the default of false shows that
		// true was stored.
		s.findViewById(R.id.rl_auto_zerom).performClick();
		assertTrue(PrefsUtil.getBooleanPrefs("flag_auto_save_next", false));

		s.findViewById(R.id.rl_resolu_change).performClick();
		// Item 1 of the resolution dialog stores "HIGH" and changes the label.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("HIGH", PrefsUtil.getStringPrefs("flag_download_resolu", ""));
		assertEquals("优先离线高清", text(s, R.id.tv_resolu_value));

		s.findViewById(R.id.rl_offline_expire).performClick();
		// Item 2 stores 604800000 ms, which is 7 × 24 × 3600 × 1000, the "7天" shown.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(604800000L, PrefsUtil.getLongPrefs("flag_offline_expire", 0));
		assertEquals("7天", text(s, R.id.tv_offline_expire));

		// One click leaves the quota at 600 MB, and the label follows.
		s.findViewById(R.id.btn_add_space).performClick();
		assertEquals(600 * MB, PrefsUtil.getLongPrefs("zerom_disk_count", 0));
		assertEquals("600.0M", text(s, R.id.tv_handle_offline_len_title));
		assertEquals(3, ((ProgressBar) s.findViewById(R.id.pb_offline_space_bar)).getProgress());
		assertEquals(8, ((ProgressBar) s.findViewById(R.id.pb_offline_space_bar)).getSecondaryProgress());
		// 550 MB free is the 600 MB quota less the 20 MB and 30 MB files seeded above.
		assertEquals("空闲\n550.0M", text(s, R.id.tv_free_offline_len_title));
	}
	/** Catalogue videos as the given local kind (the server's JSON read into the app's model). */
	static <T> List<T> catalogueAs(Class<T> type, int n) {
		// Asks for n videos, identifying the device by its MAC address as sid.
		ParamBuilder pb = new ParamBuilder().append("sid", DeviceUtil.getMacAddress()).append("size", n);
		// A synchronous GET against the previous-videos URL built from those parameters.
		String json = ServiceManager.getNetworkService().getSync(WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.PREVIOUS_VIDEOS));
		List<T> out = new ArrayList<T>();
		for (JsonElement v : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("datas")) {
			// Gson maps each entry of the "datas" array onto the given type, so fields missing
			// from the JSON keep their defaults.
			out.add(new Gson().fromJson(v, type));
		}
		// Server order is kept; callers index into the list, so a server returning fewer videos
		// makes get(k) throw.
		return out;
	}

	/** A file of this length (sparse) standing for the wid's segment 0 in dir. */
	static void file(String dir, String wid, long length) throws Exception {
		// dir is concatenated directly before the wid, so it must end with a separator; "rw"
		// creates the file if absent.
		try (RandomAccessFile f = new RandomAccessFile(dir + wid + ".0", "rw")) {
			// setLength extends the file without writing data, so large sizes such as 150 MB cost
			// no real writes.
			f.setLength(length);
		}
	}

	private static void confirm() {
		// Confirms the latest dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the confirmation before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static LocalVideoListAdapter localList(MainActivity main) {
		// Searches every ListView under the decor view for the Local tab's list.
		for (ListView l : TestSupport.views(main.getWindow().getDecorView(), ListView.class)) {
			// Each list found must be wrapped in a HeaderViewListAdapter, or the cast throws.
			if (((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter() instanceof LocalVideoListAdapter) {
				return (LocalVideoListAdapter) ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
			}
		}
		throw new AssertionError("no Local tab list");
	}

	@Test
	public void clearingOfflineAndHistoryEmptiesTheLocalTab() throws Exception {
		freeDisk(2048 * MB);
		OfflineVideoDao.getInstance().deleteAll(OfflineVideo.class);
		ZeromVideoDao.getInstance().deleteAll(ZeromVideo.class);
		HisVideoDao.getInstance().deleteAll(HisVideo.class);
		OfflineVideo manual = catalogueAs(OfflineVideo.class, 2).get(0);
		// Both seeded videos get downloadStatus 3, and they are the two rows the Local tab shows
		// below.
		manual.downloadStatus = 3;
		OfflineVideoDao.getInstance().save(manual);
		file(FileHelper.getOfflineDir(), manual.wid, 3 * MB);
		ZeromVideo auto = catalogueAs(ZeromVideo.class, 2).get(1);
		auto.downloadStatus = 3;
		ZeromVideoDao.getInstance().save(auto);
		file(FileHelper.getOfflineDir(), auto.wid, 5 * MB);
		HisVideo watched = new HisVideo(manual);
		HisVideoDao.getInstance().save(watched);
		// The daily download counter starts at 5 MB; after clearing, reading it with a default of
		// -1 proves that 0 was stored.
		PrefsUtil.saveLongPrefs("oneday_download_size", 5 * MB);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(MainActivity.TAB_LOCAL);
		// Idling lets the Local tab load before its rows are counted.
		shadowOf(Looper.getMainLooper()).idle();
		// Two rows: the manual and the automatic offline video.
		assertEquals(2, localList(main).getCount());

		Intent open = menu(main, R.id.v_settings);
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
		assertEquals("0流量播放1个视频", text(s, R.id.tv_watch_count));
		s.findViewById(R.id.rl_clean_zerom).performClick();
		confirm();
		// Both seeded files are gone from the offline directory.
		assertEquals(0, new File(FileHelper.getOfflineDir()).list().length);
		assertEquals(0, OfflineVideoDao.getInstance().countOf(OfflineVideo.class));
		assertEquals(0, ZeromVideoDao.getInstance().countOf(ZeromVideo.class));
		assertEquals(0, PrefsUtil.getLongPrefs("oneday_download_size", -1));
		assertEquals("0B", text(s, R.id.tv_zerom_len));
		s.findViewById(R.id.rl_clean_his).performClick();
		confirm();
		assertEquals(0, HisVideoDao.getInstance().countOf(HisVideo.class));
		assertEquals("0流量播放0个视频", text(s, R.id.tv_watch_count));
		// With nothing left to clear, a second click shows a toast instead of a dialog.
		s.findViewById(R.id.rl_clean_zerom).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已经清空啦", ShadowToast.getTextOfLatestToast());

		s.finish();
		// Hands the settings result to the main activity as onActivityResult would, which must
		// refresh the Local tab.
		shadowOf(main).receiveResult(open, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals(0, localList(main).getCount());
		// The empty tip view is now part of the shown hierarchy.
		assertTrue(TestSupport.views(main.getWindow().getDecorView(), View.class).contains(main.findViewById(R.id.view_pager)
				.findViewById(R.id.v_empty_tip)));
	}

	@Test
	public void quotaStaysWithin100MbAndFreeDiskAndShrinkingEvictsAutoOffline() throws Exception {
		// 700 MB free limits how far the quota can be raised.
		freeDisk(700 * MB);
		ZeromVideoDao.getInstance().deleteAll(ZeromVideo.class);
		ZeromVideo auto = catalogueAs(ZeromVideo.class, 1).get(0);
		auto.downloadStatus = 3;
		// The stored size and the sparse file are both 150 MB, above the 100 MB minimum quota.
		auto.fileSize = 150 * MB;
		ZeromVideoDao.getInstance().save(auto);
		file(FileHelper.getOfflineDir(), auto.wid, 150 * MB);
		// The controller is kept so the lifecycle can be driven to destroy at the end.
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity s = c.get();

		// The second click is refused: the quota stays at 600 MB and the toast asks to keep free
		// space on the phone.
		s.findViewById(R.id.btn_add_space).performClick();
		s.findViewById(R.id.btn_add_space).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(600 * MB, PrefsUtil.getLongPrefs("zerom_disk_count", 0));
		assertEquals("为了保障手机运行流畅,请保障手机剩余空间", ShadowToast.getTextOfLatestToast());
		// Clicks down past the minimum: the quota stops at 100 MB and the toast names that
		// minimum.
		for (int i = 0; i < 6; i++) {
			s.findViewById(R.id.btn_reduce_space).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100 * MB, PrefsUtil.getLongPrefs("zerom_disk_count", 0));
		assertEquals("为了观看流畅,请至少保留100.0M", ShadowToast.getTextOfLatestToast());
		assertEquals("100.0M", text(s, R.id.tv_zerom_len));
		assertEquals(100, ((ProgressBar) s.findViewById(R.id.pb_offline_space_bar)).getSecondaryProgress());

		// Destroying the activity applies the shrunk quota, which removes the 150 MB auto-offline
		// video from the store and its file from disk.
		c.pause().stop().destroy();
		assertEquals(0, ZeromVideoDao.getInstance().countOf(ZeromVideo.class));
		assertFalse(FileHelper.downloadOfflineVideo(auto.wid));
	}

	@Test
	public void automaticOfflineSwitchedOffDownloadsNothing() {
		// The network is reported as available, so any fetch the service makes reaches the server.
		TestSupport.network(true);
		ZeromVideoDao.getInstance().deleteAll(ZeromVideo.class);
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Switching auto-offline off also hides the resolution row.
		s.findViewById(R.id.sv_auto_zerom).performClick();
		assertFalse(s.findViewById(R.id.rl_resolu_change).isShown());
		// Only requests made after this point are counted below.
		int before = server.requests().size();
		// the 30-minute alarm starts the queue service: switched off, it fetches and downloads nothing
		Robolectric.buildService(ZeromLoadQueueService.class).create().startCommand(0, 1);

		// switched on again, the next alarm fetches the queue and downloads it
		s.findViewById(R.id.sv_auto_zerom).performClick();
		Robolectric.buildService(ZeromLoadQueueService.class).create().startCommand(0, 2);
		// Waits until a service start has been recorded.
		TestSupport.waitFor(() -> shadowOf(Application.getInstance()).peekNextStartedService() != null);
		final long until = System.currentTimeMillis() + 2000;
		// Then waits two more seconds of real time, so that any extra fetch or start would be
		// recorded before the counts are checked.
		TestSupport.waitFor(() -> System.currentTimeMillis() > until);
		int fetched = 0;
		for (MediaServer.Request r : server.requests().subList(before, server.requests().size())) {
			// Counts queue fetches ending in "td.json" since the baseline; exactly one means the
			// switched-off run fetched nothing.
			fetched += r.path.endsWith("td.json") ? 1 : 0;
		}
		assertEquals(1, fetched);
		assertEquals(ZeromDownloadService.class.getName(),
				shadowOf(Application.getInstance()).getNextStartedService().getComponent().getClassName());
		// The download service was the only service started.
		assertNull(shadowOf(Application.getInstance()).getNextStartedService());
		assertTrue(ZeromVideoDao.getInstance().getDownloadableList().size() > 0);
	}
	private static MainActivity launch() {
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// Builds MainActivity from the intent LaunchActivity started, as a real app start does.
		return Robolectric.buildActivity(MainActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
	}

	@Test
	public void settingsChangedOnOnePhoneComeBackAtTheNextStart() {
		final String sid = DeviceUtil.getMacAddress();
		MainActivity main = launch();
		// The start-up exchange with "upref.json" must be finished before settings are changed.
		TestSupport.waitFor(() -> server.lastRequest("upref.json") != null);
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, menu(main, R.id.v_settings)).setup().get();
		s.findViewById(R.id.rl_offline_expire).performClick();
		// Item 3 stores 1209600000 ms, which is 14 days.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// Clicks only when mute is on, so it ends off whatever the prior state was.
		if (PrefsUtil.getBooleanPrefs("flag_pre_view_mute", true)) {
			s.findViewById(R.id.rl_preview_mute).performClick();
		}
		// Waits until the server holds both changed values for this device.
		TestSupport.waitFor(() -> server.api().settings(sid).equals("expire:1209600000|mute:false"));

		// the app's data is wiped (a new install); the start fetches the settings again
		Application.getInstance().getSharedPreferences("waqu_prefs", Context.MODE_PRIVATE).edit().clear().commit();
		main = launch();
		// After the restart the expiry comes back from the server, with no local preference left.
		TestSupport.waitFor(() -> PrefsUtil.getLongPrefs("flag_offline_expire", 0) == 1209600000L);
		assertFalse(PrefsUtil.getBooleanPrefs("flag_pre_view_mute", true));
		s = Robolectric.buildActivity(SettingsActivity.class, menu(main, R.id.v_settings)).setup().get();
		assertEquals("14天", text(s, R.id.tv_offline_expire));

		// back to the defaults, on the server too
		s.findViewById(R.id.rl_offline_expire).performClick();
		// Item 1 stores 259200000 ms, which is 3 days; the mute row is then switched back on.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		s.findViewById(R.id.rl_preview_mute).performClick();
		TestSupport.waitFor(() -> server.api().settings(sid).equals("expire:259200000|mute:true"));
	}
}
