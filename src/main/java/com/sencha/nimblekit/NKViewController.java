/*
 * Builds a full-screen NKLayout around one WebView that shows an app page from the assets folder.
 * The WebView grants every geolocation request and exposes two JavaScript bridge objects. After
 * each page load it defines `window.isNK` and a `window.device` object. Construction reads the
 * activity from NKBridge, so `saveActivity` must have run before any controller is created.
 */
package com.sencha.nimblekit;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class NKViewController {

	/**
	 * Stays null when the controller was built for a null page.
	 */
	public String pageName = null;
	public NKLayout view;
	/**
	 * Set once by the constructor and returned by `GetWebView`; other classes reach it to inject
	 * JavaScript callbacks.
	 */
	private WebView webview = null;

	public NKViewController(String page) {
		Context context = NKBridge.Instance().getSavedActivity();
		webview = InitWebView(page);
		view = new NKLayout(context);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// The layout owns the WebView from here on; callers place `view`, not the WebView, into
		// the activity.
		view.addView(webview);
	}

	private WebView InitWebView(String page) {
		Context context = NKBridge.Instance().getSavedActivity();
		WebView webview = new WebView(context);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginsEnabled(true);
		
		webview.setWebChromeClient(new WebChromeClient() {
		      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		          // by default Geolocation API is disabled, so for each request we need to invoke callback with true as first parameter
		          callback.invoke(origin, true, false);
		      }
	    });
		
		
		// Page scripts reach this object as `window.nkaction`; each bridge object keeps the page
		// name it was created for.
		webview.addJavascriptInterface(new NKAction(page), "nkaction");
		
		// Page scripts reach this object as `window.Sencha`; its `action` method dispatches JSON
		// commands to the SenchaAction singletons.
		webview.addJavascriptInterface(new Sencha(page), "Sencha");
		
		webview.getSettings().setDomStorageEnabled(true);

		// A null page shows an inline HTML notice instead of loading an asset.
		if (page == null) {
			webview.loadData(
					"<html><body><h4>Please register NimbleKit and initialize it with your serial number in order to run NimbleKit based applications on Android driven devices.</h4>"
							+ "<h4>If you are already registered user, please initialize library with your serial number in application main file.</h4>"
							+ "<p><i>Tip: </i>You can still run and test your applications unregistered on Android Simulator"
							+ "</p>Copyright 2009-2011 &copy Example Vendor</body></html>",
					"text/html", "utf-8");
		} else {
			pageName = page;
			webview.loadUrl("file:///android_asset/" + this.pageName);
		}
		
		// The scripts run once the page has loaded: run sooner, they would define the
		// properties on the document that the page replaces.
		webview.setWebViewClient(new NimbleKitClient() {
			// Subclassing NimbleKitClient keeps its link routing. The callback uses the captured
			// `webview`, which is the same object as `view`.
			@Override
			public void onPageFinished(WebView view, String url) {
				/*Define isNK property on web view to indicate abaility to call native code*/
				webview.loadUrl("javascript:window.__defineGetter__('isNK',function(){return true;});");
				
				/*Define command line platform interaction interfaces on web view*/
				webview.loadUrl("javascript:window.device = {};");
				// The values are spliced into a single-quoted JavaScript string literal, so the
				// getter returns that text as it stood when the page loaded.
				webview.loadUrl("javascript:window.device.__defineGetter__('uuid',function(){return '"+Settings.Secure.getString(NKBridge.Instance().getSavedActivity().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID)+"';});");
				webview.loadUrl("javascript:window.device.__defineGetter__('name',function(){return '"+android.os.Build.DISPLAY+"';});");
				webview.loadUrl("javascript:window.device.__defineGetter__('platformName',function(){return '"+android.os.Build.MANUFACTURER+"';});");
			}
		});
		
		webview.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// Gives the WebView input focus so it receives key and touch input without a prior tap.
		webview.requestFocus(View.FOCUS_DOWN);

		return webview;

	}
	
	public WebView GetWebView() {
		return webview;
	}
}
