/*
 * Drives the app's start-up under Robolectric: the launcher is built, its next started intent is
 * fed into a MainActivity, and the home screen's visible texts are matched against the catalogue's
 * titles. The second test installs a recording default uncaught-exception handler before the
 * application's onCreate runs, then checks that a crash thrown on a new thread reaches it. texts
 * walks a view tree depth-first for the first test.
 */
package com.belvilor.android.general_women.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.WaquApplication;
import com.belvilor.android.general_women.config.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J1: the launcher runs the start-up work and the home screen fills from the server. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensHomeFilledFromServer() {
		// Called first so the server exists before the launcher and home screen send their
		// requests.
		TestSupport.server();
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Intent next = shadowOf(launch).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launch.isFinishing());
		// A stored launch date above 0 shows the start-up work ran, since 0 is what comes back
		// when the key was never written.
		assertTrue(PrefsUtil.getLongPrefs(Constants.FLAG_LATEST_LAUNCH_DATE, 0) > 0);

		// Built from the launcher's own intent, so the home screen starts with whatever extras the
		// launcher set.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// the first start opens the Good tab: topics from recommTopics.json, their videos after
		final List<String> titles = TestSupport.catalogueTitles();
		// Passes once two or more visible TextViews carry catalogue titles; retainAll drops every
		// other text, such as tab labels.
		TestSupport.waitFor(() -> {
			List<String> shown = texts(main.getWindow().getDecorView());
			shown.retainAll(titles);
			return shown.size() >= 2;
		});
	}

	/** A crash on any thread goes on to the handler set before the app's, which logs and reports it. */
	@Test
	public void aCrashIsHandedOnToTheEarlierHandler() throws Exception {
		// Kept so the finally block can put it back for later tests in the same JVM.
		Thread.UncaughtExceptionHandler earlier = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> reported = new ArrayList<Throwable>();
		// Installed before onCreate, so the application finds it as the earlier handler to pass
		// crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> reported.add(e));
		try {
			WaquApplication.getInstance().onCreate();
			final RuntimeException crash = new RuntimeException("crash");
			Thread worker = new Thread(() -> {
				throw crash;
			});
			worker.start();
			// The uncaught exception is dispatched on the worker before it terminates, and join
			// returns only after that, so the list is complete here.
			worker.join();
			assertEquals(Arrays.asList(crash), reported);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(earlier);
		}
	}

	/**
	 * Adds a TextView's text before its children's; isShown also needs every ancestor visible, so
	 * text on hidden pages is skipped.
	 */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView && v.isShown()) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}
}
