/*
 * Builds the example Activity through its whole start-up under Robolectric, walks its view tree
 * printing each view's class, visibility, text or page, then renders the decor view into a bitmap
 * and saves it as a PNG. Native graphics mode makes the drawing produce real pixels, and the
 * shadow setting lets each WebView report its page.
 */
package com.example.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the example app as Android starts it, under Robolectric, prints what its window shows
 * and draws the window to target/example.png. Run: mvn -q -B test -Dtest=ShowExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPageWebView.class)
public class ShowExample {

	@Test
	public void show() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View window = activity.getWindow().getDecorView();
		print(window, "");

		// The size comes from the layout that setup() performed, so the bitmap matches the window
		// pixel for pixel.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/example.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window drawn to " + png.getAbsolutePath());
	}

	private static void print(View v, String indent) {
		// Any visibility that is neither VISIBLE nor GONE is printed as invisible.
		String visibility = v.getVisibility() == View.VISIBLE ? "visible" : v.getVisibility() == View.GONE ? "gone" : "invisible";
		StringBuilder line = new StringBuilder(indent + v.getClass().getName() + " " + visibility);
		if (v instanceof TextView) line.append(" \"").append(((TextView) v).getText()).append('"');
		// The cast holds only because the config installs ShadowPageWebView for every WebView.
		if (v instanceof WebView) line.append(" page ").append(((ShadowPageWebView) Shadow.extract(v)).getPage());
		System.out.println(line);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// Each level of depth adds two spaces of indent.
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
		}
	}
}
