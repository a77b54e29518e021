/*
 * Resets the library's singletons and the NKAction ID counter by reflection, then starts
 * MainActivity. It also gives tests the shown view, the page's WebView, its two JavaScript
 * interfaces and its last loaded URL. Static fields live on between tests in the same sandbox, so
 * without the reset a test would see the previous test's Activity and controls.
 */
package com.sencha.nimblekit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.app.MainActivity;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the example app as Android starts it in a new process: the library's singletons, which
 * outlive a test in Robolectric's sandbox, are dropped first.
 */
final class App {

	static MainActivity start() throws Exception {
		for (Class<?> c : new Class<?>[] { NKBridge.class, NKUIController.class, NKTabBarController.class,
				Notification.class, Orientation.class, Camera.class }) {
			set(c, "_instance", null);
		}
		set(NKAction.class, "currentID", 0);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The view that the Activity shows. */
	static android.view.View content(Activity a) {
		// The first child of the content frame is what setContentView put there.
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The WebView of the page that the Activity shows. */
	static WebView page(Activity a) {
		// Fails with a cast error when the tab bar, rather than a page layout, is shown.
		return (WebView) ((NKLayout) content(a)).getChildAt(0);
	}

	static NKAction nkaction(WebView page) {
		return (NKAction) shadowOf(page).getJavascriptInterface("nkaction");
	}

	static Sencha sencha(WebView page) {
		return (Sencha) shadowOf(page).getJavascriptInterface("Sencha");
	}

	/** The last URL that the page loaded, once the main thread has done its work. */
	static String lastUrl(WebView page) {
		// Loads posted to the main thread run only after it is idled.
		ShadowLooper.idleMainLooper();
		return shadowOf(page).getLastLoadedUrl();
	}
}
