package com.selverel.photofilters;

import android.os.Bundle;
import android.view.Menu;

import com.selverel.utils.AdmobUtils;

/**
 * Photo picker screen using the given layout, with an ad view attached.
 */
public class PhotoSelectActivity extends com.selverel.libs.activities.PhotoSelectActivity {

    @Override
    public int getLayoutId() { return R.layout.activity_photo_selector; }
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, making MainActivity the next activity class.
		this.nextActivityClass = MainActivity.class;
		
		AdmobUtils.setupAd(this, R.id.adview);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_photo_selector, menu);
		return true;
	}
}
