/*
 * Helpers for packing colour ints into bytes and for scaling layout coordinates. `GetLigherColor`
 * splits a colour into four big-endian bytes, brightens the lower three and reassembles them. The
 * two transform methods scale from a 320×480 reference grid to the real display, using the
 * activity saved in NKBridge.
 */
package com.sencha.nimblekit;

import android.view.Display;

public class NKUtility {

	/**
	 * Big-endian split, e.g. 0xFF102030 gives {0xFF, 0x10, 0x20, 0x30}; `byteArrayToInt` reverses
	 * it.
	 */
	public static final byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
				(byte) (value >>> 8), (byte) value };
	}

	public static final int byteArrayToInt(byte[] b) {
		return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8)
				+ (b[3] & 0xFF);
	}

	public static int GetLigherColor(int color, int amount) {

		// The top byte (alpha in an Android colour int) is left alone. Each other channel rises by
		// `amount` and is capped at 255, e.g. 0xFF10F030 with 0x20 gives 0xFF30FF50.
		byte[] col = intToByteArray(color);
		
		col[1] = (byte) Math.min(255,(col[1] & 0xFF) + amount);
		col[2] = (byte) Math.min(255,(col[2] & 0xFF) + amount);
		col[3] = (byte) Math.min(255,(col[3] & 0xFF) + amount);

		return byteArrayToInt(col);
	}
	
	public static int GetTransformedX(int x) {
		Display display = NKBridge.Instance().getSavedActivity().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// Maps the 320-wide reference onto the real width, e.g. x=160 on a 720-pixel display gives
		// 0.5 × 720 = 360; the cast truncates.
		float sc = (float)x/320;
		int fx = (int)(width * sc);
		
		return fx;
	}

	public static int GetTransformedY(int y) {
		Display display = NKBridge.Instance().getSavedActivity().getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		float sc = (float)y/480;
		int fy = (int)(height * sc);		
		return fy;
	}
	

	
}
