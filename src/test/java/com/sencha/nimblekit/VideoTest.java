/*
 * Checks the video player driven through NKAction: NKVideoPlayerPlay starts NKVideoActivity for a
 * result with request code 0 and passes the source in extras. That activity runs full screen over
 * a SurfaceView and finishes when the media ends, while NKVideoPlayerStop closes it through
 * finishActivity on the main activity. ShadowSubActivities records that call, and play() turns
 * each pending request into a running video activity.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.example.app.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 11: the video player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoTest.ShadowSubActivities.class)
public class VideoTest {

	/** Robolectric's Activity, remembering the request that finishActivity closes. */
	@Implements(Activity.class)
	public static class ShadowSubActivities extends ShadowActivity {
		/**
		 * Stays -1 until finishActivity is called, so the second test can show that Stop with
		 * nothing playing calls nothing.
		 */
		int finishedRequest = -1;

		@Implementation
		protected void finishActivity(int requestCode) {
			finishedRequest = requestCode;
		}
	}

	private static NKVideoActivity play(MainActivity a) {
		// Takes the pending request off the queue, unlike the peek calls in the tests, so any
		// peeks must come before play.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(NKVideoActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(NKVideoActivity.class, started.intent).setup().get();
	}

	@Test
	public void videoPlaysFullScreenAndClosesAtItsEndOrOnStop() throws Exception {
		// Every source reports a 1000 ms duration and no preparation delay, and the timing checks
		// below are built on that.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		MainActivity a = App.start();
		NKAction nk = App.nkaction(App.page(a));

		nk.NKVideoPlayerOpenURL("https://example.org/v.mp4");
		nk.NKVideoPlayerPlay();
		assertEquals(0, shadowOf(a).peekNextStartedActivityForResult().requestCode);
		assertEquals(5, shadowOf(a).peekNextStartedActivityForResult().intent.getIntExtra("media", 0));
		NKVideoActivity video = play(a);
		assertTrue((video.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0) instanceof SurfaceView);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertFalse(video.isFinishing());
		// 500 ms and then another 600 ms puts the clock past the 1000 ms end, so the activity is
		// finishing only after the second idle.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertTrue(video.isFinishing());

		nk.NKVideoPlayerOpenFileName("beep.wav");
		nk.NKVideoPlayerPlay();
		assertEquals("beep.wav", shadowOf(a).peekNextStartedActivityForResult().intent.getStringExtra("media_path"));
		video = play(a);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertFalse(video.isFinishing());
		nk.NKVideoPlayerStop();
		// Stop closes the sub-activity by its request code 0 rather than finishing it directly.
		assertEquals(0, ((ShadowSubActivities) Shadow.extract(a)).finishedRequest);
	}

	@Test
	public void aVideoThatCannotOpenClosesAtOnce() throws Exception {
		MainActivity a = App.start();
		NKAction nk = App.nkaction(App.page(a));

		nk.NKVideoPlayerStop();
		assertEquals(-1, ((ShadowSubActivities) Shadow.extract(a)).finishedRequest);
		nk.NKVideoPlayerOpenFileName("missing.mp4");
		nk.NKVideoPlayerPlay();
		// A file that cannot be opened leaves the new video activity already finishing when setup
		// returns.
		assertTrue(play(a).isFinishing());
	}
}
