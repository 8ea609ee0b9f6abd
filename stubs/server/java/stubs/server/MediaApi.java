package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import stubs.server.MediaServer.Request;
import stubs.server.MediaServer.Response;

/**
 * Stand-in for the app's servers, the part behind {@link MediaServer}: every endpoint the app
 * calls (gaps/server-api.md), computed from catalogue.json and from per-sid state kept in memory
 * (likes, favourites, settings, feedback sessions, push messages, uploads). Public members are
 * the accessors tests use.
 */
public class MediaApi {

	static final String PACKAGE = "com.belvilor.android.general_women";
	static final String MEDIA = "http://media-app.example/";
	static final String[] LEVELS = {"normal", "hd1", "hd2"};
	static final int ZEROM_QUEUE = 3;

	static class Topic {
		String cid, name;
		int likeCount;
		List<Topic> children;
		transient Topic parent;
	}

	static class Video {
		String wid, title, url, preview, imgUrl, bigImgUrl, createTime, videoSize;
		long duration;
		int watchCount;
		List<String> topics;
	}

	static class Update {
		int versionCode;
		String versionName, description;
		boolean mustUpdate;
	}

	static class Data {
		List<Topic> topics;
		List<Video> videos;
		List<Integer> noticeHours;
		String settings, hwWhiteList;
		Update update;
		List<Map<String, String>> appPreset, videoPreset;
		List<Message> messages;
		List<List<String>> faq;
	}

	/** A push message (lm.json on feedback.vendor.example); sid null = for every device. */
	public static class Message {
		public long id, createTime;
		public int type;
		public String title, content, url;
		transient String sid;
	}

	/** One feedback message of a session: owner 1 = the user, 2 = a reply. */
	public static class FbMessage {
		public String message, title;
		public int owner;
		public long createTime;
	}

	/** A feedback thread of one device, as lm.json on feedback.app-help.example lists it. */
	public static class Session {
		public long messageId, createTime;
		public String sessId, message, selectedPresets, title;
		public int type, newCount;
		public transient final List<FbMessage> messages = new ArrayList<>();
	}

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Data data;
	private final Map<String, Topic> topics = new LinkedHashMap<>();
	private final Map<String, Video> videos = new LinkedHashMap<>();
	private byte[] image;

	private final Map<String, Set<String>> likes = new HashMap<>();
	private final Map<String, Map<String, Long>> favs = new HashMap<>();
	private final Map<String, String> settings = new HashMap<>();
	private final Map<String, List<Session>> sessions = new HashMap<>();
	private final Map<String, String> zeromLists = new HashMap<>();
	private final Map<String, Integer> queries = new HashMap<>();
	private final List<Message> messages = new ArrayList<>();
	private final List<Map<String, String>> feedback = new ArrayList<>();
	private final List<String> events = new ArrayList<>();
	private final List<Map<String, String>> netLogs = new ArrayList<>();
	private final List<Map<String, String>> shares = new ArrayList<>();
	private long lastTime, nextId = 1000;

	MediaApi() {
		data = gson.fromJson(new InputStreamReader(MediaApi.class.getResourceAsStream("catalogue.json"),
				StandardCharsets.UTF_8), Data.class);
		index(data.topics, null);
		for (Video v : data.videos) {
			v.url = v.url != null ? v.url : MEDIA + "page/" + v.wid;
			v.preview = MEDIA + "preview/" + v.wid + ".mp4";
			v.imgUrl = "http://img.media-app.example/cover/" + v.wid + ".jpg";
			v.bigImgUrl = "http://img.media-app.example/cover/big/" + v.wid + ".jpg";
			videos.put(v.wid, v);
		}
		for (Message m : data.messages) {
			add(m);
		}
	}

	private void index(List<Topic> list, Topic parent) {
		for (Topic t : list) {
			t.parent = parent;
			topics.put(t.cid, t);
			if (t.children != null) {
				index(t.children, t);
			}
		}
	}

	// ---- accessors for tests

	public synchronized List<String> likedTopics(String sid) {
		return new ArrayList<>(liked(sid));
	}

	public synchronized List<String> favourites(String sid) {
		return new ArrayList<>(favs(sid).keySet());
	}

	/** The settings content stored for the sid ("expire:<ms>|mute:<bool>"), or the default. */
	public synchronized String settings(String sid) {
		return settings.containsKey(sid) ? settings.get(sid) : data.settings;
	}

	public synchronized List<Session> sessions(String sid) {
		return new ArrayList<>(sessions(sid, false));
	}

	/** The form fields of every feedback accepted by send.json. */
	public synchronized List<Map<String, String>> feedback() {
		return new ArrayList<>(feedback);
	}

	/** The analytics event lines uploaded to m/up_ev, in order. */
	public synchronized List<String> events() {
		return new ArrayList<>(events);
	}

	/** The forms (sid, s) uploaded to m/up_ns. */
	public synchronized List<Map<String, String>> netLogs() {
		return new ArrayList<>(netLogs);
	}

	/** The forms posted to the Weibo and QQ stand-ins. */
	public synchronized List<Map<String, String>> shares() {
		return new ArrayList<>(shares);
	}

	/** The last `list` the sid sent to td.json, or null. */
	public synchronized String zeromList(String sid) {
		return zeromLists.get(sid);
	}

	/** Adds a notification message (type 2 or 3) for every device; returns its id. */
	public synchronized long addPushMessage(int type, String title, String content) {
		Message m = new Message();
		m.type = type;
		m.title = title;
		m.content = content;
		return add(m).id;
	}

	/** Replies to a feedback session (null sessId = the newest) and pushes a type-1 message. */
	public synchronized void addFeedbackReply(String sid, String sessId, String text) {
		List<Session> list = sessions(sid, false);
		Session s = sessId == null ? (list.isEmpty() ? null : list.get(list.size() - 1)) : find(sid, sessId);
		if (s == null) {
			throw new IllegalArgumentException("no feedback session " + sessId + " for " + sid);
		}
		s.messages.add(fbMessage(text, 2, s.title));
		s.newCount++;
		Message m = new Message();
		m.type = 1;
		m.title = "反馈回复";
		m.content = text;
		m.sid = sid;
		add(m);
	}

	/** Makes general.json offer this version. */
	public synchronized void publishUpdate(int versionCode, String versionName, boolean mustUpdate) {
		data.update.versionCode = versionCode;
		data.update.versionName = versionName;
		data.update.mustUpdate = mustUpdate;
	}

	public synchronized void setNoticeHours(Integer... hours) {
		data.noticeHours = Arrays.asList(hours);
	}

	/** The page URL of a catalogue video (what its `url` says). */
	public synchronized String url(String wid) {
		return videos.get(wid).url;
	}

	/** A catalogue video as the lists give it to the app (JSON). */
	public synchronized String videoJson(String wid) {
		return videoArray(Collections.singletonList(videos.get(wid)), "search").get(0).toString();
	}

	/** The segment URLs data.fs gives a video at a level (normal, hd1, hd2). */
	public synchronized List<String> segmentUrls(String wid, String level) {
		List<String> urls = new ArrayList<>();
		for (int i = 0; i < segments(videos.get(wid)); i++) {
			urls.add(MEDIA + "media/" + level + "/" + wid + "." + i + ".mp4");
		}
		return urls;
	}

	/** The bytes served for segment i of a video at a level: deterministic, at least 10 KB. */
	public byte[] segment(String wid, String level, int i) {
		return bytes(wid + "/" + level + "/" + i, size(wid, level, i));
	}

	private static int size(String wid, String level, int i) {
		return (10240 + 1024 * Math.floorMod(wid.hashCode() + i, 8)) * (Arrays.asList(LEVELS).indexOf(level) + 2) / 2;
	}

	public byte[] apk() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(b)) {
				ZipEntry e = new ZipEntry("classes.dex");
				e.setTime(0);
				z.putNextEntry(e);
				z.write(bytes("apk" + data.update.versionName, 16384));
			}
			return b.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized byte[] image() {
		if (image == null) {
			try {
				BufferedImage img = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < 64; x++) {
					for (int y = 0; y < 36; y++) {
						img.setRGB(x, y, new Color(230 - y * 2, 150 + x, 180).getRGB());
					}
				}
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				ImageIO.write(img, "png", b);
				image = b.toByteArray();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return image;
	}

	// ---- routing

	synchronized Response handle(Request r) {
		String h = r.host, p = r.path, name = p.substring(p.lastIndexOf('/') + 1);
		String sid = nz(r.param("sid"));
		boolean post = "POST".equals(r.method);
		if (p.matches(".*\\.(jpg|jpeg|png)")) {
			return new Response(200, "image/png", image(), false);
		}
		if (h.equals("media-app.example") && p.matches("/v2\\.1/m/and/c/[^/]+/[^/]+\\.json")) {
			Topic t = topics.get(name.replace(".json", ""));
			return t == null ? null : json(videosContent(inTopic(t.cid, newest()), r, t, "topic"));
		}
		if (h.equals("media-app.example") && p.matches("/(v2(\\.1)?/)?m/and/(v/)?[^/]+/[^/]+\\.json")) {
			return media(r, name, sid, post);
		}
		if (p.equals("/m/update/general.json") && (h.equals("apphost.example") || h.equals("media-app.example"))) {
			return update();
		}
		if (h.equals("apphost.example") && p.equals("/m/update/general_women-" + data.update.versionName + ".apk")) {
			return new Response(200, "application/vnd.android.package-archive", apk(), false);
		}
		if (p.equals("/m/hwinfo/hw_acc_white_list") && (h.equals("vendor.example") || h.equals("media-app.example"))) {
			return Response.text(200, "text/plain", data.hwWhiteList);
		}
		if (h.equals("media-app.example")) {
			return mediaFile(p);
		}
		if (h.startsWith("feedback.")) {
			return feedback(r, h, name, sid, post);
		}
		if (h.equals("video.example") && name.equals("td.json") && post) {
			return zerom(r, sid);
		}
		if (h.equals("flvab.belvilor.com") && p.equals("/v/")) {
			return resolve(r.query.startsWith("u=") ? r.query.substring(2) : nz(r.param("u")));
		}
		if (h.equals("pl.youku.com") && p.equals("/playlist/m3u8")) {
			for (Video v : data.videos) {
				if (v.url.contains("youku.com") && v.url.contains("/id_" + r.param("vid") + ".")) {
					return m3u8(v);
				}
			}
			return null;
		}
		if (h.equals("www.tudou.com")) {
			Video v = byUrl("http://www.tudou.com" + p);
			return v == null ? null : Response.text(200, "text/html", "<html><head><title>" + v.title
					+ "</title><script>var pageConfig = { iid: " + iid(v) + ", title: '" + v.title + "', mp4segs:'"
					+ segments(v) + "' };</script></head><body></body></html>");
		}
		if (h.equals("vr.tudou.com") && p.equals("/v2proxy/v2")) {
			for (Video v : data.videos) {
				if (String.valueOf(iid(v)).equals(r.param("it"))) {
					return m3u8(v);
				}
			}
			return null;
		}
		if (h.equals("stat.vendor.example") && post) {
			return stat(r, name);
		}
		if (h.equals("www.app-help.example")) {
			return helpPage(p);
		}
		// Posts are accepted without an access token, unlike the Weibo and QQ APIs, which require
		// one.
		if (post && (h.equals("api.weibo.com") && p.startsWith("/2/statuses/") || h.equals("graph.qq.com")
				&& p.equals("/relation/add_idol"))) {
			return share(r, h);
		}
		return null;
	}

	private Response media(Request r, String name, String sid, boolean post) {
		String cid = nz(r.param("cid"));
		if (name.equals("pv.json") || name.equals("nv.json")) {
			List<Video> all = newest();
			List<Video> list = new ArrayList<>(all);
			list.removeAll(videos(Arrays.asList(nz(r.param("scanned")).split("~"))));
			JsonObject o = videosContent(list, r, null, "rec");
			JsonArray page = o.getAsJsonArray("datas");
			if (page.size() > 0) {
				// last_post is a position in the full list, which the next request (sent without scanned) pages through.
				String wid = page.get(page.size() - 1).getAsJsonObject().get("wid").getAsString();
				o.addProperty("last_post", String.valueOf(all.indexOf(videos.get(wid)) + 1));
			}
			return json(o);
		} else if (name.equals("s.json")) {
			return search(r, sid, cid);
		} else if (name.equals("rankings.json")) {
			Topic t = topics.get(cid);
			if (t == null) {
				return null;
			}
			List<Video> list = inTopic(cid, newest());
			list.sort((a, b) -> b.watchCount - a.watchCount);
			return json(videosContent(list, r, t, "rank"));
		} else if (name.equals("hotTopics.json")) {
			return json(datas(topicArray(data.topics, sid, true)));
		} else if (name.equals("hq.json")) {
			List<String> words = new ArrayList<>(queries.keySet());
			words.sort((a, b) -> queries.get(b) - queries.get(a));
			for (Topic t : recommended("", false)) {
				words.add(t.name);
			}
			return json(datas(gson.toJsonTree(first(new ArrayList<>(new LinkedHashSet<>(words)), 10))));
		} else if (name.equals("ss.json")) {
			Set<String> tips = new LinkedHashSet<>();
			String q = nz(r.param("q")).trim();
			for (Topic t : topics.values()) {
				if (!q.isEmpty() && t.name.contains(q)) {
					tips.add(t.name);
				}
			}
			for (Video v : newest()) {
				if (!q.isEmpty() && v.title.contains(q)) {
					tips.add(v.title);
				}
			}
			return json(datas(gson.toJsonTree(first(new ArrayList<>(tips), 10))));
		} else if (name.equals("like.json")) {
			if (!post) {
				return json(datas(topicArray(topics(liked(sid)), sid, false)));
			}
			String action = nz(r.param("action"));
			boolean ok = !sid.isEmpty() && topics.containsKey(cid) && action.matches("[01]");
			if (ok && action.equals("1")) {
				liked(sid).add(cid);
			} else if (ok) {
				liked(sid).remove(cid);
			}
			return json("{\"success\":" + ok + "}");
		} else if (name.equals("recommTopics.json")) {
			List<Topic> list = recommended(sid, "true".equals(r.param("showliked")));
			return json(datas(topicArray(first(list, num(r.param("size"), 20)), sid, false)));
		} else if (name.equals("fav.json")) {
			if (!post) {
				final Map<String, Long> fav = favs(sid);
				List<Video> list = videos(fav.keySet());
				list.sort((a, b) -> fav.get(b.wid).compareTo(fav.get(a.wid)));
				return json(datas(videoArray(list, "fav")));
			}
			Map<String, Long> set = new LinkedHashMap<>();
			for (String item : nz(r.param("list")).split(",")) {
				String[] f = item.split(":");
				if (f.length == 3 && videos.containsKey(f[0]) && f[1].equals("1")) {
					set.put(f[0], Long.parseLong(f[2]));
				}
			}
			favs.put(sid, set);
			return json("{\"success\":true}");
		} else if (name.equals("topicwithvideo.json")) {
			JsonArray out = new JsonArray();
			List<Video> unseen = newest();
			unseen.removeAll(videos(Arrays.asList(nz(r.param("scanned")).split(","))));
			for (String c : nz(r.param("cids")).split(",")) {
				Topic t = topics.get(c);
				if (t != null) {
					JsonObject o = topicJson(t, sid, false);
					List<Video> list = inTopic(c, unseen);
					o.add("videos", videoArray(first(list, num(r.param("size"), 3)), "good"));
					out.add(o);
				}
			}
			JsonObject o = new JsonObject();
			o.add("topics", out);
			return json(o);
		} else if (name.equals("vrv.json")) {
			Video v = videos.get(r.param("wid"));
			if (v == null) {
				return null;
			}
			Topic t = topics.get(v.topics.get(0));
			List<Video> list = inTopic(t.cid, newest());
			list.remove(v);
			return json(videosContent(list, r, t, "rel"));
		} else if (name.equals("getNoticeTime.json")) {
			JsonArray hours = new JsonArray();
			for (Integer hour : data.noticeHours) {
				hours.add(String.valueOf(hour));
			}
			return json(datas(hours));
		} else if (name.equals("upref.json")) {
			boolean valid = !sid.isEmpty() && nz(r.param("content")).matches("expire:\\d+\\|mute:(true|false)");
			if (post && valid) {
				settings.put(sid, r.param("content"));
			}
			return Response.text(post && !valid ? 400 : 200, "text/plain", "content=" + settings(sid));
		}
		return null;
	}

	private Response search(Request r, String sid, String cid) {
		String q = nz(r.param("q")).trim().toLowerCase();
		int start = num(r.param("start"), 0);
		if (!q.isEmpty() && start == 0) {
			queries.merge(q, 1, Integer::sum);
		}
		List<Video> hits = new ArrayList<>();
		Set<Topic> found = new LinkedHashSet<>();
		for (Video v : newest()) {
			boolean match = !q.isEmpty() && v.title.toLowerCase().contains(q);
			for (String c : v.topics) {
				match |= !q.isEmpty() && topics.get(c).name.toLowerCase().contains(q);
			}
			if (match) {
				hits.add(v);
				found.addAll(topics(v.topics));
			}
		}
		if (!cid.isEmpty()) {
			hits = inTopic(cid, hits);
		}
		List<Video> page = hits.subList(Math.min(start, hits.size()), Math.min(start + num(r.param("size"), 10), hits.size()));
		JsonObject o = new JsonObject();
		o.add("datas", videoArray(page, "search"));
		o.add("topics", start == 0 ? topicArray(new ArrayList<>(found), sid, false) : new JsonArray());
		o.addProperty("last_pos", (long) start + page.size());
		return json(o);
	}

	private Response mediaFile(String p) {
		String[] f = p.split("/");
		if (p.startsWith("/page/") && videos.containsKey(f[2])) {
			Video v = videos.get(f[2]);
			return Response.text(200, "text/html", "<html><head><title>" + v.title + "</title></head><body><h1>"
					+ v.title + "</h1><video src=\"" + segmentUrls(v.wid, "normal").get(0) + "\"></video></body></html>");
		}
		if (p.startsWith("/preview/") && videos.containsKey(f[2].replace(".mp4", ""))) {
			return new Response(200, "video/mp4", bytes("preview/" + f[2], 10240 + 2048), false);
		}
		if (p.startsWith("/media/") && f.length == 4) {
			String[] seg = f[3].split("\\.");
			Video v = videos.get(seg[0]);
			if (v != null && levels(v).contains(f[2]) && seg.length == 3 && seg[1].matches("\\d+")
					&& Integer.parseInt(seg[1]) < segments(v)) {
				return new Response(200, "video/mp4", segment(v.wid, f[2], Integer.parseInt(seg[1])), false);
			}
		}
		return null;
	}

	private Response feedback(Request r, String h, String name, String sid, boolean post) {
		if (name.equals("send.json") && post) {
			String info = nz(r.param("info")), contact = nz(r.param("contact")), pre = nz(r.param("preInfoIds"));
			if (sid.isEmpty() || info.isEmpty() && contact.isEmpty() && pre.isEmpty() || info.length() > 500
					|| contact.length() > 25) {
				return Response.text(400, "application/json", "{\"success\":1,\"msg\":\"invalid feedback\"}");
			}
			Session s = find(sid, nz(r.param("sessId")));
			if (s == null) {
				s = new Session();
				s.messageId = nextId++;
				s.sessId = "s" + s.messageId;
				s.type = r.param("wid") != null ? 2 : 1;
				s.title = r.param("wid") != null ? nz(r.param("videoTitle")) : "应用反馈";
				s.createTime = now();
				s.message = info;
				s.selectedPresets = presets(pre);
				sessions(sid, true).add(s);
			}
			s.messages.add(fbMessage(info, 1, s.title));
			feedback.add(new LinkedHashMap<>(r.params));
			return json("{\"success\":0}");
		}
		if (name.equals("fetch_new_count.json")) {
			int count = 0;
			for (Session s : sessions(sid, false)) {
				count += s.newCount;
			}
			JsonObject o = new JsonObject();
			o.addProperty("count", count);
			if ("1".equals(r.param("fetchPreset"))) {
				o.add("appPreset", gson.toJsonTree(data.appPreset));
				o.add("videoPreset", gson.toJsonTree(data.videoPreset));
			}
			return json(o);
		}
		if (name.equals("lm.json") && (h.equals("feedback.app-help.example")
				|| h.equals("feedback.media-app.example") && r.param("mobileInfo") != null)) {
			List<Session> list = sessions(sid, false);
			return json(paged(gson.toJsonTree(list)));
		}
		if (name.equals("lm.json")) {
			long ts = num(r.param("timestamp"), 0L);
			List<Message> list = new ArrayList<>();
			for (Message m : messages) {
				if ((m.sid == null || m.sid.equals(sid)) && m.createTime > ts) {
					list.add(m);
				}
			}
			return json(paged(gson.toJsonTree(list)));
		}
		if (name.equals("user_msg.json")) {
			Session s = find(sid, nz(r.param("sessId")));
			if (s != null) {
				s.newCount = 0;
			}
			return json(paged(gson.toJsonTree(s == null ? new ArrayList<>() : s.messages)));
		}
		return null;
	}

	private Response zerom(Request r, String sid) {
		String[] dirs = r.path.split("/");
		String tag = dirs[dirs.length - 2];
		if (!md5(PACKAGE + tag + nz(r.param("ts")) + "waqu-pb-key").equals(r.param("hash")) || sid.isEmpty()) {
			return Response.text(403, "application/json", "{\"error\":\"bad hash\"}");
		}
		Map<String, String> listed = new HashMap<>();
		for (String item : nz(r.param("list")).split(",")) {
			String[] f = item.split(":");
			if (f.length == 2) {
				listed.put(f[0], f[1]);
			}
		}
		zeromLists.put(sid, nz(r.param("list")));
		List<Video> queue = new ArrayList<>();
		for (Video v : newest()) {
			if (v.url.startsWith(MEDIA) && (!listed.containsKey(v.wid) || "0".equals(listed.get(v.wid)))
					&& queue.size() < Math.min(ZEROM_QUEUE, num(r.param("size"), 50))) {
				queue.add(v);
			}
		}
		return json(datas(videoArray(queue, "zerom")));
	}

	private Response resolve(String url) {
		Video v = byUrl(url);
		if (v == null) {
			return Response.text(404, "application/json", "{\"error\":\"unknown url\"}");
		}
		JsonObject fs = new JsonObject();
		for (String level : levels(v)) {
			JsonObject o = new JsonObject();
			o.add("urls", gson.toJsonTree(segmentUrls(v.wid, level)));
			fs.add(level, o);
		}
		JsonObject d = new JsonObject();
		d.add("fs", fs);
		JsonObject o = new JsonObject();
		o.add("data", d);
		return json(o);
	}

	private Response m3u8(Video v) {
		List<String> urls = segmentUrls(v.wid, "normal");
		long each = (v.duration + urls.size() - 1) / urls.size();
		StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:" + each + "\n");
		for (String u : urls) {
			b.append("#EXTINF:").append(each).append(",\n").append(u).append("\n");
		}
		return Response.text(200, "application/vnd.apple.mpegurl", b.append("#EXT-X-ENDLIST\n").toString());
	}

	private Response stat(Request r, String name) {
		String events = nz(r.param("events")), s = nz(r.param("s"));
		if (name.equals("up_ev") && !events.isEmpty()) {
			this.events.addAll(Arrays.asList(events.split("\\|")));
		} else if (name.equals("up_ns") && !s.isEmpty() && r.param("sid") != null) {
			netLogs.add(new LinkedHashMap<>(r.params));
		} else {
			return Response.text(400, "application/json", "{\"success\":false}");
		}
		return json("{\"success\":true}");
	}

	private Response share(Request r, String h) {
		Map<String, String> form = new LinkedHashMap<>(r.params);
		form.put("host", h);
		for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
			form.put(f.getKey(), f.getValue().length + " bytes");
		}
		if (h.equals("graph.qq.com")) {
			shares.add(form);
			return json("{\"errcode\":0,\"ret\":0,\"msg\":\"ok\"}");
		}
		if (nz(r.param("status")).isEmpty()) {
			return Response.text(400, "application/json", "{\"error\":\"content is null\",\"error_code\":10016}");
		}
		shares.add(form);
		JsonObject o = new JsonObject();
		o.addProperty("id", nextId++);
		o.addProperty("text", r.param("status"));
		return json(o);
	}

	private Response helpPage(String p) {
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
		if (p.equals("/help/faq_nnly.html")) {
			for (List<String> qa : data.faq) {
				b.append("<h3>").append(qa.get(0)).append("</h3><p>").append(qa.get(1)).append("</p>");
			}
			return Response.text(200, "text/html", b.append("</body></html>").toString());
		}
		for (Message m : messages) {
			if (p.equals("/msg/" + m.id + ".html")) {
				b.append("<h3>").append(m.title).append("</h3><p>").append(m.content).append("</p>");
				return Response.text(200, "text/html", b.append("</body></html>").toString());
			}
		}
		return null;
	}

	private Response update() {
		JsonObject o = gson.toJsonTree(data.update).getAsJsonObject();
		o.addProperty("url", "http://apphost.example/m/update/general_women-" + data.update.versionName + ".apk");
		return json(o);
	}

	// ---- helpers

	private JsonObject videosContent(List<Video> list, Request r, Topic topic, String ctag) {
		int start = num(r.param("start"), 0);
		List<Video> page = list.subList(Math.min(start, list.size()), Math.min(start + num(r.param("size"), 10), list.size()));
		JsonObject o = datas(videoArray(page, ctag));
		o.add("topic", topic == null ? JsonNull.INSTANCE : topicJson(topic, nz(r.param("sid")), false));
		o.addProperty("last_post", String.valueOf(start + page.size()));
		return o;
	}

	private JsonArray videoArray(List<Video> list, String ctag) {
		JsonArray a = new JsonArray();
		for (Video v : list) {
			JsonObject o = gson.toJsonTree(v).getAsJsonObject();
			o.add("topics", topicArray(topics(v.topics), "", false));
			int favCount = 0;
			for (Map<String, Long> f : favs.values()) {
				favCount += f.containsKey(v.wid) ? 1 : 0;
			}
			long size = 0;
			for (int i = 0; i < segments(v); i++) {
				size += size(v.wid, "normal", i);
			}
			o.addProperty("favCount", favCount);
			o.addProperty("fileSize", size);
			o.addProperty("ctag", ctag);
			a.add(o);
		}
		return a;
	}

	private JsonArray topicArray(List<Topic> list, String sid, boolean children) {
		JsonArray a = new JsonArray();
		for (Topic t : list) {
			a.add(topicJson(t, sid, children));
		}
		return a;
	}

	private JsonObject topicJson(Topic t, String sid, boolean children) {
		JsonObject o = new JsonObject();
		int likers = 0;
		for (Set<String> l : likes.values()) {
			likers += l.contains(t.cid) ? 1 : 0;
		}
		List<Video> list = inTopic(t.cid, newest());
		o.addProperty("cid", t.cid);
		o.addProperty("name", t.name);
		o.addProperty("likeCount", t.likeCount + likers);
		o.addProperty("videoCount", list.size());
		o.addProperty("lastUpdate", list.isEmpty() ? 0 : Long.parseLong(list.get(0).createTime));
		o.addProperty("liked", liked(sid).contains(t.cid));
		if (children && t.children != null) {
			o.add("children", topicArray(t.children, sid, true));
		}
		return o;
	}

	/** Leaf topics by the views of their videos; the sid's liked ones first, or left out. */
	private List<Topic> recommended(String sid, boolean showLiked) {
		final Map<Topic, Integer> views = new HashMap<>();
		List<Topic> leaves = new ArrayList<>();
		for (Topic t : topics.values()) {
			if (t.children == null) {
				int n = 0;
				for (Video v : inTopic(t.cid, newest())) {
					n += v.watchCount;
				}
				views.put(t, n);
				leaves.add(t);
			}
		}
		leaves.sort((a, b) -> views.get(b) - views.get(a));
		List<Topic> out = showLiked ? topics(liked(sid)) : new ArrayList<>();
		for (Topic t : leaves) {
			if (!liked(sid).contains(t.cid)) {
				out.add(t);
			}
		}
		return out;
	}

	private List<Video> newest() {
		List<Video> list = new ArrayList<>(data.videos);
		list.sort((a, b) -> b.createTime.compareTo(a.createTime));
		return list;
	}

	private List<Video> inTopic(String cid, List<Video> from) {
		List<Video> out = new ArrayList<>();
		for (Video v : from) {
			for (String c : v.topics) {
				Topic t = topics.get(c);
				if (c.equals(cid) || t.parent != null && t.parent.cid.equals(cid)) {
					out.add(v);
					break;
				}
			}
		}
		return out;
	}

	private List<Video> videos(Iterable<String> wids) {
		return pick(videos, wids);
	}

	private List<Topic> topics(Iterable<String> cids) {
		return pick(topics, cids);
	}

	private static <T> List<T> pick(Map<String, T> from, Iterable<String> keys) {
		List<T> out = new ArrayList<>();
		for (String k : keys) {
			if (from.containsKey(k)) {
				out.add(from.get(k));
			}
		}
		return out;
	}

	private Video byUrl(String url) {
		for (Video v : data.videos) {
			if (v.url.equals(url)) {
				return v;
			}
		}
		return null;
	}

	private static int segments(Video v) {
		return v.duration > 300 ? 2 : 1;
	}

	private static List<String> levels(Video v) {
		String[] wh = v.videoSize.split("\\*");
		int side = Math.min(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
		return Arrays.asList(LEVELS).subList(0, side >= 720 ? 3 : side >= 480 ? 2 : 1);
	}

	private int iid(Video v) {
		return 20000000 + data.videos.indexOf(v);
	}

	private String presets(String ids) {
		List<String> labels = new ArrayList<>();
		for (String id : ids.split(",")) {
			for (List<Map<String, String>> presets : Arrays.asList(data.appPreset, data.videoPreset)) {
				for (Map<String, String> p : presets) {
					if (p.containsKey(id)) {
						labels.add(p.get(id));
					}
				}
			}
		}
		return String.join(",", labels);
	}

	private static <T> List<T> first(List<T> list, int n) {
		return list.subList(0, Math.max(0, Math.min(n, list.size())));
	}

	private Set<String> liked(String sid) {
		return likes.computeIfAbsent(sid, k -> new LinkedHashSet<>());
	}

	private Map<String, Long> favs(String sid) {
		return favs.getOrDefault(sid, new LinkedHashMap<>());
	}

	private List<Session> sessions(String sid, boolean create) {
		return create ? sessions.computeIfAbsent(sid, k -> new ArrayList<>())
				: sessions.getOrDefault(sid, new ArrayList<>());
	}

	private Session find(String sid, String sessId) {
		for (Session s : sessions(sid, false)) {
			if (s.sessId.equals(sessId)) {
				return s;
			}
		}
		return null;
	}

	private FbMessage fbMessage(String text, int owner, String title) {
		FbMessage m = new FbMessage();
		m.message = text;
		m.owner = owner;
		m.title = title;
		m.createTime = now();
		return m;
	}

	private Message add(Message m) {
		m.id = nextId++;
		m.createTime = m.createTime > 0 ? m.createTime : now();
		m.url = m.type == 1 ? "" : "http://www.app-help.example/msg/" + m.id + ".html";
		messages.add(m);
		return m;
	}

	private long now() {
		lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
		return lastTime;
	}

	private JsonObject datas(JsonElement list) {
		JsonObject o = new JsonObject();
		o.add("datas", list);
		return o;
	}

	private JsonObject paged(JsonElement list) {
		JsonObject o = datas(list);
		o.addProperty("currentPage", 1);
		o.addProperty("totalPage", 1);
		o.addProperty("hasMore", 0);
		return o;
	}

	private Response json(Object o) {
		return Response.text(200, "application/json", o instanceof String ? (String) o : gson.toJson((JsonElement) o));
	}

	private static byte[] bytes(String seed, int length) {
		byte[] b = new byte[length];
		new Random(seed.hashCode()).nextBytes(b);
		return b;
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return dflt;
		}
	}

	private static long num(String s, long dflt) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return dflt;
		}
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
