/*
 * Decides where a clicked link opens. URLs under the assets base reload in the same WebView; any
 * other URL goes to an ACTION_VIEW intent for whichever app handles it. A null URL is ignored.
 */
package com.sencha.nimblekit;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Overrides default behavior for loading links, thus links to the application
 * pages are opened inside the same web view, while other links are handed
 * over to an external browser
 */
class NimbleKitClient extends WebViewClient {

	private static final String ASSET_BASE = "file:///android_asset/";

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		if (url != null && url.startsWith(ASSET_BASE)) {
			view.loadUrl(url);
		} else if (url != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// A URL no installed app can open throws ActivityNotFoundException, which is
				// logged and the click dropped.
				view.getContext().startActivity(intent);
			} catch (Exception e) {
				Log.e("NimbleKit", "Unable to open " + url);
			}
		}
		
		// True for every URL, so the WebView never navigates on its own; asset loads go through
		// the explicit `loadUrl` above.
		return true;
	}
}
