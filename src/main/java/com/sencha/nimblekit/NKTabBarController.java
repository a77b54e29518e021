/*
 * Builds a TabHost in code on the first AddTab, with each tab showing the view of the page it is
 * named after, and swaps the host in as the Activity's content when it is shown. A tap callback,
 * set together with the page that owns it, runs as JavaScript in that page's WebView whenever the
 * selected tab changes. RemoveTabBar drops the host and puts index.html's view back as the
 * content. The Activity must be saved before the first tab is added.
 */
package com.sencha.nimblekit;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.io.InputStream;

/**
 * The tab bar: one tab a page, whose content is that page's view.
 */
public class NKTabBarController {
	private static NKTabBarController _instance = null;
	private TabHost tabHost = null;
	private boolean tabBarUsed = false;
	private String tapCallback = null;
	private String tapPage = null;

	public static NKTabBarController Instance() {
		if (_instance == null) {
			_instance = new NKTabBarController();
		}

		return _instance;
	}

	public boolean isTabBarUsed() {
		return tabBarUsed;
	}

	public TabHost GetTabHost() {
		return tabHost;
	}

	private void InitTabHost() {
		Activity a = NKBridge.Instance().getSavedActivity();

		tabHost = new TabHost(a);
		LinearLayout ll = new LinearLayout(a);
		ll.setOrientation(LinearLayout.VERTICAL);

		FrameLayout content = new FrameLayout(a);
		// TabHost.setup() looks up these two framework ids, so the content frame and the tab
		// widget must carry them.
		content.setId(android.R.id.tabcontent);
		// Height zero with weight one lets the content fill whatever the tab widget below leaves.
		ll.addView(content, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		TabWidget tabs = new TabWidget(a);
		tabs.setId(android.R.id.tabs);
		ll.addView(tabs, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		tabHost.addView(ll, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		tabHost.setup();

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				if (tapCallback != null) {
					// The tool bar buttons' rule: a bare function name gets "()".
					String callback = tapCallback;
					if (callback.indexOf("(") < 0) callback = callback + "()";
					NKBridge.Instance().ViewControllerForPage(tapPage).GetWebView().loadUrl("javascript:" + callback);
				}
			}
		});
	}

	public void AddTab(final String page, String title, String imageName) {
		// The first tab creates the host; later tabs join it.
		if (tabHost == null) InitTabHost();

		TabHost.TabSpec spec = tabHost.newTabSpec(page);

		Drawable d = null;
		// An image that is missing or fails to decode leaves d null, so the tab shows its title
		// only.
		try {
			InputStream is = NKBridge.Instance().getSavedActivity().getAssets().open(imageName);
			d = Drawable.createFromStream(is, null);
			is.close();
		}
		catch (Exception e) {}

		if (d != null) spec.setIndicator(title, d);
		else spec.setIndicator(title);

		spec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				// The page's view moves here from wherever it stood.
				View v = NKBridge.Instance().ViewControllerForPage(page).view;
				// Android throws when a view that already has a parent is added again, so it is
				// detached first.
				ViewGroup vp = (ViewGroup) v.getParent();
				if (vp != null) vp.removeView(v);
				return v;
			}
		});

		tabHost.addTab(spec);
	}

	public void ShowTabBar() {
		// With no tab added there is no host, and nothing changes.
		if (tabHost == null) return;

		ViewGroup vp = (ViewGroup) tabHost.getParent();
		if (vp != null) vp.removeView(tabHost);
		NKBridge.Instance().getSavedActivity().setContentView(tabHost);
		tabBarUsed = true;
	}

	public void SelectTabAtIndex(int index) {
		if (tabHost != null) tabHost.setCurrentTab(index);
	}

	public int getSelectedTab() {
		// -1 means that no tab bar exists.
		return (tabHost != null) ? tabHost.getCurrentTab() : -1;
	}

	public void setOnTapCallback(String callback, String page) {
		tapCallback = callback;
		tapPage = page;
	}

	public void RemoveTabBar() {
		if (tabHost != null) {
			// Takes the pages' views out of the tab bar, so that they can stand elsewhere.
			tabHost.clearAllTabs();
			tabHost = null;
		}
		tabBarUsed = false;

		View v = NKBridge.Instance().ViewControllerForPage("index.html").view;
		ViewGroup vp = (ViewGroup) v.getParent();
		if (vp != null) vp.removeView(v);
		NKBridge.Instance().getSavedActivity().setContentView(v);
	}
}
