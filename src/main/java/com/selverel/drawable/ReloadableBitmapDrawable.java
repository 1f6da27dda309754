/*
 * A Drawable whose bitmap can be dropped to save memory and decoded again the next time it is
 * drawn. draw marks the drawable as wanted; if it holds no bitmap, startLoading queues load on one
 * shared background HandlerThread. load asks the BitmapLoader for a bitmap, keeps it only if
 * okToLoad is still set, then posts invalidateSelf to the main thread. unload and the unloadUnseen
 * helpers clear okToLoad and recycle loader-made bitmaps, so a load still in flight discards its
 * result. A static list of weak references lets unloadAll and unloadSection reach every live
 * instance.
 */
package com.selverel.drawable;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.selverel.utils.BitmapUtils;
import com.selverel.utils.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class ReloadableBitmapDrawable extends Drawable {
	
	private static final String TAG = "ReloadableBitmapDrawable";
	
	/**
	 * Weak references keep tracking from holding drawables alive. Cleared entries are removed by
	 * cleanList on each construction.
	 */
	static ArrayList<WeakReference<ReloadableBitmapDrawable>> loadedList = new ArrayList<WeakReference<ReloadableBitmapDrawable>>();
	/**
	 * Created by the first constructor. Loads for all instances therefore run one at a time on
	 * this single thread.
	 */
	static HandlerThread thread;
	static Handler handler;
	static Handler mainHandler;
	static Random randomGen = new Random();
	static int loadCount = 0;
	static Rect testRect = new Rect();
	
	/**
	 * Set by forceWidth once it has derived a size from an aspect ratio; after that, decoded
	 * bitmaps no longer overwrite width and height.
	 */
	boolean sizeForced;
	public int maxSize = 400;
	
	BitmapLoader bmpLoader;
	Bitmap bitmap;
	/**
	 * Stays 32 by 32 until a loader reports a size or a bitmap is decoded.
	 */
	int width = 32;
	int height = 32;
	/**
	 * True from startLoading until the load ends or invalidateRunnable runs. It blocks a second
	 * queued load, and draw paints nothing while it is set.
	 */
	boolean updating = false;
	/**
	 * Set by every draw and cleared by unload and at the end of each decode. A decode finishing
	 * while it is false recycles its result.
	 */
	boolean okToLoad = false;
	OnLoadListener mOnLoad = null;
	Paint paint = new Paint();
	/**
	 * Grouping key matched by unloadSection.
	 */
	int sectionId = 0;
	
	public static void cleanList() {
		synchronized (loadedList) {
			for (int i = 0; i < loadedList.size(); i++) {
				WeakReference<ReloadableBitmapDrawable> ref = loadedList.get(i);
				if (ref.get() == null) {
					// Stepping i back after remove rechecks the element that shifted into slot i.
					loadedList.remove(i);
					i--;
				}
			}
		}
	}
	
	public static void unloadAll() {
		synchronized (loadedList) {
			for (int i = 0; i < loadedList.size(); i++) {
				WeakReference<ReloadableBitmapDrawable> ref = loadedList.get(i);
				ReloadableBitmapDrawable item = ref.get();
				if (item != null) {
					item.unload();
				}
			}
		}
	}
	
	public static void unloadSection(int sectionId) {
		synchronized (loadedList) {
			for (int i = 0; i < loadedList.size(); i++) {
				WeakReference<ReloadableBitmapDrawable> ref = loadedList.get(i);
				ReloadableBitmapDrawable item = ref.get();
				if (item != null && item.sectionId == sectionId) {
					item.unload();
				}
			}
		}
	}
	
	public ReloadableBitmapDrawable() {
		if (thread == null) {
			thread = new HandlerThread("bitmapreloadable");
			thread.start();
			handler = new Handler(thread.getLooper());
			mainHandler = new Handler(Looper.getMainLooper());
		}
		
		invalidateRunnable = new Runnable() {
			public void run() {
				// Clearing updating before invalidating lets the redraw actually paint the new
				// bitmap.
				synchronized (ReloadableBitmapDrawable.this) {
					updating = false;
				}
				if (bitmap != null) {
					invalidateSelf();
				}
			}
		};
		
		loadRunnable = new Runnable() {
			public void run() {
				load();
			}
		};
		
		cleanList();
		
		synchronized (loadedList) {
			loadedList.add(new WeakReference<ReloadableBitmapDrawable>(this));
		}
		
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		paint.setDither(true);
	}
	
	/**
	 * With no loader, unload never recycles this bitmap, and load returns early because a bitmap
	 * is present.
	 */
	public ReloadableBitmapDrawable(Bitmap bmp) {
		this();
		bitmap = bmp;
		bmpLoader = null;
	}
	
	public ReloadableBitmapDrawable(BitmapUtils.ReopenableStream openable) {
		this();
		setReopenable(openable);
	}
	
	public ReloadableBitmapDrawable(AssetManager manager, String name) {
		this();
		BitmapUtils.AssetReopenableStream reopenable = new BitmapUtils.AssetReopenableStream(manager, name);
		setReopenable(reopenable);
	}
	
	public ReloadableBitmapDrawable(File file) {
		this();
		BitmapUtils.FileReopenableStream rstream = new BitmapUtils.FileReopenableStream(file);
		setReopenable(rstream);
	}
	
	/**
	 * The copy shares the loader but decodes and owns its own bitmap. Without a loader it shares the
	 * plain bitmap, which unload() never recycles.
	 */
	public ReloadableBitmapDrawable(ReloadableBitmapDrawable other) {
		this();
		setLoader(other.bmpLoader);
		if (bmpLoader == null) bitmap = other.bitmap;
	}
	
	public ReloadableBitmapDrawable duplicate() {
		return new ReloadableBitmapDrawable(this);
	}
	
	public static class BitmapLoader {
		public Bitmap load(int maxSize) throws IOException {
			return null;
		}
		
		public int getOriginalWidth() {
			return 0;
		}
		
		public int getOriginalHeight() {
			return 0;
		}
	}
	
	public void callOnLoad() {
		if (mOnLoad != null) mOnLoad.onLoad(this);
	}
	
	public void setOnLoadListener(OnLoadListener listener) {
		mOnLoad = listener;
	}
	
	/**
	 * Copies the loader's original size into width and height. For ReopenableBitmapLoader this
	 * decodes the bounds immediately. A null loader leaves the size unchanged.
	 */
	public void setLoader(BitmapLoader loader) {
		bmpLoader = loader;
		if (bmpLoader != null) {
			width = bmpLoader.getOriginalWidth();
			height = bmpLoader.getOriginalHeight();
		}
	}
	
	public void setReopenable(BitmapUtils.ReopenableStream stream) {
		if (stream == null) {
			setLoader(null);
		} else {
			ReopenableBitmapLoader loader = new ReopenableBitmapLoader(stream);
			setLoader(loader);
		}
	}
	
	/**
	 * The early checks and the result handoff run under the lock, but the decode itself does not,
	 * so draw and unload are not blocked while it runs. IOException and OutOfMemoryError leave no
	 * bitmap and clear updating, so the next draw tries again.
	 */
	public void load() {
		synchronized (this) {
			if (!okToLoad) {
				updating = false;
				return;
			}
			if (bitmap != null) {
				updating = false;
				return;
			}
		}
		try {
			loadCount++;
			Log.d(TAG,"load count = " + loadCount);
			Bitmap bmp = bmpLoader.load(maxSize);
			if (bmp != null) {
				boolean invalidate = true;
				synchronized (this) { 
					if (!sizeForced) {
						width = bmp.getWidth();
						height = bmp.getHeight();
					}
					// unload may have run during the decode. Then okToLoad is false, and the new
					// bitmap is recycled instead of kept.
					if (okToLoad) {
						bitmap = bmp;
					} else {
						bmp.recycle();
						invalidate = false;
					}
					okToLoad = false;
				}
				if (invalidate) {
					// nextInt(200) + 1 staggers the redraws of drawables that finish together by 1
					// to 200 ms.
					mainHandler.postDelayed(invalidateRunnable, randomGen.nextInt(200) + 1);
				} else {
					synchronized (this) {
						updating = false;
					}
				}
			} else {
				synchronized (this) {
					updating = false;
				}
			}
		} catch (IOException ioex) {
			synchronized (this) { 
				bitmap = null;
				updating = false;
			}
		} catch (OutOfMemoryError oome) {
			synchronized (this) { 
				bitmap = null;
				updating = false;
			}
		}
	}
	
	/**
	 * Example: 300 by 200 with forceWidth(150) gives ratio 1.5, height 100, and sizeForced true.
	 * An unknown height of 2 or less gives a square and leaves sizeForced false, so a decoded
	 * bitmap can still set the real size.
	 */
	public void forceWidth(int _width) {
		if (height <= 2) {
			width = _width;
			height = _width;
		} else {
			float ratio = (float) width / height;
			width = _width;
			height = Math.round(width / ratio);
			sizeForced = true;
		}
		// Catches ratios that round the height down: 1000 by 10 with forceWidth(100) gives height
		// 1, which becomes 100.
		if (height <= 2) height = _width;
	}
	
	/**
	 * The listener runs inside this lock on the drawing thread, before the load is queued. The
	 * makeScrollReloadable listener may unload this same drawable there, which works because the
	 * lock is reentrant.
	 */
	public void startLoading() {
		synchronized (this) {
			if (!updating) {
				updating = true;
				callOnLoad();
				handler.postDelayed(loadRunnable, 1);
			}
		}
	}
	
	/**
	 * Only loader-made bitmaps are recycled; a plain bitmap is kept because it cannot be rebuilt.
	 */
	public void unload() {
		synchronized (this) { 
			okToLoad = false;
			if (bitmap != null && bmpLoader != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}
	
	Runnable invalidateRunnable;
	Runnable loadRunnable;
	
	/**
	 * When there is no bitmap, this frame draws nothing and a load starts. When a bitmap exists
	 * but updating is still set, nothing is drawn until invalidateRunnable clears it.
	 */
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		synchronized (this) {
			okToLoad = true;
			if (bitmap != null && !updating) {
				canvas.drawBitmap(bitmap, null, bounds, paint);
			} else if (bitmap == null) {
				startLoading();
			}
		}
	}
	
	public synchronized Bitmap getBitmap() {
		return bitmap;
	}
	
	@Override
	public int getOpacity() {
		return 0;
	}
	
	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}
	
	@Override
	public int getIntrinsicWidth() {
		return width;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return height;
	}
	
	/**
	 * testRect is a shared static, so call this only on the UI thread. getLocalVisibleRect returns
	 * false when no part of the image view is visible; each such reloadable drawable is unloaded
	 * and counted.
	 */
	public static int unloadUnseen(HorizontalScrollView scroll, ViewGroup layout) {
		int unloaded = 0;
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			if (v instanceof ImageView) {
				ImageView iv = (ImageView)v;
				Drawable drawable = iv.getDrawable();
				if (drawable instanceof ReloadableBitmapDrawable) {
					ReloadableBitmapDrawable rdraw = (ReloadableBitmapDrawable)drawable;
					scroll.getHitRect(testRect);
					if (!iv.getLocalVisibleRect(testRect)) {
						rdraw.unload();
						unloaded++;
					}
				}
			}
		}
		return unloaded;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void unloadUnseen(ViewGroup group) {
		HorizontalScrollView scroll = null;
		if (group instanceof HorizontalScrollView) {
			scroll = (HorizontalScrollView)group;
		} else {
			ViewGroup parent = (ViewGroup)group.getParent();
			if (parent instanceof HorizontalScrollView) {
				scroll = (HorizontalScrollView)parent;
			}
		}
		
		if (scroll != null) {
			ViewGroup child = (ViewGroup)scroll.getChildAt(0);
			int total = unloadUnseen(scroll, child);
			for (int i = 0; i < 5 && i < child.getChildCount(); i++) {
				View sub = child.getChildAt(i);
				if (sub instanceof ViewGroup) {
					total += unloadUnseen(scroll, (ViewGroup)sub);
				}
			}
		}
	}
	
	public static void makeScrollReloadable(ViewGroup group) {
		makeScrollReloadable(group, false);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void makeScrollReloadable(ViewGroup group, boolean softwareScroll) {
		HorizontalScrollView scroll = null;
		if (group instanceof HorizontalScrollView) {
			scroll = (HorizontalScrollView)group;
		} else {
			ViewGroup parent = (ViewGroup)group.getParent();
			if (parent instanceof HorizontalScrollView) {
				scroll = (HorizontalScrollView)parent;
			}
		}
		
		if (scroll != null) {
			final ViewGroup child = (ViewGroup)scroll.getChildAt(0);
			final HorizontalScrollView view = scroll;
			OnLoadListener onLoad = new OnLoadListener() {
				@Override
				public void onLoad(ReloadableBitmapDrawable drawable) {
					unloadUnseen(view);
				}
			};
			
			if (DeviceInfo.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB) {
				if (softwareScroll) {
					scroll.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				} else {
					scroll.setLayerType(View.LAYER_TYPE_NONE, null);
				}
				child.setLayerType(View.LAYER_TYPE_NONE, null);
				for (int i = 0; i < child.getChildCount(); i++) {
					View item = child.getChildAt(i);
					item.setLayerType(View.LAYER_TYPE_NONE, null);
				}
			}
			
			scroll.setDrawingCacheEnabled(false);
			child.setDrawingCacheEnabled(false);
			
			for (int i = 0; i < child.getChildCount(); i++) {
				View item = child.getChildAt(i);
				item.setDrawingCacheEnabled(false);
				
				if (item instanceof ImageView) {
					ImageView iv = (ImageView)item;
					Drawable drawable = iv.getDrawable();
					if (drawable instanceof ReloadableBitmapDrawable) {
						ReloadableBitmapDrawable rbd = (ReloadableBitmapDrawable)drawable;
						rbd.setOnLoadListener(onLoad);
					}
				}
			}
		}
	}
	
	public static interface OnLoadListener {
		public void onLoad(ReloadableBitmapDrawable drawable);
	}
	
	/**
	 * Rejects a null stream at construction. Bounds are decoded once, on the first size query, and
	 * cached in options. config stays null and is passed as is to BitmapUtils.decode.
	 */
	public static class ReopenableBitmapLoader extends BitmapLoader {
		
		BitmapUtils.ReopenableStream rstream;
		BitmapFactory.Options options;
		Bitmap.Config config;
		
		public ReopenableBitmapLoader(BitmapUtils.ReopenableStream rstream) {
			options = null;
			config = null;
			if (rstream == null) throw new NullPointerException("rstream is null");
			this.rstream = rstream;
		}
		
		@Override
		public Bitmap load(int maxSize) throws IOException {
			return BitmapUtils.decode(rstream, config, maxSize);
		}
		
		public void decodeBounds() {
			if (options == null) {
				options = BitmapUtils.decodeBounds(rstream);
			}
		}
		
		@Override
		public int getOriginalWidth() {
			decodeBounds();
			return options.outWidth;
		}
		
		@Override
		public int getOriginalHeight() {
			decodeBounds();
			return options.outHeight;
		}
	}
}
