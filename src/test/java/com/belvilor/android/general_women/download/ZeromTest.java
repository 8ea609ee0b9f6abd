/*
 * Robolectric tests for automatic offline downloads started by the queue alarm, for the per-day
 * download quota, and for eviction of auto-downloaded videos when free space runs low. Each test
 * starts from the stub media server returned by Kit.reset() and ends with Kit.stopAll(). The
 * helpers do four jobs: seed finished ZeromVideo rows with their first segment file, work out
 * expected byte lengths from the server's own segments, count queue requests, and fire the
 * scheduled alarm whose PendingIntent targets ZeromLoadQueueService. Tests wait on Kit.await until
 * files and service state settle, then check rows, files, preferences and broadcasts.
 */
package com.belvilor.android.general_women.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.download.VideoExpireder;
import com.belvilor.android.framework.download.services.AbstractDownloadService;
import com.belvilor.android.framework.download.services.ZeromDownloadService;
import com.belvilor.android.framework.download.services.ZeromLoadQueueService;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.DateUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.config.Settings;
import com.belvilor.android.general_women.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

import stubs.server.MediaServer;

/** J18: automatic offline on its alarm, the daily quota and eviction when space runs short. */
@RunWith(RobolectricTestRunner.class)
public class ZeromTest {

	/**
	 * The stub server; its api() supplies the segment bytes and recorded lists, and its requests()
	 * log is what the assertions read.
	 */
	private MediaServer server;

	@Before
	public void setUp() {
		server = Kit.reset();
	}

	@After
	public void tearDown() {
		Kit.stopAll();
	}

	/**
	 * Saves a ZeromVideo as finished (downloadStatus 3) with the given scaned value. It then
	 * writes segment 0 at the server's normal level into the offline dir as wid + ".0", so
	 * FileHelper sees the video on disk. Only that one segment is written.
	 */
	private ZeromVideo downloaded(String wid, int scaned) throws Exception {
		ZeromVideo z = Kit.video(ZeromVideo.class, wid);
		z.downloadStatus = 3;
		z.scaned = scaned;
		ZeromVideoDao.getInstance().save(z);
		Files.write(new File(FileHelper.getOfflineDir() + wid + ".0").toPath(), server.api().segment(wid, "normal", 0));
		return z;
	}

	/**
	 * Gives the bytes of segments 0 and 1 at the given level, taken as the size of a whole
	 * two-segment video; the quota and the day's counter are compared with sums of these.
	 */
	private long length(String wid, String level) {
		return server.api().segment(wid, level, 0).length + server.api().segment(wid, level, 1).length;
	}

	/**
	 * Each recorded request whose path ends with "/td.json" adds 1, so comparing counts before and
	 * after an alarm shows whether the server was asked again.
	 */
	private int queueRequests() {
		int n = 0;
		for (MediaServer.Request r : server.requests()) {
			n += r.path.endsWith("/td.json") ? 1 : 0;
		}
		return n;
	}

	/** Fires the alarm the start-up set for the automatic-offline queue. */
	private void fireQueueAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) Kit.app().getSystemService(Context.ALARM_SERVICE));
		// Matching is by the class name of the saved intent's component; alarms with no component
		// are skipped and only the first match is fired. Reaching the throw means nothing was
		// scheduled for the queue.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(alarm.operation).getSavedIntent();
			if (i.getComponent() != null && i.getComponent().getClassName().equals(ZeromLoadQueueService.class.getName())) {
				alarms.fireAlarm(alarm);
				return;
			}
		}
		throw new AssertionError("no alarm for the queue");
	}

	@Test
	public void theAlarmReplacesTheQueueFromTheServerAndDownloadsUpToTheDailyQuota() throws Exception {
		ZeromVideo seen = downloaded("mkup0001", 1);
		// The quota is the full hd2 length of yoga0001 plus 1. After yoga0001 the day's bytes are
		// one short of the quota, so skin0001 still starts; after skin0001 they pass it, so
		// slim0001 is never started, as the checks below expect.
		PrefsUtil.saveLongPrefs(VideoExpireder.ZEROM_DISK_COUNT, length("yoga0001", "hd2") + 1);
		// Schedules the alarm that fireQueueAlarm searches for, so it must run first.
		Settings.registZeromDownload(Kit.app());

		fireQueueAlarm();
		// Waits for the last expected file and for the download service to stop, so the counters
		// and rows read below are final.
		Kit.await(() -> FileHelper.downloadOfflineVideo("skin0001") && !Kit.isRunning(ZeromDownloadService.class));
		MediaServer.Request post = server.lastRequest("/td.json");
		assertTrue(post.https);
		assertEquals("POST", post.method);
		assertEquals("50", post.param("size"));
		// The server recorded the seen video for this device's MAC as wid:scaned, using the 1
		// passed to downloaded().
		assertEquals("mkup0001:1", server.api().zeromList(DeviceUtil.getMacAddress()));

		// the server no longer lists the seen video: its row and file go
		assertNull(ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", seen.wid));
		assertFalse(FileHelper.downloadVideo(seen.wid));
		// Keeps the last ACTION_LOCAL_TO_REDUCE broadcast; its EXTRA_VIDEO must be the removed
		// video.
		Intent reduced = null;
		for (Intent i : shadowOf(Kit.app()).getBroadcastIntents()) {
			reduced = VideoDownloader.ACTION_LOCAL_TO_REDUCE.equals(i.getAction()) ? i : reduced;
		}
		assertEquals(seen.wid, ((Video) reduced.getSerializableExtra(VideoDownloader.EXTRA_VIDEO)).wid);

		// the new queue is downloaded until the day's bytes reach the quota
		String dir = FileHelper.getOfflineDir();
		// Both queued videos must match the server's bytes for two segments at the level the queue
		// gave each.
		assertTrue(Kit.sameBytes(dir, "yoga0001", "hd2", 2));
		assertTrue(Kit.sameBytes(dir, "skin0001", "normal", 2));
		assertFalse(FileHelper.downloadVideo("slim0001"));
		assertEquals(0, ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", "slim0001").downloadStatus);
		// The day's counter holds exactly the bytes of the two finished videos, and the stored day
		// key equals today's; that pair is what makes the next alarm skip.
		assertEquals(length("yoga0001", "hd2") + length("skin0001", "normal"),
				PrefsUtil.getLongPrefs(AbstractDownloadService.ONE_AUTO_OFFLINE_DOWNLOAD_SIZE, 0));
		assertEquals(DateUtil.getYearConcatDay(), PrefsUtil.getStringPrefs(AbstractDownloadService.CURRENT_DAY_DOWNLOAD_SPACE, ""));

		// the next alarm of the day neither asks the server nor downloads
		int asked = queueRequests();
		fireQueueAlarm();
		Kit.runServices();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asked, queueRequests());
		assertFalse(Kit.isRunning(ZeromLoadQueueService.class));
		assertNull(shadowOf(Kit.app()).getNextStartedService());
	}

	@Test
	public void aQueueEndingWithAVideoAlreadyInMyDownloadsCopiesItAndStops() throws Exception {
		// The video is saved as a queue row, but its segment 0 is placed in the real downloads dir
		// rather than the offline dir before the downloadable list goes to DownloadHelper.
		final ZeromVideo kept = Kit.video(ZeromVideo.class, "food0001");
		ZeromVideoDao.getInstance().save(kept);
		new File(FileHelper.getRealDownloadsDir()).mkdirs();
		Files.write(new File(FileHelper.getRealDownloadsDir() + kept.wid + ".0").toPath(), server.api().segment(kept.wid, "normal", 0));
		DownloadHelper.getInstance().download(ZeromVideoDao.getInstance().getDownloadableList());
		// Once the service stops, the video must show as an offline copy, and the row then reads
		// downloadStatus 3, so the copy counted as a finished download.
		Kit.await(() -> !Kit.isRunning(ZeromDownloadService.class) && FileHelper.downloadOfflineVideo(kept.wid));
		assertEquals(3, ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", kept.wid).downloadStatus);
	}

	@Test
	public void shortSpaceEvictsAutoVideosFromTheEndAndTheHomeBadgeFollows() throws Exception {
		TestSupport.hostMedia();
		// With the first-use flag off and three finished auto videos, the local tab badge starts
		// at 3 once the main looper has run.
		PrefsUtil.saveBooleanPrefs("flag_first_use", false);
		ZeromVideo z1 = downloaded("food0001", 0);
		ZeromVideo z2 = downloaded("food0002", 0);
		ZeromVideo z3 = downloaded("food0003", 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(localBadge(main).isShown());
		assertEquals("3", localBadge(main).getText().toString());

		// an offline video of z3's size has just been downloaded; 10 MB are left on the phone
		Kit.freeSpace(10L << 20);
		OfflineVideo just = new OfflineVideo(Kit.video(HisVideo.class, "outf0002"));
		just.fileSize = z3.fileSize;
		VideoExpireder.getInstance().checkZeromVideo(just);
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", z3.wid));
		assertFalse(FileHelper.downloadOfflineVideo(z3.wid));
		for (ZeromVideo kept : new ZeromVideo[] { z1, z2 }) {
			assertNotNull(ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", kept.wid));
			assertTrue(FileHelper.downloadOfflineVideo(kept.wid));
		}
		assertTrue(localBadge(main).isShown());
		assertEquals("2", localBadge(main).getText().toString());
	}

	private static TextView localBadge(MainActivity main) {
		// The first child of the page indicator holds the tabs, which are indexed by the tab
		// constant; the tip TextView inside the local tab is the badge.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.page_indicator)).getChildAt(0);
		return (TextView) tabs.getChildAt(MainActivity.TAB_LOCAL).findViewById(R.id.tv_tab_tip);
	}
}
