/*
 * Lays out BarButtons in table rows with stretched columns and reports taps to a delegate along
 * with the button's id. Buttons go into a pending row through addItem; rowReady then gives every
 * button in that row one image size and appends the row, so each row is some addItem calls
 * followed by a rowReady. The id-based addItem creates one click listener lazily and shares it
 * among all of its buttons.
 */
package com.selverel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

public class BarMenu extends TableLayout {

	private static final String TAG = "BarMenu";
	
	TableRow currentRow = null;
	
	public interface BarMenuClicked {
		void barPressed(BarMenu bar, BarButton button, Object id);
	}
    
    /**
     * When the delegate is null, taps are ignored.
     */
    public BarMenuClicked delegate = null;
	OnClickListener buttonclick = null;
	/**
	 * -1 means unset; rowReady then falls back to the layout height.
	 */
	int      height = -1;
	
    public BarMenu(Context ctx) {
    	super(ctx);
    	init();
    }
    
	public BarMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void initRow() {
		if (currentRow == null) {
			currentRow = new TableRow(getContext());
			currentRow.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
	}
	
	public void init() {
		setStretchAllColumns(true);
	}
	
	public void addItem(BarButton item) {
		initRow();
        currentRow.addView(item);
	}

	public void addItem(int resid, String text) {
		// The id defaults to 0, boxed as an Integer.
		addItem(resid, text, 0);
	}
	
	public void addItem(int resid, String text, Object id) {
		if (buttonclick == null) {
			buttonclick = new OnClickListener() {
				public void onClick(View v) {
					// This will be called whenever a bar button is pressed.
					BarButton bar = (BarButton)v;
					if (delegate != null) {
						delegate.barPressed(BarMenu.this, bar, bar.id);
					}
				}
			};
		}
    	BarButton barbtn = new BarButton(getContext());
		barbtn.setImageResource(resid);
    	barbtn.setText(text);
    	barbtn.id = id;
        barbtn.setOnClickListener(buttonclick);
        addItem(barbtn);
	}
	
	public void setHeight(int size) {
		height = size;
	}
	
	public void rowReady() {
		// Needs a pending row from addItem, since currentRow is null after each rowReady. The
		// widest and the tallest image may come from different buttons.
		int maxHeight = 0;
		int maxWidth  = 0;
		for (int i=0;i < currentRow.getChildCount(); i++) {
			BarButton button = (BarButton)currentRow.getChildAt(i);
			if (button.getImageHeight() > maxHeight)
				maxHeight = button.getImageHeight();
			if (button.getImageWidth() > maxWidth)
				maxWidth = button.getImageWidth();
		}
		Log.d(TAG, "max image Height for bar = " + maxHeight);
		if (height <= 0) {
			height = this.getLayoutParams().height;
		}
		// Rescales to the given height while keeping the max aspect: a 64x48 max with height 96
		// gives 128x96. A WRAP_CONTENT or MATCH_PARENT height is negative and keeps the intrinsic
		// size.
		if (height > 0) {
			double aspect = ((double)maxWidth) / maxHeight;
			maxHeight = height;
			maxWidth  = (int)Math.round(height * aspect);
		}
		for (int i=0;i < currentRow.getChildCount(); i++) {
			BarButton button = (BarButton)currentRow.getChildAt(i);
			button.setImageSize(maxWidth, maxHeight);
		}
		addView(currentRow);
		currentRow = null;
	}
}
