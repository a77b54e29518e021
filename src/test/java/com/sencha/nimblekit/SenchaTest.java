/*
 * Sends JSON commands through the page's Sencha interface and checks the dialogs, vibration,
 * orientation readings and camera requests they cause. It also checks the JavaScript calls that
 * carry results back as Ext.device.Communicator.invoke with the callback number and a JSON array.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import com.example.app.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 16 to 19: the commands that a page sends through Sencha.action. */
@RunWith(RobolectricTestRunner.class)
public class SenchaTest {

	@Test
	public void dialogSendsThePressedButtonsText() throws Exception {
		WebView page = App.page(App.start());

		// Three comma-separated buttons fill the positive, negative and neutral slots in that
		// order.
		App.sencha(page).action("{\"command\":\"Notification#show\",\"title\":\"T\",\"message\":\"M\","
				+ "\"buttons\":\"Yes,No,Later\",\"callback\":\"7\"}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("T", shadowOf(dialog).getTitle());
		assertEquals("M", shadowOf(dialog).getMessage());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		// Pressing a button sends its own text to callback 7.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("javascript:Ext.device.Communicator.invoke('7', [\"No\"]);", App.lastUrl(page));
	}

	@Test
	public void dialogWithoutButtonsHasOkAndWithoutCallbackOrCommandSendsNothing() throws Exception {
		WebView page = App.page(App.start());
		// The URL shown after start is the baseline that no later call may change.
		String before = shadowOf(page).getLastLoadedUrl();

		App.sencha(page).action("{\"command\":\"Notification#show\"}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With no buttons given, the dialog offers OK alone and the negative slot is hidden.
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		// No callback in the command means that the press sends nothing.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(before, App.lastUrl(page));

		// An unknown command and text that is not JSON both pass without sending anything or
		// throwing.
		App.sencha(page).action("{\"command\":\"Nothing#show\"}");
		App.sencha(page).action("not json");
		assertEquals(before, App.lastUrl(page));
	}

	@Test
	public void vibrateVibrates300Ms() throws Exception {
		MainActivity a = App.start();

		App.sencha(App.page(a)).action("{\"command\":\"Notification#vibrate\"}");
		assertEquals(300, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void orientationReadingsGoToTheCallback() throws Exception {
		MainActivity a = App.start();
		WebView page = App.page(a);
		SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is added to the shadow manager so that the watch has one to
		// listen to.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(sensor);

		App.sencha(page).action("{\"command\":\"Orientation#watch\",\"callback\":\"3\"}");
		// Five readings 20 ms apart, with timestamps in nanoseconds to match, and the looper idles
		// between them so each one is handled.
		for (int i = 1; i <= 5; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
					.setValues(new float[] { 10, 20, 30 }).setTimestamp(i * 20_000_000L).build());
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		String url = App.lastUrl(page);
		assertTrue(url, url.matches("javascript:Ext\\.device\\.Communicator\\.invoke\\('3', "
				+ "\\[\\{\"alpha\":[-0-9.]+,\"beta\":[-0-9.]+,\"gamma\":[-0-9.]+\\}\\]\\);"));
		// The second value of each reading, 20, appears as beta.
		assertTrue(url, url.contains("\"beta\":20,"));
	}

	@Test
	public void pictureFromTheCameraOrTheLibraryGoesToTheCallback() throws Exception {
		MainActivity a = App.start();
		WebView page = App.page(a);

		App.sencha(page).action("{\"command\":\"Camera#capture\",\"source\":\"camera\",\"callback\":\"5\"}");
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(NimbleKit.CALL_CAMERA, camera.requestCode);
		// The returned URI reaches the page under callback 5, with its slashes escaped by the JSON
		// stringer.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		assertEquals("javascript:Ext.device.Communicator.invoke('5', [\"content:\\/\\/media\\/1\"]);", App.lastUrl(page));

		// A source other than camera opens the picture library for any image type.
		App.sencha(page).action("{\"command\":\"Camera#capture\",\"source\":\"library\",\"callback\":\"6\"}");
		ShadowActivity.IntentForResult library = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, library.intent.getAction());
		assertEquals("image/*", library.intent.getType());
		assertEquals(NimbleKit.CHOOSE_IMAGE, library.requestCode);
		// a cancelled pick sends nothing
		shadowOf(a).receiveResult(library.intent, Activity.RESULT_CANCELED, null);
		// The last URL still belongs to callback 5, which shows that the cancel sent nothing.
		assertEquals("javascript:Ext.device.Communicator.invoke('5', [\"content:\\/\\/media\\/1\"]);", App.lastUrl(page));
	}
}
