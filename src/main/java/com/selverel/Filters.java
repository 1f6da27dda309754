/*
 * Loads a native library and exposes native filters that write a filtered copy of one bitmap into
 * another, chosen by an integer index. The nested loader plugs these filters into
 * ReloadableBitmapDrawable, so a filtered image can be rebuilt from its source bitmap whenever the
 * drawable reloads.
 */
package com.selverel;

import android.graphics.Bitmap;

import com.selverel.drawable.ReloadableBitmapDrawable;

public class Filters {

	static {
		// Calling init from the static block loads the library before any native method of the
		// class can run.
		init();
	}
	
	public static void init() {
		System.loadLibrary("makeup");
		nativeInit();
	}
	
	public static native int getFiltersCount();
	public static native void nativeInit();
	public static native void doFilterNative(Bitmap in, Bitmap out, int which);
	
	public static void doFilter(Bitmap in, Bitmap out, int which) {
		doFilterNative(in, out, which);
	}
    
   public static class FilteredBitmapLoader extends ReloadableBitmapDrawable.BitmapLoader {
    	
    	Bitmap original = null;
    	int filter = 0;
    	
    	public FilteredBitmapLoader(Bitmap bmp, int filter) {
    		this.original = bmp;
    		this.filter = filter;
    	}

		/**
		 * The output always has the source's size; maxSize is not applied. Holding the source
		 * bitmap's lock keeps recycle calls made under that same lock from overlapping the filter.
		 * A recycled source yields null, which ReloadableBitmapDrawable.load treats as no bitmap.
		 */
		@Override
		public Bitmap load(int maxSize) {
			Bitmap out = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
			synchronized (this.original) { 
				if (original.isRecycled()) {
					out = null;
				} else {
					doFilter(original,out, filter);
				}
				
				return out;
			}
		}
		@Override
		public int getOriginalWidth() {
			// setLoader copies these values into the drawable's intrinsic size, so a recycled
			// source gives a 0 by 0 size.
			return (original.isRecycled()) ? 0 : original.getWidth();
		}
		@Override
		public int getOriginalHeight() {
			return (original.isRecycled()) ? 0 : original.getHeight();
		}
    }
}
