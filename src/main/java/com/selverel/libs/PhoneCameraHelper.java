/*
 * Turns a path or URI string into a bitmap for editing. It reads the data through the app's
 * content resolver, so both file: and content: sources work the same way.
 */
package com.selverel.libs;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import com.selverel.utils.AppKeys;
import com.selverel.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PhoneCameraHelper {
	
	/**
	 * Decodes the picture at a path, or a file: or content: URI, for editing: ARGB_8888 with the
	 * longer side at most 1024. Throws FileNotFoundException where there is no such file, and
	 * returns null where the file is no picture.
	 */
	public static Bitmap decodeFileForIP(String file) throws IOException {
		// A leading slash marks a bare path, which needs a file: URI; any other string is parsed
		// as a URI as it stands.
		final Uri uri = file.startsWith("/") ? Uri.fromFile(new File(file)) : Uri.parse(file);
		final ContentResolver resolver = AppKeys.getContext().getContentResolver();
		// The source opens the URI anew on each call, because BitmapUtils.decode reads the data
		// twice: once for the size and once for the pixels.
		return BitmapUtils.decode(new BitmapUtils.ReopenableStream() {
			public InputStream open() throws IOException {
				return resolver.openInputStream(uri);
			}
		}, Bitmap.Config.ARGB_8888, 1024);
	}
}
