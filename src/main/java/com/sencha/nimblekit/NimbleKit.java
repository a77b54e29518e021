/*
 * Entry point that the host activity calls once at startup. It saves the activity in NKBridge,
 * removes the title bar and installs the content view. That view is the shared tab host when tabs
 * are in use, otherwise the view of the "index.html" controller, or the unregistered-notice page.
 * The activity must also forward its activity results so camera and image requests complete.
 */
package com.sencha.nimblekit;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Initialization class, must be used once in your application.
 */
public class NimbleKit {
	
	public final static int CHOOSE_IMAGE = 1;
	public final static int CALL_CAMERA = 1;
	
	/**
	 * Parses two hex digits per byte, e.g. "0A1f" gives {0x0A, 0x1F}. An odd length throws on the
	 * last `charAt`, and a non-hex character gives -1 from `Character.digit`.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] b = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return b;
	}

	/**
	 * Both request codes go to the Camera singleton, which completes the pending image request.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == NimbleKit.CHOOSE_IMAGE
				|| requestCode == NimbleKit.CALL_CAMERA) {
			Camera.sharedInstance()
					.onActivityResult(requestCode, resultCode, intent);
		}

	}

	public void InitWithSerialNumber(String sn, Activity activity) {

		// Must come first: the view controllers and actions created below read the activity back
		// from NKBridge.
		NKBridge.Instance().saveActivity(activity);

		// Android requires window features to be requested before `setContentView`, which happens
		// later in this method.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {

			byte[] keyBytes = "DES_KEY_".getBytes();

			String cipherText = sn.replace("-", "");

			int ctLength = cipherText.length();

			boolean rs = true;

			NKViewController vc;

			if (Build.MODEL.equalsIgnoreCase("SDK")) {
				// in emulator we preffer to skip verification
				rs = true;
			}
			if ( (ctLength==16) || rs) {
				if (!rs) {
					ctLength = ctLength / 2;

					byte[] ct = NimbleKit.hexStringToByteArray(cipherText);
					SecretKeySpec key = new SecretKeySpec(keyBytes, "DES");
					Cipher cipher;

					cipher = Cipher.getInstance("DES/ECB/NoPadding");
					cipher.init(Cipher.DECRYPT_MODE, key);

					int ptLength = 0;

					byte[] plainText = new byte[cipher.getOutputSize(ctLength)];

					ptLength = cipher.update(ct, 0, ctLength, plainText, 0);
					ptLength += cipher.doFinal(plainText, ptLength);
					String pts = new String(plainText);

					String comp = pts.substring(0, 3);

					if (comp.compareTo("nka") == 0) {
						rs = true;
					}

				}

				if (rs) {

					NKTabBarController tabs = NKTabBarController.Instance();
					if (tabs.isTabBarUsed()) {
						TabHost tabHost = tabs.GetTabHost(); 
						// A View can have only one parent, so the tab host is detached from any
						// earlier container before it becomes the content view.
						ViewGroup vp = (ViewGroup) tabHost.getParent();
						vp.removeView(tabHost);	
						activity.setContentView(tabHost);
					} else {
						vc = NKBridge.Instance().ViewControllerForPage(
								"index.html");

						try {
							// With no parent, `getParent` returns null and the cast view's
							// `removeView` throws; the catch absorbs that.
							ViewGroup vp = (ViewGroup) vc.view.getParent();
							vp.removeView(vc.view);
						}
						catch (Exception _e) {
							// do nothing, as no parent may exist
						}

						activity.setContentView(vc.view);
					}
				}
			}

			if (rs == false) { // if not registered

				vc = NKBridge.Instance().ViewControllerForUnregisteredPage();

				try {
					ViewGroup vp = (ViewGroup) vc.view.getParent();
					vp.removeView(vc.view);
				}
				catch (Exception _e) {
					// do nothing, as no parent may exist
				}
				
				activity.setContentView(vc.view);
			}
		} catch (Exception e) {
			// Any failure leaves the activity without a content view from this method; only a
			// non-null message is logged.
			String mes = e.getLocalizedMessage();
			if (mes != null) {
				Log.e("NimbleKit", mes);
			}
		}
	}

}
