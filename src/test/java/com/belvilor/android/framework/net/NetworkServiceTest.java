/*
 * Robolectric tests of the NetworkService from ServiceManager, run against the MediaServer stub.
 * Each test starts the stub and sets it as the proxy, so requests to the example hosts and to
 * https hosts land on it. The tests cover synchronous GET with an encoded query, null on a server
 * error, form and multipart POST, gzip decoding, an https form post, and resuming a segment
 * download with Range requests. Asynchronous calls report through a RequestListener into a
 * two-slot array, which await polls while idling the main looper.
 */
package com.belvilor.android.framework.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.lib.RequestListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import stubs.server.MediaServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.belvilor.android.framework.Application.class)
public class NetworkServiceTest {

	/**
	 * The sid holds colons, so it is URL-encoded wherever it goes into a query string.
	 */
	private static final String SID = "02:00:00:00:00:00";
	private static final String API = "http://media-app.example/v2/m/and/" + Config.CLIENT_TAG + "/";

	private MediaServer server;
	private final NetworkService net = ServiceManager.getNetworkService();

	@Before
	public void startServer() {
		server = MediaServer.start().useAsProxy();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Waits for an async callback, running the main looper meanwhile. */
	private static Object[] await(final Object[] result) throws InterruptedException {
		// Polls slot 0 up to 1000 times at 10 ms (about 10 s). Idling the main looper runs
		// callbacks posted to it. On timeout the array comes back with slot 0 still null, and the
		// caller's status assertion fails.
		for (int i = 0; i < 1000 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result;
	}

	private static RequestListener into(final Object[] result) {
		return new RequestListener() {
			public void onComplete(int statusCode, String body) {
				// The body is written first because await stops as soon as slot 0 is set.
				result[1] = body;
				result[0] = statusCode;
			}
		};
	}

	@Test
	public void getSyncSendsEncodedQueryAndReturnsTheBody() throws Exception {
		// The URL is passed in already encoded. The server must decode q back to the same
		// character, so a second round of encoding would make the check below fail.
		String url = API + "s.json?sid=" + URLEncoder.encode(SID, "UTF-8") + "&size=10&start=0&q=" + URLEncoder.encode("瘦", "UTF-8")
				+ "&cid=food";
		String body = net.getSync(url);
		assertTrue(body, body.contains("\"wid\":\"food0003\"") && body.contains("\"last_pos\":1"));
		assertEquals("瘦", server.lastRequest("s.json").param("q"));
	}

	@Test
	public void getSyncGivesNullOnAServerError() {
		// The stub fails every request to this path, and getSync must turn the failure into null
		// rather than return an error body.
		server.failPath("hotTopics.json");
		assertNull(net.getSync(API + "hotTopics.json?sid=x"));
	}

	@Test
	public void formPostSkipsNullValuesAndSendsUtf8() {
		Map<String, String> form = new HashMap<String, String>();
		form.put("sid", SID);
		form.put("info", "播放很卡");
		// A null value must be left out of the posted form entirely, as the containsKey check
		// below requires.
		form.put("contact", null);
		HttpRequester req = new HttpRequester();
		req.setParams(form);
		assertEquals(200, net.postSync("http://feedback.app.example/send.json", req));
		Map<String, String> stored = server.api().feedback().get(0);
		assertEquals("播放很卡", stored.get("info"));
		assertTrue(!stored.containsKey("contact"));
	}

	@Test
	public void multipartPostOverHttpsCarriesTheFileAndTheFields() throws Exception {
		File pic = File.createTempFile("pic", ".jpg");
		// The file holds 3000 zero bytes. The server reports the pic part by its size, so "3000
		// bytes" shows that the file arrived whole.
		Files.write(pic.toPath(), new byte[3000]);
		Map<String, String> form = new HashMap<String, String>();
		// The status holds non-ASCII text, a newline and a URL, and it must reach the server
		// unchanged.
		form.put("status", "分享 \n http://www.videoshare.example/x");
		form.put("access_token", "t");
		HttpRequester req = new HttpRequester();
		req.setParams(form);
		req.setFileBody(new AbstractMap.SimpleEntry<String, File>("pic", pic));
		Object[] result = new Object[2];
		net.post("https://api.weibo.com/2/statuses/update.json", into(result), req);
		await(result);
		assertEquals(200, result[0]);
		Map<String, String> share = server.api().shares().get(0);
		assertEquals("3000 bytes", share.get("pic"));
		assertEquals(form.get("status"), share.get("status"));
	}

	@Test
	public void getSyncWithRequesterDecodesAGzipBody() {
		HttpRequester req = new HttpRequester();
		req.addRequestHeader("Accept-Encoding", "gzip,deflate,sdch");
		String page = net.getSync(server.api().url("yoga0003"), req);
		assertTrue(page, page.contains("mp4segs:'1'"));
		// The header set on the requester must reach the server as given, while getSync still
		// returns the decoded page text.
		assertEquals("gzip,deflate,sdch", server.lastRequest("/Qx7PbA2uVnE/").header("Accept-Encoding"));
	}

	@Test
	public void httpsPostToVideoExampleIsAnswered() throws Exception {
		String ts = String.valueOf(System.currentTimeMillis());
		Map<String, String> form = new HashMap<String, String>();
		form.put("size", "50");
		form.put("list", "");
		form.put("sid", SID);
		form.put("ts", ts);
		// The hash covers the package name, CLIENT_TAG and the same ts that is sent in the form,
		// so the two must match.
		form.put("hash", Config.generalPbKey(RuntimeEnvironment.getApplication().getPackageName() + Config.CLIENT_TAG + ts));
		HttpRequester req = new HttpRequester();
		req.setParams(form);
		Object[] result = new Object[2];
		net.post("https://video.example/v2.1/m/and/v/" + Config.CLIENT_TAG + "/td.json", into(result), req);
		await(result);
		assertEquals(200, result[0]);
		assertTrue((String) result[1], ((String) result[1]).startsWith("{\"datas\":[{\"wid\":"));
		// The stub marks requests that came to it over TLS, which shows that the https URL was not
		// downgraded.
		assertTrue(server.lastRequest("td.json").https);
	}

	@Test
	public void rangeRequestsThroughTheHttpClientResumeADownload() throws Exception {
		String url = server.api().segmentUrls("slim0002", "hd1").get(1);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The first client reads only 5000 bytes of the whole segment and is then shut down, as an
		// interrupted download would be.
		HttpClient first = net.getHttpClient();
		HttpGet get = new HttpGet(url);
		get.addHeader("Range", "bytes=0-");
		InputStream in = first.execute(get).getEntity().getContent();
		file.write(in.readNBytes(5000));
		first.getConnectionManager().shutdown();

		HttpClient second = net.getHttpClient();
		get = new HttpGet(url);
		// The resumed request starts at byte 5000 and must be answered 206. The two parts joined
		// must equal the server's segment byte for byte, even with gzip offered.
		get.addHeader("Range", "bytes=" + file.size() + "-");
		get.addHeader("Accept-Encoding", "gzip,deflate,sdch");
		HttpResponse rsp = second.execute(get);
		assertEquals(206, rsp.getStatusLine().getStatusCode());
		file.write(rsp.getEntity().getContent().readAllBytes());
		second.getConnectionManager().shutdown();
		assertArrayEquals(server.api().segment("slim0002", "hd1", 1), file.toByteArray());
	}
}
