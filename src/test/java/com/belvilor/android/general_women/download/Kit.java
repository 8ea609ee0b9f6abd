package com.belvilor.android.general_women.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.framework.download.VideoDownloader;
import com.belvilor.android.framework.store.dao.DownloadSplitterDao;
import com.belvilor.android.framework.store.dao.DownloadVideoDao;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.dao.ZeromVideoDao;
import com.belvilor.android.framework.store.model.DownloadSplitter;
import com.belvilor.android.framework.store.model.DownloadVideo;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.store.model.ZeromVideo;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.components.Favoriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.MediaServer;

/**
 * What the download tests share: the network kind, free space, catalogue videos as the app receives
 * them, and the system's part for services: what the app starts or stops is run as Android would.
 */
final class Kit {

	/**
	 * Keyed by service class name, so each service has at most one live instance. Insertion order
	 * is start order, which publish() reports and stopAll() destroys by.
	 */
	private static final Map<String, ServiceController<?>> running = new LinkedHashMap<String, ServiceController<?>>();

	/** TestSupport.server() also clears the failures and slow paths a test sets, so it is asked once. */
	private static MediaServer server;

	private Kit() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** No download rows, no service running, Wi-Fi and 4 GB free. */
	static MediaServer reset() {
		// The server is read once here. Kit's later calls reuse this instance so they see this
		// test's settings.
		server = TestSupport.server();
		running.clear();
		// Empties what ActivityManager reports, since the previous test's services were cleared
		// above.
		publish();
		// No handler from an earlier test receives this test's download events.
		VideoDownloader.getInstance().setHandler(null);
		clearRows();
		TestSupport.network(true);
		// 4L << 30 is 4,294,967,296 bytes.
		freeSpace(4L << 30);
		return server;
	}

	/** Ends what the test left running, so no download outlives it, and leaves the tables empty. */
	static void stopAll() {
		// Iterates a copy so the map may change while services are destroyed.
		for (ServiceController<?> c : new ArrayList<ServiceController<?>>(running.values())) {
			c.destroy();
		}
		running.clear();
		VideoDownloader.getInstance().stop();
		clearRows();
		// a download adds a favourite, which the server keeps for the device: take it back there too
		if (!server.api().favourites(DeviceUtil.getMacAddress()).isEmpty()) {
			// This runs after clearRows() has removed the FavVideo rows, and waits until the
			// server's list for this device is empty.
			Favoriter.favoriteVideoAction();
			TestSupport.waitFor(() -> server.api().favourites(DeviceUtil.getMacAddress()).isEmpty());
		}
	}

	/** The DAOs outlive a test (one database for the JVM): the rows these tests read or write. */
	private static void clearRows() {
		DownloadVideoDao.getInstance().deleteAll(DownloadVideo.class);
		OfflineVideoDao.getInstance().deleteAll(OfflineVideo.class);
		ZeromVideoDao.getInstance().deleteAll(ZeromVideo.class);
		FavVideoDao.getInstance().deleteAll(FavVideo.class);
		HisVideoDao.getInstance().deleteAll(HisVideo.class);
		DownloadSplitterDao.getInstance().deleteAll(DownloadSplitter.class);
	}

	static void freeSpace(long bytes) {
		// The division rounds down, so a size under one block counts as none. At 4096-byte blocks,
		// 4 GB is 1,048,576 blocks.
		int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
		// The total is one block more than free and available.
		ShadowStatFs.registerStats(FileHelper.getRootDirectory(app()), blocks + 1, blocks, blocks);
	}

	/** The server's request count now: the server serves the whole JVM, so a test reads what follows. */
	static int mark() {
		return server.requests().size();
	}

	/** The paths (ending with the suffix) requested since the mark, with their Range headers. */
	static List<String> rangesSince(int mark, String pathSuffix) {
		List<MediaServer.Request> all = server.requests();
		List<String> ranges = new ArrayList<String>();
		// The mark must not exceed the current count; the request list only grows between resets.
		for (MediaServer.Request r : all.subList(mark, all.size())) {
			if (r.path.endsWith(pathSuffix)) {
				// A request without the header is listed as "null".
				ranges.add(String.valueOf(r.header("range")));
			}
		}
		return ranges;
	}

	/** A catalogue video as the server's lists give it. */
	static <T extends Video> T video(Class<T> type, String wid) {
		return JsonUtil.fromJson(server.api().videoJson(wid), type);
	}

	/** The segment files of a video in a directory equal the server's segments at that level. */
	static boolean sameBytes(String dir, String wid, String level, int segments) throws Exception {
		List<File> files = FileHelper.getVideoSegments(wid, dir);
		// A differing file count fails at once. Otherwise files are compared in order, stopping at
		// the first mismatch.
		boolean same = files.size() == segments;
		for (int i = 0; same && i < segments; i++) {
			same = java.util.Arrays.equals(server.api().segment(wid, level, i),
					Files.readAllBytes(files.get(i).toPath()));
		}
		return same;
	}

	/** What the system does with the services the app started or stopped since the last call. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void runServices() throws Exception {
		ShadowApplication system = shadowOf(app());
		// A service that stopped itself is dropped first, so a later start builds a fresh instance
		// rather than reusing a stopped one.
		destroySelfStopped();
		Intent i;
		// All queued stops run before any queued start, whatever their order in the app. Stopping
		// an unknown service does nothing.
		while ((i = system.getNextStoppedService()) != null) {
			ServiceController<?> c = running.remove(i.getComponent().getClassName());
			if (c != null) {
				c.destroy();
			}
		}
		while ((i = system.getNextStartedService()) != null) {
			String name = i.getComponent().getClassName();
			ServiceController c = running.get(name);
			if (c == null) {
				// Only the first start of a class creates it. Later starts go to the same
				// instance, as on Android.
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
				running.put(name, c);
				// Published before startCommand, so the service already sees itself running.
				publish();
			}
			// Every delivery uses flags 0 and start id 1.
			c.withIntent(i).startCommand(0, 1);
		}
		// Catches services that stopped themselves during startCommand.
		destroySelfStopped();
	}

	private static void destroySelfStopped() {
		for (String name : new ArrayList<String>(running.keySet())) {
			if (shadowOf((Service) running.get(name).get()).isStoppedBySelf()) {
				running.remove(name).destroy();
			}
		}
		publish();
	}

	/** What ActivityManager.getRunningServices answers. */
	private static void publish() {
		List<ActivityManager.RunningServiceInfo> infos = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (String name : running.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app(), name);
			infos.add(info);
		}
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
	}

	static boolean isRunning(Class<?> service) {
		return running.containsKey(service.getName());
	}

	/** For rules on which service may start: what ActivityManager reports as running. */
	static void runningOnly(Class<?>... services) {
		// The controllers are dropped, so a later start creates a new instance. Any later
		// publish(), including every runServices(), replaces the list set here, so read it before
		// running services.
		running.clear();
		List<ActivityManager.RunningServiceInfo> infos = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (Class<?> s : services) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app(), s);
			infos.add(info);
		}
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
	}

	/**
	 * Waits, as the system runs the services, until the condition holds (a minute at most: each
	 * video waits 5 s before it starts).
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		// The deadline is checked after the condition, so a condition met on the last pass still
		// succeeds.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			runServices();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Idles the main thread, then sleeps so background threads can run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The list row showing this title. */
	static View row(ListView list, String title) {
		// Only laid-out children are searched, so a test must scroll a row into view first.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// The title sits in either view, depending on the row layout.
			for (int id : new int[] { R.id.video_title, R.id.tv_video_desc }) {
				TextView t = (TextView) row.findViewById(id);
				if (t != null && t.getText().toString().equals(title)) {
					return row;
				}
			}
		}
		throw new AssertionError("no row " + title);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
