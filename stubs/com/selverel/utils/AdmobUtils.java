/*
 * Stand-in for the ad service, which is not rebuilt here: the ad slot stays empty.
 */
package com.selverel.utils;

import android.app.Activity;

public class AdmobUtils {
	
	/**
	 * The ad factory that AppKeys holds; it makes nothing here.
	 */
	public static class Factory {
	}
	
	/**
	 * Leaves the view viewId, the ad slot, empty.
	 */
	public static void setupAd(Activity activity, int viewId) {
	}
}
