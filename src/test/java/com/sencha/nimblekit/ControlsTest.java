/*
 * Drives tool bars, labels and animated page moves through nkaction on a freshly started app. It
 * checks the views the library adds to the page layout, their placement, colors and visibility,
 * and the JavaScript that button taps run. Each test restarts the app, so ids and controllers from
 * other tests are gone.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.app.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 12 to 14: tool bars, labels and moves between pages. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class ControlsTest {

	/**
	 * A bar's background is the two-color gradient that tints paint.
	 */
	private static int[] barColors(View bar) {
		return ((GradientDrawable) bar.getBackground()).getColors();
	}

	@Test
	public void toolBarButtonsRunCallbacksAndStyleRepaintsIt() throws Exception {
		MainActivity a = App.start();
		WebView page = App.page(a);
		NKAction nk = App.nkaction(page);

		// Bar 1 is placed at page y 160 scaled to the screen, and it starts hidden.
		nk.NKInitToolBar(1, 160);
		LinearLayout bar = (LinearLayout) NKUIController.Instance().GetControlWithID(1).getView();
		assertSame(App.content(a), bar.getParent());
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(NKUtility.GetTransformedY(160), ((AbsoluteLayout.LayoutParams) bar.getLayoutParams()).y);
		int tint = NKUIController.Instance().GetControlWithID(1).getTintColor();
		// The bar starts with its default tint, with the lighter shade above it.
		assertArrayEquals(new int[] { tint, NKUtility.GetLigherColor(tint, 128) }, barColors(bar));
		nk.NKShowToolBar(1);
		assertEquals(View.VISIBLE, bar.getVisibility());

		nk.NKToolBarAddButton(1, "Beep", "button.png", "beep");
		nk.NKToolBarAddFlexibleSpace(1);
		nk.NKToolBarAddDoneButton(1, "Done", "save(1)");
		// Inserting at index 0 shifts the others, giving First, the Beep image button, the
		// weight-one space, then Done.
		nk.NKToolBarInsertButtonAtIndex(1, 0, "First", "none.png", "first");
		assertEquals(4, bar.getChildCount());
		assertEquals("First", ((Button) bar.getChildAt(0)).getText().toString());
		// A button whose image loads shows the image; one whose image does not load shows its
		// title as text.
		assertTrue(bar.getChildAt(1) instanceof ImageButton);
		assertEquals(1, ((LinearLayout.LayoutParams) bar.getChildAt(2).getLayoutParams()).weight, 0);
		assertEquals("Done", ((Button) bar.getChildAt(3)).getText().toString());

		bar.getChildAt(1).performClick();
		// "beep" has no parenthesis and gains "()", while "save(1)" runs as it stands.
		assertEquals("javascript:beep()", App.lastUrl(page));
		bar.getChildAt(3).performClick();
		assertEquals("javascript:save(1)", App.lastUrl(page));

		nk.NKToolBarRemoveButtonAtIndex(1, 0);
		// Removing index 0 brings the Beep image button to the front.
		assertTrue(bar.getChildAt(0) instanceof ImageButton);

		nk.NKSetToolBarStyle(1, "black");
		assertArrayEquals(new int[] { Color.BLACK, 0xFF808080 }, barColors(bar));
		// Style and tint both repaint the same gradient; 255, 128, 0 packs to 0xFFFF8000 with full
		// alpha.
		nk.NKToolBarSetTintColor(1, 255, 128, 0);
		assertArrayEquals(new int[] { 0xFFFF8000, NKUtility.GetLigherColor(0xFFFF8000, 128) }, barColors(bar));

		nk.NKHideToolBar(1);
		assertEquals(View.GONE, bar.getVisibility());
		nk.NKToolBarDestroy(1);
		// Destroying the bar detaches it and frees its id.
		assertNull(bar.getParent());
		assertNull(NKUIController.Instance().GetControlWithID(1));
	}

	@Test
	public void labelsStandAtTheScaledPlaceHiddenUntilShown() throws Exception {
		MainActivity a = App.start();
		NKAction nk = App.nkaction(App.page(a));

		// the page places it on a 320 by 480 screen: here the right half
		nk.NKLabelInit(2, 160, 0, 160, 480, "Hello");
		// an id that is taken makes no second label
		nk.NKLabelInit(2, 0, 0, 1, 1, "Other");
		TextView label = (TextView) NKUIController.Instance().GetControlWithID(2).getView();
		assertSame(App.content(a), label.getParent());
		// Two children: the page's WebView and one label.
		assertEquals(2, ((ViewGroup) App.content(a)).getChildCount());
		assertEquals("Hello", label.getText().toString());
		assertEquals(View.GONE, label.getVisibility());
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) label.getLayoutParams();
		Display display = a.getWindowManager().getDefaultDisplay();
		// 160 of 320 is half the width, so x and width are both half the display, and 480 of 480
		// is the full height.
		assertEquals(display.getWidth() / 2, p.x);
		assertEquals(0, p.y);
		assertEquals(display.getWidth() / 2, p.width);
		assertEquals(display.getHeight(), p.height);

		nk.NKLabelShow(2);
		assertEquals(View.VISIBLE, label.getVisibility());
		nk.NKLabelSetString(2, "Bye");
		assertEquals("Bye", label.getText().toString());
		nk.NKLabelSetTextFontSize(2, 18);
		// Font sizes are in sp, so 18 becomes 18 times the scaled density in pixels.
		assertEquals(18 * a.getResources().getDisplayMetrics().scaledDensity, label.getTextSize(), 0.01);
		nk.NKLabelSetTextColor(2, 0, 0, 255);
		// Red 0, green 0, blue 255 gives opaque blue.
		assertEquals(Color.BLUE, label.getCurrentTextColor());
		nk.NKLabelHide(2);
		assertEquals(View.GONE, label.getVisibility());
	}

	@Test
	public void moveToPageAnimatesTheNextPageInAndTheOldOneOut() throws Exception {
		String[] names = { "pushleft", "fastpushleft", "pushright", "fastpushright", "fade" };
		long[] durations = { 1000, 500, 1000, 500, 500 };

		// Each name gets a fresh app, since the move leaves index's view detached.
		for (int i = 0; i < names.length; i++) {
			MainActivity a = App.start();
			ViewGroup frame = a.findViewById(android.R.id.content);
			View index = App.content(a);
			View next = NKBridge.Instance().ViewControllerForPage("second.html").view;

			App.nkaction(App.page(a)).NKMoveToPageAnimated("second.html", names[i]);
			// The next page's view joins the content frame at once, beside the old one, while both
			// animate.
			assertSame(frame, next.getParent());
			Animation in = next.getAnimation(), out = index.getAnimation();
			// The fade animates alpha on both pages, and every push slides them with a
			// translation.
			Class<?> kind = names[i].equals("fade") ? AlphaAnimation.class : TranslateAnimation.class;
			assertEquals(names[i], kind, in.getClass());
			assertEquals(names[i], kind, out.getClass());
			assertEquals(names[i], durations[i], in.getDuration());
			assertEquals(names[i], durations[i], out.getDuration());

			// Idling 100 ms past the animation lets it end, after which the old page is removed
			// and one child is left.
			ShadowLooper.idleMainLooper(durations[i] + 100, TimeUnit.MILLISECONDS);
			assertNull(names[i], index.getParent());
			assertEquals(1, frame.getChildCount());
		}

		// a name without an animation of its own still moves to the page
		MainActivity a = App.start();
		View index = App.content(a);
		View next = NKBridge.Instance().ViewControllerForPage("second.html").view;
		App.nkaction(App.page(a)).NKMoveToPageAnimated("second.html", "flipleft");
		// Without an animation the swap needs only a short idle.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertNull(index.getParent());
		assertSame(a.findViewById(android.R.id.content), next.getParent());
	}
}
