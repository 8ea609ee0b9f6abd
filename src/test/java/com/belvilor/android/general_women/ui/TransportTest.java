/*
 * Runs the nearby-transport screens on one Robolectric host, with the sending and receiving
 * activities both live, so the transfer itself runs over the loopback. Fixtures come from the
 * MediaServer: catalogue fetches the first n videos, and store writes their segments into a local
 * directory as wid.i files. joinReceiverHotspot plays the system's part: it injects Wi-Fi scan
 * results and a connection into the shadow WifiManager and broadcasts the matching intents. The
 * tests cover a full transfer checked byte for byte, a refusal for lack of space, and the list of
 * received videos with play and delete.
 */
package com.belvilor.android.general_women.ui;

import static com.belvilor.android.general_women.ui.SettingsTest.MB;
import static com.belvilor.android.general_women.ui.SettingsTest.freeDisk;
import static com.belvilor.android.general_women.ui.SettingsTest.menu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.TransportDao;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.TransportVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.transport.TransportConstants;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.content.VideosContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubs.server.MediaServer;

/** J30–J32: nearby transport, from ☰ → 快传. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

	private MediaServer server;

	@Before
	public void setUp() {
		// Each test counts rows in the transport, offline and download tables, so all three start
		// empty.
		server = TestSupport.server();
		TransportDao.getInstance().deleteAll(TransportVideo.class);
		OfflineVideoDao.getInstance().deleteAll(OfflineVideo.class);
		DownloadVideoDao.getInstance().deleteAll(DownloadVideo.class);
	}

	/** The first n videos of the server's catalogue. */
	static List<Video> catalogue(int n) {
		// The request goes through the app's own network service and URL builder with the app's
		// sid, so the videos match what the app itself would receive; size limits the reply to n.
		ParamBuilder pb = new ParamBuilder().append("sid", DeviceUtil.getMacAddress()).append("size", n);
		String json = ServiceManager.getNetworkService().getSync(WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.PREVIOUS_VIDEOS));
		// Returned as a new ArrayList, so tests may index and iterate it independently of the
		// parsed content.
		return new java.util.ArrayList<Video>(JsonUtil.fromJson(json, VideosContent.class).datas);
	}

	/** Stores the server's segments 0..count-1 of the video as <wid>.<i> in dir. */
	void store(Video v, int count, String dir) throws Exception {
		// Segment i is the server's "normal" bytes for index i; later checks compare received
		// files against these same bytes.
		for (int i = 0; i < count; i++) {
			// dir is joined to the name directly, so it has to end in a path separator.
			try (FileOutputStream out = new FileOutputStream(dir + v.wid + "." + i)) {
				out.write(server.api().segment(v.wid, "normal", i));
			}
		}
	}

	private static WifiManager wifi() {
		return (WifiManager) Application.getInstance().getSystemService(Context.WIFI_SERVICE);
	}

	private static ScanResult hotspot(String ssid) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		return r;
	}

	/** The system's part: the scan finds the receiver's hotspot, the user taps it, the phone joins it. */
	static void joinReceiverHotspot(TransportSendActivity sender) {
		// The scan returns an unrelated network and the transport SSID; the sender must list only
		// the matching one.
		shadowOf(wifi()).setScanResults(Arrays.asList(hotspot("home-net"), hotspot(TransportConstants.SSID)));
		Application.getInstance().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Idling the main looper delivers the scan broadcast before the result list is read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup results = (ViewGroup) ((ViewGroup) sender.findViewById(R.id.v_search_result)).getChildAt(0);
		assertEquals(2, results.getChildCount()); // one hotspot and its divider
		// The hotspot row is labelled with android.os.Build.MODEL rather than the SSID.
		assertEquals(android.os.Build.MODEL, text(results.getChildAt(0), R.id.tv_ap_name));
		results.getChildAt(0).performClick();

		// our address is the loopback, so the gateway the app computes is the loopback too
		WifiInfo info = ShadowWifiInfo.newInstance();
		// Reporting a connection to the transport SSID and broadcasting a network-state change is
		// what tells the sender it has joined.
		shadowOf(info).setSSID(TransportConstants.SSID);
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wifi()).setConnectionInfo(info);
		Application.getInstance().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	@Test
	public void aVideoSentToANearbyPhoneArrivesWhole() throws Exception {
		// With 2048 MB free the receiver accepts; the no-space test leaves this call out.
		freeDisk(2048 * MB);
		List<Video> videos = catalogue(2);
		Video a = videos.get(0);
		OfflineVideo offline = new OfflineVideo(a);
		// The two videos come from two sources: an offline entry with three segments in the
		// offline dir, and a download entry with one segment in the downloads dir. Both get status
		// 3, and the chooser is expected to list both.
		offline.downloadStatus = 3;
		OfflineVideoDao.getInstance().save(offline);
		store(a, 3, FileHelper.getOfflineDir());
		ImageUtil.syncLoadVideoImg(a); // its cover is in the image cache, as after it was shown
		DownloadVideo download = new DownloadVideo(videos.get(1));
		download.downloadStatus = 3;
		DownloadVideoDao.getInstance().save(download);
		store(videos.get(1), 1, FileHelper.getRealDownloadsDir());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// menu performs the ☰ entry for v_transport on MainActivity and returns the intent it
		// started, which then builds the nearby screen.
		Intent nearIntent = menu(main, R.id.v_transport);
		TransportNearActivity near = Robolectric.buildActivity(TransportNearActivity.class, nearIntent).setup().get();

		// the receiving phone opens its hotspot and waits
		near.findViewById(R.id.btn_accept).performClick();
		// The receiver is built and set up from the intent that near started, before any sender
		// exists.
		TransportAcceptActivity receiver = Robolectric.buildActivity(TransportAcceptActivity.class,
				shadowOf(near).getNextStartedActivity()).setup().get();

		// the sending phone chooses a video among all local ones
		near.findViewById(R.id.btn_send).performClick();
		TransportChooseVideoActivity chooser = Robolectric.buildActivity(TransportChooseVideoActivity.class,
				shadowOf(near).getNextStartedActivity()).setup().get();
		ListView list = chooser.findViewById(R.id.sov_local_transportable_list);
		// Header and footer views are subtracted so only video rows count: the two stored above.
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		((EditText) chooser.findViewById(R.id.et_search_transport)).setText(a.title);
		// The looper clock is advanced 600 ms before counting, so a search scheduled after the
		// text change has run and left one row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// The first video row sits after the headers, so its adapter position equals the header
		// count.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		row.findViewById(R.id.btn_transport).performClick();
		TransportSendActivity sender = Robolectric.buildActivity(TransportSendActivity.class,
				shadowOf(chooser).getNextStartedActivity()).setup().get();
		assertEquals(a.title, text(sender, R.id.tv_video_desc));

		joinReceiverHotspot(sender);

		// Completion means both sides have finished: the receiver shows its guide area and the
		// sender's cancel button reads trans_finish.
		TestSupport.waitFor(() -> receiver.findViewById(R.id.v_guide_area).isShown()
				&& text(sender, R.id.btn_transport_cancel).equals(sender.getString(R.string.trans_finish)));
		assertEquals(sender.getString(R.string.trans_tip4), text(sender, R.id.tv_trans_tips));
		assertEquals(100, ((ProgressBar) sender.findViewById(R.id.pro_send)).getProgress());
		assertEquals(a.title, text(receiver, R.id.tv_video_desc));
		assertEquals(CommonUtil.getScore(a.imdbScore), text(receiver, R.id.tv_score));
		assertNotNull(((BitmapDrawable) ((ImageView) receiver.findViewById(R.id.img_video_icon)).getDrawable()).getBitmap());
		// size sums the three segment lengths. The receiver's displayed size and the stored
		// fileSize must both equal it, and each received file in the KuaiChuan dir must match the
		// server's bytes.
		long size = 0;
		for (int i = 0; i < 3; i++) {
			byte[] sent = server.api().segment(a.wid, "normal", i);
			size += sent.length;
			assertArrayEquals(sent, Files.readAllBytes(new File(FileHelper.getKuaiChuanDir() + a.wid + "." + i).toPath()));
		}
		assertEquals(FileHelper.formatFileSize(size), text(receiver, R.id.tv_video_size));
		List<TransportVideo> stored = TransportDao.getInstance().getTransportVideosForTitleLike("");
		assertEquals(1, stored.size());
		assertEquals(a.wid, stored.get(0).wid);
		assertEquals(size, stored.get(0).fileSize);

		receiver.findViewById(R.id.btn_play).performClick();
		Intent play = shadowOf(receiver).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		// The refer extra marks a play started from the receiver, unlike the list's play, which
		// sends "pmytd".
		assertEquals("patd", play.getStringExtra("extra_refer"));
	}

	@Test
	public void aReceiverWithoutSpaceRefusesTheVideo() throws Exception {
		// No freeDisk call here, so the receiver finds too little space and refuses.
		Video a = catalogue(1).get(0);
		store(a, 2, FileHelper.getOfflineDir());
		TransportAcceptActivity receiver = Robolectric.buildActivity(TransportAcceptActivity.class).setup().get();
		Intent send = new Intent(Application.getInstance(), TransportSendActivity.class).putExtra("video", a);
		TransportSendActivity sender = Robolectric.buildActivity(TransportSendActivity.class, send).setup().get();
		joinReceiverHotspot(sender);

		// The sender shows trans_failed, while the receiver raises the trans_no_space alert,
		// writes no segment and saves no row.
		TestSupport.waitFor(() -> text(sender, R.id.btn_transport_cancel).equals(sender.getString(R.string.trans_failed)));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(receiver.getString(R.string.trans_no_space), shadowOf(alert).getMessage().toString());
		assertEquals(0, FileHelper.getVideoSegments(a.wid, FileHelper.getKuaiChuanDir()).size());
		assertTrue(TransportDao.getInstance().getAllTransportVideos().isEmpty());
		// Confirming the alert and idling returns the receiver to its waiting area.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(receiver.findViewById(R.id.v_waiting_area).isShown());
	}

	@Test
	public void myTransportsPlayAndDelete() throws Exception {
		List<Video> videos = catalogue(2);
		for (Video v : videos) {
			TransportVideo tv = new TransportVideo();
			tv.wid = v.wid;
			tv.title = v.title;
			tv.duration = v.duration;
			// updateTime is now minus index × 1000 ms, so video 0 is the newest and video 1 is
			// 1000 ms older; the list shows videos.get(1) at position 1, newest first.
			tv.updateTime = System.currentTimeMillis() - videos.indexOf(v) * 1000;
			TransportDao.getInstance().save(tv);
			store(v, 2, FileHelper.getKuaiChuanDir());
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TransportNearActivity near = Robolectric.buildActivity(TransportNearActivity.class, menu(main, R.id.v_transport))
				.setup().get();
		near.findViewById(R.id.btn_trans_list).performClick();
		TransportListActivity mine = Robolectric.buildActivity(TransportListActivity.class,
				shadowOf(near).getNextStartedActivity()).setup().get();
		ListView list = mine.findViewById(R.id.sov_zerom_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(videos.get(1).title, ((Video) list.getAdapter().getItem(1)).title);

		shadowOf(list).performItemClick(1);
		Intent play = shadowOf(mine).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("pmytd", play.getStringExtra("extra_refer"));
		// The index extra is the tapped position, 1.
		assertEquals(1, play.getIntExtra("extra_video_index", -1));

		// The title-bar action enters edit mode, v_edit_model marks row 0, tv_delete asks for
		// confirmation, and the positive button confirms; idling lets the list refresh.
		mine.mTitleBar.mAction.performClick();
		list.getAdapter().getView(0, null, list).findViewById(R.id.v_edit_model).performClick();
		mine.findViewById(R.id.tv_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(videos.get(1).wid, TransportDao.getInstance().getAllTransportVideos().get(0).wid);
		assertEquals(1, TransportDao.getInstance().getAllTransportVideos().size());
		// Deleting removes both the row and the segment files of video 0, while video 1 keeps both
		// of its segments.
		assertEquals(0, FileHelper.getVideoSegments(videos.get(0).wid, FileHelper.getKuaiChuanDir()).size());
		assertEquals(2, FileHelper.getVideoSegments(videos.get(1).wid, FileHelper.getKuaiChuanDir()).size());
	}

	static String text(Object o, int id) {
		// Accepts either an activity, searched from its decor view, or a view; the found view has
		// to be a TextView or the cast fails.
		View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o;
		return ((android.widget.TextView) v.findViewById(id)).getText().toString();
	}
}
