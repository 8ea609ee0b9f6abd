/*
 * Robolectric tests that open the feedback screen the way the feedback centre does, fill in a
 * contact and a text, and press the title bar action. They then check what the stub MediaServer
 * received, the toast, the activity result and the FeedbackDao retry table. Setup removes the
 * saved contact preference and empties the queue, so any remembered contact or queued row comes
 * from the test itself. The first test also advances the main looper clock to reach reply polling,
 * and the last test posts a queued row by building LaunchActivity.
 */
package com.belvilor.android.general_women.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.feedback.Feedback;
import com.belvilor.android.general_women.feedback.FeedbackDao;
import com.belvilor.android.general_women.feedback.FeedbackPolling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import stubs.server.MediaServer;

/** J22 submitting feedback from the feedback centre, its checks and its retry queue. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	private MediaServer server;

	@Before
	public void setUp() {
		// Stub server whose recorded requests and api() lists the assertions read.
		server = TestSupport.server();
		// Cleared so the contact field starts empty and queue sizes count only this test's rows.
		PrefsUtil.delete("flag_feedback_contact");
		FeedbackDao.getInstance().deleteAll(Feedback.class);
	}

	/** The feedback screen as the centre's top bar opens it. */
	private FeedbackActivity open() {
		// Goes through the centre so the screen gets the centre's intent, including any extras it
		// adds.
		FeedbackCenterActivity centre = Robolectric.buildActivity(FeedbackCenterActivity.class).setup().get();
		centre.findViewById(R.id.view_feedback).performClick();
		// Taking it as started for a result is what lets the tests assert the result code later.
		Intent next = shadowOf(centre).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();
	}

	private static void send(FeedbackActivity fb, String contact, String text) {
		((TextView) fb.findViewById(R.id.et_fb_contact)).setText(contact);
		((TextView) fb.findViewById(R.id.et_fb_content)).setText(text);
		// Idling the main looper runs posted work, such as toasts and validation, before the
		// caller asserts.
		fb.mTitleBar.mAction.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int requests(String suffix) {
		int n = 0;
		for (MediaServer.Request r : server.requests()) {
			// Counts by path suffix, so two polls of fetch_new_count.json give 2.
			n += r.path.endsWith(suffix) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void feedbackWithPresetsIsSentAndRepliesArePolledAMinuteLater() {
		// the preset reasons come from the reply polling's cache
		PrefsUtil.delete("fb_info_synch_time");
		// The preset checkboxes are built from this polling's cached preference, so the test waits
		// until the cached text mentions appPreset.
		new FeedbackPolling().doPolling();
		TestSupport.waitFor(() -> PrefsUtil.getStringPrefs("flag_fetch_feedback_info", "").contains("appPreset"));

		final FeedbackActivity fb = open();
		List<CheckBox> presets = TestSupport.views(fb.findViewById(R.id.llv_preset_info), CheckBox.class);
		assertEquals(" 播放卡顿", presets.get(0).getText().toString());
		assertEquals(" 应用闪退", presets.get(2).getText().toString());
		presets.get(0).performClick();
		presets.get(2).performClick();
		send(fb, "13800138000", "首页打不开");
		TestSupport.waitFor(fb::isFinishing);

		Map<String, String> sent = server.api().feedback().get(server.api().feedback().size() - 1);
		assertEquals("首页打不开", sent.get("info"));
		assertEquals("13800138000", sent.get("contact"));
		// With this data, checking the boxes at positions 0 and 2 sends the ids "1,3".
		assertEquals("1,3", sent.get("preInfoIds"));
		assertEquals("pfbc", sent.get("pageSource"));
		assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
		assertEquals("谢谢你的反馈", ShadowToast.getTextOfLatestToast());
		// A successful send leaves nothing in the retry queue.
		assertTrue(FeedbackDao.getInstance().getAll(Feedback.class).isEmpty());
		// A fresh screen shows the contact prefilled, so a successful send remembers it.
		assertEquals("13800138000", ((TextView) open().findViewById(R.id.et_fb_contact)).getText().toString());

		// a minute later the app asks for replies (message 10001)
		final int polls = requests("fetch_new_count.json");
		// Advancing the clock 61 seconds passes the one-minute delay, and the wait needs a poll
		// beyond the count taken just before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		TestSupport.waitFor(() -> requests("fetch_new_count.json") > polls);
	}

	@Test
	public void aBadContactOrTooLongTextIsNotSent() {
		FeedbackActivity fb = open();
		int sent = server.api().feedback().size();
		// Each bad input only toasts: a malformed contact, a 26-character contact, then 501 copies
		// of one character built from a zero-filled char array.
		send(fb, "abc12", "首页打不开");
		assertEquals(fb.getString(R.string.contact_bad_format), ShadowToast.getTextOfLatestToast());
		send(fb, "13800138000138001380001380", "首页打不开");
		assertEquals("联系方式过长", ShadowToast.getTextOfLatestToast());
		send(fb, "12345678", new String(new char[501]).replace('\0', '长'));
		assertEquals("内容过长", ShadowToast.getTextOfLatestToast());
		// The screen stays open and the server's feedback count is unchanged.
		assertFalse(fb.isFinishing());
		assertEquals(sent, server.api().feedback().size());
	}

	@Test
	public void aFailedSendIsQueuedAndPostedAtTheNextLaunch() {
		// Failing send.json sends the submit down the queue path.
		server.failPath("send.json");
		final FeedbackActivity fb = open();
		send(fb, "12345678", "离线视频找不到");
		TestSupport.waitFor(fb::isFinishing);
		// A failed send still closes the screen, but with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fb).getResultCode());
		List<Feedback> queued = FeedbackDao.getInstance().getAll(Feedback.class);
		assertEquals(1, queued.size());
		assertEquals("12345678", queued.get(0).contact);

		server.clearFailures();
		// The launch screen posts the queued row, and the wait ends once the table is empty.
		Robolectric.buildActivity(LaunchActivity.class).setup();
		TestSupport.waitFor(() -> FeedbackDao.getInstance().getAll(Feedback.class).isEmpty());
		Map<String, String> sent = server.api().feedback().get(server.api().feedback().size() - 1);
		assertEquals("离线视频找不到", sent.get("info"));
		assertEquals("12345678", sent.get("contact"));
		// The resent row carries pageSource "ppm" rather than the centre's "pfbc".
		assertEquals("ppm", sent.get("pageSource"));
	}
}
