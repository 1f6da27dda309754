/*
 * Saves a screenshot of the launcher screen: the decor view of the resumed picker is drawn into an
 * ARGB bitmap of its own size and written out as PNG.
 */
package com.selverel.photofilters;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Starts the app: the launcher activity under Robolectric, its window saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		View window = Robolectric.setupActivity(PhotoSelectActivity.class).getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new android.graphics.Canvas(shot));
		// A relative path, resolved from the working folder; target must already exist, or
		// FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
