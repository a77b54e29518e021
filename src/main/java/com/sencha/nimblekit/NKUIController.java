/*
 * Shared registry mapping integer ids to the controls of all pages; one id holds one control, and
 * storing again replaces it.
 */
package com.sencha.nimblekit;

import java.util.HashMap;

/**
 * Keeps the native controls of all pages under their ids.
 */
public class NKUIController {
	private static NKUIController _instance = null;
	private final HashMap<Integer, NKUIControl> controls = new HashMap<Integer, NKUIControl>();

	public static NKUIController Instance() {
		if (_instance == null) {
			_instance = new NKUIController();
		}

		return _instance;
	}

	public NKUIControl GetControlWithID(int id) {
		// Unknown or removed ids give null.
		return controls.get(id);
	}

	public void SetControlForID(NKUIControl control, int id) {
		controls.put(id, control);
	}

	public void RemoveControlWithID(int id) {
		controls.remove(id);
	}
}
