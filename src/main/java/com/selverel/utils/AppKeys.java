package com.selverel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

public class AppKeys {
	
	private static final String TAG = "AppKeys";
	
    public String admobId;
    public String facebookAppId;
    public String flurryId;
    
    public AdmobUtils.Factory admobFactory = new AdmobUtils.Factory();
    
	static AppKeys mAppKeys	= null;
    
    /**
     * Created on first call and reused by every later call.
     */
    public static AppKeys getShared() {
    	if (mAppKeys == null) {
    		mAppKeys = new AppKeys();
    	}
    	return mAppKeys;
    }
    
    // application context, set through setContext()
    public static Context appContext = null;
    
    /**
     * Logs but still returns null if setContext has not run yet; getPackageName and the store
     * helpers dereference the result, so setContext must come first.
     */
    public static Context getContext() {
    	if (appContext == null) {
    		Log.wtf(TAG, "AppKeys.setContext was not called");
    	}
    	return appContext;
    }
    
    public static void setContext(Context ctx) {
    	// Keeps the application context rather than ctx, so a passed Activity is not held by this
    	// static field.
    	appContext = ctx.getApplicationContext();
    }
    
    public static String getPackageName() {
    	Context ctx = getContext();
    	return ctx.getPackageName();
    }
    
    /**
     * gotoAppStore - opens the store page for the specified application package name,
     * in the Amazon app store if this app was installed by Amazon, otherwise in the market
     * @param activity - the activity to start from
     * @param pname - the package name for the application desired by user
     */
    public static void gotoAppStore(Activity activity, String pname){
    	String uri;
    	
    	if (isInstalledByAmazon()) {
	    	uri = "http://www.amazon.com/gp/mas/dl/android?p=" + pname;
	    } else {
	    	uri = "market://details?id=" + pname;
	    }
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse(uri));
	    // Opens the store listing in its own task.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    activity.startActivity(intent);
    }

	public static void gotoAppStore(Activity activity) {
		gotoAppStore(activity, getPackageName());
	}
	
    public static String getInstallerPackageName() {
    	PackageManager pm = getContext().getPackageManager();
    	// This may be null, for example for a sideloaded install; isInstalledByAmazon treats null
    	// as not Amazon.
    	return pm.getInstallerPackageName(getPackageName());
    }
    
    public static boolean isInstalledByAmazon() {
    	String installer = getInstallerPackageName();
    	// Locale.US keeps the lowercasing independent of the device locale.
    	return installer != null && installer.toLowerCase(Locale.US).contains("amazon");
    }
    

}
