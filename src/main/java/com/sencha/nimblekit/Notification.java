/*
 * Singleton action reached through `Sencha.action` commands. `show` reads a JSON object with
 * optional title, message, buttons and callback keys, and displays an alert with up to three
 * comma-separated buttons. A click sends the chosen button's label back to JavaScript on the
 * "index.html" web view. The callback id and the dialog sit in shared fields, so only the most
 * recent `show` call answers clicks.
 */
package com.sencha.nimblekit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class Notification extends SenchaAction {
	private static Notification _instance = null;
	private int callback = -1;
	private AlertDialog alert = null;

	public static Notification sharedInstance() {
		if (_instance == null) {
			_instance = new Notification();
		}

		return _instance;
	}
	
	/**
	 * The JSON argument is ignored; every call vibrates for a fixed 300 ms.
	 */
	public void vibrate(String args){
		Vibrator v = (Vibrator) NKBridge.Instance().getSavedActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(300);
	}

	public void show(String args) {		
		// Reset first, so a dialog shown without a "callback" key never calls back, even if an
		// earlier one had.
		callback = -1;
		
		try {
			
			
			JSONTokener tokener = new JSONTokener(args);
			
			JSONObject value = (JSONObject) tokener.nextValue();
			
			String	title = null, message = null, buttons = null;
			
			try {
				// Each key is read on its own, so a missing key leaves that value null without
				// aborting the dialog.
				title = value.getString("title");
			}
			catch(Exception e) {				
			}
			try {
				message = value.getString("message");
			}
			catch(Exception e) {				
			}
			try {
				buttons = value.getString("buttons");
			}
			catch(Exception e) {				
			}
			try {				
				// The id arrives as a string, e.g. "7", which is parsed to 7; a missing or
				// non-numeric value leaves -1.
				callback = Integer.parseInt(value.getString("callback"));
			}
			catch(Exception e) {				
			}
			
			// "Yes,No,Later" becomes positive "Yes", negative "No" and neutral "Later"; entries
			// past the third are dropped.
			String[] btns = (buttons!=null)?buttons.split(","):null;

			// format dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(NKBridge.Instance().getSavedActivity());
			
			builder.setMessage((message!=null)?message:"")
					.setTitle((title!=null)?title:"")
					.setPositiveButton((btns!=null)?((btns[0]==null)?"OK":btns[0]):"OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// The id is the DialogInterface button constant, which `getButton`
							// uses below to find the clicked button's label.
							invokeCallbackWithButton(id);							
						}
					});
			
			if(btns!=null) {
				if(btns.length>1) {
					builder.setNegativeButton(btns[1], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							invokeCallbackWithButton(id);
						}
					});
				}
			}
	
			if(btns!=null) {
				if(btns.length>2) {
					builder.setNeutralButton(btns[2], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							invokeCallbackWithButton(id);
						}
					});
				}
			}
			
			alert = builder.create();
			
			alert.show();
			

		}
		catch(Exception e){
			e.printStackTrace();
		}
				
		
	}

	/**
	 * Sends the label as a one-element JSON array, e.g.
	 * `javascript:Ext.device.Communicator.invoke('7', ["Yes"]);`. Nothing is sent when the
	 * callback is negative.
	 */
	public void invokeCallbackWithButton(int buttonId) {
		if (callback >= 0) {
			Button b = alert.getButton(buttonId);
			JSONStringer str = new JSONStringer();
						
			try {
				str.array().value(
						b.getText()
				).endArray();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			String jsonState = str.toString();
			WebView crWV = NKBridge.Instance().ViewControllerForPage("index.html").GetWebView();
			String callstr = "javascript:Ext.device.Communicator.invoke('"+callback+"', "+ jsonState+ ");";
			crWV.loadUrl(callstr);
		}
	}
}
