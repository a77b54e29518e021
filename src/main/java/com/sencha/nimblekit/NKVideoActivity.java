/*
 * Sets up a full-screen surface, feeds the named media to a MediaPlayer and prepares it
 * asynchronously. The player starts once it is ready, draws on the surface once that exists, and
 * closes the Activity when playback ends. Any failure while setting the source ends the Activity
 * at once.
 */
package com.sencha.nimblekit;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

/**
 * Plays the video that its intent names full screen: extra "media_path", a URL when extra "media"
 * is 5, a file of the app's assets when it is 4. It closes when the video ends.
 */
public class NKVideoActivity extends Activity implements SurfaceHolder.Callback {
	private MediaPlayer player = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which comes below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		SurfaceView surface = new SurfaceView(this);
		surface.getHolder().addCallback(this);
		setContentView(surface);

		String path = getIntent().getStringExtra("media_path");
		player = new MediaPlayer();

		try {
			// Only 4 selects an asset; any other value, or none, treats the path as a URL or file
			// path.
			if (getIntent().getIntExtra("media", 0) == 4) {
				// openFd throws for assets stored compressed, and that ends in the catch.
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				player.setDataSource(path);
			}

			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					finish();
				}
			});
			player.prepareAsync();
		}
		catch (Exception e) {
			Log.e("NKVideoActivity", "Unable to play " + path);
			finish();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		player.setDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onDestroy() {
		// The player exists here in every case, since it is made before anything can fail.
		player.release();
		super.onDestroy();
	}
}
