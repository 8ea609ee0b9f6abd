/*
 * Robolectric tests for favouriting videos from the player and from row menus, and for how the
 * server's favourite set and the local tables follow. setUp empties the favourite, download and
 * offline tables and loads the newest five videos from the server's previous-videos endpoint.
 * Static helpers open the player, the home screen and screens reached from its ☰ menu, and they
 * work row menus on a ListView by title. They also idle the main looper for fixed times so delayed
 * UI work can run. waitForServerSet polls until the server's favourites for this device's MAC
 * equal the expected wids, tying each UI action to its sync.
 */
package com.belvilor.android.general_women.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.components.Favoriter;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.content.VideosContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.server.MediaServer;

/** J13: favourite from the player and the row menus, the synced set, the first pull, the Favourites screen. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteTest {

	private MediaServer server;
	private String sid;
	private List<Video> videos;

	@Before
	public void emptyTables() {
		server = TestSupport.server();
		TestSupport.hostMedia();
		sid = DeviceUtil.getMacAddress();
		// All three tables start empty, so counts, rows and download states come only from the
		// current test.
		FavVideoDao.getInstance().deleteAll(FavVideo.class);
		DownloadVideoDao.getInstance().deleteAll(DownloadVideo.class);
		OfflineVideoDao.getInstance().deleteAll(OfflineVideo.class);
		videos = videos();
	}

	/** The newest videos, as the home feed has them. */
	static List<Video> videos() {
		// Asks for size 5 with this device's MAC as sid and decodes the datas list of the reply;
		// the tests use indexes 0 to 3.
		ParamBuilder pb = new ParamBuilder().append("sid", DeviceUtil.getMacAddress()).append("size", 5);
		String json = ServiceManager.getNetworkService().getSync(WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.PREVIOUS_VIDEOS));
		return new ArrayList<Video>(JsonUtil.fromJson(json, VideosContent.class).datas);
	}

	/** Opens the player on list[index] and waits for its action bar. */
	static PlayActivity play(List<Video> list, int index) {
		// The player gets the whole list plus the index to start at, refer phome, and an empty
		// channel wid.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
				.putExtra("extra_video", new ArrayList<Video>(list)).putExtra("extra_video_index", index)
				.putExtra("extra_refer", "phome").putExtra("extra_channel_wid", "");
		final PlayActivity p = Robolectric.buildActivity(PlayActivity.class, in).setup().get();
		final TextView fav = (TextView) p.findViewById(R.id.vda_action_bar).findViewById(R.id.iv_fav_download);
		// The button reading 收藏 marks the action bar as loaded; callers click it right after this
		// returns.
		TestSupport.waitFor(() -> "收藏".equals(fav.getText().toString()));
		return p;
	}

	static MainActivity home() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** ☰ on the home screen, then the named entry; returns the screen it opens. */
	static <T extends Activity> T fromMenu(MainActivity main, Class<T> screen, int entry) {
		// The opened screen is taken from the main screen's next started activity, so the menu
		// entry must start exactly the expected screen.
		main.findViewById(R.id.title_bar).findViewById(R.id.img_menu).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
		return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** The ⋮ of the row showing title, then the menu item. */
	static void rowMenu(ListView list, String title, String item) {
		// The 500 ms idles let the popup appear and the chosen action run before the caller checks
		// rows or toasts.
		rowWith(list, title).findViewById(R.id.iv_video_menu).performClick();
		idle(500);
		TestSupport.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item);
		idle(500);
	}

	static View rowWith(ListView list, String title) {
		// Only children currently laid out are searched, so a title scrolled off screen ends in
		// the AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (LaunchTest.texts(list.getChildAt(i)).contains(title)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	static List<String> rows(ListView list) {
		// Collects all texts under the list and keeps only catalogue titles, in row order;
		// counters and button labels drop out.
		List<String> shown = LaunchTest.texts(list);
		shown.retainAll(TestSupport.catalogueTitles());
		return shown;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void filter(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.et_search_fav)).setText(text);
		// 600 ms lets the filter text take effect before rows are read.
		idle(600);
	}

	private void waitForServerSet(Video... expected) {
		// Compared as sets of wids, so order on the server does not matter; with no arguments this
		// waits for an empty set.
		final HashSet<String> wids = new HashSet<String>();
		for (Video v : expected) {
			wids.add(v.wid);
		}
		TestSupport.waitFor(() -> new HashSet<String>(server.api().favourites(sid)).equals(wids));
	}

	@Test
	public void favouritedInThePlayerListedAndTakenBackFromTheRowMenu() {
		// Two favourites are made from separate player instances, and the list must show the newer
		// one, b, first.
		final Video a = videos.get(0), b = videos.get(1);
		play(videos, 0).findViewById(R.id.vda_action_bar).findViewById(R.id.iv_fav_download).performClick();
		TestSupport.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		play(videos, 1).findViewById(R.id.vda_action_bar).findViewById(R.id.iv_fav_download).performClick();
		waitForServerSet(a, b);

		FavoriteActivity favs = fromMenu(home(), FavoriteActivity.class, R.id.v_favorite);
		final ListView list = (ListView) favs.findViewById(R.id.sov_favorite_list);
		assertEquals(Arrays.asList(b.title, a.title), rows(list));
		// The tip text counts the favourites.
		assertEquals("已收藏2个视频", ((TextView) favs.findViewById(R.id.v_fav_tip)).getText().toString());

		// the title filter, and a filter that matches nothing
		filter(favs, a.title.substring(0, 4));
		assertEquals(Arrays.asList(a.title), rows(list));
		// A filter with no match leaves no data rows once header and footer views are subtracted
		// from the adapter count, and the search hint stays as shown.
		filter(favs, "没有这样的视频");
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertEquals("快速查寻已收藏的视频", ((EditText) favs.findViewById(R.id.et_search_fav)).getHint().toString());
		filter(favs, "");

		// a row plays the list from there
		int pos = rows(list).indexOf(a.title) + list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(pos), pos, 0);
		Intent played = shadowOf(favs).getNextStartedActivity();
		assertEquals("pfav", played.getStringExtra("extra_refer"));
		assertEquals(pos - list.getHeaderViewsCount(), played.getIntExtra("extra_video_index", -1));

		// the row button downloads
		rowWith(list, a.title).findViewById(R.id.img_offline).performClick();
		assertEquals(1, DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", a.wid).downloadStatus);
		TestSupport.waitFor(() -> LaunchTest.texts(rowWith(list, a.title)).contains("下载中"));

		// ⋮ takes b back: the row goes, the server keeps only a
		rowMenu(list, b.title, "取消收藏");
		assertEquals(Arrays.asList(a.title), rows(list));
		assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
		waitForServerSet(a);
	}

	@Test
	public void favouritingAnOfflineCopyMakesItADownloadAndUnfavouritingDeletesIt() throws Exception {
		// An offline copy with status 3 and two empty segment files, so the move below can be
		// counted by files.
		final Video a = videos.get(2);
		OfflineVideo ov = new OfflineVideo(a);
		ov.downloadStatus = 3;
		OfflineVideoDao.getInstance().save(ov);
		new File(FileHelper.getOfflineDir(), a.wid + ".0").createNewFile();
		new File(FileHelper.getOfflineDir(), a.wid + ".1").createNewFile();

		MainActivity home = home();
		OfflineActivity offline = fromMenu(home, OfflineActivity.class, R.id.v_offline);
		// 收藏 on the offline row turns it into a DownloadVideo with status 3 and deletes the
		// OfflineVideo row. Its two segments then end up in the real downloads dir and no longer
		// count as offline.
		rowMenu((ListView) offline.findViewById(R.id.sov_favorite_list), a.title, "收藏");
		assertEquals(3, DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", a.wid).downloadStatus);
		assertNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", a.wid));
		TestSupport.waitFor(() -> FileHelper.getVideoSegments(a.wid, FileHelper.getRealDownloadsDir()).size() == 2);
		assertFalse(FileHelper.downloadOfflineVideo(a.wid));
		waitForServerSet(a);

		FavoriteActivity favs = fromMenu(home, FavoriteActivity.class, R.id.v_favorite);
		// Unfavouriting the download deletes its row and files, sends the reduce broadcast for it
		// that ItemMenuTest.reduced() reads, and leaves the server set empty.
		rowMenu((ListView) favs.findViewById(R.id.sov_favorite_list), a.title, "取消收藏");
		assertNull(DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", a.wid));
		assertFalse(FileHelper.downloadVideo(a.wid));
		assertEquals(a.wid, ItemMenuTest.reduced().wid);
		waitForServerSet();
	}

	@Test
	public void anEmptyTableIsFilledFromTheServerAtLaunch() {
		// Favourites one video, waits for the server to hold it, then empties the local table so
		// only the launch can refill it.
		Favoriter.favorite(RuntimeEnvironment.getApplication(), videos.get(3), null, "", "", false);
		waitForServerSet(videos.get(3));
		FavVideoDao.getInstance().deleteAll(FavVideo.class);

		// Building LaunchActivity pulls the server set into the empty table, and the Favourites
		// screen then lists just that title.
		Robolectric.buildActivity(LaunchActivity.class).setup();
		TestSupport.waitFor(() -> FavVideoDao.getInstance().countOf(FavVideo.class) == 1);
		FavoriteActivity favs = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		assertEquals(Arrays.asList(videos.get(3).title), rows((ListView) favs.findViewById(R.id.sov_favorite_list)));
	}
}
