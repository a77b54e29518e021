/*
 * Turns a page's capture request into a camera or picture-picker activity, then sends the chosen
 * picture's URI back to index.html's WebView as a JavaScript call. One shared instance holds the
 * callback number between the request and the result, so a second capture before the first result
 * arrives replaces it.
 */
package com.sencha.nimblekit;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class Camera extends SenchaAction {
	private static Camera _instance = null;
	private int callback = -1;

	public static Camera sharedInstance() {
		if (_instance == null) {
			_instance = new Camera();
		}

		return _instance;
	}

	/**
	 * Opens the camera for the source "camera" and the picture library for any other source.
	 */
	public void capture(String args) {
		try {
			JSONTokener tokener = new JSONTokener(args);

			JSONObject value = (JSONObject) tokener.nextValue();

			// The callback must parse as an integer; otherwise the exception is caught below and
			// no activity starts.
			callback = Integer.parseInt(value.getString("callback"));

			Activity a = NKBridge.Instance().getSavedActivity();

			// A missing source gives an empty string here, so it opens the library.
			if (value.optString("source").equals("camera")) {
				a.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), NimbleKit.CALL_CAMERA);
			} else {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				a.startActivityForResult(i, NimbleKit.CHOOSE_IMAGE);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends the picked picture's address to the page's callback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
			JSONStringer str = new JSONStringer();

			try {
				// The URI becomes a one-element JSON array, and the stringer writes each slash in
				// it as \/.
				str.array().value(intent.getData().toString()).endArray();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			WebView crWV = NKBridge.Instance().ViewControllerForPage("index.html").GetWebView();
			String callstr = "javascript:Ext.device.Communicator.invoke('"+callback+"', "+ str.toString()+ ");";
			crWV.loadUrl(callstr);
		}
	}
}
