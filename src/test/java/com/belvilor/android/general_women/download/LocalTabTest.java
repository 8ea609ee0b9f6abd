/*
 * Drives MainActivity under Robolectric to check the Local tab, which lists videos already stored
 * on the phone: manual offline videos first, then automatically downloaded ones. Each test seeds
 * finished rows through downloaded, which saves a DAO row and writes one real segment file taken
 * from the media server, then builds the activity, idles the main looper and finds the list by its
 * item type or adapter class. setUp resets the shared server, tables and services through Kit and
 * restores the default offline expiry. tearDown stops whatever services are left, because the
 * database and the server outlive each test.
 */
package com.belvilor.android.general_women.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.DownloadableVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.config.Settings;
import com.belvilor.android.general_women.ui.MainActivity;
import com.belvilor.android.general_women.ui.adapters.LocalVideoListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.server.MediaServer;

/** J4: the home "Local" tab with the offline and automatic videos on the phone. */
@RunWith(RobolectricTestRunner.class)
public class LocalTabTest {

	/**
	 * One day in milliseconds. Ages below add a 60000 ms margin so a row sits just past a day
	 * boundary and its days-left text cannot flip during the test.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private MediaServer server;

	@Before
	public void setUp() {
		// Must run first: it supplies the server that downloaded and Kit.video read from.
		server = Kit.reset();
		// The day counts asserted below rely on this default. A video saved now shows three days
		// left, and one saved a day and a minute ago shows two.
		Settings.setDefaultOfflineExpireTime();
		TestSupport.hostMedia();
	}

	@After
	public void tearDown() {
		Kit.stopAll();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper. Pager, adapter and badge updates only land
		// after this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Marks the video finished with status 3, the value the other tests read back after a real
	 * download ends. updateTime orders the rows and sets their age. Any video that is not an
	 * OfflineVideo is cast to ZeromVideo, so only those two types may be passed.
	 */
	private <T extends DownloadableVideo> T downloaded(T v, long updateTime) throws Exception {
		v.downloadStatus = 3;
		v.updateTime = updateTime;
		if (v instanceof OfflineVideo) {
			OfflineVideoDao.getInstance().save((OfflineVideo) v);
		} else {
			ZeromVideoDao.getInstance().save((ZeromVideo) v);
		}
		// Only segment 0 at the normal level is written, named wid plus ".0" in the offline
		// directory. This is enough for the file checks the tests make.
		Files.write(new File(FileHelper.getOfflineDir() + v.wid + ".0").toPath(), server.api().segment(v.wid, "normal", 0));
		return v;
	}

	@Test
	public void aFirstUseClosesWithoutTheLocalTabAndARebuiltLocalListDrivesItsOwnPreviews() throws Exception {
		OfflineVideo v = downloaded(new OfflineVideo(Kit.video(HisVideo.class, "hair0002")), System.currentTimeMillis());
		// the first use opens on the Good tab, so the Local tab has no view yet when the screen closes
		PrefsUtil.saveBooleanPrefs("flag_first_use", true);
		// With the first-use flag set, the screen opens on the Good tab and closes before the
		// Local tab has a view. The full lifecycle down to destroy must not fail.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();

		// the pager drops the Local tab's view on the Good tab and makes a new one on the way back
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Local, then Good, then Local again makes the pager drop the Local page's view and build
		// a new one.
		for (int tab : new int[] { MainActivity.TAB_LOCAL, MainActivity.TAB_GOOD, MainActivity.TAB_LOCAL }) {
			((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
			idle();
		}
		ListView list = null;
		for (ListView shown : TestSupport.views(main.getWindow().getDecorView(), ListView.class)) {
			// Keeps the last ListView whose first non-header item is an OfflineVideo. If no
			// ListView matches, list stays null.
			list = shown.getItemAtPosition(shown.getHeaderViewsCount()) instanceof OfflineVideo ? shown : list;
		}
		assertEquals(v.wid, ((OfflineVideo) list.getItemAtPosition(list.getHeaderViewsCount())).wid);
		// The adapter's view must be the rebuilt list, not the one the pager dropped.
		assertSame(list, ((LocalVideoListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getAbsView());
	}

	@Test
	public void theLocalTabListsOfflineThenAutoVideosCountsNewOnesAndKeeps() throws Exception {
		long now = System.currentTimeMillis();
		// Saved a day and a minute ago, so this row should show two days left, and it sorts after
		// newer.
		OfflineVideo older = downloaded(new OfflineVideo(Kit.video(HisVideo.class, "outf0002")), now - DAY - 60000);
		OfflineVideo newer = downloaded(new OfflineVideo(Kit.video(HisVideo.class, "hair0002")), now);
		final ZeromVideo auto = downloaded(Kit.video(ZeromVideo.class, "baby0002"), now);
		// Without the first-use flag the activity opens normally, with the tab indicator built.
		PrefsUtil.saveBooleanPrefs("flag_first_use", false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		TextView badge = (TextView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.page_indicator)).getChildAt(0))
				.getChildAt(MainActivity.TAB_LOCAL).findViewById(R.id.tv_tab_tip);
		assertTrue(badge.isShown());
		// All three seeded videos are still unscanned, so the badge counts 3.
		assertEquals("3", badge.getText().toString());

		main.setSelectTab(MainActivity.TAB_LOCAL);
		idle();
		ListView list = null;
		for (ListView shown : TestSupport.views(main.getWindow().getDecorView(), ListView.class)) {
			// Unwraps HeaderViewListAdapter when the list has headers, so the Local adapter is
			// found either way.
			Adapter a = shown.getAdapter() instanceof HeaderViewListAdapter
					? ((HeaderViewListAdapter) shown.getAdapter()).getWrappedAdapter() : shown.getAdapter();
			list = a instanceof LocalVideoListAdapter ? shown : list;
		}
		// Expected order: offline videos newest first, then the automatic ones.
		assertEquals(newer.wid, ((DownloadableVideo) list.getItemAtPosition(list.getHeaderViewsCount())).wid);
		assertEquals(older.wid, ((DownloadableVideo) list.getItemAtPosition(list.getHeaderViewsCount() + 1)).wid);
		assertEquals(auto.wid, ((DownloadableVideo) list.getItemAtPosition(list.getHeaderViewsCount() + 2)).wid);
		assertEquals(main.getString(R.string.video_offlined, "3天后删除"), Kit.text(Kit.row(list, newer.title), R.id.tv_offline));
		assertEquals(main.getString(R.string.video_offlined, "2天后删除"), Kit.text(Kit.row(list, older.title), R.id.tv_offline));
		// scrolled down to the automatic ones, every video has been shown: none is new, no badge
		list.setSelection(list.getHeaderViewsCount() + 2);
		idle();
		assertEquals(main.getString(R.string.video_offlined_delete), Kit.text(Kit.row(list, auto.title), R.id.tv_offline));
		assertFalse(badge.isShown());
		assertTrue(ZeromVideoDao.getInstance().getDownloadUnScanedList().isEmpty());
		assertTrue(OfflineVideoDao.getInstance().getDownloadUnScanedList().isEmpty());

		// the one-time tip about keeping
		View tip = main.findViewById(R.id.rl_keep_tip);
		assertTrue(tip.isShown());
		tip.performClick();
		assertFalse(tip.isShown());
		assertTrue(PrefsUtil.getBooleanPrefs("flag_local_keep_tip", false));

		// keep: the automatic video moves to My downloads and becomes a favourite
		Kit.row(list, auto.title).findViewById(R.id.img_offline).performClick();
		// Kit.await keeps running started services until the file has moved from the offline
		// directory into the real download one.
		Kit.await(() -> FileHelper.downloadRealDownVideo(auto.wid) && !FileHelper.downloadOfflineVideo(auto.wid));
		idle();
		assertEquals("已保留到我的下载中", ShadowToast.getTextOfLatestToast());
		// Keeping removes the automatic row and adds a finished download row and a favourite.
		assertNull(ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", auto.wid));
		assertEquals(3, DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", auto.wid).downloadStatus);
		assertNotNull(FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", auto.wid));

		// delete from the row menu
		list.setSelection(list.getHeaderViewsCount() + 1);
		idle();
		Kit.row(list, older.title).findViewById(R.id.img_item_action).performClick();
		idle();
		View menu = shadowOf(Kit.app()).getLatestPopupWindow().getContentView();
		for (TextView item : TestSupport.views(menu, TextView.class)) {
			// Clicks every menu TextView whose text equals the delete label.
			if (item.getText().toString().equals(main.getString(R.string.action_delete))) {
				item.performClick();
			}
		}
		idle();
		assertNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", older.wid));
		// Deleting removes both the DAO row and the file.
		assertFalse(FileHelper.downloadVideo(older.wid));

		// the tip does not come back
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		again.setSelectTab(MainActivity.TAB_LOCAL);
		idle();
		assertFalse(again.findViewById(R.id.rl_keep_tip).isShown());
	}
}
