/*
 * Robolectric tests of Analytics as it stores events in the EventDao table and uploads them. One
 * test checks the stored info line. The other routes the upload through a local HttpServer acting
 * as the HTTP proxy, which answers the first upload with 500 and later ones with 200, and checks
 * that the event stays stored until a 200 arrives. The proxy properties and the client info are
 * put back afterwards, since Analytics is a shared singleton.
 */
package com.belvilor.android.framework.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvilor.android.framework.store.dao.EventDao;
import com.belvilor.android.framework.store.model.Event;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.belvilor.android.framework.Application.class)
public class AnalyticsTest {

	/**
	 * The Event table is shared by every test in the JVM, so it is emptied first and the count
	 * checks start from zero.
	 */
	@Before
	public void clear() {
		EventDao.getInstance().deleteAll(Event.class);
	}

	@Test
	public void eventIsStoredAsItsInfoLineWithoutNullArgs() {
		Analytics.getInstance().event("dve", "wid:w1", "h:null", "r:1");
		List<Event> events = EventDao.getInstance().getAll(Event.class);
		assertEquals(1, events.size());
		String info = events.get(0).info;
		// The pattern leaves out "h:null", so an argument whose value is null must not be stored.
		// The line must begin with t: for the type, then a ts: of digits and an n: word, then the
		// remaining arguments in the order given.
		assertTrue(info, info.matches("t:dve,ts:\\d+,n:\\w+,wid:w1,r:1"));
	}

	/**
	 * System.setProperty rejects a null value, so a property that was unset before the test is
	 * cleared instead.
	 */
	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	@Test
	public void flushKeepsEventsUntilTheUploadIsAnswered200() throws Exception {
		final List<String> bodies = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system choose a free port. The handler records each request body after
		// URL-decoding it.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/m/up_ev", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				InputStream in = ex.getRequestBody();
				bodies.add(URLDecoder.decode(new String(in.readAllBytes(), "UTF-8"), "UTF-8"));
				// The first upload is answered 500 and every later one 200, so the first flush
				// must leave the event stored and only the second may remove it.
				ex.sendResponseHeaders(bodies.size() == 1 ? 500 : 200, -1);
				ex.close();
			}
		});
		server.start();
		String oldHost = System.getProperty("http.proxyHost");
		String oldPort = System.getProperty("http.proxyPort");
		// Pointing the JVM's http proxy properties at the local server sends the upload there, so
		// the server only needs a handler for the upload path.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			Analytics a = Analytics.getInstance();
			// The client info supplies the mac and appName values that the first body is checked
			// for.
			a.setClientInfo(new AbstractClientInfo(RuntimeEnvironment.getApplication()) {
				protected String getMacAddress() {
					return "m1";
				}

				protected String getAppName() {
					return "general_women";
				}

				protected String getAppVersion() {
					return "1.0";
				}
			});
			a.event("lh", "k:v");
			a.flush();
			// flush is not waited on, so the test polls up to 100 x 50 ms (5 s) for the first body
			// before it flushes again.
			for (int i = 0; i < 100 && bodies.size() < 1; i++) {
				Thread.sleep(50);
			}
			a.flush();
			// The table should empty only after the 200 answer. The loop gives up after 5 s, and
			// the count assertion below then fails.
			for (int i = 0; i < 100 && EventDao.getInstance().countOf(Event.class) > 0; i++) {
				Thread.sleep(50);
			}
			assertEquals(2, bodies.size());
			assertTrue(bodies.get(0), bodies.get(0).contains("mac=m1") && bodies.get(0).contains("appName=general_women"));
			// The second body must still carry the same event, which shows that the failed first
			// upload kept it.
			assertTrue(bodies.get(1), bodies.get(1).matches(".*events=t:lh,ts:\\d+,n:\\w+,k:v(&.*)?"));
			assertEquals(0, EventDao.getInstance().countOf(Event.class));
		} finally {
			restore("http.proxyHost", oldHost);
			restore("http.proxyPort", oldPort);
			server.stop(0);
			// Clears the client info so later tests meet the singleton without it.
			Analytics.getInstance().setClientInfo(null);
		}
	}
}
