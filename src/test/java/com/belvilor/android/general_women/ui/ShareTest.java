/*
 * Tests two sharing paths: the menu's share entry, which sends the installed APK through the
 * Bluetooth sender, and the video share chooser opened from the player's action bar or from a row
 * menu in the transport list. Share targets are faked by registering ACTION_SEND activities with
 * Robolectric's package manager. Sign-in results are fed through the nextResponse fields of
 * SsoHandler and Tencent. Posted statuses and follows are read back from the server's
 * api().shares(), and the logged share events from EventDao through lastEvent. Events and
 * transports are cleared before each test so these reads see only that test's data.
 */
package com.belvilor.android.general_women.ui;

import static com.belvilor.android.general_women.ui.SettingsTest.menu;
import static com.belvilor.android.general_women.ui.TransportTest.catalogue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.store.dao.EventDao;
import com.belvilor.android.framework.store.dao.TransportDao;
import com.belvilor.android.framework.store.model.AppInfo;
import com.belvilor.android.framework.store.model.Event;
import com.belvilor.android.framework.store.model.TransportVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.share.Sharer;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.server.MediaServer;

/** J33 Bluetooth share of the APK, J34 social share of a video. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private MediaServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
		EventDao.getInstance().deleteAll(Event.class);
		TransportDao.getInstance().deleteAll(TransportVideo.class);
	}

	/**
	 * Registers an activity that answers ACTION_SEND for any MIME type in the default category, so
	 * the app's query for senders finds it.
	 */
	private static ComponentName resolver(String pkg, String cls) {
		ComponentName c = new ComponentName(pkg, cls);
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			f.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		shadowOf(Application.getInstance().getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(Application.getInstance().getPackageManager()).addIntentFilterForActivity(c, f);
		return c;
	}

	@Test
	public void theApkGoesToTheBluetoothSender() throws Exception {
		// The mail sender is registered first and also matches, so the share must pick the
		// Bluetooth component by itself rather than the first match.
		resolver("com.example.mail", "com.example.mail.Compose");
		ComponentName bt = resolver("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent open = menu(main, R.id.v_share);
		BlutoothShareActivity share = Robolectric.buildActivity(BlutoothShareActivity.class, open).setup().get();
		// On start, the activity asks the system to enable Bluetooth.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(share).getNextStartedActivity().getAction());

		share.findViewById(R.id.btn_bluetooth_share).performClick();
		Intent send = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The send intent is explicit to the Bluetooth launcher component.
		assertEquals(bt, send.getComponent());
		String apk = share.getPackageManager().getPackageInfo(share.getPackageName(), 0).applicationInfo.sourceDir;
		// The stream is a file Uri of the app's own installed APK path.
		assertEquals(Uri.fromFile(new java.io.File(apk)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void withoutBluetoothOrItsSenderNothingIsSent() {
		// With Bluetooth unsupported, the activity shows the not-supported toast as soon as it
		// starts.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BlutoothShareActivity share = Robolectric.buildActivity(BlutoothShareActivity.class).setup().get();
		assertEquals(share.getString(R.string.blutooth_not_support), ShadowToast.getTextOfLatestToast());
		resolver("com.example.mail", "com.example.mail.Compose");
		share.findViewById(R.id.btn_bluetooth_share).performClick();
		// A mail sender exists, yet nothing is started, because only the Bluetooth sender is
		// accepted.
		assertNull(shadowOf(share).getNextStartedActivity());
	}

	private static List<String> labels(AlertDialog chooser) {
		Adapter adapter = shadowOf(chooser).getAdapter();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each chooser item is an AppInfo, and its label is what the user sees.
			labels.add(((AppInfo) adapter.getItem(i)).label);
		}
		return labels;
	}

	private static String lastEvent(String type) {
		String info = null;
		// Keeps the last matching event in getAll order, and returns null when none matches.
		for (Event e : EventDao.getInstance().getAll(Event.class)) {
			// The trailing comma stops a type from matching a longer type that starts with the
			// same letters.
			if (e.getInfo().startsWith("t:" + type + ",")) {
				info = e.getInfo();
			}
		}
		return info;
	}

	@Test
	public void aVideoSharedFromThePlayerIsPostedToWeibo() throws Exception {
		TestSupport.hostMedia();
		final Video v = catalogue(1).get(0);
		Activity origin = Robolectric.buildActivity(Activity.class).setup().get();
		// Starts the player from a plain activity with a one-video list at index 0 and refer
		// "phome".
		PlayActivity.invoke(origin, Arrays.asList(v), 0, "phome", "");
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class, shadowOf(origin).getNextStartedActivity())
				.setup().get();
		// The "vrv.json" request shows that the player has loaded its video.
		TestSupport.waitFor(() -> server.lastRequest("vrv.json") != null);

		play.findViewById(R.id.vda_action_bar).findViewById(R.id.iv_share).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser's six targets in fixed order; the indexes clicked later rely on this order.
		assertEquals(Arrays.asList("分享给微信好友", "分享到微信朋友圈", "分享到QQ", "分享到微博", "分享到QQ空间", "分享到腾讯微博"),
				labels(chooser));
		Bundle signIn = new Bundle();
		signIn.putString("access_token", "wb-token");
		signIn.putString("expires_in", "3600");
		// The sign-in bundle is returned by the next SSO login, with a one-hour expires_in.
		SsoHandler.nextResponse = signIn;
		final int before = server.api().shares().size();
		shadowOf(chooser).clickOnItem(3);

		TestSupport.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		List<Map<String, String>> shares = server.api().shares();
		assertEquals(before + 1, shares.size());
		Map<String, String> status = shares.get(before);
		// The posted status is the title, a spaced line break, then the share URL joined with the
		// wid.
		assertEquals(v.title + " \n " + Sharer.shareUrl + v.wid, status.get("status"));
		assertEquals("wb-token", status.get("access_token"));
		// The saved expiry lies after the current time.
		assertTrue(PrefsUtil.getLongPrefs("sinawb_expires_in", 0) > System.currentTimeMillis());
		String event = lastEvent("sv");
		// The event ends with the wid, an empty cid, the player's refer and target 3, the chooser
		// index clicked.
		assertTrue(event, event.endsWith(",wid:" + v.wid + ",cid:,refer:pplays,target:3"));
	}
	/** My transports' row ⋮ → 分享: the chooser the row menu opens. */
	private AlertDialog shareFromRowMenu(TransportListActivity mine) {
		ListView list = mine.findViewById(R.id.sov_zerom_list);
		// Builds row 0's view directly from the adapter and clicks its menu icon.
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_video_menu).performClick();
		// Half a second of looper time lets the row's popup open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		for (TextView item : TestSupport.views(shadowOf(Application.getInstance()).getLatestPopupWindow().getContentView(),
				TextView.class)) {
			// Clicks the popup item whose text is the share label; if none matches, the previous
			// dialog is returned.
			if (item.getText().toString().equals(mine.getString(R.string.action_share))) {
				item.performClick();
			}
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private TransportListActivity myTransports(Video v) {
		TransportVideo tv = new TransportVideo();
		tv.wid = v.wid;
		tv.title = v.title;
		tv.imgUrl = v.imgUrl;
		// The saved row becomes row 0 of the list activity built next.
		TransportDao.getInstance().save(tv);
		return Robolectric.buildActivity(TransportListActivity.class).setup().get();
	}

	private int follows() {
		int n = 0;
		for (Map<String, String> form : server.api().shares()) {
			// Follow requests are counted as the posts whose host is "graph.qq.com".
			n += "graph.qq.com".equals(form.get("host")) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void rowMenuSharesThroughTencentAndFollowsTheAccountOnce() throws Exception {
		final Video v = catalogue(1).get(0);
		TransportListActivity mine = myTransports(v);
		// Baseline taken, since the server's record may already hold follows.
		int followed = follows();

		// QQ: no token yet, so the user signs in first; then the QQ share is cancelled
		Tencent.nextResponse = new JSONObject().put("openid", "qq-open").put("access_token", "qq-token")
				.put("expires_in", "7776000");
		AlertDialog chooser = shareFromRowMenu(mine);
		assertEquals("分享到QQ", labels(chooser).get(2));
		// With no saved token, clicking QQ (index 2) signs in first, and the token from
		// nextResponse is stored.
		shadowOf(chooser).clickOnItem(2);
		assertEquals("qq-token", PrefsUtil.getStringPrefs("tencent_access_token", ""));
		// Shares from this list log refer pmytd with the clicked index as the target.
		assertTrue(lastEvent("sv").endsWith(",cid:,refer:pmytd,target:2"));

		// Qzone with the saved token: a completed share follows the app's account
		Tencent.nextResponse = new JSONObject();
		// Qzone is index 4; this time the saved token is used and an empty response completes the
		// share.
		shadowOf(shareFromRowMenu(mine)).clickOnItem(4);
		// The follow flag is set once the follow request has been made.
		TestSupport.waitFor(() -> PrefsUtil.getBooleanPrefs("has_follow_t_weibo", false));
		assertEquals(followed + 1, follows());
		// The newest share record is the follow, carrying the sign-in's openid and token and the
		// account name.
		Map<String, String> follow = server.api().shares().get(server.api().shares().size() - 1);
		assertEquals("qq-open", follow.get("openid"));
		assertEquals("qq-token", follow.get("access_token"));
		assertEquals(mine.getString(R.string.tencent_hl_username), follow.get("name"));

		// Tencent Weibo: shared, and not followed a second time
		Tencent.nextResponse = new JSONObject();
		shadowOf(shareFromRowMenu(mine)).clickOnItem(5);
		TestSupport.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		// With the follow flag already set, a completed share at index 5 makes no second follow.
		assertEquals(followed + 1, follows());
	}

	@Test
	public void withoutWeChatOrNetworkNothingIsSent() throws Exception {
		TransportListActivity mine = myTransports(catalogue(1).get(0));
		int posted = server.api().shares().size();
		shadowOf(shareFromRowMenu(mine)).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// WeChat (index 0) without the app installed only shows a toast.
		assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) mine.getSystemService(Activity.CONNECTIVITY_SERVICE);
		// No active network, and no sign-in response queued for the next try.
		shadowOf(cm).setActiveNetworkInfo(null);
		EventDao.getInstance().deleteAll(Event.class);
		SsoHandler.nextResponse = null;
		// Weibo then fails on the network check, logs no share event and posts nothing.
		shadowOf(shareFromRowMenu(mine)).clickOnItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mine.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		assertNull(lastEvent("sv"));
		assertEquals(posted, server.api().shares().size());
	}
}
