package com.belvilor.android.general_women.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belvilor.android.framework.ServiceManager;
import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.DeviceUtil;
import com.belvilor.android.framework.utils.JsonUtil;
import com.belvilor.android.framework.utils.ScreenUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.config.ParamBuilder;
import com.belvilor.android.general_women.config.WaquAPI;
import com.belvilor.android.general_women.content.VideosContent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import io.vov.vitamio.widget.VideoView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the player tests share: a topic's videos, the player page, its source. */
final class PlayKit {

	private PlayKit() {
	}

	/** The first page of a topic's videos, as its topic page asks for them. */
	static ArrayList<Video> topic(String cid) {
		ParamBuilder pb = new ParamBuilder();
		// The parameters match the topic page's (sid, size 10), so the list equals what that page
		// shows.
		pb.append("sid", DeviceUtil.getMacAddress());
		pb.append("size", 10);
		String url = WaquAPI.parseGetUrl(pb.getParamList(), String.format(WaquAPI.TOPIC_VIDEOS, cid));
		// This is a synchronous fetch from the stub server on the test thread.
		return new ArrayList<Video>(JsonUtil.fromJson(ServiceManager.getNetworkService().getSync(url),
				VideosContent.class).datas);
	}

	static int indexOf(List<Video> videos, String wid) {
		for (int i = 0; i < videos.size(); i++) {
			if (videos.get(i).wid.equals(wid)) {
				return i;
			}
		}
		// A missing wid fails the test with its name, rather than returning -1.
		throw new AssertionError(wid + " not in the list");
	}

	/** The player page as a list screen opens it (PlayActivity.invoke, request 100). */
	static PlayActivity open(List<Video> videos, int index, long seekPos) {
		ScreenUtil.setDisplay(RuntimeEnvironment.getApplication());
		// A bare Activity starts the player, so its started intent can be read back.
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		PlayActivity.invoke(list, videos, index, "ptr", "", seekPos);
		return Robolectric.buildActivity(PlayActivity.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
	}

	static VideoView videoView(Activity play) {
		return (VideoView) play.findViewById(R.id.video_view);
	}

	/** What the host's player was given to play; null when none is open. */
	static String source(Activity play) {
		try {
			// Both fields are read through reflection, from VideoView's mMediaPlayer and from
			// DataSource's dataSource.
			Field player = VideoView.class.getDeclaredField("mMediaPlayer");
			player.setAccessible(true);
			android.media.MediaPlayer mp = (android.media.MediaPlayer) player.get(videoView(play));
			Field source = DataSource.class.getDeclaredField("dataSource");
			source.setAccessible(true);
			// mp is null until a source has been opened, which gives the null documented above.
			return mp == null ? null : (String) source.get(shadowOf(mp).getDataSource());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** TestSupport.waitFor, letting 20 ms pass each round: the host's players take time to prepare. */
	static void await(Callable<Boolean> condition) {
		TestSupport.waitFor(() -> {
			// Preparation advances only as main-looper time passes. A check without idling could
			// wait forever.
			idle(20);
			return condition.call();
		});
	}

	/** Lets the given time pass on the main looper (and so for the host's players). */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The display's frames for a while: views that animate by scrolling (ViewDragHelper) settle. */
	static void frames(View v, long ms) {
		// 16 ms steps are about one frame at 60 Hz; 1000 ms gives 63 computeScroll calls (t = 0 to
		// 992).
		for (long t = 0; t < ms; t += 16) {
			v.computeScroll();
			idle(16);
		}
	}

	/** A finger on the view: down at (x, y), moved in steps by (dx, dy), then lifted. */
	static void drag(View v, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// There are ten moves 20 ms apart, then the lift at 220 ms. For example, a dy of 100 moves
		// 10 px per step.
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}
}
