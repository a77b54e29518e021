/*
 * Records, in order, each URL given to a WebView's loadUrl before Robolectric's own handling runs,
 * so a runner can still find the page shown after later script URLs.
 */
package com.example.app;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, remembering every URL that it loaded: ShadowWebView keeps only the last,
 * and once a page has loaded, the library injects scripts after it.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
	private final List<String> urls = new ArrayList<String>();

	@Implementation
	protected void loadUrl(String url) {
		urls.add(url);
		super.loadUrl(url);
	}

	public List<String> getLoadedUrls() {
		return urls;
	}

	/** The last URL loaded that is not a script. */
	public String getPage() {
		// Scans from the newest URL back; if only script URLs or none at all were loaded, the
		// result is null.
		for (int i = urls.size() - 1; i >= 0; i--) {
			if (!urls.get(i).startsWith("javascript:")) return urls.get(i);
		}
		return null;
	}
}
