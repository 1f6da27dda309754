/*
 * Reads display density from the context's resources, the API level from Build, and network state
 * from the connectivity service. Every call except dpi and getAPILevel needs AppKeys to hold a
 * context first.
 */
package com.selverel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Display and device facts. The calls that take no Context use the application context that
 * AppKeys.setContext stores.
 */
public class DeviceInfo {
	
	public static int dpi(Context ctx) {
		return ctx.getResources().getDisplayMetrics().densityDpi;
	}
	
	/**
	 * Pixels per centimetre, e.g. 254 dpi gives 100.
	 */
	public static double ppc() {
		return dpi(AppKeys.getContext()) / 2.54;
	}
	
	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}
	
	public static int dpToPixels(int dp) {
		// density is the dp-to-pixel scale; for example, 1.5 turns 10 dp into 15 px, and
		// Math.round picks the nearest whole pixel.
		return Math.round(dp * AppKeys.getContext().getResources().getDisplayMetrics().density);
	}
	
	@SuppressWarnings("deprecation")
	public static boolean isInternetConnected() {
		ConnectivityManager cm = (ConnectivityManager)AppKeys.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return info != null && info.isConnected();
	}
}
