package com.fendefen.captureit.helpers;

import android.hardware.Camera;
import android.util.Log;

/**
 * Camera access for the video recorder.
 */
public class CameraHelper
{
	/**
	 * Opens the default (first back-facing) camera. Null when the device has none or it cannot be
	 * opened (in use by another app, no permission). The caller must release() it.
	 */
	public static Camera getDefaultCameraInstance() {
		Camera camera = null;
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.e("CameraHelper", "Camera could not be opened: " + e.getMessage());
		}
		return camera;
	}
}
