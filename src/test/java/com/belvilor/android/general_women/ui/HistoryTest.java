/*
 * Robolectric tests of the history screen. The first test plays two catalogue videos through
 * FavouriteTest helpers to fill HisVideoDao, opens history from the home menu, and checks the
 * order, the title filter, the replay intent and deleting a row. The second test saves history
 * rows directly, one with a finished offline copy, and checks what the row button does: it moves
 * the offline copy into downloads, and it queues the other video for download and favourites it.
 * Setup empties the history, favourite, download and offline tables, so every row comes from the
 * test.
 */
package com.belvilor.android.general_women.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.belvilor.android.framework.download.services.RealDownloadService;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** J14: the videos the player has shown, filtered, played, downloaded or kept, deleted. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private List<Video> videos;

	@Before
	public void emptyTables() {
		// Server and hosted media are set up for the player and the downloads.
		TestSupport.server();
		TestSupport.hostMedia();
		HisVideoDao.getInstance().deleteAll(HisVideo.class);
		FavVideoDao.getInstance().deleteAll(FavVideo.class);
		DownloadVideoDao.getInstance().deleteAll(DownloadVideo.class);
		OfflineVideoDao.getInstance().deleteAll(OfflineVideo.class);
		videos = FavouriteTest.videos();
	}

	@Test
	public void playedVideosListedNewestFirstPlayedAgainAndDeleted() {
		final Video a = videos.get(0), b = videos.get(1);
		FavouriteTest.play(videos, 0);
		FavouriteTest.play(videos, 1);
		// Playback records history asynchronously, so the test waits for both rows.
		TestSupport.waitFor(() -> HisVideoDao.getInstance().getVideos().size() == 2);

		HistoryActivity history = FavouriteTest.fromMenu(FavouriteTest.home(), HistoryActivity.class, R.id.v_history);
		ListView list = (ListView) history.findViewById(R.id.sov_favorite_list);
		// b was played second and is listed first.
		assertEquals(Arrays.asList(b.title, a.title), FavouriteTest.rows(list));

		// The first four characters of a's title match only a.
		FavouriteTest.filter(history, a.title.substring(0, 4));
		assertEquals(Arrays.asList(a.title), FavouriteTest.rows(list));
		FavouriteTest.filter(history, "没有这样的视频");
		// The row count excludes header and footer views, so an empty result gives 0.
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertEquals("快速查寻看过的视频", ((EditText) history.findViewById(R.id.et_search_fav)).getHint().toString());
		// The filter is cleared so the click step sees both rows again.
		FavouriteTest.filter(history, "");

		// Adapter positions include headers, so extra_video_index should equal pos minus the
		// header count.
		int pos = FavouriteTest.rows(list).indexOf(a.title) + list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(pos), pos, 0);
		Intent played = shadowOf(history).getNextStartedActivity();
		assertEquals("phis", played.getStringExtra("extra_refer"));
		assertEquals(pos - list.getHeaderViewsCount(), played.getIntExtra("extra_video_index", -1));

		// Deleting from the row menu removes both the row and its HisVideo record.
		FavouriteTest.rowMenu(list, b.title, "删除");
		assertEquals(Arrays.asList(a.title), FavouriteTest.rows(list));
		assertNull(HisVideoDao.getInstance().getForEq(HisVideo.class, "wid", b.wid));
	}

	@Test
	public void theRowButtonKeepsAnOfflineCopyAndDownloadsTheRest() throws Exception {
		TestSupport.network(true);
		final Video kept = videos.get(2), fetched = videos.get(3);
		// The offline record is finished (status 3) and has a segment file on disk.
		ItemMenuTest.offlined(kept);
		HisVideoDao.getInstance().save(new HisVideo(kept));
		HisVideoDao.getInstance().save(new HisVideo(fetched));

		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		final ListView list = (ListView) history.findViewById(R.id.sov_favorite_list);
		// The sixth text of the kept row starts with the offline label.
		assertTrue(LaunchTest.texts(FavouriteTest.rowWith(list, kept.title)).get(5).startsWith("已离线"));
		FavouriteTest.rowWith(list, kept.title).findViewById(R.id.img_offline).performClick();
		// After the click, the copy appears as a finished download, its offline record is gone,
		// and the file moves from the offline folder to the downloads folder.
		assertEquals(3, DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", kept.wid).downloadStatus);
		assertNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", kept.wid));
		TestSupport.waitFor(() -> FileHelper.downloadRealDownVideo(kept.wid) && !FileHelper.downloadOfflineVideo(kept.wid));

		FavouriteTest.rowWith(list, fetched.title).findViewById(R.id.img_offline).performClick();
		// A video without a copy gets both a download record and a favourite record, and
		// RealDownloadService is started.
		assertNotNull(DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", fetched.wid));
		assertNotNull(FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", fetched.wid));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RealDownloadService.class.getName(), service.getComponent().getClassName());
		// The row's label changes asynchronously, so the test waits for the waiting-to-download
		// text.
		TestSupport.waitFor(() -> LaunchTest.texts(FavouriteTest.rowWith(list, fetched.title)).contains("等待下载"));
	}
}
