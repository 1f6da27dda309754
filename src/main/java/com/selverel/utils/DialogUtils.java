/*
 * Shows short toasts on the stored context, so callers need no activity of their own.
 */
package com.selverel.utils;

import android.widget.Toast;

public class DialogUtils {
	
	/**
	 * A short toast on the application context.
	 */
	public static void makeToast(String text) {
		Toast.makeText(AppKeys.getContext(), text, Toast.LENGTH_SHORT).show();
	}
}
