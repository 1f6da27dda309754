/*
 * Builds ACTION_SEND intents that carry a file as a file: URI in EXTRA_STREAM and starts them
 * through a system chooser. One intent is typed for JPEG images, the other for mail messages with
 * text and a subject.
 */
package com.selverel.libs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ShareUtils {
	
	/**
	 * A chooser of the apps that can send the JPEG file.
	 */
	public static void shareImage(Activity activity, File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		activity.startActivity(Intent.createChooser(intent, "Share"));
	}
	
	/**
	 * An email with the file attached.
	 */
	public static void shareEmail(Activity activity, File file, String text, String subject) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle mail, unlike the image
		// type above.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		activity.startActivity(Intent.createChooser(intent, "Email"));
	}
}
