/*
 * Adds one drawable to the fitting view and paints it through the inherited matrix. Setting itself
 * as the drawable's callback and accepting the drawable in verifyDrawable is what lets the
 * drawable's invalidateSelf redraw this view.
 */
package com.selverel.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Draws a drawable through the view's matrix, and again whenever it invalidates itself.
 */
public class BitmapView extends ScrollZoomView {
	
	Drawable drawable = null;
	
	public BitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setDrawable(Drawable d) {
		drawable = d;
		drawable.setCallback(this);
		invalidate();
	}
	
	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == drawable || super.verifyDrawable(who);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (drawable == null)
			return;
		canvas.save();
		canvas.concat(matrix);
		drawable.draw(canvas);
		canvas.restore();
	}
}
