package com.fendefen.captureit.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of the active network connection, which decides what may be uploaded now: forms and
 * media on Wi-Fi, media on mobile data only if the user allows it, nothing when not connected.
 */
public class NetworkUtil
{
	public static final int TYPE_NOT_CONNECTED = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;

	/**
	 * Wi-Fi (and a wired Ethernet link, which is just as unmetered) gives TYPE_WIFI; any other
	 * connected network is treated as metered mobile data, TYPE_MOBILE; no connected network gives
	 * TYPE_NOT_CONNECTED.
	 */
	public static int getConnectivityStatus(Context context) {
		int status = TYPE_NOT_CONNECTED;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				if (ni.getType() == ConnectivityManager.TYPE_WIFI
						|| ni.getType() == ConnectivityManager.TYPE_ETHERNET) {
					status = TYPE_WIFI;
				} else {
					status = TYPE_MOBILE;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
}
