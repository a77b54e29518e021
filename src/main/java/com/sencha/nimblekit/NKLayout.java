/*
 * Absolute layout for a page, whose LayoutParams take position before size.
 */
package com.sencha.nimblekit;

import android.content.Context;
import android.widget.AbsoluteLayout;

/**
 * A page's root view: its WebView fills it, and tool bars and labels stand at absolute places.
 */
@SuppressWarnings("deprecation")
public class NKLayout extends AbsoluteLayout {

	public NKLayout(Context context) {
		super(context);
	}

	public static class LayoutParams extends AbsoluteLayout.LayoutParams {

		public LayoutParams(int x, int y, int width, int height) {
			// AbsoluteLayout takes width and height first, then x and y, so the arguments are
			// reordered.
			super(width, height, x, y);
		}
	}
}
