/*
 * Decodes images from sources that can be opened more than once and can shrink them by a
 * power-of-two sample, so the longer side stays within a limit. It also saves bitmaps as JPEGs in
 * the public Pictures folder. The ReopenableStream classes wrap an asset or a file. The
 * package-level decode opens, decodes and closes one stream, and the public decode calls it twice:
 * first for bounds only, then for pixels. Saving runs on the caller's thread, and only the
 * completion callback moves to the UI thread.
 */
package com.selverel.utils;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
	
	private static final String TAG = "BitmapUtils";
	
	/**
	 * A source of image data that can be read again; each open() gives a fresh stream.
	 */
	public interface ReopenableStream {
		InputStream open() throws IOException;
	}
	
	public static class AssetReopenableStream implements ReopenableStream {
		AssetManager manager;
		String name;
		
		public AssetReopenableStream(AssetManager manager, String name) {
			this.manager = manager;
			this.name = name;
		}
		
		public InputStream open() throws IOException {
			return manager.open(name);
		}
	}
	
	public static class FileReopenableStream implements ReopenableStream {
		File file;
		
		public FileReopenableStream(File file) {
			this.file = file;
		}
		
		public InputStream open() throws IOException {
			return new FileInputStream(file);
		}
	}
	
	public interface OnSaveCompleteListener {
		void onSaveComplete(File saved);
	}
	
	/**
	 * Each call opens a fresh stream and always closes it, even when decoding throws.
	 */
	static Bitmap decode(ReopenableStream rstream, BitmapFactory.Options options) throws IOException {
		InputStream in = rstream.open();
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Only the size is read: outWidth and outHeight, or -1 where the data is no image. A stream
	 * that can't be opened is logged and gives options with no size.
	 */
	public static BitmapFactory.Options decodeBounds(ReopenableStream rstream) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			decode(rstream, options);
		} catch (IOException e) {
			Log.w(TAG, "decodeBounds failed: " + e);
		}
		return options;
	}
	
	/**
	 * Halves the sample size until no side is over maxSize; a null config decodes as the default.
	 * Returns null where the data is no image.
	 */
	public static Bitmap decode(ReopenableStream rstream, Bitmap.Config config, int maxSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// First pass: only outWidth and outHeight are filled in, and no pixels are allocated.
		decode(rstream, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Example: a 3000x2000 image with maxSize 1024 goes through sample sizes 1, 2 and 4 (3000
		// > 1024, 3000 > 2048, but not 3000 > 4096), so it decodes at about 750x500. Data that is
		// no image leaves the size at -1, and the loop does not run.
		while (Math.max(options.outWidth, options.outHeight) > maxSize * options.inSampleSize) {
			options.inSampleSize *= 2;
		}
		if (config != null) {
			options.inPreferredConfig = config;
		}
		// Second pass reopens the source, because the first stream has been consumed and closed.
		return decode(rstream, options);
	}
	
	/**
	 * Writes bmp as a JPEG into the public Pictures folder, then calls listener on the UI thread
	 * with the file. A name ending in ".jpg" is a path there; any other is a prefix, and each save
	 * gets a new file.
	 */
	public static void saveToPictures(Activity activity, Bitmap bmp, String name, final OnSaveCompleteListener listener) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		try {
			final File file;
			// A ".jpg" name may contain subfolders, so that file's own parent folders are created;
			// a prefix goes straight into dir.
			if (name.endsWith(".jpg")) {
				file = new File(dir, name);
				file.getParentFile().mkdirs();
			} else {
				dir.mkdirs();
				// createTempFile puts a unique part between the prefix and ".jpg", which is why
				// each save gets a new file; the prefix must be at least three characters long.
				file = File.createTempFile(name, ".jpg", dir);
			}
			FileOutputStream out = new FileOutputStream(file);
			try {
				// Quality is 90 on a 0 to 100 scale; the stream is closed even if compress throws.
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					listener.onSaveComplete(file);
				}
			});
		} catch (IOException e) {
			// A failure is only logged, and the listener is then never called.
			Log.e(TAG, "could not save " + name + ": " + e);
		}
	}
}
