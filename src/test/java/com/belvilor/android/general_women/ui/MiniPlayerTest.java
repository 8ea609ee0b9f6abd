/*
 * Exercises the player page's small-window mode. The first test drags the video header down until
 * SlipVideoLayout shrinks, taps the small window, and checks that the playback position travels in
 * the new PlayActivity intent and is resumed within three seconds, on mobile data so each page
 * first shows a confirmation. The second scrolls the page, checks that a first-time tip is
 * appended to the content view and removed on click, and that the saved preference keeps it off a
 * later page. Touches and time come from PlayKit's drag, frames and idle.
 */
package com.belvilor.android.general_women.ui;

import static com.belvilor.android.general_women.ui.PlayKit.drag;
import static com.belvilor.android.general_women.ui.PlayKit.frames;
import static com.belvilor.android.general_women.ui.PlayKit.idle;
import static com.belvilor.android.general_women.ui.PlayKit.videoView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belvilor.android.framework.store.model.Video;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.TestSupport;
import com.belvilor.android.general_women.ui.extendviews.SlipVideoLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** J12: the player goes to a small window over its page and back to a full page at the same place. */
@RunWith(RobolectricTestRunner.class)
public class MiniPlayerTest {

	@Before
	public void setUp() {
		TestSupport.server();
		TestSupport.hostMedia();
		// network(true) keeps pages from asking about mobile data; the first test turns it off
		// itself.
		TestSupport.network(true);
	}

	@Test
	public void draggedToTheSmallWindowAndTappedBackItGoesOnWhereItWas() {
		// on mobile data each page asks first; the position must outlast that
		TestSupport.network(false);
		List<Video> makeup = PlayKit.topic("makeup");
		final PlayActivity play = PlayKit.open(makeup, 0, 0);
		confirmMobileData();
		PlayKit.await(() -> videoView(play).isPlaying());
		// Fifteen seconds of playback give a position well above zero, so a restart from 0 would
		// fail the resume check.
		idle(15000);

		SlipVideoLayout slip = (SlipVideoLayout) play.findViewById(R.id.v_slip_video_layout);
		View header = play.findViewById(R.id.v_video_header);
		// Starts at the header's centre and moves down by the layout's whole height, far enough to
		// reach the small state.
		drag(slip, header.getWidth() / 2f, header.getHeight() / 2f, 0, slip.getHeight());
		// Lets the settling scroll after the drag run to its end before the state is read.
		frames(slip, 1000);
		assertTrue(slip.isSmallStatus());
		// Header narrower than the layout and its bottom below the middle: the window sits small
		// in the lower half.
		assertTrue(header.getWidth() < slip.getWidth() && header.getBottom() > slip.getHeight() / 2);
		assertTrue(videoView(play).isPlaying());

		long position = videoView(play).getCurrentPosition();
		// Aimed at the header's bounds after shrinking, which are the small window's position.
		tap(slip, header.getLeft() + header.getWidth() / 2f, header.getTop() + header.getHeight() / 2f);
		ShadowActivity.IntentForResult again = shadowOf(play).getNextStartedActivityForResult();
		assertEquals(100, again.requestCode);
		assertEquals("ppls", again.intent.getStringExtra("extra_refer"));
		// The position read just before the tap must arrive unchanged; 0 is returned when the
		// extra is absent.
		assertEquals(position, again.intent.getLongExtra("extra_video_p_p", 0));
		assertTrue(play.isFinishing());

		// Built from the captured intent, as the list screen would start it.
		final PlayActivity full = Robolectric.buildActivity(PlayActivity.class, again.intent).setup().get();
		idle(1000);
		confirmMobileData();
		PlayKit.await(() -> videoView(full).isPlaying());
		idle(300);
		long resumed = videoView(full).getCurrentPosition();
		// Playback may move on while the new page prepares, so up to 3000 ms past the carried
		// position is allowed.
		assertTrue(resumed + " from " + position, resumed >= position && resumed < position + 3000);
		// The resolver must be asked again for the same video, not another one from the list.
		assertEquals(makeup.get(0).wid, TestSupport.server().lastRequest("vrv.json").param("wid"));
	}

	@Test
	public void scrollingThePageShrinksThePlayerWithATipTheFirstTime() {
		// Clearing the flag makes this scroll count as the first, when the tip is shown.
		PrefsUtil.saveBooleanPrefs("flag_slipvideo_tip", false);
		final PlayActivity play = PlayKit.open(PlayKit.topic("makeup"), 0, 0);
		PlayKit.await(() -> videoView(play).isPlaying());
		ViewGroup content = (ViewGroup) play.findViewById(android.R.id.content);
		// Count before scrolling; the tip appears as one extra child at index layers.
		int layers = content.getChildCount();
		scrollPage(play);
		SlipVideoLayout slip = (SlipVideoLayout) play.findViewById(R.id.v_slip_video_layout);
		assertTrue(slip.isSmallStatus());
		assertEquals(layers + 1, content.getChildCount());
		View tip = content.getChildAt(layers);
		assertTrue(tip.isShown());
		tip.performClick();
		assertEquals(layers, content.getChildCount());
		// The click stores the flag as true, which is why the next page shows no tip.
		assertTrue(PrefsUtil.getBooleanPrefs("flag_slipvideo_tip", false));

		final PlayActivity next = PlayKit.open(PlayKit.topic("yoga"), 0, 0);
		PlayKit.await(() -> videoView(next).isPlaying());
		scrollPage(next);
		assertTrue(((SlipVideoLayout) next.findViewById(R.id.v_slip_video_layout)).isSmallStatus());
		assertEquals(layers, ((ViewGroup) next.findViewById(android.R.id.content)).getChildCount());
	}

	private static void confirmMobileData() {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// The negative button chooses to stream; idle(0) runs what it posted.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
	}

	/** A finger moves the page up from its related-videos title (below the video). */
	private static void scrollPage(PlayActivity play) {
		// Window coordinates are needed because the drag goes to the decor view rather than to the
		// title.
		int[] at = new int[2];
		View title = play.findViewById(R.id.tv_list_title);
		title.getLocationInWindow(at);
		View window = play.getWindow().getDecorView();
		// Moves 100 px up from the title's centre.
		drag(window, at[0] + title.getWidth() / 2f, at[1] + title.getHeight() / 2f, 0, -100);
		frames(play.findViewById(R.id.v_slip_video_layout), 1000);
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Up 50 ms after down at the same point, so it reads as a tap rather than a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
