/*
 * Robolectric tests for the feedback centre's list of threads and the session screen's chat, run
 * against threads the stub server keeps for this device's MAC. Each test clears the local Feedback
 * table, creates threads by posting send.json with info and sid as a sent feedback does, and adds
 * replies on the server. Centre rows are found by title, and their unread badge is read from
 * tv_tip_size. Session rows are told apart by which of the left and right message layouts is
 * hidden. Sends from the session are checked through the server's feedback log, and a failed send
 * through the queued Feedback row that FeedbackTask reposts.
 */
package com.belvilor.android.general_women.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.config.Settings;
import com.belvilor.android.general_women.feedback.FbMessageSession;
import com.belvilor.android.general_women.feedback.Feedback;
import com.belvilor.android.general_women.feedback.FeedbackDao;
import com.belvilor.android.general_women.feedback.FeedbackTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.MediaApi;
import stubs.server.MediaServer;

/** J20 the feedback centre and J21 a feedback session, against the server's threads of this device. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackCenterTest {

	private MediaServer server;
	private String sid;

	@Before
	public void setUp() {
		server = TestSupport.server();
		sid = DeviceUtil.getMacAddress();
		// Cleared so the queue checks see only this test's replies.
		FeedbackDao.getInstance().deleteAll(Feedback.class);
	}

	/** Opens a thread on the server as a sent feedback does; returns it. */
	private MediaApi.Session thread(String info) {
		Map<String, String> form = new HashMap<String, String>();
		form.put("info", info);
		form.put("sid", sid);
		HttpRequester r = new HttpRequester();
		r.setParams(form);
		// The post must return 200. The thread is then found among the server's sessions for this
		// sid by its first message, so infos must be unique, which is why callers append nanoTime.
		assertEquals(200, ServiceManager.getNetworkService().postSync("http://feedback.example/send.json", r));
		for (MediaApi.Session s : server.api().sessions(sid)) {
			if (s.message.equals(info)) {
				return s;
			}
		}
		throw new AssertionError("no thread " + info);
	}

	/** The row of the sessions list whose title is the message, or null. */
	private static View row(ListView list, String message) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (message.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	private static String badge(View row) {
		TextView tip = (TextView) row.findViewById(R.id.tv_tip_size);
		// Returns the text only while the badge is visible, so a thread with no unread reply reads
		// as an empty string.
		return tip.getVisibility() == View.VISIBLE ? tip.getText().toString() : "";
	}

	@Test
	public void centreListsThreadsWithUnreadBadgesShowsFaqAndRefreshesOnPolling() {
		// The nanoTime suffixes keep titles unique across tests that share the server.
		String first = "播放卡顿 " + System.nanoTime(), second = "下载失败 " + System.nanoTime();
		MediaApi.Session replied = thread(first);
		thread(second);
		// Only the first thread gets a reply, so its badge is 1 and the second shows none.
		server.api().addFeedbackReply(sid, replied.sessId, "已修复");

		FeedbackCenterActivity centre = Robolectric.buildActivity(FeedbackCenterActivity.class).setup().get();
		final ListView list = (ListView) centre.findViewById(R.id.lv_fb_reply_list);
		TestSupport.waitFor(() -> row(list, first) != null && row(list, second) != null);
		assertEquals("1", badge(row(list, first)));
		assertEquals("", badge(row(list, second)));
		WebView faq = (WebView) centre.findViewById(R.id.fb_common_webview);
		assertEquals("http://www.app-help.example/help/faq_nnly.html", shadowOf(faq).getLastLoadedUrl());
		// a phone link on the page goes to the phone app; the page does not try to load it
		assertTrue(shadowOf(faq).getWebViewClient().shouldOverrideUrlLoading(faq, "tel:10086"));

		// a second reply: the polling alarm finds it while the centre is on top, so the list
		// refreshes instead of a reply notification
		server.api().addFeedbackReply(sid, replied.sessId, "请更新到新版本");
		// This class has no setUp registering polling, so it is done here before firing the alarm.
		// The badge reaching 2 shows the list was reloaded, and no notification ticker may contain
		// 回复了.
		Settings.registMessagePolling(Application.getInstance());
		TestSupport.fireAlarm("waqu_ra_action");
		TestSupport.waitFor(() -> "2".equals(badge(row(list, first))));
		for (Notification n : shadowOf(Application.getInstance().getSystemService(NotificationManager.class)).getAllNotifications()) {
			assertFalse(String.valueOf(n.tickerText).contains("回复了"));
		}
	}

	@Test
	public void sessionShowsRepliesByOwnerAndSendsAReplyToTheThread() {
		String info = "画面不清晰 " + System.nanoTime();
		MediaApi.Session s = thread(info);
		server.api().addFeedbackReply(sid, s.sessId, "请切换清晰度");

		FeedbackCenterActivity centre = Robolectric.buildActivity(FeedbackCenterActivity.class).setup().get();
		final ListView sessions = (ListView) centre.findViewById(R.id.lv_fb_reply_list);
		TestSupport.waitFor(() -> row(sessions, info) != null);
		View row = row(sessions, info);
		// Clicking the row with its adapter position and id opens FeedbackSessionActivity, and the
		// started intent is then used to build it.
		int pos = sessions.getPositionForView(row);
		sessions.performItemClick(row, pos, sessions.getItemIdAtPosition(pos));
		Intent open = shadowOf(centre).getNextStartedActivity();
		assertEquals(FeedbackSessionActivity.class.getName(), open.getComponent().getClassName());

		FeedbackSessionActivity session = Robolectric.buildActivity(FeedbackSessionActivity.class, open).setup().get();
		final ListView chat = (ListView) session.findViewById(R.id.lv_fb_reply_list);
		// Two rows: the original message on the right and the server reply on the left.
		TestSupport.waitFor(() -> chat.getChildCount() == 2);
		assertRight(chat.getChildAt(0), info);
		View reply = chat.getChildAt(1);
		assertEquals(View.GONE, reply.findViewById(R.id.rl_right_msg).getVisibility());
		assertEquals("请切换清晰度", ((TextView) reply.findViewById(R.id.tv_left_fb_reply_content)).getText().toString());

		((TextView) session.findViewById(R.id.et_fb_reply_content)).setText("已切换，谢谢");
		// The sent reply shows as a third right-hand row and reaches the server with the thread's
		// sessId and messageId. The thread becomes three messages long, and nothing is left queued
		// locally.
		session.findViewById(R.id.btn_fb_send).performClick();
		TestSupport.waitFor(() -> chat.getChildCount() == 3);
		assertRight(chat.getChildAt(2), "已切换，谢谢");
		Map<String, String> sent = last(server.api().feedback());
		assertEquals("已切换，谢谢", sent.get("info"));
		assertEquals(s.sessId, sent.get("sessId"));
		assertEquals(String.valueOf(s.messageId), sent.get("messageId"));
		assertEquals(3, s.messages.size());
		assertTrue(FeedbackDao.getInstance().getAll(Feedback.class).isEmpty());
	}

	@Test
	public void aFailedReplyIsQueuedAndRepostedToItsThread() {
		String info = "声音不同步 " + System.nanoTime();
		MediaApi.Session s = thread(info);
		FbMessageSession ms = new FbMessageSession();
		ms.sessId = s.sessId;
		ms.messageId = s.messageId;
		ms.message = info;
		// The session screen is opened directly with an FbMessageSession holding the thread's
		// sessId, messageId and first message, which gives one chat row.
		Intent open = new Intent(Application.getInstance(), FeedbackSessionActivity.class).putExtra("session", ms);
		FeedbackSessionActivity session = Robolectric.buildActivity(FeedbackSessionActivity.class, open).setup().get();
		final ListView chat = (ListView) session.findViewById(R.id.lv_fb_reply_list);
		TestSupport.waitFor(() -> chat.getChildCount() == 1);

		// With send.json failing, the reply still appears in the chat and is stored as one
		// Feedback row for the same sessId.
		server.failPath("send.json");
		((TextView) session.findViewById(R.id.et_fb_reply_content)).setText("还是不同步");
		session.findViewById(R.id.btn_fb_send).performClick();
		TestSupport.waitFor(() -> chat.getChildCount() == 2);
		List<Feedback> queued = FeedbackDao.getInstance().getAll(Feedback.class);
		assertEquals(1, queued.size());
		assertEquals(s.sessId, queued.get(0).sessId);

		// Once failures stop, running FeedbackTask posts the queued reply with pageSource ppm and
		// the thread ids, then empties the queue.
		server.clearFailures();
		FeedbackTask.getInstance().execute();
		TestSupport.waitFor(() -> FeedbackDao.getInstance().getAll(Feedback.class).isEmpty());
		Map<String, String> sent = last(server.api().feedback());
		assertEquals("还是不同步", sent.get("info"));
		assertEquals("ppm", sent.get("pageSource"));
		assertEquals(s.sessId, sent.get("sessId"));
		assertEquals(String.valueOf(s.messageId), sent.get("messageId"));
		assertEquals(2, s.messages.size());
	}

	private static void assertRight(View row, String text) {
		// Own messages are rows whose left layout is GONE, with their text in the right content
		// view.
		assertEquals(View.GONE, row.findViewById(R.id.rl_left_msg).getVisibility());
		assertEquals(text, ((TextView) row.findViewById(R.id.tv_right_fb_reply_content)).getText().toString());
	}

	private static <T> T last(List<T> list) {
		// Fails on a null list before taking its last element.
		assertNotNull(list);
		return list.get(list.size() - 1);
	}
}
