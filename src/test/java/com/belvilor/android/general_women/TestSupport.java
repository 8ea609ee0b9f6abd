package com.belvilor.android.general_women;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.net.HttpRequester;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.general_women.config.WaquAPI;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.MediaServer;

/** What every app test shares: the replacement server as the proxy, the host's media, waiting. */
public final class TestSupport {

	/**
	 * Started once per JVM and shared by every test class. It is never stopped here.
	 */
	private static MediaServer server;

	private TestSupport() {
	}

	/** The one replacement server of this JVM, set as the HTTP(S) proxy. */
	public static synchronized MediaServer server() {
		if (server == null) {
			server = MediaServer.start();
			// The content handler is installed once, together with the server.
			hostUrlContent();
		}
		// a test class with a server of its own may have pointed the proxy elsewhere
		server.useAsProxy().clearFailures();
		return server;
	}

	/**
	 * The host's URL content: Android's URLConnection.getContent() gives every body as its stream
	 * (NotificationHelp reads a cover so); the JDK's turns images into ImageProducers.
	 */
	private static void hostUrlContent() {
		try {
			// Every MIME type gets the same handler, so images come back as a stream too.
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
		} catch (Error setByAnEarlierSandbox) {
			// one factory per JVM
		}
	}

	/** The host's part of playback: Robolectric's MediaPlayer plays every source for 60 s. */
	public static void hostMedia() {
		// Preparing finishes after 10 ms; the duration is 60000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
	}

	/** The titles of the server's catalogue. */
	public static List<String> catalogueTitles() {
		List<String> titles = new ArrayList<String>();
		// catalogue.json is read from MediaServer's own package, and the title of each entry in
		// "videos" is collected.
		for (JsonElement v : JsonParser.parseReader(new InputStreamReader(MediaServer.class
				.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("videos")) {
			titles.add(v.getAsJsonObject().get("title").getAsString());
		}
		return titles;
	}

	/** Fires the repeating alarm that AlarmSigner set for the broadcast action, as the system does. */
	public static void fireAlarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(com.belvilor.android.framework.Application.getInstance()
				.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			// Alarms without a PendingIntent are skipped. Only the first alarm for the action is
			// fired, once.
			if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				try {
					a.operation.send();
				} catch (PendingIntent.CanceledException e) {
					throw new AssertionError(e);
				}
				// Idling the main looper lets the broadcast receiver run before this returns.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// This fails when nothing scheduled an alarm for the action, so a missing schedule shows
		// up.
		throw new AssertionError("no alarm for " + action);
	}

	/** The active network as NetworkUtil reads it: Wi-Fi, or a mobile (4G) connection. */
	public static void network(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi gets subtype 0 and mobile gets LTE. Both are connected and available.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
				wifi ? 0 : TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper until the condition holds (background work posts back to it). */
	public static void waitFor(Callable<Boolean> condition) {
		// The limit is 20 s, with the looper idled every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The shown views under root that are of the given type, in layout order. */
	public static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> out = new ArrayList<T>();
		// isShown is false when the view or any ancestor is hidden. Children of a hidden group are
		// still visited, but each one fails the check.
		if (type.isInstance(root) && root.isShown()) {
			out.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return out;
	}

	/** Clicks the shown text under root as a finger does: its nearest view that listens for clicks. */
	public static void tap(View root, String text) {
		for (android.widget.TextView tv : views(root, android.widget.TextView.class)) {
			// Only an exact text match counts. The first match in layout order that has a
			// clickable ancestor is tapped.
			if (tv.getText().toString().equals(text)) {
				// This walks up from the text view to the first view with a click listener. It
				// stops where the parent is no longer a View.
				for (View v = tv; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
					if (v.hasOnClickListeners()) {
						v.performClick();
						return;
					}
				}
			}
		}
		// This is reached when no shown text matches, or when no match has a clickable ancestor.
		throw new AssertionError("nothing to tap with text " + text);
	}

	/** Takes back on the server every topic like of this device (likes outlive a test there). */
	public static void unlikeAllTopics() {
		// Likes are kept under the device's MAC address as sid, the same one the app posts.
		String sid = DeviceUtil.getMacAddress();
		for (String cid : server().api().likedTopics(sid)) {
			Map<String, String> form = new HashMap<String, String>();
			form.put("sid", sid);
			form.put("cid", cid);
			form.put("action", "0");
			HttpRequester hr = new HttpRequester();
			hr.setParams(form);
			ServiceManager.getNetworkService().post(WaquAPI.TOPIC_LIKE, hr);
		}
	}
}
