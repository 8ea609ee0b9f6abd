/*
 * Tests that the latest-video alarm receiver posts one notification for a downloaded or cached
 * video, and that the notification's actions work when replayed through LaunchActivity and then
 * MainActivity. setUp makes the stub server's notice hours cover the current hour and marks the
 * app as set up with its last launch one day back. It then fetches a five-video list into json,
 * registers the alarm and fires it once so the tip hours are stored; syncs records how many
 * notice-time requests that took. tip() fires the alarm again and returns the single posted
 * notification, and tap() replays one of its actions through the two activities.
 */
package com.belvilor.android.general_women.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.image.ImageCache;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ScanVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.ScanVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.config.Constants;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.Settings;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.content.VideosContent;
import com.belvilor.android.general_women.content.ZeromVideosContent;
import com.belvilor.android.general_women.ui.LaunchActivity;
import com.belvilor.android.general_women.ui.MainActivity;
import com.belvilor.android.general_women.ui.PlayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.server.MediaServer;

/** J35: the 15-minute alarm shows the latest local or cached video, whose actions go through the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LatestVideoTipTest {

	private MediaServer server;
	private Application app;
	/**
	 * Raw reply of the previous-videos request; each test parses it into the content class it
	 * needs and indexes entries 0 to 2, so it relies on at least three videos.
	 */
	private String json;
	/**
	 * Count of getNoticeTime.json requests once setUp's first alarm has run; the first test
	 * compares against it to show later alarms did not fetch the hours again.
	 */
	private int syncs;

	@Before
	public void setUp() {
		server = TestSupport.server();
		app = Application.getInstance();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The notice window is the current hour to the next, wrapped at midnight: at hour 23 it is
		// (23, 0).
		server.api().setNoticeHours(hour, (hour + 1) % 24);
		// the app was set up on an earlier day and not opened today
		PrefsUtil.saveBooleanPrefs(Constants.APP_INITED, true);
		// One day back, so the stored launch date is not today.
		PrefsUtil.saveLongPrefs(Constants.FLAG_LATEST_LAUNCH_DATE, System.currentTimeMillis() - 24 * 3600 * 1000L);
		// The device MAC is the sid, and size asks for five videos.
		ParamBuilder pb = new ParamBuilder().append("sid", DeviceUtil.getMacAddress()).append("size", 5);
		json = ServiceManager.getNetworkService().getSync(WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.PREVIOUS_VIDEOS));
		Settings.registLatestVideo(app);
		// the first alarm of the day fetches the tip hours
		TestSupport.fireAlarm(LatestVideoTipReceiver.ACTION_LATEST_VIDEO);
		// Polls until the stored tip hours read "h,h+1", for example "9,10", or "23,0" at hour 23.
		TestSupport.waitFor(() -> PrefsUtil.getStringPrefs("latest_video_tip_time", "").equals(hour + "," + (hour + 1) % 24));
		syncs = noticeTimeRequests();
	}

	/**
	 * Counts the recorded server requests whose path ends with getNoticeTime.json.
	 */
	private int noticeTimeRequests() {
		int n = 0;
		for (MediaServer.Request r : server.requests()) {
			n += r.path.endsWith("getNoticeTime.json") ? 1 : 0;
		}
		return n;
	}

	/**
	 * Fires the alarm and returns the posted notification; the assert fails the test if more than
	 * one is shown.
	 */
	private Notification tip() {
		TestSupport.fireAlarm(LatestVideoTipReceiver.ACTION_LATEST_VIDEO);
		// the big view is built off the main thread
		TestSupport.waitFor(() -> !shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
		List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		return shown.get(0);
	}

	/** What the app does when the notification action is tapped: launcher, then home, then the action. */
	private MainActivity tap(Notification.Action action) {
		// The action's PendingIntent holds the intent for LaunchActivity; the activity that
		// launcher starts next is built as MainActivity and returned, so callers can read what
		// MainActivity starts in turn.
		Intent launch = shadowOf(action.actionIntent).getSavedIntent();
		LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
		return Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
	}

	@Test
	public void aDownloadedVideoWithItsCoverIsTippedAndCanBePlayedOrKept() throws Exception {
		List<ZeromVideo> videos = JsonUtil.fromJson(json, ZeromVideosContent.class).datas;
		ZeromVideo noCover = videos.get(0), tipped = videos.get(1);
		for (ZeromVideo v : new ZeromVideo[] {noCover, tipped}) {
			ZeromVideoDao.getInstance().save(v);
			// An empty file named wid + ".0" in the offline directory makes each video count as
			// present on the device.
			new FileOutputStream(FileHelper.getOfflineDir() + v.wid + ".0").close();
		}
		// only the second one's cover is in the image cache
		ImageUtil.syncLoadVideoImg(tipped);

		Notification n = tip();
		// The tip takes the second video, the one whose cover is cached, not the first.
		assertEquals(tipped.title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("立即观看", n.actions[0].title.toString());
		assertEquals("保留到下载", n.actions[1].title.toString());
		// The preference keyed by the current hour as a string counts the tips shown in that hour;
		// one tip gives 1.
		assertEquals(1, PrefsUtil.getIntPrefs(String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)), 0));

		MainActivity main = tap(n.actions[0]);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		// The play intent carries an ArrayList of Video under EXTRA_VIDEO, and its first entry
		// must be the tipped video.
		assertEquals(tipped.wid, ((ArrayList<Video>) play.getSerializableExtra(Constants.EXTRA_VIDEO)).get(0).wid);

		tap(n.actions[1]);
		// Keeping moves the row from the zerom table to the download table and then waits until
		// the real download file exists.
		assertNotNull(DownloadVideoDao.getInstance().getForEq(DownloadVideo.class, "wid", tipped.wid));
		assertNull(ZeromVideoDao.getInstance().getForEq(ZeromVideo.class, "wid", tipped.wid));
		TestSupport.waitFor(() -> FileHelper.downloadRealDownVideo(tipped.wid));
		// kept already: no stored row holds the video now, so a second tap does nothing
		tap(n.actions[1]);
		// the hours were fetched once today
		assertEquals(syncs, noticeTimeRequests());
	}

	@Test
	public void theAlarmDoesNotWaitForTheBigCover() throws Exception {
		TestSupport.network(true);
		ScanVideo latest = JsonUtil.fromJson(json, VideosContent.class).datas.get(2);
		// a cover host that answers only when let go, after 10 s at the latest
		final ServerSocket cover = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final CountDownLatch letGo = new CountDownLatch(1);
		final AtomicBoolean answered = new AtomicBoolean();
		// Accepts one connection, holds it until the latch is released or 10 s pass, then sets
		// answered and sends a minimal 404 reply.
		new Thread(() -> {
			try (Socket s = cover.accept()) {
				letGo.await(10, TimeUnit.SECONDS);
				answered.set(true);
				s.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			} catch (Exception e) {
				// closed
			}
		}).start();
		try {
			// Points the big cover at the held socket.
			latest.bigImgUrl = "http://localhost:" + cover.getLocalPort() + "/big.jpg";
			ScanVideoDao.getInstance().save(latest);
			// An empty file under the disk-cache key of the normal cover URL, plus ".0", makes the
			// normal cover look cached, so only the big cover needs the network.
			new File(FileHelper.getImagesDir(), ImageCache.hashKeyForDisk(ImageUtil.getImgUrl(latest)) + ".0").createNewFile();

			TestSupport.fireAlarm(LatestVideoTipReceiver.ACTION_LATEST_VIDEO);
			// fireAlarm has returned while the cover host is still holding its reply, so the alarm
			// did not block on the big image.
			assertFalse(answered.get());
			letGo.countDown();
			NotificationManager nm = app.getSystemService(NotificationManager.class);
			// Waits for exactly one notification after the cover host has answered with a 404.
			TestSupport.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
			assertEquals(latest.title, shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		} finally {
			// Closing the socket in finally ends the helper thread's accept with an exception if
			// it never got a connection.
			cover.close();
		}
	}

	@Test
	public void onWifiTheCachedLatestVideoIsTippedAndCanBeTakenOffline() {
		TestSupport.network(true);
		ScanVideo latest = JsonUtil.fromJson(json, VideosContent.class).datas.get(2);
		ScanVideoDao.getInstance().save(latest);
		// Loads the cover into the cache now, so the tip has its image.
		ImageUtil.syncLoadVideoImg(latest);

		Notification n = tip();
		assertEquals(latest.title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("离线看", n.actions[1].title.toString());
		// the Recommend tab replaces the cached row: the action then finds no video and does nothing
		ScanVideoDao.getInstance().deleteAll(ScanVideo.class);
		tap(n.actions[1]);
		// With the cached row gone, the take-offline action stores no offline row.
		assertNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", latest.wid));
		// Waits until the scan table holds one row again after the tap has opened the home screen.
		TestSupport.waitFor(() -> ScanVideoDao.getInstance().getAll(ScanVideo.class).size() == 1);
		// Puts the video back so the second tap can find it.
		ScanVideoDao.getInstance().save(latest);
		tap(n.actions[1]);
		// Now the same action stores an offline row for the video.
		assertNotNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", latest.wid));
	}
}
