/*
 * Checks two things MainActivity does as it starts, both against the MediaServer: an update check
 * that fetches general.json and may offer an upgrade dialog, and a comparison of offline storage
 * with free disk space that may send the user to settings. setUp empties watch history and the
 * After method publishes version 1 unforced again, so the next test finds no newer version. The
 * helpers read a dialog's texts, click a button and drain the main looper, and wait for the update
 * request plus two seconds for its answer. Disk space and files are set up with SettingsTest's
 * helpers.
 */
package com.belvilor.android.general_women.ui;

import static com.belvilor.android.general_women.ui.SettingsTest.MB;
import static com.belvilor.android.general_women.ui.SettingsTest.file;
import static com.belvilor.android.general_women.ui.SettingsTest.freeDisk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.MediaServer;

/** J28 the update check and J29 the offline-space warning, both run as the home screen starts. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

	private MediaServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
		// Emptied because the offline-space question depends on the count of watched videos, which
		// leftover rows would shift.
		HisVideoDao.getInstance().deleteAll(HisVideo.class);
	}

	@After
	public void noUpdate() {
		// Version 1, not forced, is the state in which the second test expects no dialog at all.
		server.api().publishUpdate(1, "1.0", false);
	}

	private static List<String> texts(AlertDialog dialog) {
		List<String> out = new ArrayList<String>();
		// Reads every TextView under the dialog's decor view, which is how the release notes in
		// its body are reached.
		for (TextView t : TestSupport.views(dialog.getWindow().getDecorView(), TextView.class)) {
			out.add(t.getText().toString());
		}
		return out;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs what the click posted, such as starting the download or finishing the
		// activity, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** general.json was asked for, and its answer has had two seconds to reach the activity. */
	private void updateChecked(int requestsBefore) {
		// Only requests after the given count are searched, so a general.json request from an
		// earlier activity in the same test does not count.
		TestSupport.waitFor(() -> {
			List<MediaServer.Request> all = server.requests();
			for (MediaServer.Request r : all.subList(requestsBefore, all.size())) {
				if (r.path.endsWith("general.json")) {
					return true;
				}
			}
			return false;
		});
		// A fixed deadline instead of a condition, because when no dialog is the right outcome
		// there is no event to wait for.
		final long until = System.currentTimeMillis() + 2000;
		TestSupport.waitFor(() -> System.currentTimeMillis() > until);
	}

	@Test
	public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
		// Version code 2 is above the 1 the other tests use for no update, so an upgrade is
		// offered; false leaves it optional.
		server.api().publishUpdate(2, "2.0", false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("升级提示", shadowOf(dialog).getTitle().toString());
		assertTrue("the update manifest comes over HTTPS", server.lastRequest("general.json").https);
		assertTrue(texts(dialog).contains("1. 新增专题推荐\n2. 修复已知问题"));

		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// Waited for on the application, not the activity, because that is where the install
		// intent is recorded as started.
		TestSupport.waitFor(() -> shadowOf(Application.getInstance()).peekNextStartedActivity() != null);
		Intent install = shadowOf(Application.getInstance()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's data must name a file holding exactly the server's apk bytes.
		assertArrayEquals(server.api().apk(), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		// Exactly one notification, built on the download_notification layout, is posted for the
		// download.
		assertEquals(R.layout.download_notification, shown.get(0).contentView.getLayoutId());
		assertFalse(main.isFinishing());
	}

	@Test
	public void aForcedUpdateClosesTheScreenAndNoNewerVersionAsksNothing() {
		// true forces the update, so declining with the negative button must finish the home
		// screen.
		server.api().publishUpdate(3, "3.0", true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());

		// Clears the latest dialog so the assertNull below sees only what the second start shows.
		ShadowAlertDialog.reset();
		server.api().publishUpdate(1, "1.0", false);
		int before = server.requests().size();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits past the answer's arrival so a missing dialog is not just one still on its way.
		updateChecked(before);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(main.isFinishing());
	}

	/** n watched videos that are on the phone. */
	private static void watchedLocally(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			HisVideo v = new HisVideo();
			v.wid = "watched" + i;
			v.title = "watched " + i;
			// A 1024-byte file named by wid in the downloads directory makes the history entry
			// count as stored on the phone.
			file(FileHelper.getRealDownloadsDir(), v.wid, 1024);
			HisVideoDao.getInstance().save(v);
		}
	}

	@Test
	public void aFullOfflineSpaceAsksForMoreOnceEvery20Videos() throws Exception {
		// 2048 MB free with 600 MB in the offline directory selects the full-offline-space dialog;
		// its expected message names 500.0M.
		freeDisk(2048 * MB);
		file(FileHelper.getOfflineDir(), "auto1", 600 * MB);
		// 21 stored watched videos are enough for the question to be asked on this start.
		watchedLocally(21);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("离线空间已充满", shadowOf(dialog).getTitle().toString());
		assertEquals("500.0M离线空间已满,建议增加离线空间获得更多离线视频", shadowOf(dialog).getMessage().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
		// Settings opens for a result with request code 101, the same code the short-of-space case
		// uses.
		assertEquals(101, settings.requestCode);

		// asked again only once history has grown by another 20
		ShadowAlertDialog.reset();
		// History is still 21, not grown by another 20, so this start must show no dialog.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aPhoneShortOfSpaceIsAskedToShrinkTheOfflineSpace() throws Exception {
		// 20 MB free with 30 MB of offline files selects the phone-space dialog instead, and its
		// message names the 20.0M free.
		freeDisk(20 * MB);
		file(FileHelper.getOfflineDir(), "auto1", 30 * MB);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("手机空间不足", shadowOf(dialog).getTitle().toString());
		assertEquals("空间少于20.0M,建议减少离线空间获得更好性能", shadowOf(dialog).getMessage().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(101, shadowOf(main).getNextStartedActivityForResult().requestCode);
	}
}
