/*
 * Robolectric tests of the ⋮ popup menus on list rows. They open a row's img_item_action, tap a
 * popup item by its text, and check the DAO tables, the files under the offline and download
 * folders, the toasts and the last ACTION_LOCAL_TO_REDUCE broadcast. Setup empties the favourite,
 * download, offline and automatic-copy tables. Helpers put fake finished copies on disk, switch
 * the home pager to a tab, and find a row by title in any of that tab's lists. The Good tab test
 * needs the network on, because it picks a catalogue title the tab actually shows.
 */
package com.belvilor.android.general_women.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.download.services.OfflineDownloadService;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.FileHelper;
import com.google.gson.Gson;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** J19: the ⋮ menus of list rows — not interested, delete by type, favourite, offline, share. */
@RunWith(RobolectricTestRunner.class)
public class ItemMenuTest {

	private List<Video> videos;

	@Before
	public void emptyTables() {
		TestSupport.server();
		TestSupport.hostMedia();
		FavVideoDao.getInstance().deleteAll(FavVideo.class);
		DownloadVideoDao.getInstance().deleteAll(DownloadVideo.class);
		OfflineVideoDao.getInstance().deleteAll(OfflineVideo.class);
		ZeromVideoDao.getInstance().deleteAll(ZeromVideo.class);
		videos = FavouriteTest.videos();
	}

	private static void offlineCopy(Video v) throws Exception {
		// An empty file named wid plus ".0" in the offline folder is enough for the FileHelper
		// checks to see a copy.
		new File(FileHelper.getOfflineDir(), v.wid + ".0").createNewFile();
	}

	/** A finished offline copy of v: its row and its first segment file. */
	static OfflineVideo offlined(Video v) throws Exception {
		OfflineVideo ov = new OfflineVideo(v);
		// Status 3 is the finished state the other tests also use.
		ov.downloadStatus = 3;
		OfflineVideoDao.getInstance().save(ov);
		offlineCopy(v);
		return ov;
	}

	private static MainActivity homeOnTab(int tab, final String title) {
		final MainActivity main = FavouriteTest.home();
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
		TestSupport.waitFor(() -> LaunchTest.texts(tab(main)).contains(title));
		return main;
	}

	/** The page of the selected home tab. */
	private static View tab(MainActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
		// Asks the pager's adapter for the fragment at the current item and returns that
		// fragment's view.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	/** The row of the selected home tab's list that holds the title. */
	private static View homeRow(MainActivity main, String title) {
		// rowWith signals absence with an AssertionError, so each list is tried in turn; the error
		// is raised only when no list has the title.
		for (ListView list : TestSupport.views(tab(main), ListView.class)) {
			try {
				return FavouriteTest.rowWith(list, title);
			} catch (AssertionError notHere) {
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static void menu(View row, String item) {
		// Opens the row's ⋮ popup, idles so it shows, taps the item in the latest popup window,
		// and idles again so the action's work runs.
		row.findViewById(R.id.img_item_action).performClick();
		FavouriteTest.idle(500);
		TestSupport.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item);
		FavouriteTest.idle(500);
	}

	/** The video of the last ACTION_LOCAL_TO_REDUCE broadcast, the one the local screens recount on. */
	static Video reduced() {
		Intent last = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Keeps the last matching broadcast and ignores every other action; with none sent,
			// the method returns null.
			last = VideoDownloader.ACTION_LOCAL_TO_REDUCE.equals(i.getAction()) ? i : last;
		}
		return last == null ? null : (Video) last.getSerializableExtra(VideoDownloader.EXTRA_VIDEO);
	}

	@Test
	public void notInterestedDropsTheRowAndAnyOfflineCopy() throws Exception {
		final Video kept = videos.get(0), plain = videos.get(1);
		offlined(kept);
		final MainActivity main = homeOnTab(MainActivity.TAB_RECOM, plain.title);

		menu(homeRow(main, kept.title), "不感兴趣");
		TestSupport.waitFor(() -> !LaunchTest.texts(tab(main)).contains(kept.title));
		// Not interested removes the offline record and its file, and it broadcasts the video for
		// a recount.
		assertNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", kept.wid));
		assertFalse(FileHelper.downloadVideo(kept.wid));
		assertEquals(kept.wid, reduced().wid);

		// A video without a copy is dropped from the list too.
		menu(homeRow(main, plain.title), "不感兴趣");
		TestSupport.waitFor(() -> !LaunchTest.texts(tab(main)).contains(plain.title));
	}

	@Test
	public void deleteRemovesTheRowsAndFilesOfEachKind() throws Exception {
		Video auto = videos.get(0), offline = videos.get(1), download = videos.get(2);
		// Round-tripping through Gson copies the Video's fields into a ZeromVideo.
		ZeromVideo zv = new Gson().fromJson(new Gson().toJson(auto), ZeromVideo.class);
		zv.downloadStatus = 3;
		ZeromVideoDao.getInstance().save(zv);
		// The automatic copy's file is placed in the offline folder.
		offlineCopy(auto);
		offlined(offline);
		DownloadVideo dv = new DownloadVideo(download);
		dv.downloadStatus = 3;
		DownloadVideoDao.getInstance().save(dv);
		// The finished download's file goes in the real downloads folder.
		new File(FileHelper.getRealDownloadsDir(), download.wid + ".0").createNewFile();

		// the Local tab: an automatic copy is "not interesting", an offline one is deleted
		final MainActivity main = homeOnTab(MainActivity.TAB_LOCAL, offline.title);
		// On the Local tab, the automatic copy's item removes its record and its file.
		menu(homeRow(main, auto.title), "不感兴趣");
		assertNull(ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", auto.wid));
		assertFalse(FileHelper.downloadVideo(auto.wid));
		menu(homeRow(main, offline.title), "删除");
		assertNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", offline.wid));
		assertFalse(FileHelper.downloadVideo(offline.wid));
		TestSupport.waitFor(() -> !LaunchTest.texts(tab(main)).contains(offline.title));

		// My downloads
		DownloadActivity downloads = FavouriteTest.fromMenu(main, DownloadActivity.class, R.id.v_download);
		ListView list = (ListView) downloads.findViewById(R.id.sov_favorite_list);
		FavouriteTest.rowMenu(list, download.title, "删除");
		assertTrue(FavouriteTest.rows(list).isEmpty());
		assertNull(DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", download.wid));
		assertFalse(FileHelper.downloadVideo(download.wid));
		// Deleting a download also sends the recount broadcast for it.
		assertEquals(download.wid, reduced().wid);
	}

	@Test
	public void theGoodTabMenuOfflinesFavouritesAndShares() {
		TestSupport.network(true);
		final MainActivity main = FavouriteTest.home();
		final List<String> titles = TestSupport.catalogueTitles();
		// Waits until the tab shows at least one catalogue title, intersecting the shown texts
		// with the catalogue titles.
		TestSupport.waitFor(() -> {
			List<String> shown = LaunchTest.texts(tab(main));
			shown.retainAll(titles);
			return !shown.isEmpty();
		});
		List<String> shown = LaunchTest.texts(tab(main));
		shown.retainAll(titles);
		String title = shown.get(0);
		View card = goodCard(tab(main), title);

		menu(card, "离线");
		assertEquals("已加入离线", ShadowToast.getTextOfLatestToast());
		// The offline record is found by title and supplies the wid for the favourite checks.
		OfflineVideo ov = OfflineVideoDao.getInstance().getVideosForTitleLike(title, false).get(0);
		assertEquals(OfflineDownloadService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// Once queued, the menu item has a different label, and tapping it only toasts that the
		// copy is in progress.
		menu(card, "已离线");
		assertEquals("离线中...", ShadowToast.getTextOfLatestToast());

		menu(card, "收藏");
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertNotNull(FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", ov.wid));
		menu(card, "分享");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		// The same menu toggles the favourite off again.
		menu(card, "取消收藏");
		assertNull(FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", ov.wid));
	}

	/** The card of the Good tab that shows the title: the nearest view above it with a ⋮. */
	private static View goodCard(View root, String title) {
		for (android.widget.TextView tv : TestSupport.views(root, android.widget.TextView.class)) {
			if (tv.getText().toString().equals(title)) {
				// Climbs from the title toward the root and returns the first ancestor that holds
				// an img_item_action; the loop ends where the parent is no longer a View.
				for (View v = tv; v.getParent() instanceof View; v = (View) v.getParent()) {
					if (v.findViewById(R.id.img_item_action) != null) {
						return v;
					}
				}
			}
		}
		throw new AssertionError("no card " + title);
	}
}
