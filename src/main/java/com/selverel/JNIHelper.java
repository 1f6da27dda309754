/*
 * A single shared helper, created by init(Activity) and reached through shared(), that gives other
 * code the activity's assets, files directory, vibrator, a progress dialog and text rendering.
 * Asset lookups first try the exact path and otherwise search assetsArray by full path or by last
 * path segment. The fallback can only find something after assetsArray has been filled, for
 * example from allAssets. The bitmap, string and binary loaders each retry once through findAsset
 * when the direct open fails.
 */
package com.selverel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.selverel.utils.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JNIHelper {
	private final static String TAG = "JNIHelper";
	/**
	 * The single instance: the constructor stores itself here, init creates it only when none
	 * exists, and later init calls only swap the activity.
	 */
	static JNIHelper self = null;
	private Activity mContext = null;
	public String[] assetsArray ;
	public ProgressDialog loading = null;
	
	private JNIHelper(Activity context) {
		if (self != null) {

			self = null;
		}
		mContext = context;
		assetsArray = null;
		self = this;
		
	}

	
	public Context getContext() {
		return mContext;
	}
	
	public int nop() {return 42;}
	
	/**
	 * Only the first call with a non-null activity creates the instance. Every later call replaces
	 * the activity, including with null.
	 */
	public static void init(Activity context) {
		if (self == null && context != null) {
			JNIHelper helper = new JNIHelper(context);
			helper.nop();
		}
		if (self != null) {
			self.mContext = context;
		}
	}
	
	public static JNIHelper shared() {
		return self;
	}
	
	/**
	 * Opens the asset and closes it straight away. Any IOException, including a missing file, is
	 * logged and gives false.
	 */
	public boolean assetExists(String path) {
		boolean	bAssetOk = false;
        try {
            InputStream ims = getContext().getAssets().open(path);
            ims.close();
            bAssetOk = true;
        } catch (FileNotFoundException e) {
        	Log.w("IOUtilities", "assetExists failed: " + e.toString());
        } catch (IOException e) {
        	Log.w("IOUtilities", "assetExists failed: " + e.toString());
        }
        return bAssetOk; 
	}
	
	
	/**
	 * Example: "logo.png" fails the direct check, then matches the entry "img/ui/logo.png" because
	 * the regex captures the text after the last slash. The result is null when assetsArray is
	 * null or nothing matches.
	 */
	public String findAsset(String name) {
		Pattern p = Pattern.compile("([^/]+)$");
		if (this.assetExists(name)) return name; // no need to go further if the asset exists
		String path = "";

		for (int i = 0; assetsArray != null && i < assetsArray.length; i++) {
			path = assetsArray[i];
			if (path.equals(name)) return path;
			Matcher m = p.matcher(path);
			m.find();
			String foundName = m.group(1);
			if (foundName != null && foundName.equals(name)) return path;
		}
		Log.d(TAG,"asset " + name + "Not found");
		return null;
	}
	
	/**
	 * Walks the asset tree depth first and returns paths relative to the assets root. An entry
	 * with a dot counts as a file, so a dotted directory name is not entered; any other entry is
	 * recursed into. Example: the root lists "img" and "x.txt", and "img" lists "a.png", giving
	 * ["img/a.png", "x.txt"]. An empty directory gives null rather than an empty array, which is
	 * why the recursion checks all for null.
	 */
	public String[] allAssets(String path) {
		AssetManager mg = mContext.getAssets();
		
		ArrayList<String> files = new ArrayList<String>();
		String[] str;
		try {
			String[] all;
			if (path == null) path = "";
			str = mg.list(path);
			for (int i = 0; i < str.length; i++) {
				if (str[i].lastIndexOf('.') >= 0) {// is it a file, no more directoriees
					if (path.equals("")) {
						files.add( str[i] );
					} else {
						files.add( path + "/" + str[i] );
					}
				} else { // it is actually a directory
					if (path.equals("")) {
						all = allAssets(  str[i] ); // call recursively
					} else {
						all = allAssets(  path + "/" + str[i] );  // call recursively
					}
					for (int j = 0; all != null && j < all.length; j++) {
						if (all[j] != null) {
							files.add( all[j] );
						}
						
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String[] allstr;
		if (files.size() == 0) {
			allstr = null;
		} else {
			allstr = new String[ files.size() ];
			files.toArray( allstr ); 
		}
		return allstr;
	}
	
	/**
	 * Decodes in ARGB_8888 with inScaled off, so pixels match the file. decodeStream returns null
	 * for data it cannot decode. With tryflat, a failed open retries once with the path from
	 * findAsset, passing false so the fallback cannot recurse.
	 */
	public Bitmap loadBitmap(String file, boolean tryflat) {
		Bitmap bits = null;
		AssetManager mg = mContext.getAssets();
		InputStream iss;
		try {
			Log.d(TAG,"openning asset file " + file);
			iss = mg.open(file);
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opts.inScaled = false;
			
			bits = BitmapFactory.decodeStream(iss,null, opts );
			iss.close();
		} catch (IOException e) {
			Log.e(TAG,e.getMessage());
			if (tryflat) {
				clearGC();
				String s = findAsset(file);
				clearGC();
				bits = loadBitmap(s, false);
			}
		}
			
		return bits;
	}
	
	/**
	 * Splits at the first dot, so "bg.png" becomes "bg~ipad.png", while "a.b.png" has extension
	 * "b.png" and gives null.
	 */
	public String padString(String file) {
		int dot = file.indexOf('.');
		String s;
		String name =  file.substring(0, dot);
		String ext = file.substring(dot+1);
		if ( ext.equals("png") ) {
			s = name +  "~ipad.png";
		} else {
			Log.d(TAG,"ext = "  + ext);
			s = null;
		}
		return s;

	}
	
	public int largestSide() {
		return 12;
	}
	
	/**
	 * The padded name is tried only when largestSide exceeds 1000. Because largestSide returns 12,
	 * only findAsset(file) runs.
	 */
	public String findPNGAsset(String file) {
		String s;
		if (largestSide() > 1000) {
			String pad = padString(file);
			if (pad != null) {
				s = findAsset(pad);
				if (s != null) {
					return s;
				}
				Log.d(TAG,"NO " + s + " found");
			}
		}
		s = findAsset(file);
		return s;
	}
	
	/**
	 * Resolves the name first, so an asset that cannot be found returns null without an open
	 * attempt. Exceptions from decoding are logged and turned into null.
	 */
	public Bitmap loadBitmap(String file) {
		Bitmap r;
		String s = findPNGAsset(file);
		if ( s == null) {
			r = null;
		} else {
			try {
				r =  loadBitmap(s,true);
			} catch (Exception e) {
				r = null;
				Log.e(TAG, "loadBitmap exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
		return r;
	}
	
	
	
	/**
	 * Copies the stream in 1 KB chunks until read reports 0 or -1. The bytes are decoded with the
	 * platform default charset.
	 */
	String readStream(InputStream is) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int read ;
		byte[] buffer = new byte[1024];
		try {
			do {
				read = is.read(buffer);
				if (read > 0) {
					bo.write(buffer, 0, read);
				}
			} while(read > 0);
			
			bo.close();
			is.close();
		} catch (IOException e) {
			
		}
		
		return bo.toString();
	}
	
	byte[] readStreamBinary(InputStream is) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int read ;
		byte[] buffer = new byte[1024];
		try {
			do {
				read = is.read(buffer);
				if (read > 0) {
					bo.write(buffer, 0, read);
				}
			} while(read > 0);
			
			bo.close();
			is.close();
		} catch (IOException e) {
			
		}
		return bo.toByteArray();
		
	}
	
	/**
	 * With tryflat, a failed open returns the result of one retry through findAsset directly,
	 * bypassing the logging below.
	 */
	public String loadString(String file, boolean tryflat) {
		
		AssetManager mg = mContext.getAssets();
		String ret = null;
		Log.d(TAG,"LoadingString " + file );
		try {
			InputStream iss = mg.open(file);
			ret = readStream(iss);
			iss.close();
		} catch (IOException e) {
			if (tryflat) {
				String s = findAsset(file);
				ret = loadString(s, false);
				return ret;
			}
		}
		if (ret == null) {
			Log.e(TAG, "filenot found " + file);
		}
		Log.d(TAG, "found " + file);
		return ret;
	}
	
	public String loadString(String file) {
		String r;
		try {
			r = loadString(file, true);
		} catch (Exception e) {
			r = null;
			Log.e(TAG, "loadString exception: " + e.getMessage());
			e.printStackTrace();
		}
		return r;
	}
	
	
	/**
	 * A null name skips the open and returns null. A failed open retries once through findAsset,
	 * like loadString.
	 */
	public byte[] loadBinary(String file, boolean tryflat) {
		
		AssetManager mg = mContext.getAssets();
		byte[] ret = null;
		Log.d(TAG,"Loading Binary " + file);
		if (file != null) {
			try {
				InputStream iss = mg.open(file);
				ret = readStreamBinary(iss);
				iss.close();
			} catch (IOException e) {
				if (tryflat) {
					String s = findAsset(file);
					ret = loadBinary(s, false);
					return ret;
				}
			}
		}
		if (ret == null) {
			Log.e(TAG, "filenot found " + file);
		} else {
			Log.d(TAG, "found " + file);
		}
		return ret;
	}
	
	public byte[] loadBinary(String file) {
		byte[] r;
		try {
			r = loadBinary(file, true);
		} catch (Exception e) {
			Log.e(TAG,"loadBinary Exception: " + e.getMessage());
			e.printStackTrace();
			r = null;
		}
		return r;
	}
	
	public void vibrate() {
		// Vibrates for 500 ms. This needs the VIBRATE permission.
		Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		long milliseconds = 500;
		v.vibrate(milliseconds);
	}
	
	public void clearGC() {
		System.gc();
	}
	
	public String getDocumentsDir() {
		String ret = mContext.getFilesDir().getAbsolutePath();
		assert( ret!=null) : "couldn't get documents dir!!!";
		Log.d(TAG,"docdir = " + ret); 
		return ret;
	}
	
	/**
	 * Must run on the UI thread; loaderShow and loaderDismiss post it there.
	 */
	public void loaderDismissOnUI() {
		if (loading != null) {
			loading.dismiss();
		}
		loading = null;
	}
	
	
	/**
	 * Dismisses any open dialog first, so at most one indeterminate, non-cancelable dialog is held
	 * in loading.
	 */
	public void loaderShow() {
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
					loaderDismissOnUI();
				if ( loading==null) {
					 loading = ProgressDialog.show(mContext, "Loading...", "Thank you for your patience :)", true, false );
				} 

			}
		};
		
		mContext.runOnUiThread(run);
	}
	
	public void loaderDismiss() {
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
					loaderDismissOnUI();
            }

			
		};
		mContext.runOnUiThread(run);
	}
	/**
	 * The text size is 8% of the device dpi: 320 dpi gives 25.6, truncated to 25 px. Lines wrap at
	 * width, and text taller than height is clipped by the bitmap. getTextHeight builds the same
	 * layout, so a caller can measure before sizing the bitmap.
	 */
	public Bitmap drawText(String text, int width, int height) {

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bmp);
		TextPaint paint = new TextPaint();
		double dpi =  DeviceInfo.dpi(mContext);
		int size = (int)(.08 * dpi);
		paint.setTextSize( size  );
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false); 
		layout.draw(cv);
		return bmp;
	}
	
	public int getTextHeight(String text, int width) {
		TextPaint paint = new TextPaint();
		double dpi =  DeviceInfo.dpi(mContext);
		int size = (int)(.08 * dpi);
		paint.setTextSize( size  );
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false); 
		return layout.getHeight();
	}
	
	public double getDPI() {
		return DeviceInfo.dpi(mContext);
	}
	
}
