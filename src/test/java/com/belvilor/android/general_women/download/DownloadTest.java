/*
 * Tests the download flow against the stub server that Kit resets before each test and stops after
 * it. The row buttons on the history and download screens start, pause and resume downloads.
 * DownloadHelper queues the work and runs one of its three services at a time, real before offline
 * before zerom, and starts nothing off WiFi. A paused transfer resumes from its stored splitter
 * with an HTTP Range request, failed segments raise tryCount, and the Downloads screen filters by
 * title and deletes in bulk. The status values the tests check are 0 for a queued video, 2 for a
 * paused one, 3 for a finished one and 4 for a failed one.
 */
package com.belvilor.android.general_women.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.framework.download.DownloadHelper;
import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.download.services.OfflineDownloadService;
import com.belvilor.android.framework.download.services.RealDownloadService;
import com.belvilor.android.framework.download.services.ZeromDownloadService;
import com.belvilor.android.framework.store.dao.DownloadSplitterDao;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadSplitter;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.image.ImageCache;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.ui.DownloadActivity;
import com.belvilor.android.general_women.ui.HistoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.server.MediaServer;

/** J15: downloads to "My downloads", the download queue and the Downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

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
	 * Runs the main looper's pending tasks so UI updates posted by the services take effect.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void onWifiTheRowButtonDownloadsTheVideoAndTheQueuedOneAfterIt() throws Exception {
		final HisVideo a = Kit.video(HisVideo.class, "yoga0001");
		final HisVideo b = Kit.video(HisVideo.class, "mkup0003");
		// Copies are saved, so the originals stay unchanged for the later checks.
		HisVideoDao.getInstance().save(new HisVideo(a));
		HisVideoDao.getInstance().save(new HisVideo(b));
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		idle();
		ListView list = (ListView) history.findViewById(R.id.sov_favorite_list);

		Kit.row(list, a.title).findViewById(R.id.img_offline).performClick();
		Kit.runServices();
		idle();
		// b is clicked while a's real download is still running.
		Kit.row(list, b.title).findViewById(R.id.img_offline).performClick();
		// one service at a time: b waits in the queue behind the running real download
		assertTrue(Kit.isRunning(RealDownloadService.class));
		// b waits with status 0 behind the running service.
		assertEquals(0, DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", b.wid).downloadStatus);

		// Waits until the queue has run both videos; the downloaded files must match the server's
		// hd2 bytes.
		Kit.await(() -> !Kit.isRunning(RealDownloadService.class));
		String dir = FileHelper.getRealDownloadsDir();
		assertTrue(Kit.sameBytes(dir, a.wid, "hd2", 2));
		assertTrue(Kit.sameBytes(dir, b.wid, "hd2", 1));
		// The add-to-local broadcasts arrive in download order, a and then b.
		List<String> added = new ArrayList<String>();
		for (Intent i : shadowOf(Kit.app()).getBroadcastIntents()) {
			if (VideoDownloader.ACTION_LOCAL_TO_ADD.equals(i.getAction())) {
				added.add(((Video) i.getSerializableExtra(VideoDownloader.EXTRA_VIDEO)).wid);
			}
		}
		assertEquals(Arrays.asList(a.wid, b.wid), added);
		// Each finished video has status 3, a favourite row, a preview file and its cover in the
		// image disk cache.
		for (HisVideo v : new HisVideo[] { a, b }) {
			assertEquals(3, DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", v.wid).downloadStatus);
			assertNotNull(FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", v.wid));
			assertTrue(FileHelper.downloadPreviewVideo(v.wid));
			assertTrue(new File(FileHelper.getImagesDir(), ImageCache.hashKeyForDisk(ImageUtil.getImgUrl(v)) + ".0").exists());
		}

		DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		idle();
		ListView rows = (ListView) downloads.findViewById(R.id.sov_favorite_list);
		for (HisVideo v : new HisVideo[] { a, b }) {
			// Each row shows the downloaded size, taken from the file length.
			assertEquals(downloads.getString(R.string.video_downloaded, FileHelper.formatFileSize(FileHelper.getVideoLength(v.wid))),
					Kit.text(Kit.row(rows, v.title), R.id.tv_offline));
		}
		// The header tip reports the two new downloads.
		assertEquals("新下载2个视频", Kit.text(downloads.getWindow().getDecorView(), R.id.v_fav_tip));
		// On WiFi the video goes to the real downloads only, not the offline directory.
		assertFalse(FileHelper.downloadOfflineVideo(a.wid));
	}

	@Test
	public void onAnotherNetworkTheButtonAsksFirst() throws Exception {
		// Off WiFi, the row button asks before downloading.
		TestSupport.network(false);
		HisVideo later = Kit.video(HisVideo.class, "skin0001");
		HisVideo now = Kit.video(HisVideo.class, "mkup0002");
		HisVideoDao.getInstance().save(new HisVideo(later));
		HisVideoDao.getInstance().save(new HisVideo(now));
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		idle();
		ListView list = (ListView) history.findViewById(R.id.sov_favorite_list);
		ShadowApplication system = shadowOf(Kit.app());

		Kit.row(list, later.title).findViewById(R.id.img_offline).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前处于非WiFi状态", shadowOf(ask).getMessage().toString());
		assertEquals("稍后离线下载", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The positive button defers: it stores an offline row and starts no service.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNotNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", later.wid));
		assertNull(system.peekNextStartedService());

		idle();
		Kit.row(list, now.title).findViewById(R.id.img_offline).performClick();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("立即下载", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The negative button starts RealDownloadService at once, with the video under
		// "extra_download" and no offline row.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		Intent started = system.getNextStartedService();
		assertEquals(RealDownloadService.class.getName(), started.getComponent().getClassName());
		assertEquals(now.wid, ((Video) started.getSerializableExtra("extra_download")).wid);
		assertNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", now.wid));
	}

	@Test
	public void oneServiceAtATimeRealBeforeOfflineBeforeZerom() {
		ShadowApplication system = shadowOf(Kit.app());
		DownloadVideo real = Kit.video(DownloadVideo.class, "food0001");
		DownloadVideoDao.getInstance().save(real);
		OfflineVideo offline = new OfflineVideo(Kit.video(HisVideo.class, "food0002"));
		OfflineVideoDao.getInstance().save(offline);
		ZeromVideo zerom = Kit.video(ZeromVideo.class, "food0003");
		ZeromVideoDao.getInstance().save(zerom);

		// With zerom running, an offline download stops it and starts the offline service.
		Kit.runningOnly(ZeromDownloadService.class);
		DownloadHelper.getInstance().download(offline);
		assertEquals(ZeromDownloadService.class.getName(), system.getNextStoppedService().getComponent().getClassName());
		assertEquals(OfflineDownloadService.class.getName(), system.getNextStartedService().getComponent().getClassName());

		// With offline running, a real download stops it and starts the real service.
		Kit.runningOnly(OfflineDownloadService.class);
		DownloadHelper.getInstance().download(real);
		assertEquals(OfflineDownloadService.class.getName(), system.getNextStoppedService().getComponent().getClassName());
		assertEquals(RealDownloadService.class.getName(), system.getNextStartedService().getComponent().getClassName());

		// While the real service runs, new work of any kind only queues: nothing is stopped or
		// started.
		Kit.runningOnly(RealDownloadService.class);
		DownloadHelper.getInstance().download(offline);
		DownloadHelper.getInstance().download(real);
		ArrayList<ZeromVideo> zeroms = new ArrayList<ZeromVideo>();
		zeroms.add(zerom);
		DownloadHelper.getInstance().download(zeroms);
		assertNull(system.getNextStoppedService());
		assertNull(system.getNextStartedService());

		// With nothing running, start() launches only the real service, for the real video, ahead
		// of the queued offline and zerom work.
		Kit.runningOnly();
		DownloadHelper.getInstance().start();
		Intent started = system.getNextStartedService();
		assertEquals(RealDownloadService.class.getName(), started.getComponent().getClassName());
		assertEquals(real.wid, ((Video) started.getSerializableExtra("extra_download")).wid);
		assertNull(system.getNextStartedService());

		// Off WiFi, neither download nor start launches a service.
		TestSupport.network(false);
		DownloadHelper.getInstance().download(offline);
		DownloadHelper.getInstance().start();
		assertNull(system.getNextStartedService());
	}

	@Test
	public void aPausedDownloadResumesFromItsSplitterWithTheServersBytes() throws Exception {
		final HisVideo v = Kit.video(HisVideo.class, "yoga0001");
		// The server sends the first segment slowly, so the test can pause the transfer partway.
		server.slowPath("/" + v.wid + ".0.mp4", 3072);
		HisVideoDao.getInstance().save(new HisVideo(v));
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		idle();
		// A position in the server's request log; rangesSince reads the Range headers sent after
		// it.
		int mark = Kit.mark();
		Kit.row((ListView) history.findViewById(R.id.sov_favorite_list), v.title).findViewById(R.id.img_offline).performClick();
		final File partial = new File(FileHelper.getDownloadingDir() + v.wid + ".0.downloading");
		Kit.await(() -> partial.length() > 0);

		DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		idle();
		final ListView rows = (ListView) downloads.findViewById(R.id.sov_favorite_list);
		// The row shows progress such as "12.0K/40.5K 3kb/s" while the video downloads.
		Kit.await(() -> Kit.text(Kit.row(rows, v.title), R.id.tv_offline).matches("[0-9.]+K/[0-9.]+K \\d+kb/s"));
		// Waits for more than 12 KB, so the pause happens partway through the segment.
		Kit.await(() -> partial.length() > 12 * 1024);
		Kit.row(rows, v.title).findViewById(R.id.img_offline).performClick();
		Kit.runServices();
		assertEquals(downloads.getString(R.string.video_download_pause), Kit.text(Kit.row(rows, v.title), R.id.tv_offline));
		assertEquals(v.wid, PrefsUtil.getStringPrefs(DownloadHelper.FLAG_PAUSE_DOWNLOAD_WID, ""));
		// A pause stores the wid under the pause flag and sets status 2.
		assertEquals(2, DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", v.wid).downloadStatus);
		// the stopped transfer writes no more: it leaves the partial segment and its splitter
		long paused = stable(partial);
		assertTrue(paused > 10240);
		assertEquals(paused, DownloadSplitterDao.getInstance().getForEq(DownloadSplitter.class, "url",
				server.api().segmentUrls(v.wid, "hd2").get(0)).downLength);

		// resumed while the stopped transfer's reply still drains
		idle();
		Kit.row(rows, v.title).findViewById(R.id.img_offline).performClick();
		Kit.runServices();
		// Failures are cleared after resuming, and the test then waits for the download to finish.
		server.clearFailures();
		Kit.await(() -> !Kit.isRunning(RealDownloadService.class) && FileHelper.downloadRealDownVideo(v.wid));
		assertTrue(Kit.sameBytes(FileHelper.getRealDownloadsDir(), v.wid, "hd2", 2));
		// A resumed download finishes with tryCount back at 0.
		assertEquals(0, DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", v.wid).tryCount);
		List<String> ranges = Kit.rangesSince(mark, "/" + v.wid + ".0.mp4");
		// The first request asks from byte 0, and every later one asks from the paused length.
		assertEquals("bytes=0-", ranges.get(0));
		assertTrue(ranges.size() >= 2);
		for (String resumed : ranges.subList(1, ranges.size())) {
			assertEquals("bytes=" + paused + "-", resumed);
		}
	}

	/** The file's length once it has not changed for a second. */
	private static long stable(File f) throws InterruptedException {
		// Rereads the length every second and returns once two reads match; a file that never
		// grows gives 0 after one second.
		long before;
		do {
			before = f.length();
			Thread.sleep(1000);
		} while (f.length() != before);
		return before;
	}

	@Test
	public void aDownloadDeletedInItsWaitDoesNotGoOnBesideTheNextOne() throws Exception {
		DownloadVideo gone = Kit.video(DownloadVideo.class, "food0001");
		final DownloadVideo next = Kit.video(DownloadVideo.class, "food0002");
		DownloadVideoDao.getInstance().save(gone);
		DownloadVideoDao.getInstance().save(next);
		int mark = Kit.mark();
		// The first video starts, and then its row and its queue entry are removed while it waits.
		DownloadHelper.getInstance().download(gone);
		Kit.runServices();
		DownloadVideoDao.getInstance().delete(gone);
		DownloadHelper.getInstance().delete(gone);
		Kit.await(() -> !Kit.isRunning(RealDownloadService.class) && FileHelper.downloadRealDownVideo(next.wid));
		// Since the mark, nothing fetched the deleted video's first segment, and no file for it
		// exists.
		assertTrue(Kit.rangesSince(mark, "/" + gone.wid + ".0.mp4").isEmpty());
		assertFalse(FileHelper.downloadRealDownVideo(gone.wid));
	}

	@Test
	public void aSegmentThatFailsIsRetriedThenTheVideoIsMarkedFailed() throws Exception {
		final DownloadVideo v = Kit.video(DownloadVideo.class, "slim0002");
		// Starts as failed with three tries, and its second segment always fails on the server.
		v.downloadStatus = 4;
		v.tryCount = 3;
		DownloadVideoDao.getInstance().save(v);
		server.failPath("/" + v.wid + ".1.mp4");
		int mark = Kit.mark();
		DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		idle();
		ListView rows = (ListView) downloads.findViewById(R.id.sov_favorite_list);
		assertEquals(downloads.getString(R.string.video_download_failed), Kit.text(Kit.row(rows, v.title), R.id.tv_offline));

		Kit.row(rows, v.title).findViewById(R.id.img_offline).performClick();
		Kit.runServices();
		Kit.await(() -> !Kit.isRunning(RealDownloadService.class));
		DownloadVideo failed = DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", v.wid);
		assertEquals(4, failed.downloadStatus);
		// One more run leaves status 4 with tryCount raised to 4, after two requests for the
		// failing segment.
		assertEquals(4, failed.tryCount);
		assertEquals(2, Kit.rangesSince(mark, "/" + v.wid + ".1.mp4").size());
		// A failed video is left out of the downloadable list, so the queue does not pick it up
		// again.
		assertTrue(DownloadVideoDao.getInstance().getDownloadableList().isEmpty());

		server.clearFailures();
		downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		idle();
		rows = (ListView) downloads.findViewById(R.id.sov_favorite_list);
		// A new screen still shows the failure; the click restarts the download.
		assertEquals(downloads.getString(R.string.video_download_failed), Kit.text(Kit.row(rows, v.title), R.id.tv_offline));
		Kit.row(rows, v.title).findViewById(R.id.img_offline).performClick();
		Kit.await(() -> !Kit.isRunning(RealDownloadService.class) && FileHelper.downloadRealDownVideo(v.wid));
		assertTrue(Kit.sameBytes(FileHelper.getRealDownloadsDir(), v.wid, "hd2", 2));
		// Only one request for the first segment since the mark, so the second run reused the
		// segment saved by the first.
		assertEquals(1, Kit.rangesSince(mark, "/" + v.wid + ".0.mp4").size());
	}

	@Test
	public void editModeSelectsAllAndDeletesAfterConfirmingAndTheTitleFilters() throws Exception {
		String[] wids = { "yoga0002", "slim0003" };
		List<DownloadVideo> saved = new ArrayList<DownloadVideo>();
		for (String wid : wids) {
			DownloadVideo v = Kit.video(DownloadVideo.class, wid);
			// Each video is stored as finished, with its first "normal" segment written as wid +
			// ".0".
			v.downloadStatus = 3;
			DownloadVideoDao.getInstance().save(v);
			Files.write(new File(FileHelper.getRealDownloadsDir() + wid + ".0").toPath(), server.api().segment(wid, "normal", 0));
			saved.add(v);
		}
		DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		idle();
		ListView rows = (ListView) downloads.findViewById(R.id.sov_favorite_list);
		assertEquals(2, rows.getAdapter().getCount());

		EditText search = (EditText) downloads.findViewById(R.id.et_search_fav);
		search.setText("瑜伽");
		// Filtering runs after a delay; idling 600 ms of looper time lets it apply.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// The search text matches only the first saved video, and clearing it restores both rows.
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(saved.get(0).wid, ((Video) rows.getAdapter().getItem(0)).wid);
		search.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(2, rows.getAdapter().getCount());

		// Edit mode shows the select-all control; after it, the delete label counts two videos.
		downloads.findViewById(R.id.btn_action).performClick();
		TextView select = (TextView) downloads.findViewById(R.id.tv_select);
		TextView delete = (TextView) downloads.findViewById(R.id.tv_delete);
		select.performClick();
		assertEquals(downloads.getString(R.string.action_delete_count, 2), delete.getText().toString());
		delete.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除?", shadowOf(confirm).getMessage().toString());
		// Confirming deletes both rows and every stored download.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, rows.getAdapter().getCount());
		assertTrue(DownloadVideoDao.getInstance().getVideos().isEmpty());
		List<String> reduced = new ArrayList<String>();
		for (Intent i : shadowOf(Kit.app()).getBroadcastIntents()) {
			if (VideoDownloader.ACTION_LOCAL_TO_REDUCE.equals(i.getAction())) {
				reduced.add(((Video) i.getSerializableExtra(VideoDownloader.EXTRA_VIDEO)).wid);
			}
		}
		// One reduce broadcast per deleted video, in any order, since the check compares sets.
		assertEquals(new HashSet<String>(Arrays.asList(wids)), new HashSet<String>(reduced));
		for (String wid : wids) {
			// No file remains for either video.
			assertFalse(FileHelper.downloadVideo(wid));
		}
	}
}
