/*
 * Stand-in for the Facebook SDK, whose sign-in and posting service is not rebuilt here. authorize
 * signs in at once; request keeps a posted picture in the app's own files and answers with its id.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Facebook {
	
	/**
	 * Only onComplete here; the SDK's listener also declares onFacebookError, onError and
	 * onCancel, so sign-in never fails.
	 */
	public interface DialogListener {
		void onComplete(Bundle values);
	}
	
	File postedDir;
	
	/**
	 * The app id names the app to the service, which is not reached.
	 */
	public Facebook(String appId) {
	}
	
	public boolean isSessionValid() {
		return postedDir != null;
	}
	
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		postedDir = new File(activity.getFilesDir(), "facebook");
		postedDir.mkdirs();
		listener.onComplete(new Bundle());
	}
	
	/**
	 * Nothing to forward: authorize has already finished.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * A POST to graphPath with the bytes under "picture" keeps them as <id>.jpg and answers
	 * {"id":"<id>"}.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		if (!isSessionValid()) {
			throw new IOException("not signed in");
		}
		File posted = File.createTempFile("photo", ".jpg", postedDir);
		String id = posted.getName().replace(".jpg", "");
		FileOutputStream out = new FileOutputStream(posted);
		try {
			out.write(parameters.getByteArray("picture"));
		} finally {
			out.close();
		}
		return "{\"id\":\"" + id + "\"}";
	}
}
