/*
 * Runs PlayActivity against the MediaServer and Robolectric's ShadowMediaPlayer, reading what the
 * player was given through PlayKit.source. The tests cover opening from home-screen cards and the
 * result sent back, stored segment files played without the resolver, the mobile-data choice
 * between streaming and offline, the connecting dialog after a slow start, retry after a resolver
 * failure, hosts that play a playlist with no resolution choice, and resolution switching with its
 * fallback, volume keys and the screen lock. setUp empties the history, favourite and offline
 * tables so each test's database checks see only its own rows. Playback time moves only through
 * PlayKit.idle and await, which drive the main looper.
 */
package com.belvilor.android.general_women.ui;

import static com.belvilor.android.general_women.ui.PlayKit.idle;
import static com.belvilor.android.general_women.ui.PlayKit.source;
import static com.belvilor.android.general_women.ui.PlayKit.videoView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.FavVideoDao;
import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.store.dao.OfflineVideoDao;
import com.belvilor.android.framework.store.model.FavVideo;
import com.belvilor.android.framework.store.model.HisVideo;
import com.belvilor.android.framework.store.model.OfflineVideo;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import stubs.server.MediaServer;

/** J10: a video plays full-screen from a list, through URL resolution or from its stored segments. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

	private MediaServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
		TestSupport.hostMedia();
		TestSupport.network(true);
		HisVideoDao.getInstance().deleteAll(HisVideo.class);
		FavVideoDao.getInstance().deleteAll(FavVideo.class);
		OfflineVideoDao.getInstance().deleteAll(OfflineVideo.class);
	}

	@Test
	public void cardsOfTheRecommendTabPlayAndReportBack() {
		// Marks the app as used before, so the home screen skips its first-start path and shows
		// the recommend list.
		PrefsUtil.saveBooleanPrefs("flag_first_use", false);
		// The display is given to ScreenUtil before the activity is built, as PlayKit.open also
		// does.
		ScreenUtil.setDisplay(RuntimeEnvironment.getApplication());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.video_list);
		// At least two cards are needed because the loop below opens the first two.
		PlayKit.await(() -> list.getChildCount() > 1);

		for (int card = 0; card < 2; card++) {
			// Adapter item and child view share an index here because the list has not scrolled,
			// so child 0 is item 0.
			Video video = (Video) list.getAdapter().getItem(card);
			list.getChildAt(card).findViewById(R.id.tv_play_video).performClick();
			ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
			// 100 is the request code PlayKit.open also relies on for the list screen's start.
			assertEquals(100, started.requestCode);
			final PlayActivity play = Robolectric.buildActivity(PlayActivity.class, started.intent).setup().get();
			PlayKit.await(() -> videoView(play).isPlaying());

			// the page URL went through the resolver; its first segment plays, the title shows
			assertEquals(video.url, server.lastRequest("/v/").param("u"));
			// The first normal-quality segment is the source, so playback starts at segment 0.
			assertEquals(server.api().segmentUrls(video.wid, "normal").get(0), source(play));
			assertEquals(video.title, ((TextView) play.findViewById(R.id.mediacontroller_file_name)).getText().toString());
			// A history row exists once playback starts, before the page is left.
			assertNotNull(HisVideoDao.getInstance().getForEq(HisVideo.class, "wid", video.wid));

			// from the action row the first is favourited, which the list screen learns of, and
			// the second gets feedback, which changes nothing there
			View actions = play.findViewById(R.id.vda_action_bar);
			if (card == 0) {
				actions.findViewById(R.id.iv_fav_download).performClick();
				assertNotNull(FavVideoDao.getInstance().getForEq(FavVideo.class, "wid", video.wid));
			} else {
				actions.findViewById(R.id.iv_feedback).performClick();
				assertEquals(FeedbackCenterActivity.class.getName(),
						shadowOf(play).getNextStartedActivity().getComponent().getClassName());
			}
			// Back finishes the page with RESULT_OK and a result intent the home screen reads.
			play.onBackPressed();
			assertTrue(play.isFinishing());
			Intent result = shadowOf(play).getResultIntent();
			assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
			// true only after the favourite click; feedback leaves it false.
			assertEquals(card == 0, result.getBooleanExtra("extra_play_page_action", false));
			// With a default of true this fails if the extra is absent, so it must be present and
			// false.
			assertFalse(result.getBooleanExtra("extra_play_offline", true));
			// Handing the result back lets the second round start from the home screen's updated
			// state.
			shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
		}
	}

	@Test
	public void aStoredVideoPlaysItsSegmentFilesWithoutAsking() throws IOException {
		// Mobile data, yet a stored video must start with no dialog, as the assertNull below
		// checks.
		TestSupport.network(false);
		List<Video> food = PlayKit.topic("food");
		Video video = food.get(0);
		// Each segment is written as the downloads directory plus wid, a dot and its index, the
		// names the player is expected to open.
		for (int i = 0; i < server.api().segmentUrls(video.wid, "normal").size(); i++) {
			Files.write(new File(FileHelper.getRealDownloadsDir() + video.wid + "." + i).toPath(),
					server.api().segment(video.wid, "normal", i));
		}
		// Request count before opening, so only this page's requests are searched for /v/.
		int before = server.requests().size();
		final PlayActivity play = PlayKit.open(food, 0, 0);
		PlayKit.await(() -> videoView(play).isPlaying());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(FileHelper.getRealDownloadsDir() + video.wid + ".0", source(play));
		for (MediaServer.Request r : server.requests().subList(before, server.requests().size())) {
			assertFalse(r.toString(), r.path.equals("/v/"));
		}
		// the second segment follows the first as one video; the longest watch of a stored video
		// is kept (in s) for the traffic saved
		idle(61000);
		assertEquals(FileHelper.getRealDownloadsDir() + video.wid + ".1", source(play));
		long watched = videoView(play).getCurrentPosition();
		assertTrue(watched > 60000);
		play.onBackPressed();
		// Kept in whole seconds by integer division: 61234 ms watched is stored as 61.
		assertEquals(watched / 1000, HisVideoDao.getInstance().getForEq(HisVideo.class, "wid", video.wid).maxWatchDuration);
		// localWatch is 1 after a watch of stored files.
		assertEquals(1, HisVideoDao.getInstance().getForEq(HisVideo.class, "wid", video.wid).localWatch);
	}

	@Test
	public void onMobileDataTheUserChoosesToStreamOrToOffline() {
		TestSupport.network(false);
		List<Video> food = PlayKit.topic("food");
		PlayActivity play = PlayKit.open(food, 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前是2g/3g/4g网络，播放会花费流量！", shadowOf(ask).getMessage().toString());
		// Nothing has a source until the user answers.
		assertNull(source(play));
		// The negative button streams.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		final PlayActivity streaming = play;
		PlayKit.await(() -> videoView(streaming).isPlaying());

		// Opening the next video asks again, since each page asks.
		play = PlayKit.open(food, 1, 0);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("离线", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The positive button, labelled offline, stores an offline row for the video and finishes
		// the page with extra_play_offline true.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertNotNull(OfflineVideoDao.getInstance().getForEq(OfflineVideo.class, "wid", food.get(1).wid));
		assertTrue(play.isFinishing());
		assertTrue(shadowOf(play).getResultIntent().getBooleanExtra("extra_play_offline", false));
	}

	@Test
	public void aSlowStartShowsTheConnectingDialogAfterSixSeconds() {
		// Every source reports 60000 ms of duration and a 9000 ms preparation delay, so no
		// playback can begin before the 6-second mark.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 9000));
		long start = SystemClock.uptimeMillis();
		final PlayActivity play = PlayKit.open(PlayKit.topic("food"), 0, 0);
		// Advances to 5.9 s after the moment before opening, so time already spent in open is not
		// counted twice.
		idle(start + 5900 - SystemClock.uptimeMillis());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// 200 ms more passes 6 s, and the dialog must now be showing.
		idle(200);
		AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(connecting.isShowing());
		assertEquals("正在连接视频中...", shadowOf(connecting).getMessage().toString());
		// After the positive button the player still gets its source and goes on to play, with the
		// dialog gone.
		connecting.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PlayKit.await(() -> source(play) != null);
		// 10 s more is past the 9 s preparation delay.
		idle(10000);
		assertTrue(videoView(play).isPlaying());
		assertFalse(connecting.isShowing());
	}

	@Test
	public void aResolverFailureOffersToPlayAgain() {
		// Every /v/ request fails, so resolution fails and no source is set.
		server.failPath("/v/");
		final PlayActivity play = PlayKit.open(PlayKit.topic("food"), 0, 0);
		PlayKit.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("抱歉，无法播放该视频", shadowOf(error).getMessage().toString());
		assertNull(source(play));
		// Failures are cleared before the retry so the second resolution succeeds.
		server.clearFailures();
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PlayKit.await(() -> videoView(play).isPlaying());
	}

	@Test
	public void youkuAndTudouPlayTheirPlaylistWithoutAResolutionChoice() {
		List<Video> skin = PlayKit.topic("skincare");
		// Chosen by wid; the source must be a Youku m3u8 playlist URL carrying this video's vid.
		final PlayActivity youku = PlayKit.open(skin, PlayKit.indexOf(skin, "skin0002"), 0);
		PlayKit.await(() -> videoView(youku).isPlaying());
		assertTrue(source(youku), source(youku).startsWith("http://pl.youku.com/playlist/m3u8?"));
		assertTrue(source(youku), source(youku).contains("&vid=XNTk2MjA4NDEy&"));
		// Full-screen is entered and the controller shown so the resolution label would be visible
		// if this host offered a choice.
		youku.findViewById(R.id.mediacontroller_to_screen).performClick();
		((io.vov.vitamio.widget.MediaController) youku.findViewById(R.id.video_controller)).show();
		assertEquals(View.GONE, youku.findViewById(R.id.tv_video_resolu).getVisibility());

		List<Video> yoga = PlayKit.topic("yoga");
		final PlayActivity tudou = PlayKit.open(yoga, PlayKit.indexOf(yoga, "yoga0003"), 0);
		PlayKit.await(() -> videoView(tudou).isPlaying());
		// The Tudou page is fetched from the MediaServer; its host and path must rebuild the
		// video's URL.
		MediaServer.Request page = server.lastRequest("/Qx7PbA2uVnE/");
		assertEquals(server.api().url("yoga0003"), "http://" + page.host + page.path);
		assertTrue(source(tudou), source(tudou).startsWith("http://vr.tudou.com/v2proxy/v2?it="));
		assertEquals(View.GONE, tudou.findViewById(R.id.tv_video_resolu).getVisibility());
	}

	@Test
	public void resolutionSwitchSeeksBackFallsBackAndLockHoldsTheScreen() {
		// the super definition of this video does not open on the host
		for (String url : server.api().segmentUrls("yoga0001", "hd2")) {
			ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
					new IOException("unsupported"));
		}
		List<Video> yoga = PlayKit.topic("yoga");
		final PlayActivity play = PlayKit.open(yoga, PlayKit.indexOf(yoga, "yoga0001"), 0);
		PlayKit.await(() -> videoView(play).isPlaying());
		// 20 s of playback, so a position of at least 20000 ms after each switch shows it seeks
		// back rather than restarting.
		idle(20000);
		play.findViewById(R.id.mediacontroller_to_screen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
		// in landscape one press of a volume key, its down and up events, is one step
		AudioManager audio = (AudioManager) play.getSystemService(Context.AUDIO_SERVICE);
		// Read before the key so one press can be checked as exactly one step up.
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		View controller = play.findViewById(R.id.play_controller);
		controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		TextView resolu = (TextView) play.findViewById(R.id.tv_video_resolu);
		// Playback begins in normal definition.
		assertEquals("标清", resolu.getText().toString());

		resolu.performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tv_hd_level).performClick();
		// Waits for an hd1 source that is also playing, since loading the new segments takes
		// looper time.
		PlayKit.await(() -> videoView(play).isPlaying() && source(play).contains("/hd1/"));
		assertEquals("高清", resolu.getText().toString());
		assertTrue(videoView(play).getCurrentPosition() >= 20000);

		resolu.performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.tv_qhd_level).performClick();
		// The hd2 open fails, a toast says so, and hd1 plays again from the old position.
		PlayKit.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("没有超清的视频，即将播放高清", ShadowToast.getTextOfLatestToast());
		PlayKit.await(() -> videoView(play).isPlaying() && source(play).contains("/hd1/"));
		assertTrue(videoView(play).getCurrentPosition() >= 20000);

		// locked, back neither leaves landscape nor the page
		play.findViewById(R.id.tv_video_lock).performClick();
		// Locking requests sensor landscape, and back then neither finishes the page nor changes
		// orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, play.getRequestedOrientation());
		play.onBackPressed();
		assertFalse(play.isFinishing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, play.getRequestedOrientation());
		// Unlocked, back returns to portrait but still keeps the page open.
		play.findViewById(R.id.tv_video_lock).performClick();
		play.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, play.getRequestedOrientation());
		assertFalse(play.isFinishing());
	}
}
