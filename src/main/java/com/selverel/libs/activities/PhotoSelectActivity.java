/*
 * Subclasses supply the layout and set nextActivityClass. onPickPhoto and onTakePhoto take a View,
 * so they can be bound as click handlers. Each starts a system activity for a result, and
 * onActivityResult tells the two answers apart by request code before it opens the next screen.
 */
package com.selverel.libs.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.selverel.utils.ActivityPasser;
import com.selverel.utils.Flurry;

/**
 * Picks a photo from the gallery or the camera and hands it to nextActivityClass: a gallery
 * photo as the intent's data, a camera picture through ActivityPasser under "image".
 */
public abstract class PhotoSelectActivity extends Flurry.Activity {
	
	/**
	 * Request codes that let onActivityResult tell a gallery pick from a camera shot; any code
	 * other than TAKE_PHOTO is treated as a pick.
	 */
	static final int PICK_PHOTO = 1;
	static final int TAKE_PHOTO = 2;
	
	/**
	 * Must be set before a result arrives, since the intent for the next screen is built from it.
	 */
	public Class<?> nextActivityClass;
	
	public abstract int getLayoutId();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
	}
	
	public void onPickPhoto(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_PHOTO);
	}
	
	public void onTakePhoto(View v) {
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
	}
	
	/**
	 * "image" is set on every hand-over, so an older picture never wins over a newer pick. A
	 * cancelled pick stays here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		Intent next = new Intent(this, nextActivityClass);
		if (requestCode == TAKE_PHOTO) {
			// A capture started with no output target returns only a small bitmap in the "data"
			// extra and no URI, so the bitmap travels through ActivityPasser rather than the
			// intent.
			ActivityPasser.put("image", data.getParcelableExtra("data"));
		} else {
			ActivityPasser.put("image", null);
			next.setData(data.getData());
		}
		startActivity(next);
	}
}
