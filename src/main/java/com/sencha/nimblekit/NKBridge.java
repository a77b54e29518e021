/*
 * Process-wide registry reached through a lazily created singleton: the Activity saved at start,
 * view controllers cached by page name, one controller for pages without a name, and objects
 * stored under string keys. Callers such as the camera and the tab bar read the saved Activity, so
 * it must be saved before they run.
 */
package com.sencha.nimblekit;

import android.app.Activity;

import java.util.HashMap;
import java.util.UUID;

/**
 * Keeps what outlives one Activity: the Activity that the library runs in, one view controller a
 * page, and the objects that pages share under a key (audio players, the video intent).
 */
public class NKBridge {
	private static NKBridge _instance = null;
	private Activity savedActivity = null;
	private NKViewController unregisteredController = null;
	private final HashMap<String, NKViewController> controllers = new HashMap<String, NKViewController>();
	private final HashMap<String, Object> sharedObjects = new HashMap<String, Object>();

	public static NKBridge Instance() {
		if (_instance == null) {
			_instance = new NKBridge();
		}

		return _instance;
	}

	public void saveActivity(Activity activity) {
		savedActivity = activity;
	}

	public Activity getSavedActivity() {
		return savedActivity;
	}

	/**
	 * Made at the first request for the page and then kept, so that every call reaches the same
	 * WebView.
	 */
	public NKViewController ViewControllerForPage(String page) {
		NKViewController vc = controllers.get(page);
		if (vc == null) {
			// Repeated calls with one name return this same controller, so the view made once is
			// reused by tabs, moves and callbacks.
			vc = new NKViewController(page);
			controllers.put(page, vc);
		}
		return vc;
	}

	public NKViewController ViewControllerForUnregisteredPage() {
		if (unregisteredController == null) {
			unregisteredController = new NKViewController(null);
		}
		return unregisteredController;
	}

	public String nextFreeID() {
		// Each call gives a new random UUID string.
		return UUID.randomUUID().toString();
	}

	public void setSharedObjectForKey(Object object, String key) {
		// A second object under the same key replaces the first.
		sharedObjects.put(key, object);
	}

	public Object getSharedObjectForKey(String key) {
		return sharedObjects.get(key);
	}
}
