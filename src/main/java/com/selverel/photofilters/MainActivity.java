/*
 * Drives a three-step photo editor around an ItemDisplay, a 768x1024 canvas shown through a
 * zoomable BitmapView. A bitmap taken from the launching intent or from ActivityPasser becomes
 * item 0. In the filter step, a tapped thumbnail runs Filters.doFilter on a FilterThread, reading
 * original and writing processed, and endFilterThread then shows processed in item 0 on the UI
 * thread. In the cover step, a tapped thumbnail decodes a full cover asset and adds it as item 1.
 * In the share step, a bar button renders the canvas, saves it and caches the file in savedTo
 * until the display changes, then passes it to Facebook, a share intent or email.
 */
package com.selverel.photofilters;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.selverel.Filters;
import com.selverel.JNIHelper;
import com.selverel.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.PhoneCameraHelper;
import com.selverel.libs.ShareUtils;
import com.selverel.libs.facebook.FacebookAuthPostListener;
import com.selverel.libs.facebook.FacebookHelper;
import com.selverel.utils.ActivityPasser;
import com.selverel.utils.AdmobUtils;
import com.selverel.utils.BitmapUtils;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.Flurry;
import com.selverel.widget.BarButton;
import com.selverel.widget.BarMenu;
import com.selverel.widget.ItemDisplay;
import com.selverel.widgets.BitmapView;
import com.selverel.widgets.ScrollZoomView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MainActivity extends Flurry.Activity
	implements BarMenu.BarMenuClicked, ItemDisplay.OnChangedListener
{
    private static final String TAG = null;
	/**
	 * original holds the source photo and filtering never writes to it; processed is a same-sized
	 * ARGB_8888 buffer that each filter overwrites, so filters do not stack. originalThumb is a
	 * copy scaled to 100 px tall.
	 */
	Bitmap processed, originalThumb, original;
	BitmapView displayView;
	ItemDisplay itemDisplay;
	ScreenState state;
	ShareButton shareMethod;
	
	Handler handler;
	
	/**
	 * File from the last rendered save; null means the canvas must be rendered and saved again
	 * before sharing. OnChanged and entering the Share state both clear it.
	 */
	File savedTo;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JNIHelper.init(this);
		handler = new Handler();
		// A bitmap stored in ActivityPasser under "image" takes precedence over one decoded from
		// the intent's data string; decode errors are swallowed and end in the toast below.
		String file = this.getIntent().getDataString();
		Bitmap bmp = null;
		if(file != null) {
			try {
				bmp = PhoneCameraHelper.decodeFileForIP(file);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		
		if(ActivityPasser.get("image") != null) {
			bmp = (Bitmap)ActivityPasser.get("image");
		}
		
		if(bmp == null) {
			DialogUtils.makeToast("Could not open image");
			finish();
			return;
		}
        
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.activity_main);
                
        displayView = (BitmapView)findViewById(R.id.displaypic);
        
        itemDisplay = new ItemDisplay(getResources());
        itemDisplay.setOnChangedListener(this);
        displayView.setDrawable(itemDisplay);
        // The display and the view share a 768x1024 logical space, which is also the size of the
        // bitmap saveUpdated renders. The view's inner transform is copied into the display so
        // that items are drawn where the view shows them.
        itemDisplay.setContentSize(768, 1024);
        displayView.setContentSize(768, 1024);
        displayView.fitContents();
        Matrix mat = new Matrix();
        displayView.getInnerTransformMatrix(mat);
        itemDisplay.setMatrix(mat);
        
        itemDisplay.addItem(bmp);   
        itemDisplay.getItem(0).setAlwaysHit(true);
        setBitmap(bmp);        
        
        displayView.setOnTouchListener(itemDisplay);
        itemDisplay.setAllowMovement(true);
        displayView.autoFitMethod = 3;
        
        displayView.setOnMatrixChangedListener(new ScrollZoomView.OnMatrixChangedListener() {
            public void onMatrixChanged(ScrollZoomView who, Matrix m) {
            	itemDisplay.setMatrix(m);
            	// The resize is posted 10 ms later rather than done inside the matrix callback;
            	// updateDisplaySize may itself change the view's width.
            	handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateDisplaySize();
					}
            	}, 10);
            }
        });
        displayView.alwaysAutoFited = true;
        displayView.fitContents();
        
        if(DeviceInfo.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB) {	
            findViewById(R.id.optionsview).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            findViewById(R.id.optionsview).setDrawingCacheEnabled(false);
        }

        
        ViewGroup sv = (ViewGroup)findViewById(R.id.filters_container);
        
        for(int i = 0, n = Filters.getFiltersCount(); i < n; i++) {
        	ImageView iv = getEffectThumb(i);
        	// A final copy of i is needed because the anonymous listener can only capture final
        	// locals; thumbnail i calls doFilter(i).
        	final int fnum = i;
        	iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doFilter(fnum);
				}
        	});
        	sv.addView(iv);
        }
        
        ReloadableBitmapDrawable.makeScrollReloadable(sv);

        sv = (ViewGroup)findViewById(R.id.covers_container);
        
        try {
        	// Each thumbnail in coverthumbs/ needs a full-size file of the same name under
        	// covers/, which is decoded only when the thumbnail is tapped.
        	String[] covers = getAssets().list("coverthumbs");
        	for(int i = 0; i < covers.length; i++) {
        		String asset = "coverthumbs/" + covers[i];
        		ImageView iv = getEffectThumb(asset);
        		final String coverFile = "covers/" + covers[i];        		
        		iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BitmapUtils.AssetReopenableStream rstream = new BitmapUtils.AssetReopenableStream(getAssets(), coverFile);
						Bitmap bmp = null;
						try {
							bmp = BitmapUtils.decode(rstream, null, 1600);
						} catch (IOException e) {
						}
						if(bmp == null)
							return;
						
						// Only one cover is kept: any existing item 1 is removed before the new
						// cover is added at index 1 with an identity matrix and made untouchable,
						// and setEditable is given index 0, the photo.
						if(itemDisplay.getItemCount() > 1)
							itemDisplay.removeItem(1);
						itemDisplay.addItem(bmp);
						
						Matrix mat = new Matrix();
						mat.reset();
						itemDisplay.getItem(1).setMatrix(mat);
						
						itemDisplay.getItem(1).setTouchable(false);
						itemDisplay.setEditable(0);
					}
        		});
        		sv.addView(iv);
        	}
        } catch (IOException e) { }

        ReloadableBitmapDrawable.makeScrollReloadable(sv);

        BarMenu bm = (BarMenu)findViewById(R.id.sharemenu);
        bm.addItem(R.drawable.btn_facebook, "fb", ShareButton.Facebook);
        bm.addItem(R.drawable.btn_twitter, "share", ShareButton.Twitter);
        bm.addItem(R.drawable.btn_save, "save", ShareButton.Save);
        bm.addItem(R.drawable.btn_email, "email", ShareButton.Email);
        bm.rowReady();
        bm.delegate = this;
        
        // The starting step; it also hides the cover strip and the share menu.
        gotoState(ScreenState.ApplyFilters);
        
        
        AdmobUtils.setupAd(this, R.id.adview);
	}

    /**
     * Replaces original, recycling the previous bitmap when it differs, reallocates processed and
     * the thumbnail, and resets item 0 to the unfiltered original scaled to the 768 px canvas
     * width. For example, a 1200x1600 photo gives a 75x100 thumbnail (1200*100/1600) and a scale
     * of 0.64 (768/1200).
     */
    public void setBitmap(Bitmap bmp) {
    	if(bmp != original) {
    		if(original != null) {
    			synchronized(original) {
    				if(original != null)
    					original.recycle();
					original = bmp;
    			}
    		} else
    			original = bmp;
    	}
		if(processed != null)
			processed.recycle();
		if(originalThumb != null)
			originalThumb.recycle();

        processed = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);

        int w = original.getWidth() * 100 / original.getHeight();
        originalThumb = Bitmap.createBitmap(w, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(originalThumb);
        c.drawBitmap(original, null, new Rect(0,0,originalThumb.getWidth(), originalThumb.getHeight()), null);
        
        itemDisplay.getItem(0).setBitmap(original);
        Matrix mat = new Matrix();
        mat.reset();
                
        float scale = 768f/original.getWidth();
        mat.preScale(scale, scale);
        itemDisplay.getItem(0).setMatrix(mat);
    }

    /**
     * Loads defaultjen.png, then on a worker thread runs each filter synchronously and saves each
     * result as filter/jen_<i>.jpg from the UI thread. The worker holds lock while it posts the
     * save, and await releases it, so the save callback's lock() cannot signal before the worker
     * is waiting; each filter waits for the previous save to finish.
     */
    public void precomputeJen() {
    	Bitmap bmp;
    	try {
			bmp = BitmapUtils.decode(new BitmapUtils.AssetReopenableStream(getAssets(), "defaultjen.png"), Bitmap.Config.ARGB_8888, 10000);
    	} catch (IOException e) {
    		throw new RuntimeException("could not load jen for precompute");
    	}
    	
		setBitmap(bmp);

        Thread t = new Thread(new Runnable() {	
        	Condition cond;
        	ReentrantLock lock = new ReentrantLock();
        	
			public void run() {
				cond = lock.newCondition();
				lock.lock();
				for(int i = 0; i < Filters.getFiltersCount(); i++) {
					doFilter(i, false);
					final String name = "filter/jen_" + i + ".jpg";
					runOnUiThread(new Runnable() { public void run() {
						BitmapUtils.saveToPictures(MainActivity.this, processed, name, 
								new BitmapUtils.OnSaveCompleteListener() {
									
									@Override
									public void onSaveComplete(File saved) {
										lock.lock();
										cond.signal();
										lock.unlock();
									}
									
								});
					} });
					try {
						cond.await();
					} catch (InterruptedException e) {
						throw new RuntimeException("got interupted computing jens");
					}
				}
				lock.unlock();
			}
        });
        t.start();
    }

	/**
	 * num must be set before start or run. The filter reads original and writes processed, then
	 * endFilterThread is posted to the UI thread.
	 */
	class FilterThread extends Thread {
		int num;
		public void run() {
			Filters.doFilter(original, processed, num);
			runOnUiThread(new Runnable() { public void run() {
				endFilterThread();
			} });
		}
	}

    public void doFilter(int num) {
    	doFilter(num, true);
    }
    
    /**
     * When spawn is true the filter runs on a new thread; when false it runs on the calling
     * thread, which keeps precomputeJen's loop sequential. The loader is always shown from the
     * main thread and is posted there when the caller runs elsewhere.
     */
    public void doFilter(int num, boolean spawn) {
    	FilterThread t = new FilterThread();
    	t.num = num;
    	if(Looper.getMainLooper().getThread().equals(Thread.currentThread()))
			findViewById(R.id.loadercontainer).setVisibility(View.VISIBLE);
    	else
    		runOnUiThread(new Runnable() { public void run() {
    			findViewById(R.id.loadercontainer).setVisibility(View.VISIBLE);
    		} });
    		
    	if(spawn)
    		t.start();
    	else
    		t.run();
    }
    
    /**
     * Runs on the UI thread after a filter finishes: hides the loader and shows processed in item
     * 0.
     */
    void endFilterThread() {
		findViewById(R.id.loadercontainer).setVisibility(View.GONE);
        itemDisplay.getItem(0).setBitmap(processed);
        itemDisplay.invalidateSelf();
    }
    
    /**
     * Keeps the display view at the 3:4 aspect of the 768x1024 canvas by deriving its width from
     * its height; for example, a height of 800 gives 800*768/1024 = 600. Multiplying before
     * dividing keeps integer precision, and a width of zero or less becomes 1. Layout is redone
     * only when the width changes.
     */
    void updateDisplaySize() {
    	int h = displayView.getHeight();
    	int w = h * 768/1024;
    	if(w <= 0)
    		w = 1;
		int curW = displayView.getLayoutParams().width;
		if(curW != w) {
			ViewGroup.LayoutParams p = displayView.getLayoutParams();
	    	p.width = w;
	    	displayView.requestLayout();
			displayView.forceLayout();
	    	
			displayView.setLayoutParams(p);
			((View)(displayView.getParent())).forceLayout();
			((View)(displayView.getParent())).requestLayout();
		}
    }

    public ImageView getEffectThumb(int filter) {
		// Filter 3 maps to effectthumbs/jen_03.jpg.
		String asset = String.format("effectthumbs/jen_%02d.jpg", filter);
		Log.d(TAG, "asset = [" + asset + "]");
		return getEffectThumb(asset);
    }
    
    /**
     * Builds a 100 dp square thumbnail whose drawable can reopen its asset stream, so
     * makeScrollReloadable and unloadAll can drop it and load it again.
     */
    public ImageView getEffectThumb(String asset) {
	    BitmapUtils.AssetReopenableStream rstream = new BitmapUtils.AssetReopenableStream(getAssets(), asset);
	    ReloadableBitmapDrawable d = new ReloadableBitmapDrawable(rstream);
	    ImageView iv = new ImageView(this);
	    iv.setImageDrawable(d);
	    int size = DeviceInfo.dpToPixels(100);
	    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
	    iv.setLayoutParams(p);
	    return iv;
    }
    
    /**
     * Moves one step back. From ApplyFilters it does nothing; onBackPressed uses the default back
     * behaviour in that state instead.
     */
    public void onBackButton(View v) {
    	switch(state) {
    	case ApplyCover:
    		gotoState(ScreenState.ApplyFilters);
    		break;
    	case Share:
    		gotoState(ScreenState.ApplyCover);
    		break;
    	}
    }
    
    public void onNextButton(View v) {
    	switch(state) {
    	case ApplyFilters:
    		gotoState(ScreenState.ApplyCover);
    		break;
    	case ApplyCover:
    		gotoState(ScreenState.Share);
    		break;
    	}
    }
    
    /**
     * Each transition first unloads all reloadable thumbnails, then shows only the strip or share
     * menu for the new step. Entering Share clears savedTo, so the first share renders the current
     * canvas.
     */
    public void gotoState(ScreenState newstate) {
    	ReloadableBitmapDrawable.unloadAll();
    	
		TextView rightText = (TextView)findViewById(R.id.righttext), leftText = (TextView)findViewById(R.id.lefttext);

    	switch(newstate) {
    	case ApplyFilters:
    		findViewById(R.id.filters_scroll).setVisibility(View.VISIBLE);
    		findViewById(R.id.covers_scroll).setVisibility(View.GONE);
    		findViewById(R.id.nextbtn).setVisibility(View.VISIBLE);
    		findViewById(R.id.sharemenu).setVisibility(View.GONE);
    		leftText.setText("1 2");
    		rightText.setText("Choose a filter");
    		break;
    	case ApplyCover:
    		findViewById(R.id.filters_scroll).setVisibility(View.GONE);
    		findViewById(R.id.covers_scroll).setVisibility(View.VISIBLE);
    		findViewById(R.id.nextbtn).setVisibility(View.VISIBLE);
    		findViewById(R.id.sharemenu).setVisibility(View.GONE);
    		leftText.setText("1 2 3");
    		rightText.setText("Choose a cover");
    		break;
    	case Share:
    		findViewById(R.id.filters_scroll).setVisibility(View.GONE);
    		findViewById(R.id.covers_scroll).setVisibility(View.GONE);
    		findViewById(R.id.nextbtn).setVisibility(View.INVISIBLE);
    		findViewById(R.id.sharemenu).setVisibility(View.VISIBLE);
    		leftText.setText("1 2 3 4");
    		rightText.setText("Adjust & Share");
    		savedTo = null;
    		break;
    	}
    	state = newstate;
    }
    
    @Override
    public void onBackPressed() {
    	if(state == ScreenState.ApplyFilters)
    		super.onBackPressed();
    	else
    		onBackButton(null);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Reuses savedTo if the canvas has not changed since the last save. Otherwise it renders the
	 * ItemDisplay into a new 768x1024 bitmap, saves it, and shares once the save completes.
	 */
	public void saveUpdated() {
		if(savedTo != null)
			sharePhoto(shareMethod);
		else {
			Bitmap img = Bitmap.createBitmap(768, 1024, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(img);
			itemDisplay.draw(c);
			BitmapUtils.saveToPictures(this, img, "PhotoFilters_",
			 new BitmapUtils.OnSaveCompleteListener() {

					@Override
					public void onSaveComplete(File saved) {
						savedTo = saved;
						sharePhoto(shareMethod);
					}
				 
		    });
		}
	}

	void email() {
		ShareUtils.shareEmail(this, savedTo, "", "I'm on a magazine");
	}
    
	/**
	 * With a valid session, the post listener's onComplete is called directly. Otherwise authorize
	 * is started with fbpost as its listener, and the result arrives through onActivityResult.
	 * Without connectivity the method only logs.
	 */
	public void postOnFb() {
        if(!DeviceInfo.isInternetConnected())
    		Log.d(TAG, "No internet for facebook.");
    	else {
    		Facebook facebook = FacebookHelper.getFacebook();
    		synchronized(facebook) {
    			FacebookAuthPostListener fbpost = new FacebookAuthPostListener(this, facebook);
    			fbpost.postBitmapFile = savedTo;
    			
    			if (facebook.isSessionValid()) {
    				Log.d(TAG, "posting to facebook begins");
    				fbpost.onComplete(null);
    	        } else {
    				Log.d(TAG, "authorizing facebook before posting");
   	                facebook.authorize(this, new String[] { "publish_stream" }, fbpost);
    	        }
    		}
        }
	}

	/**
	 * Save has no case because saveUpdated has already written the file, so nothing further
	 * happens.
	 */
	public void sharePhoto(ShareButton which) {
    	switch(which) {
    	case Facebook:
    		postOnFb();
    		break;
    	case Twitter:
    		ShareUtils.shareImage(this, savedTo);
    		break;
    	case Email:
    		email();
    		break;
    	}
	}
	
	@Override
	public void barPressed(BarMenu bm, BarButton b, Object arg) {
		// The argument is the ShareButton that was passed to addItem in onCreate.
		shareMethod = (ShareButton)arg;
		saveUpdated();
	}
	
	@Override
	public void OnChanged(ItemDisplay source) {
		// Any change to the items invalidates the cached save.
		savedTo = null;
	}

	
	/**
	 * Passes activity results on to the Facebook authorization callback.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		final Facebook facebook = FacebookHelper.getFacebook();
		if (data != null && facebook != null) {
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	
	/**
	 * Tags for the share menu buttons, returned through barPressed.
	 */
	enum ShareButton {
		Facebook,
		Twitter,
		Save,
		Email
	}
	
	/**
	 * The steps in order; onNextButton and onBackButton move one step at a time.
	 */
	enum ScreenState {
		ApplyFilters,
		ApplyCover,
		Share
	}
	
}
