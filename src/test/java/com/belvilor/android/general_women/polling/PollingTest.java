/*
 * Robolectric tests for the work done when the "waqu_ra_action" alarm fires: fetching push
 * messages and feedback replies from the stub server and posting notifications for them. setUp
 * clears stored messages and registers polling, so each test starts with no newest-message
 * timestamp. The helpers read shown notifications back out of the NotificationManager shadow,
 * either by a ticker regex or by the id of the Message carried in the content intent. The tests
 * then open the target screens from those intents to check the pages and back navigation.
 */
package com.belvilor.android.general_women.polling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.store.dao.MessageDao;
import com.belvilor.android.framework.store.model.Message;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.config.Settings;
import com.belvilor.android.general_women.ui.CommonWebviewActivity;
import com.belvilor.android.general_women.ui.FeedbackCenterActivity;
import com.belvilor.android.general_women.ui.LaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.MediaServer;

/** J23 reply polling and J24 push messages, both run by the "waqu_ra_action" alarm. */
@RunWith(RobolectricTestRunner.class)
public class PollingTest {

	private MediaServer server;
	private Application app;

	@Before
	public void setUp() {
		server = TestSupport.server();
		app = Application.getInstance();
		// With no stored message, the first poll sends timestamp 0, as the first test asserts.
		MessageDao.getInstance().deleteAll(Message.class);
		// Schedules the alarm that TestSupport.fireAlarm triggers; without it there is nothing to
		// fire.
		Settings.registMessagePolling(app);
	}

	/** The intents the shown notifications open, by their ticker text. */
	private List<Intent> opened(String ticker) {
		List<Intent> out = new ArrayList<Intent>();
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			// String.matches needs the whole ticker to match, which is why the patterns begin with
			// .*; a null ticker becomes the text "null" and fails them.
			if (String.valueOf(n.tickerText).matches(ticker)) {
				out.add(shadowOf(n.contentIntent).getSavedIntent());
			}
		}
		return out;
	}

	/** The page the notification of this push message opens, or null. */
	private Intent page(long id) {
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			Message m = (Message) open.getSerializableExtra("extra_message");
			// Only intents carrying an extra_message with this id count, and a match also asserts
			// that the notification title equals the message title.
			if (m != null && m.id == id) {
				assertEquals(m.title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
				return open;
			}
		}
		return null;
	}

	@Test
	public void pushMessagesAreStoredOnceAndOpenTheirPage() {
		// Two messages are queued on the server before the first poll, and their ids are later
		// used to find each notification.
		final long first = server.api().addPushMessage(2, "新专题", "瑜伽专题上线");
		final long second = server.api().addPushMessage(3, "活动", "本周精选");
		TestSupport.fireAlarm("waqu_ra_action");
		TestSupport.waitFor(() -> page(first) != null && page(second) != null);
		// On the first poll nothing is stored yet, so the timestamp parameter is 0.
		assertEquals("0", server.lastRequest("lm.json").param("timestamp"));
		assertNotNull(MessageDao.getInstance().getForEq(Message.class, "id", second));
		// Counts the notifications so far whose ticker ends in 的新消息; the second poll must add
		// exactly one.
		int shown = opened(".*的新消息").size();

		// the next poll asks only for what came after the newest stored message; each notification
		// keeps opening its own message
		final long third = server.api().addPushMessage(2, "新功能", "离线观看");
		TestSupport.fireAlarm("waqu_ra_action");
		TestSupport.waitFor(() -> page(third) != null);
		// The second poll sends the createTime of the stored message with id second, the newest of
		// the first batch.
		assertEquals(String.valueOf(MessageDao.getInstance().getForEq(Message.class, "id", second).createTime),
				server.lastRequest("lm.json").param("timestamp"));
		assertEquals(shown + 1, opened(".*的新消息").size());
		Intent open = page(first);
		assertEquals(CommonWebviewActivity.class.getName(), open.getComponent().getClassName());

		// Built from the notification's intent, the web screen loads the message page, whose URL
		// is made from the message id.
		CommonWebviewActivity web = Robolectric.buildActivity(CommonWebviewActivity.class, open).setup().get();
		assertEquals("http://www.app-help.example/msg/" + first + ".html",
				shadowOf((WebView) web.findViewById(R.id.zhi_webview)).getLastLoadedUrl());
		// a link of another scheme goes to an outside app and is not loaded in the page
		WebView view = web.findViewById(R.id.zhi_webview);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
		assertEquals("tel:10086", shadowOf(web).getNextStartedActivity().getDataString());
		// Back from this screen starts LaunchActivity carrying the message id as
		// extra_polling_msg.
		web.onBackPressed();
		Intent back = shadowOf(web).getNextStartedActivity();
		assertEquals(LaunchActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(first, back.getLongExtra("extra_polling_msg", 0));
	}

	@Test
	public void aFeedbackReplyIsNotifiedAndPresetsAreFetchedOnceADay() {
		String sid = DeviceUtil.getMacAddress();
		// Posts a feedback as the app would, so the server has a thread for this device's MAC, and
		// adds a reply to it. Deleting the sync time and preset prefs then makes the next poll ask
		// for presets.
		Map<String, String> form = new HashMap<String, String>();
		form.put("info", "收藏不见了 " + System.nanoTime());
		form.put("sid", sid);
		HttpRequester r = new HttpRequester();
		r.setParams(form);
		ServiceManager.getNetworkService().postSync("http://feedback.example/send.json", r);
		server.api().addFeedbackReply(sid, null, "已恢复");
		PrefsUtil.delete("fb_info_synch_time");
		PrefsUtil.delete("flag_fetch_feedback_info");

		TestSupport.fireAlarm("waqu_ra_action");
		// Two notifications are expected, one for the reply count and one whose ticker ends in
		// 有新消息, and both open FeedbackCenterActivity.
		TestSupport.waitFor(() -> opened(".*回复了\\d+条新消息").size() == 1 && opened(".*有新消息").size() == 1);
		Intent centre = opened(".*回复了\\d+条新消息").get(0);
		assertEquals(FeedbackCenterActivity.class.getName(), centre.getComponent().getClassName());
		assertEquals(1, centre.getIntExtra("poll_push_message", 0));
		assertEquals(FeedbackCenterActivity.class.getName(), opened(".*有新消息").get(0).getComponent().getClassName());
		// With the prefs cleared, the poll asks with fetchPreset=1 and stores the returned JSON,
		// which contains "appPreset", under flag_fetch_feedback_info.
		assertEquals("1", server.lastRequest("fetch_new_count.json").param("fetchPreset"));
		assertTrue(PrefsUtil.getStringPrefs("flag_fetch_feedback_info", "").contains("\"appPreset\""));

		// The second poll is awaited by request count, two more than before. By then
		// fetch_new_count.json has gone out without fetchPreset, since the stored presets are
		// present.
		final int requests = server.requests().size();
		TestSupport.fireAlarm("waqu_ra_action");
		TestSupport.waitFor(() -> server.requests().size() >= requests + 2);
		assertEquals(null, server.lastRequest("fetch_new_count.json").param("fetchPreset"));

		// opened from the notification as the only screen, closing it goes back through the launcher
		FeedbackCenterActivity screen = Robolectric.buildActivity(FeedbackCenterActivity.class, centre).setup().get();
		screen.finish();
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(LaunchActivity.class.getName(), back.getComponent().getClassName());
		assertFalse(back.getIntExtra("extra_polling_msg", 0) == 0);
	}
}
