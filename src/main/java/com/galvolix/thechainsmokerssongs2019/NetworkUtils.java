/*
 * Answers connectivity questions from the ConnectivityManager's active network, using a Context
 * stored by setContext. Every query needs that call first; before it, context is null.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, read through the Context AudioCacheService gives once.
 */
public final class NetworkUtils {
	private static Context context;

	private NetworkUtils() {
	}

	static void setContext(Context context) {
		// Storing the application context keeps the static field from holding on to a
		// shorter-lived Context such as a service.
		NetworkUtils.context = context.getApplicationContext();
	}

	private static ConnectivityManager getManager() {
		return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static boolean isConnected() {
		NetworkInfo info = getManager().getActiveNetworkInfo();
		// With no active network the info is null, which counts as not connected.
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = getManager().getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Downloads may run on a connected network that is not metered.
	 */
	public static boolean isDownloadAllowed() {
		return isConnected() && !getManager().isActiveNetworkMetered();
	}
}
