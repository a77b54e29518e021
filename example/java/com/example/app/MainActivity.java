/*
 * Hands the Activity to a NimbleKit when it is created and passes every activity result on to it,
 * which is how a picture picked for a page comes back to that page.
 */
package com.example.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sencha.nimblekit.NimbleKit;

/**
 * The whole native side of an app whose pages are in its assets, index.html first.
 */
public class MainActivity extends Activity {
	private final NimbleKit nimbleKit = new NimbleKit();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nimbleKit.InitWithSerialNumber("", this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		nimbleKit.onActivityResult(requestCode, resultCode, data);
	}
}
