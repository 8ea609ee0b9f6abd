/*
 * Checks, against a fresh local stub server used as a proxy, that topic likes, two settings and
 * favourites round-trip for this device. The device MAC serves as sid, the key the server stores
 * everything under. The local waitFor runs the main looper between polls, since the code under
 * test hands its results to the main thread. Each test starts its own server and stops it
 * afterwards.
 */
package com.belvilor.android.general_women.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvilor.android.framework.Application;
import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.TopicDao;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.content.VideosContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.Callable;

import stubs.server.MediaServer;

/** The per-device state the components keep on the server: topic likes, settings, favourites. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerSyncTest {

	private MediaServer server;
	private String sid;

	@Before
	public void startServer() {
		// useAsProxy sends the app's requests to this stub server.
		server = MediaServer.start().useAsProxy();
		sid = DeviceUtil.getMacAddress();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Polls up to 500 times, idling the main looper and sleeping 20 ms each round (about 10 s plus
	 * looper work), then checks once more so a timeout fails with "timed out".
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", done.call());
	}

	@Test
	public void aConfirmedLikeIsStoredForTheDeviceAndCached() throws Exception {
		TopicLike.doLike("yoga", false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TopicLike.topicIsLiked("yoga");
			}
		});
		// The server holds exactly one liked topic for this sid.
		assertEquals(Arrays.asList("yoga"), server.api().likedTopics(sid));

		// a confirmed unlike leaves the cache while another like stays
		TopicLike.doLike("love", false);
		waitFor(() -> TopicLike.topicIsLiked("love"));
		// The unlike is made only after "love" is cached, so the check below shows it removed just
		// "yoga".
		TopicLike.doUnlike("yoga", false);
		waitFor(() -> !TopicLike.topicIsLiked("yoga"));
		assertTrue(TopicLike.topicIsLiked("love"));
	}

	@Test
	public void settingsSavedRemotelyComeBackOnFetch() throws Exception {
		PrefsUtil.saveLongPrefs("flag_offline_expire", 604800000L);
		PrefsUtil.saveBooleanPrefs("flag_pre_view_mute", false);
		// 604800000 ms is seven days; the server stores the pair as "expire:604800000|mute:false".
		SettingsSync.saveSettingsToRemote();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.api().settings(sid).equals("expire:604800000|mute:false");
			}
		});
		// Local values are changed to one day and true, so the fetch must bring back the remote
		// ones.
		PrefsUtil.saveLongPrefs("flag_offline_expire", 86400000L);
		PrefsUtil.saveBooleanPrefs("flag_pre_view_mute", true);
		SettingsSync.fetchSettingsFromRemote();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return PrefsUtil.getLongPrefs("flag_offline_expire", 0) == 604800000L;
			}
		});
		// Only the expiry is waited for; the mute check assumes both settings are applied
		// together.
		assertFalse(PrefsUtil.getBooleanPrefs("flag_pre_view_mute", true));
	}

	@Test
	public void aFavouriteIsSyncedAndRestoredWithItsTopics() throws Exception {
		ParamBuilder pb = new ParamBuilder().append("sid", sid).append("size", 5);
		String json = ServiceManager.getNetworkService().getSync(WaquAPI.parseGetUrl(pb.getParamList(), WaquAPI.PREVIOUS_VIDEOS));
		// The first video of the fetched list is the one favourited.
		final Video video = JsonUtil.fromJson(json, VideosContent.class).datas.get(0);
		Favoriter.favorite(Application.getInstance(), video, null, "pfav", "", false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.api().favourites(sid).equals(Arrays.asList(video.wid));
			}
		});

		// Empties the local favourites and topics so the restore must come from the server.
		FavVideoDao.getInstance().deleteAll(FavVideo.class);
		TopicDao.getInstance().deleteAll(com.belvilor.android.framework.store.model.Topic.class);
		Favoriter.favoriteVideosToDb();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", video.wid) != null;
			}
		});
		// The restored topic row for the video has the same cid as the video's first topic.
		assertEquals(video.getTopics().get(0).cid, TopicDao.getInstance().getTopicsByVideoId(video.wid).get(0).cid);
	}
}
