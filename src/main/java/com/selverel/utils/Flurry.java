/*
 * Every activity built on Flurry.Activity records itself with AppKeys when it is created, so the
 * shared context is available once the first such activity exists.
 */
package com.selverel.utils;

import android.os.Bundle;

/**
 * The app's analytics hooks. The analytics service itself is not reached from here; what is left
 * is the base activity, which stores the application context for AppKeys.
 */
public class Flurry {
	
	public static class Activity extends android.app.Activity {
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			AppKeys.setContext(this);
		}
	}
}
