/*
 * Pairs a control's view with its tint, which is dark gray until it is set.
 */
package com.sencha.nimblekit;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * One native control of a page, a tool bar or a label.
 */
public class NKUIControl {
	private View view = null;
	private int tintColor = Color.DKGRAY;

	public View getView() {
		return view;
	}

	public void setView(View view_) {
		view = view_;
	}

	public int getTintColor() {
		return tintColor;
	}

	/**
	 * Repaints the tool bar as NKInitToolBar paints it: the tint at the bottom, a lighter shade at
	 * the top.
	 */
	@SuppressWarnings("deprecation")
	public void setTintColor(int color) {
		// The tint is stored even before a view exists, but it repaints only a view that is
		// present at this call.
		tintColor = color;
		if (view != null) {
			view.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] { color, NKUtility.GetLigherColor(color, 128) }));
		}
	}
}
