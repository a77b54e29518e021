/*
 * Singleton action that streams device orientation to JavaScript. `watch` registers it with the
 * SensorManager for orientation readings and stores the callback id from its JSON argument. Every
 * reading is then sent as `[{"alpha":…,"beta":…,"gamma":…}]` through
 * `Ext.device.Communicator.invoke` on the "index.html" web view.
 */
package com.sencha.nimblekit;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class Orientation extends SenchaAction implements SensorListener {
	private static Orientation _instance = null;
	private int callback = -1;
	/**
	 * Set up when the singleton is created, so the activity must already be saved in NKBridge
	 * before the first `sharedInstance` call.
	 */
	private final SensorManager mSensorManager = (SensorManager)NKBridge.Instance().getSavedActivity().getSystemService(Context.SENSOR_SERVICE);

	public static Orientation sharedInstance() {
		if (_instance == null) {
			_instance = new Orientation();
		}

		return _instance;
	}

	public void watch(String args) {
		// Registration comes before parsing, so a malformed argument still leaves the listener
		// active with the earlier callback value.
		mSensorManager.registerListener(this, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_NORMAL);
		try {
			JSONTokener tokener = new JSONTokener(args);
			
			JSONObject value = (JSONObject) tokener.nextValue();
				
			// The JSON must hold a numeric string under "callback", e.g. {"callback":"3"}.
			callback = Integer.parseInt(value.getString("callback"));
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE){			
				float	alpha = event.values[0];
				float	beta  = event.values[1];
				float 	gamma = event.values[2];
				
				JSONStringer str = new JSONStringer();
				
				try {
					String jsonString = str.array().object().key("alpha").value(alpha)
							.key("beta").value(beta)
							.key("gamma").value(gamma).endObject().endArray().toString();
					
					WebView crWV = NKBridge.Instance().ViewControllerForPage("index.html").GetWebView();
					
					String callstr = "javascript:Ext.device.Communicator.invoke('"+callback+"', "+ jsonString+ ");";
					
					crWV.loadUrl(callstr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			
		}
		
	}

	@Override
	public void onSensorChanged(int sensor, float[] values) {
		float	alpha = values[0];
		float	beta  = values[1];
		float 	gamma = values[2];
		
		JSONStringer str = new JSONStringer();
		
		try {
			String jsonString = str.array().object().key("alpha").value(alpha)
					.key("beta").value(beta)
					.key("gamma").value(gamma).endObject().endArray().toString();
			
			// The controller lookup and injection run on every sensor update at the normal delay
			// rate.
			WebView crWV = NKBridge.Instance().ViewControllerForPage("index.html").GetWebView();
			
			String callstr = "javascript:Ext.device.Communicator.invoke('"+callback+"', "+ jsonString+ ");";
			
			crWV.loadUrl(callstr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}

	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
	}
	
}
