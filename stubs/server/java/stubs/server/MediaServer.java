/*
 * Runs a loopback HTTP/1.1 proxy on a free port, whose accept thread gives each connection its own
 * daemon thread; a CONNECT line switches that connection to TLS with a certificate that keytool
 * generates once per JVM for the names in HOSTS, and later requests on it are marked https. Each
 * request's line, headers, body (plain or chunked) and query, form or multipart fields are parsed
 * into a Request and recorded. The request is then answered 500 when a failPath suffix matches;
 * otherwise MediaApi answers it, with 404 for a null reply and 500 for a runtime exception. write
 * applies a single byte range to non-text 200 replies, gzips text when the client accepts it, and
 * sends the body in 1024-byte pieces, sleeping between them at any slowPath rate. useAsProxy sets
 * the JVM proxy and trust-store properties and installs a default SSL context that trusts the
 * generated certificate.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's servers (media-app.example, the feedback, stat, update and flvab hosts,
 * video.example over HTTPS, the Youku/Tudou playlists and the Weibo/QQ share calls), for tests and
 * the start example. One in-process HTTP proxy on the loopback address: it answers absolute-URI
 * requests and CONNECT followed by TLS (certificate made at start with the JDK's keytool), and
 * hands every request to {@link MediaApi}, which computes the reply from the request and
 * catalogue.json.
 *
 * <pre>
 * MediaServer server = MediaServer.start();
 * server.useAsProxy();   // http(s).proxyHost/Port and javax.net.ssl.trustStore
 * ... server.requests(), server.api().favourites(sid), server.failPath("/m/up_ev") ...
 * server.stop();
 * </pre>
 */
public class MediaServer {

	private static final String STORE_PASS = "stubpass";

	private static final String HOSTS = "video.example,api.weibo.com,graph.qq.com,media-app.example,"
			+ "apphost.example,feedback.example,feedback.app.example,feedback.vendor.example,localhost";

	private static File keyStore, trustStore;

	/** One request as the server saw it: query and form (or multipart text) fields in {@link #params}. */
	public static class Request {
		public String method, host, path, query;
		public boolean https;
		public final Map<String, String> params = new LinkedHashMap<>();
		public final Map<String, String> headers = new LinkedHashMap<>();
		public final Map<String, byte[]> files = new LinkedHashMap<>();
		public byte[] body = new byte[0];

		public String param(String name) {
			return params.get(name);
		}

		public String header(String name) {
			return headers.get(name.toLowerCase(Locale.ROOT));
		}

		@Override
		public String toString() {
			return method + " " + (https ? "https://" : "http://") + host + path + " " + params;
		}
	}

	/** A reply: text replies are gzipped when the client asks; media never is. */
	public static class Response {
		int status;
		String type;
		byte[] body;
		boolean text;
		final Map<String, String> headers = new LinkedHashMap<>();

		Response(int status, String type, byte[] body, boolean text) {
			this.status = status;
			this.type = type;
			this.body = body;
			this.text = text;
		}

		static Response text(int status, String type, String body) {
			return new Response(status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), true);
		}
	}

	private final ServerSocket socket;
	private final SSLContext ssl;
	private final MediaApi api = new MediaApi();
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
	private final Set<String> failing = Collections.synchronizedSet(new HashSet<>());
	private final Map<String, Integer> slow = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());

	private MediaServer() throws Exception {
		// the first provider's TLS: under Robolectric that is Conscrypt, and SunJSSE fails to start beside it
		ssl = SSLContext.getInstance("TLS");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(keyStore()), STORE_PASS.toCharArray());
		ssl.init(kmf.getKeyManagers(), null, null);
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "media-server");
		t.setDaemon(true);
		t.start();
	}

	/** Starts a server with fresh state on a free loopback port. */
	public static MediaServer start() {
		try {
			return new MediaServer();
		} catch (Exception e) {
			throw new IllegalStateException("media server did not start", e);
		}
	}

	/** Points this JVM's HTTP and HTTPS proxy at this server and trusts its certificate. */
	public MediaServer useAsProxy() {
		String port = String.valueOf(port());
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", port);
		System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASS);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		try {
			// the default context may have been made before the properties were set
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load(trustStore));
			SSLContext client = SSLContext.getInstance("TLS");
			client.init(null, tmf.getTrustManagers(), null);
			SSLContext.setDefault(client);
			HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** Closes the listening socket and every open connection. */
	public void stop() {
		try {
			socket.close();
			synchronized (open) {
				for (Socket s : open) {
					s.close();
				}
			}
		} catch (IOException ignored) {
		}
	}

	/** The data and per-sid state behind the replies (favourites, likes, feedback, uploads...). */
	public MediaApi api() {
		return api;
	}

	/** Every request served so far, in order. */
	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** The last request whose path ends with the given suffix, or null. */
	public Request lastRequest(String pathSuffix) {
		List<Request> all = requests();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).path.endsWith(pathSuffix)) {
				return all.get(i);
			}
		}
		return null;
	}

	/** Requests whose path ends with the suffix are answered 500 until {@link #clearFailures()}. */
	public void failPath(String pathSuffix) {
		failing.add(pathSuffix);
	}

	/** Bodies of requests whose path ends with the suffix are sent at this rate until {@link #clearFailures()}. */
	public void slowPath(String pathSuffix, int bytesPerSecond) {
		slow.put(pathSuffix, bytesPerSecond);
	}

	public void clearFailures() {
		failing.clear();
		slow.clear();
	}

	private int rate(String path) {
		synchronized (slow) {
			for (Map.Entry<String, Integer> e : slow.entrySet()) {
				if (path.endsWith(e.getKey())) {
					return e.getValue();
				}
			}
		}
		return 0;
	}

	// ---- keystore: one per JVM, so a cached default SSLContext keeps trusting later servers

	private static synchronized File keyStore() throws Exception {
		if (keyStore == null) {
			File dir = Files.createTempDirectory("media-server").toFile();
			File ks = new File(dir, "server.p12");
			StringBuilder san = new StringBuilder("SAN=");
			for (String h : HOSTS.split(",")) {
				san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
			}
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=video.example", "-ext", san.toString(), "-storetype", "PKCS12",
					"-keystore", ks.getPath(), "-storepass", STORE_PASS, "-keypass", STORE_PASS)
					.redirectErrorStream(true).start();
			byte[] out = p.getInputStream().readAllBytes();
			if (p.waitFor() != 0) {
				throw new IOException("keytool: " + new String(out));
			}
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("media-server", load(ks).getCertificate("server"));
			File ts = new File(dir, "trust.p12");
			try (OutputStream o = new FileOutputStream(ts)) {
				trust.store(o, STORE_PASS.toCharArray());
			}
			keyStore = ks;
			trustStore = ts;
		}
		return keyStore;
	}

	private static KeyStore load(File f) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(f)) {
			ks.load(in, STORE_PASS.toCharArray());
		}
		return ks;
	}

	// ---- HTTP/1.1 proxy endpoint

	private void accept() {
		while (!socket.isClosed()) {
			try {
				final Socket s = socket.accept();
				open.add(s);
				Thread t = new Thread(() -> serve(s), "media-server-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket sock) {
		try {
			sock.setSoTimeout(60000);
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();
			String tunnel = null;
			while (true) {
				String line = readLine(in);
				if (line == null) {
					return;
				}
				if (line.isEmpty()) {
					continue;
				}
				String[] rl = line.split(" ");
				Request r = new Request();
				r.method = rl[0];
				for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
					int c = h.indexOf(':');
					r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
				}
				if ("CONNECT".equals(r.method)) {
					tunnel = rl[1].substring(0, rl[1].lastIndexOf(':'));
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(sock, tunnel, 443, true);
					tls.setUseClientMode(false);
					in = tls.getInputStream();
					out = tls.getOutputStream();
					continue;
				}
				String target = rl[1];
				Matcher m = Pattern.compile("^https?://([^/:?]+)(:\\d+)?(.*)$").matcher(target);
				if (m.matches()) {
					r.host = m.group(1);
					target = m.group(3).isEmpty() ? "/" : m.group(3);
				} else {
					r.host = tunnel != null ? tunnel : String.valueOf(r.header("host")).replaceFirst(":\\d+$", "");
				}
				r.https = tunnel != null;
				int q = target.indexOf('?');
				r.path = q < 0 ? target : target.substring(0, q);
				r.query = q < 0 ? "" : target.substring(q + 1);
				r.body = readBody(in, r);
				parseParams(r);
				Response rsp = handle(r);
				boolean close = "close".equalsIgnoreCase(r.header("connection")) || line.endsWith("HTTP/1.0");
				write(out, r, rsp, close);
				if (close) {
					return;
				}
			}
		} catch (Exception e) {
			// the client went away or the handshake failed; the connection is dropped
		} finally {
			open.remove(sock);
			try {
				sock.close();
			} catch (IOException ignored) {
			}
		}
	}

	private Response handle(Request r) {
		requests.add(r);
		synchronized (failing) {
			for (String f : failing) {
				if (r.path.endsWith(f)) {
					return Response.text(500, "text/plain", "failure switched on for " + f);
				}
			}
		}
		try {
			Response rsp = api.handle(r);
			return rsp != null ? rsp : Response.text(404, "text/plain", "not found: " + r.host + r.path);
		} catch (RuntimeException e) {
			return Response.text(500, "text/plain", String.valueOf(e));
		}
	}

	private void write(OutputStream out, Request r, Response rsp, boolean close) throws IOException {
		byte[] body = rsp.body;
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(r.header("range")));
		if (!rsp.text && rsp.status == 200 && m.matches()) {
			int from = Integer.parseInt(m.group(1));
			int to = m.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(m.group(2)), body.length - 1);
			if (from >= body.length || to < from) {
				rsp.status = 416;
				rsp.headers.put("Content-Range", "bytes */" + body.length);
				body = new byte[0];
			} else {
				rsp.status = 206;
				rsp.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
				body = Arrays.copyOfRange(body, from, to + 1);
			}
		}
		String enc = r.header("accept-encoding");
		if (rsp.text && enc != null && enc.contains("gzip")) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
				gz.write(body);
			}
			body = bo.toByteArray();
			rsp.headers.put("Content-Encoding", "gzip");
		}
		StringBuilder h = new StringBuilder("HTTP/1.1 ").append(rsp.status)
				.append(rsp.status < 300 ? " OK" : rsp.status == 404 ? " Not Found" : " Error").append("\r\n");
		h.append("Content-Type: ").append(rsp.type).append("\r\n");
		h.append("Content-Length: ").append(body.length).append("\r\n");
		if (!rsp.text) {
			h.append("Accept-Ranges: bytes\r\n");
		}
		for (Map.Entry<String, String> e : rsp.headers.entrySet()) {
			h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		}
		h.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
		out.write(h.toString().getBytes(StandardCharsets.UTF_8));
		for (int off = 0; !"HEAD".equals(r.method) && off < body.length; off += 1024) {
			out.write(body, off, Math.min(1024, body.length - off));
			if (rate(r.path) > 0) {
				out.flush();
				try {
					Thread.sleep(1024L * 1000 / rate(r.path));
				} catch (InterruptedException | ArithmeticException e) {
					// cleared meanwhile: the rest goes at once
				}
			}
		}
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				return b.size() == 0 ? null : b.toString("ISO-8859-1");
			}
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString("ISO-8859-1");
	}

	private static byte[] readBody(InputStream in, Request r) throws IOException {
		if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
				b.write(in.readNBytes(n));
			}
			for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
				// trailers
			}
			return b.toByteArray();
		}
		String len = r.header("content-length");
		return len == null ? new byte[0] : in.readNBytes(Integer.parseInt(len));
	}

	private static void parseParams(Request r) {
		parseForm(r.query, r.params);
		String type = String.valueOf(r.header("content-type"));
		if (type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(r.body, StandardCharsets.ISO_8859_1), r.params);
		} else if (type.startsWith("multipart/form-data")) {
			String boundary = type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
			Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
			for (String part : new String(r.body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
				int e = part.indexOf("\r\n\r\n");
				Matcher m = e < 0 ? null : name.matcher(part.substring(0, e));
				if (m == null || !m.find()) {
					continue;
				}
				String content = part.substring(e + 4);
				byte[] bytes = content.substring(0, content.endsWith("\r\n") ? content.length() - 2 : content.length())
						.getBytes(StandardCharsets.ISO_8859_1);
				if (part.substring(0, e).contains("filename=")) {
					r.files.put(m.group(1), bytes);
				} else {
					r.params.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
				}
			}
		}
	}

	private static void parseForm(String s, Map<String, String> into) {
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) {
				continue;
			}
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq);
			String v = eq < 0 ? "" : kv.substring(eq + 1);
			try {
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception e) {
				// kept raw, as the flvab u= value is sent unencoded
			}
			into.put(k, v);
		}
	}
}
