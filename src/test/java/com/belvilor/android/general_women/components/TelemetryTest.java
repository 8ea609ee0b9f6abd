/*
 * Tests three uploads: stored analytics events sent by the flush alarm, the hourly network log
 * sent on a network change, and the hardware-decoder list stored on launch. flushAlarm() registers
 * the flush alarm, finds it by its target service and runs that service directly, because
 * Robolectric does not fire alarms on its own. uploads() counts server requests by path and
 * stored() reads the event table, so the tests can compare what was sent with what stays stored.
 * Failed uploads are simulated with failPath and cleared with clearFailures.
 */
package com.belvilor.android.general_women.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.analytics.Analytics;
import com.belvilor.android.framework.store.dao.EventDao;
import com.belvilor.android.framework.store.model.Event;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.config.Settings;
import com.belvilor.android.general_women.ui.LaunchActivity;
import com.belvilor.android.general_women.ui.MainActivity;
import com.belvilor.android.general_women.ui.TopicsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.server.MediaServer;

/** J37 analytics upload, J38 the daily network log, J39 the hardware-decoder list. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

	private MediaServer server;
	private Application app;

	@Before
	public void setUp() {
		server = TestSupport.server();
		app = Application.getInstance();
	}

	/** What the 3-minute alarm does: starts EventFlushService. */
	private void flushAlarm() {
		// Registers the alarms, then picks the one whose saved intent targets EventFlushService,
		// checks its three-minute interval and creates and starts that service; it throws if no
		// such alarm exists.
		Settings.registFlushEvents(app);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			Intent start = shadowOf(a.operation).getSavedIntent();
			if (EventFlushService.class.getName().equals(start.getComponent().getClassName())) {
				assertEquals(3 * 60 * 1000, a.interval);
				Robolectric.buildService(EventFlushService.class, start).create().startCommand(0, 1);
				return;
			}
		}
		throw new AssertionError("no flush alarm");
	}

	/**
	 * Counts recorded server requests whose path ends with the suffix.
	 */
	private int uploads(String suffix) {
		int n = 0;
		for (MediaServer.Request r : server.requests()) {
			n += r.path.endsWith(suffix) ? 1 : 0;
		}
		return n;
	}

	/** The newest stored event line of the type, or null. */
	private static String stored(String type) {
		// Keeps overwriting line with each match, so the last matching event in getAll's order
		// wins; with no match it stays null.
		String line = null;
		for (Event e : EventDao.getInstance().getAll(Event.class)) {
			line = e.getInfo().startsWith("t:" + type + ",") ? e.getInfo() : line;
		}
		return line;
	}

	/**
	 * The tall 1600dp screen lets enough rows bind at once to make the five-row event.
	 */
	@Test
	@Config(qualifiers = "w360dp-h1600dp")
	public void scannedVideosAndTopicsAreReportedAndUploadedOnTheFlushAlarm() {
		PrefsUtil.saveBooleanPrefs("flag_first_use", false);
		// the home screen's latest-videos tab binds its rows; five of them make one "ldw" event
		Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.waitFor(() -> stored("ldw") != null);
		final String ldw = stored("ldw");
		// The wids part needs at least five "a#b~" groups with a non-empty first field, and refer
		// must be phome.
		assertTrue(ldw, ldw.matches("t:ldw,ts:\\d+,n:\\w+,wids:([^#~]+#[^#~]*~){5,},refer:phome"));
		// the hot-topics list reports the topics it showed when it is left
		final TopicsActivity topics = Robolectric.buildActivity(TopicsActivity.class).setup().get();
		// Waits until the topic list has more than one child before leaving, so it has topics to
		// report.
		TestSupport.waitFor(() -> !TestSupport.views(topics.getWindow().getDecorView(), ListView.class).isEmpty()
				&& TestSupport.views(topics.getWindow().getDecorView(), ListView.class).get(0).getChildCount() > 1);
		topics.onBackPressed();
		final String ldc = stored("ldc");
		// At least two cids, each ended by "~", with refer set to topics.
		assertTrue(ldc, ldc.matches("t:ldc,ts:\\d+,n:\\w+,cids:([^~]+~){2,},refer:topics"));

		flushAlarm();
		// Both stored lines must reach the server.
		TestSupport.waitFor(() -> server.api().events().containsAll(Arrays.asList(ldw, ldc)));
		Map<String, String> form = server.lastRequest("up_ev").params;
		assertEquals(DeviceUtil.getMacAddress(), form.get("mac"));
		assertEquals("general_women", form.get("appName"));
		assertEquals("1.0", form.get("appVersion"));
		assertTrue(form.containsKey("model") && form.containsKey("os"));
		// Once uploaded, the stored lines of both types no longer equal the uploaded ones.
		TestSupport.waitFor(() -> !ldw.equals(stored("ldw")) && !ldc.equals(stored("ldc")));
	}

	@Test
	public void eventsOfAFailedUploadAreKeptForTheNextFlush() {
		// Starts from an empty table with exactly two events, so the counts below are exact.
		EventDao.getInstance().deleteAll(Event.class);
		Analytics.getInstance().event("hsc");
		Analytics.getInstance().event("tmc");
		server.failPath("up_ev");
		// Request count before the flush, so the wait below sees a new attempt.
		final int tries = uploads("up_ev");
		flushAlarm();
		TestSupport.waitFor(() -> uploads("up_ev") > tries);
		// The failed upload leaves both events stored.
		assertEquals(2, EventDao.getInstance().getAll(Event.class).size());

		server.clearFailures();
		final List<Event> kept = EventDao.getInstance().getAll(Event.class);
		flushAlarm();
		TestSupport.waitFor(() -> EventDao.getInstance().getAll(Event.class).isEmpty());
		List<String> uploaded = server.api().events();
		// The last two uploaded lines are the kept events, in the table's order.
		assertEquals(kept.get(0).getInfo(), uploaded.get(uploaded.size() - 2));
		assertEquals(kept.get(1).getInfo(), uploaded.get(uploaded.size() - 1));
	}

	@Test
	public void theHourlyAlarmRecordsTheNetworkAndAFullDayIsUploadedOnce() {
		// Log format: an eight-digit day, "|", then "hour:network" entries separated by commas.
		String yesterday = "20240101|0:wifi,8:4g,23:wifi";
		PrefsUtil.saveStringPrefs("oneday_network_status", yesterday);
		Settings.registRecordNet(app);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (EventRecordNetStatusReceiver.ACTION_RECORD_NET.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				// The interval is checked only if an alarm with the record action is found.
				assertEquals(60 * 60 * 1000, a.interval);
			}
		}
		TestSupport.fireAlarm(EventRecordNetStatusReceiver.ACTION_RECORD_NET);
		String log = PrefsUtil.getStringPrefs("oneday_network_status", "");
		// The alarm appends ";", today's eight-digit day, "|", an optional comma and one
		// "hour:network" entry to the earlier log.
		assertTrue(log, log.matches("20240101\\|0:wifi,8:4g,23:wifi;\\d{8}\\|,?\\d{1,2}:\\w+"));

		// a failed upload keeps the log; the next network change sends it
		server.failPath("up_ns");
		final int tries = uploads("up_ns");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.waitFor(() -> uploads("up_ns") > tries);
		// A failed upload leaves the log unchanged.
		assertEquals(log, PrefsUtil.getStringPrefs("oneday_network_status", ""));

		server.clearFailures();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// A successful upload empties the stored log.
		TestSupport.waitFor(() -> PrefsUtil.getStringPrefs("oneday_network_status", "").isEmpty());
		List<Map<String, String>> logs = server.api().netLogs();
		// The last uploaded log carries the whole string under "s" and the device MAC under "sid".
		assertEquals(log, logs.get(logs.size() - 1).get("s"));
		assertEquals(DeviceUtil.getMacAddress(), logs.get(logs.size() - 1).get("sid"));
	}

	@Test
	public void launchStoresTheDecoderList() {
		// Deleting the stored list first makes the wait below depend on this launch.
		PrefsUtil.delete("hardware_decoder_white_list");
		Robolectric.buildActivity(LaunchActivity.class).setup();
		TestSupport.waitFor(() -> PrefsUtil.getStringPrefs("hardware_decoder_white_list", "").equals("GT-I9300,MI 2,HUAWEI P6,Nexus 5"));
	}
}
