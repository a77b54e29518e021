/*
 * Checks under Robolectric, with ShadowPageWebView as the WebView shadow, that App.start() yields
 * a title-less MainActivity showing index.html from the assets, and that the bridge scripts wait
 * for the page to finish. It also checks how the page's WebViewClient routes links, and that a
 * newly built MainActivity takes over the page or the shown tab host. Tests reach views through
 * App helpers and the NKBridge and NKTabBarController singletons, whose state outlives each
 * activity.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.app.MainActivity;
import com.example.app.ShadowPageWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1, 2 and 20: the start, links and a restart on a new Activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class StartTest {

	@Test
	public void startShowsIndexPageWithItsInterfaces() throws Exception {
		// Set before start so that the uuid getter injected when the page finishes, checked below,
		// carries this id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "id-42");
		MainActivity a = App.start();

		assertTrue(a.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		WebView page = App.page(a);
		assertSame(NKBridge.Instance().ViewControllerForPage("index.html").view, App.content(a));
		ShadowPageWebView shadow = Shadow.extract(page);
		assertEquals("file:///android_asset/index.html", shadow.getPage());
		// the scripts wait for the page, or they would go with the document that it replaces
		String isNK = "javascript:window.__defineGetter__('isNK',function(){return true;});";
		assertFalse(shadow.getLoadedUrls().contains(isNK));
		// Robolectric does not fire client callbacks itself, so the page finish is called here by
		// hand.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadow.getPage());
		assertTrue(shadow.getLoadedUrls().contains(isNK));
		assertTrue(shadow.getLoadedUrls().contains(
				"javascript:window.device.__defineGetter__('uuid',function(){return 'id-42';});"));
		assertEquals("index.html", App.nkaction(page).pageName);
		assertTrue(App.sencha(page) instanceof Sencha);
		assertTrue(page.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void appLinksStayInThePageOthersOpenAnotherApp() throws Exception {
		MainActivity a = App.start();
		WebView page = App.page(a);
		WebViewClient client = shadowOf(page).getWebViewClient();

		// An asset link returns true and loads in the same WebView, with no activity started.
		assertTrue(client.shouldOverrideUrlLoading(page, "file:///android_asset/second.html"));
		assertEquals("file:///android_asset/second.html", shadowOf(page).getLastLoadedUrl());
		assertNull(shadowOf(a).getNextStartedActivity());

		// An https link leaves the page alone and starts an ACTION_VIEW intent holding the same
		// Uri.
		client.shouldOverrideUrlLoading(page, "https://example.org/a");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("https://example.org/a"), i.getData());

		// a link that no app takes is logged, and the page stays
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checking on, Robolectric throws ActivityNotFoundException for an intent that no app
		// resolves; the client must log it as an error under the NimbleKit tag and keep the page.
		client.shouldOverrideUrlLoading(page, "nosuchscheme:x");
		assertEquals("Unable to open nosuchscheme:x", ShadowLog.getLogsForTag("NimbleKit").get(0).msg);
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("NimbleKit").get(0).type);
		assertEquals("file:///android_asset/second.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void restartMovesPagesOrTheShownTabBarToTheNewActivity() throws Exception {
		MainActivity first = App.start();
		WebView page = App.page(first);

		// The page's WebView moves into the newly built activity and leaves the first one's
		// content empty, since a view has only one parent; the bridge keeps the newest activity.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertSame(page, App.page(second));
		assertSame(second, NKBridge.Instance().getSavedActivity());
		assertEquals(0, ((ViewGroup) first.findViewById(android.R.id.content)).getChildCount());

		NKAction nk = App.nkaction(page);
		// Once a tab bar is shown, a later activity gets the tab host as its content instead of
		// the page.
		nk.NKAddTabBarItem("index.html", "Home", "button.png");
		nk.ShowTabBarController();
		MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertSame(NKTabBarController.Instance().GetTabHost(), App.content(third));
	}
}
