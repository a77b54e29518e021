/*
 * Checks that two tab items plus ShowTabBarController replace the activity content with the
 * controller's TabHost, with one tab per page tagged by the page name. It also covers tab
 * selection, the tap callback and NKDestroyTabBar. Tabs are read back through ShadowTabHost specs,
 * since the shadow keeps them.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import com.example.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

/** Job 15: the tab bar. Robolectric's TabHost keeps the tabs in its shadow. */
@RunWith(RobolectricTestRunner.class)
public class TabBarTest {

	@Test
	public void tabsOfPagesBecomeTheContentUntilDestroyed() throws Exception {
		MainActivity a = App.start();
		NKAction nk = App.nkaction(App.page(a));
		NKBridge bridge = NKBridge.Instance();

		nk.NKAddTabBarItem("index.html", "Home", "button.png");
		nk.NKAddTabBarItem("second.html", "Second", "none.png");
		nk.ShowTabBarController();
		TabHost host = (TabHost) App.content(a);
		assertTrue(NKTabBarController.Instance().isTabBarUsed());
		assertSame(host, NKTabBarController.Instance().GetTabHost());
		ShadowTabHost.ShadowTabSpec home = shadowOf(shadowOf(host).getSpecByTag("index.html"));
		ShadowTabHost.ShadowTabSpec second = shadowOf(shadowOf(host).getSpecByTag("second.html"));
		assertEquals("Home", home.getIndicatorLabel());
		// button.png gives the tab an icon, while none.png leaves its indicator without one; the
		// labels come through as given.
		assertNotNull(home.getIndicatorIcon());
		assertEquals("Second", second.getIndicatorLabel());
		assertNull(second.getIndicatorIcon());
		// Each tab shows the view of the bridge's controller for that page, the same object that
		// is shown when there is no tab bar.
		assertSame(bridge.ViewControllerForPage("index.html").view, home.getContentView());
		assertSame(bridge.ViewControllerForPage("second.html").view, second.getContentView());

		nk.NKTabBarSetOnTapCallback("tapped");
		nk.NKTabBarSelectTabAtIndex(1);
		assertEquals(1, nk.NKTabBarGetSelectedTab());
		// The tap callback is loaded as a javascript: URL into the index.html page, not into the
		// page of the selected tab.
		assertEquals("javascript:tapped()", App.lastUrl(bridge.ViewControllerForPage("index.html").GetWebView()));

		// Destroying the tab bar clears the used flag and puts the index.html view back as the
		// content.
		nk.NKDestroyTabBar();
		assertFalse(NKTabBarController.Instance().isTabBarUsed());
		assertSame(bridge.ViewControllerForPage("index.html").view, App.content(a));
	}
}
