/*
 * Acts as the listener for the Facebook authorize dialog. When authorization completes, it reads
 * the file in postBitmapFile into memory and uploads it to me/photos on a new thread. It then
 * posts a toast with the outcome back to the UI thread. postBitmapFile must be set before
 * onComplete runs.
 */
package com.selverel.libs.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.selverel.utils.DialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Posts postBitmapFile to the user's photos once authorization completes.
 */
public class FacebookAuthPostListener implements Facebook.DialogListener {
	
	private static final String TAG = "FacebookAuthPostListener";
	
	Activity activity;
	Facebook facebook;
	/**
	 * Read only when onComplete runs, so it can be set after construction.
	 */
	public File postBitmapFile;
	
	public FacebookAuthPostListener(Activity activity, Facebook facebook) {
		this.activity = activity;
		this.facebook = facebook;
	}
	
	/**
	 * Posts off the UI thread, then tells the user in a toast whether it was posted.
	 */
	@Override
	public void onComplete(Bundle values) {
		new Thread(new Runnable() {
			public void run() {
				boolean posted = false;
				try {
					Bundle params = new Bundle();
					// The whole file goes as the "picture" parameter; if the file cannot be read,
					// the catch below reports the post as failed.
					params.putByteArray("picture", readFile(postBitmapFile));
					String response = facebook.request("me/photos", params, "POST");
					// A response holding an "id" field counts as success; any other body, such as
					// an error reply, counts as a failure.
					posted = response.contains("\"id\"");
				} catch (IOException e) {
					Log.e(TAG, "posting failed: " + e);
				}
				final String message = posted ? "Posted to Facebook" : "Could not post to Facebook";
				// A toast has to be shown on the UI thread, so the message is handed back through
				// the activity.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						DialogUtils.makeToast(message);
					}
				});
			}
		}).start();
	}
	
	static byte[] readFile(File file) throws IOException {
		byte[] data = new byte[(int)file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int read = 0, n;
			// One read may return fewer bytes than asked, so the loop runs until the array is full
			// or the stream ends.
			while (read < data.length && (n = in.read(data, read, data.length - read)) > 0) {
				read += n;
			}
		} finally {
			in.close();
		}
		return data;
	}
}
