/*
 * Robolectric tests of the DAO queries that feed the download queues. The rows are ZeromVideo,
 * OfflineVideo and DownloadVideo entries with chosen downloadStatus, tryCount, scaned and
 * updateTime, plus empty wid.0 files in the matching directory. The expected lists show the rules:
 * queues hold rows not yet downloaded with at most three tries, newest first. The sync list has
 * downloaded rows and then unfinished rows past three tries, and scaned separates unshown from
 * shown rows. A last test checks that DownloadSplitterDao keeps one row per url.
 */
package com.belvilor.android.framework.store.dao;

import static org.junit.Assert.assertEquals;

import com.belvilor.android.framework.store.model.DownloadSplitter;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The queries the download services take their queues from: tryCount, downloadStatus, scaned and
 * the segment files on disk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.belvilor.android.framework.Application.class)
public class DownloadQueueDaoTest {

	/**
	 * The three tables are emptied so each test's expected lists hold only its own rows.
	 */
	@Before
	public void clear() {
		ZeromVideoDao.getInstance().deleteAll(ZeromVideo.class);
		OfflineVideoDao.getInstance().deleteAll(OfflineVideo.class);
		DownloadVideoDao.getInstance().deleteAll(DownloadVideo.class);
	}

	/**
	 * Sets the fields the queries filter and sort on. A higher updateTime is expected to come
	 * first in every list.
	 */
	private static <T extends DownloadableVideo> T v(T video, String wid, int status, int tryCount, int scaned,
			long updateTime) {
		video.wid = wid;
		video.downloadStatus = status;
		video.tryCount = tryCount;
		video.scaned = scaned;
		video.updateTime = updateTime;
		return video;
	}

	private static void segmentIn(String dir, String wid) throws IOException {
		// An empty file named wid.0 is enough to count as a segment on disk.
		new File(dir + wid + ".0").createNewFile();
	}

	private static List<String> wids(List<? extends Video> videos) {
		List<String> wids = new ArrayList<String>();
		for (Video video : videos) {
			wids.add(video.wid);
		}
		return wids;
	}

	@Test
	public void queuesHoldUndownloadedRowsWithAtMostThreeTries() throws IOException {
		ZeromVideoDao z = ZeromVideoDao.getInstance();
		z.save(v(new ZeromVideo(), "z3try", 4, 3, 0, 1));
		z.save(v(new ZeromVideo(), "z4try", 4, 4, 0, 2));
		z.save(v(new ZeromVideo(), "zdone", 3, 0, 0, 3));
		// zdone has status 3 and a segment file, so it counts as downloaded and stays out of the
		// queue. z4try is out because it has four tries.
		segmentIn(FileHelper.getOfflineDir(), "zdone");
		assertEquals(Arrays.asList("z3try"), wids(z.getDownloadableList()));

		OfflineVideoDao o = OfflineVideoDao.getInstance();
		o.save(v(new OfflineVideo(), "o-old", 0, 0, 0, 10));
		o.save(v(new OfflineVideo(), "o-new", 4, 3, 0, 20));
		o.save(v(new OfflineVideo(), "o4try", 4, 4, 0, 30));
		// Newest updateTime first: o-new (20) comes before o-old (10). Status 0 and status 4 both
		// count as not downloaded.
		assertEquals(Arrays.asList("o-new", "o-old"), wids(o.getUnDownloadVideos()));

		DownloadVideoDao d = DownloadVideoDao.getInstance();
		d.save(v(new DownloadVideo(), "d3try", 4, 3, 0, 1));
		d.save(v(new DownloadVideo(), "d4try", 4, 4, 0, 2));
		d.save(v(new DownloadVideo(), "ddone", 3, 0, 0, 3));
		segmentIn(FileHelper.getRealDownloadsDir(), "ddone");
		assertEquals(Arrays.asList("d3try"), wids(d.getDownloadableList()));
	}

	@Test
	public void syncListIsDownloadedRowsThenUnfinishedRowsPastThreeTries() throws IOException {
		ZeromVideoDao z = ZeromVideoDao.getInstance();
		z.save(v(new ZeromVideo(), "failed", 4, 4, 0, 1));
		z.save(v(new ZeromVideo(), "done", 3, 0, 1, 2));
		// doneGone has status 3 but no segment file, and four tries. It is expected in neither
		// part of the list.
		z.save(v(new ZeromVideo(), "doneGone", 3, 4, 0, 3));
		// waiting has only two tries, so it is not synced.
		z.save(v(new ZeromVideo(), "waiting", 0, 2, 0, 4));
		segmentIn(FileHelper.getOfflineDir(), "done");
		assertEquals(Arrays.asList("done", "failed"), wids(z.generalSyncList()));
	}

	@Test
	public void scanedSeparatesShownFromUnshownVideos() throws IOException {
		ZeromVideoDao z = ZeromVideoDao.getInstance();
		z.save(v(new ZeromVideo(), "new-old", 3, 0, 0, 1));
		z.save(v(new ZeromVideo(), "new-new", 3, 0, 0, 2));
		z.save(v(new ZeromVideo(), "new-nofile", 0, 0, 0, 3));
		z.save(v(new ZeromVideo(), "shown", 3, 0, 1, 4));
		// A scaned value of -1 keeps the row out of all three lists below.
		z.save(v(new ZeromVideo(), "skip", 3, 0, -1, 5));
		String dir = FileHelper.getOfflineDir();
		segmentIn(dir, "new-old");
		segmentIn(dir, "new-new");
		// The unscaned list keeps rows whether or not files exist, newest first. The download
		// variant keeps only those with a segment on disk.
		assertEquals(Arrays.asList("new-nofile", "new-new", "new-old"), wids(z.getUnScanedList()));
		assertEquals(Arrays.asList("new-new", "new-old"), wids(z.getDownloadUnScanedList()));
		assertEquals(Arrays.asList("shown"), wids(z.getScanedList()));

		OfflineVideoDao o = OfflineVideoDao.getInstance();
		// The new-new file written into the offline directory above also serves this table's row,
		// while o-nofile is dropped for lacking one.
		o.save(v(new OfflineVideo(), "new-new", 3, 0, 0, 2));
		o.save(v(new OfflineVideo(), "o-nofile", 0, 0, 0, 3));
		o.save(v(new OfflineVideo(), "shown", 3, 0, 1, 4));
		assertEquals(Arrays.asList("new-new"), wids(o.getDownloadUnScanedList()));
	}

	@Test
	public void splitterKeepsOneRowPerUrlAndDeletingNoneIsHarmless() {
		DownloadSplitterDao dao = DownloadSplitterDao.getInstance();
		DownloadSplitter ds = new DownloadSplitter();
		ds.url = "http://video.example/w.0";
		ds.wid = "w";
		ds.downLength = 4096;
		dao.saveOrUpdate(ds);
		// Saving the same url a second time updates the existing row, so one row with 8192
		// remains.
		ds.downLength = 8192;
		dao.saveOrUpdate(ds);
		assertEquals(8192, dao.getForEq(DownloadSplitter.class, "url", ds.url).downLength);

		assertEquals(1, dao.delete(dao.getForEq(DownloadSplitter.class, "url", ds.url)));
		// The lookup now finds nothing, and delete on that result returns 0 instead of throwing.
		assertEquals(0, dao.delete(dao.getForEq(DownloadSplitter.class, "url", ds.url)));
	}
}
