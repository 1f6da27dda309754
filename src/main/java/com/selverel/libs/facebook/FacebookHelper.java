/*
 * Holds one lazily made Facebook client for the app, built from the app id that AppKeys supplies.
 */
package com.selverel.libs.facebook;

import com.facebook.android.Facebook;
import com.selverel.utils.AppKeys;

public class FacebookHelper {
	
	static Facebook facebook = null;
	
	/**
	 * The app's one Facebook object, made on first use.
	 */
	public static Facebook getFacebook() {
		if (facebook == null) {
			facebook = new Facebook(AppKeys.getShared().facebookAppId);
		}
		return facebook;
	}
}
