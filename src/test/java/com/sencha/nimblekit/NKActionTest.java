/*
 * Calls each nkaction command from a page of a freshly started app and checks its effect through
 * Robolectric shadows: dialogs, logs, IDs, vibration, device facts, settings, audio players,
 * intents, reloads, host lookups and network states.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.webkit.WebView;

import com.example.app.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** Jobs 3 to 10: what a page asks of nkaction. */
@RunWith(RobolectricTestRunner.class)
public class NKActionTest {

	@Test
	public void alertShowsTitleMessageAndOk() throws Exception {
		App.nkaction(App.page(App.start())).NKAlert("Title", "Message");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Message", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void logVersionAndIds() throws Exception {
		MainActivity a = App.start();
		NKAction nk = App.nkaction(App.page(a));

		nk.NKLog("hello");
		// Log output is checked through ShadowLog under the exact tag the library uses.
		assertEquals("hello", ShadowLog.getLogsForTag("DEBUG: ").get(0).msg);
		assertEquals("1.0b", nk.NKGetLibraryVersion());
		// the counter is shared by all pages
		assertEquals(0, nk.NKGetNextFreeID());
		assertEquals(1, new NKAction("second.html").NKGetNextFreeID());
		assertEquals(2, nk.NKGetNextFreeID());
		// NKNextFreeID gives strings that differ from call to call, unlike the counted ints.
		assertNotEquals(nk.NKNextFreeID(), nk.NKNextFreeID());
	}

	@Test
	public void deviceFacts() throws Exception {
		MainActivity a = App.start();
		NKAction nk = App.nkaction(App.page(a));

		nk.NKAppVibrate();
		assertEquals(300, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(Build.VERSION.RELEASE, nk.NKAppGetOSVerion());
		assertEquals(Build.MODEL, nk.NKGetDeviceType());
		// The identifier comes from the secure ANDROID_ID setting, so writing it first fixes the
		// expected value.
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "id-7");
		assertEquals("id-7", nk.NKGetUniqueIdentifier());
	}

	@Test
	public void settingsAreReadBackAndNullWhenNeverSet() throws Exception {
		NKAction nk = App.nkaction(App.page(App.start()));

		nk.NKSettingsSetValueForKey("blue", "colour");
		assertEquals("blue", nk.NKSettingsGetValueForKey("colour"));
		// A key that was never written reads back as null, not as an empty string.
		assertNull(nk.NKSettingsGetValueForKey("size"));
	}

	@Test
	public void audioPlayerPlaysAndCallsBackWhenDone() throws Exception {
		// Every source reports 2500 ms, so the duration reads 2.5 seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
		// Asset descriptors are told apart only by their offset, so the expected source is rebuilt
		// from the asset's own start.
		DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
		MainActivity a = App.start();
		WebView page = App.page(a);
		NKAction nk = App.nkaction(page);

		// Loading reports true once the asset opens and the player is set up.
		assertTrue(nk.NKAudioPlayerLoadFile("beep.wav", "a1"));
		// The player is kept in NKBridge under the id that the page gave it.
		MediaPlayer player = (MediaPlayer) NKBridge.Instance().getSharedObjectForKey("a1");
		// the player reads the asset, which starts inside the app's package
		long start = a.getAssets().openFd("beep.wav").getStartOffset();
		assertTrue(start > 0);
		assertEquals(DataSource.toDataSource("at " + start), shadowOf(player).getDataSource());
		assertEquals(2.5, nk.NKAudioPlayerDuration("a1"), 0);
		nk.NKAudioPlayerSetLoopMode("YES", "a1");
		assertTrue(player.isLooping());
		nk.NKAudioPlayerSetLoopMode("0", "a1");
		assertFalse(player.isLooping());
		nk.NKAudioPlayerSetVolume(0.5f, "a1");
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
		nk.NKAudioPlayerSetPlayingFinishedCallback("done", "a1");
		nk.NKAudioPlayerPlay("a1");
		nk.NKSetPositionInSeconds(1.5, "a1");
		// Seeking while playing takes effect after the looper idles, landing within 0.01 s of 1.5.
		ShadowLooper.idleMainLooper();
		assertEquals(1.5, nk.NKGetCurrentPositionInSeconds("a1"), 0.01);
		nk.NKAudioPlayerPause("a1");
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		nk.NKAudioPlayerPlay("a1");
		// After the pause, play resumes at 1.5 s with 1 s of the 2.5 s left, so idling 1 s reaches
		// the end and the finished callback "done" runs as done().
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("javascript:done()", App.lastUrl(page));
		nk.NKAudioPlayerStop("a1");
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
		nk.NKAudioPlayerDispose("a1");
		// Dispose resets the player to idle rather than releasing it.
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
		// a disposed player is reused for the next file under its id
		assertTrue(nk.NKAudioPlayerLoadFile("beep.wav", "a1"));
		// The same object comes back, so no new player was made.
		assertTrue(player == NKBridge.Instance().getSharedObjectForKey("a1"));
	}

	@Test
	public void audioPlayerRulesForUnknownIdsAndFiles() throws Exception {
		NKAction nk = App.nkaction(App.page(App.start()));

		// Unknown ids answer with fixed values and no exception: -1 for the duration, 0 for the
		// position.
		assertEquals(-1, nk.NKAudioPlayerDuration("none"), 0);
		assertEquals(0, nk.NKGetCurrentPositionInSeconds("none"), 0);
		nk.NKAudioPlayerPlay("none");
		// A file missing from the assets makes loading report false.
		assertFalse(nk.NKAudioPlayerLoadFile("missing.wav", "a2"));
	}

	@Test
	public void handleUrlOpensAnotherApp() throws Exception {
		MainActivity a = App.start();
		// Opening a link starts a view intent for it, which another app handles.
		App.nkaction(App.page(a)).NKApplicationHandleURL("https://example.org/b");

		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("https://example.org/b"), i.getData());
	}

	@Test
	public void reloadReloadsTheNamedPage() throws Exception {
		MainActivity a = App.start();
		// The second page's controller and WebView are made here, before the reload reaches them.
		WebView second = NKBridge.Instance().ViewControllerForPage("second.html").GetWebView();

		App.nkaction(App.page(a)).NKReloadPage("second.html");
		// Only the named page's WebView reloads, not the calling one.
		assertEquals(1, shadowOf(second).getReloadInvocations());
		assertEquals(0, shadowOf(App.page(a)).getReloadInvocations());
	}

	@Test
	public void networkLookupsAndStates() throws Exception {
		MainActivity a = App.start();
		NKAction nk = App.nkaction(App.page(a));

		// 127.0.0.1 with its first byte lowest
		assertEquals(0x0100007f, NKAction.lookupHost("localhost"));
		// A name that cannot resolve gives -1.
		assertEquals(-1, NKAction.lookupHost("[no.such.host]"));

		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A WiFi network that is still connecting already counts as available, while a
		// disconnected mobile one does not.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		assertTrue(nk.NKIsInternetAvailableViaWifi());
		assertFalse(nk.NKIsInternetAvailableViaCellularNetwork());

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(nk.NKIsInternetAvailableViaCellularNetwork());

		// a device without a mobile radio
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertFalse(nk.NKIsInternetAvailableViaCellularNetwork());
	}
}
