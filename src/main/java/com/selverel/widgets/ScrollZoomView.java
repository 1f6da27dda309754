/*
 * Keeps the content-to-view matrix that subclasses draw with and rebuilds it only in fitContents.
 * Callers run fitContents after setting the content size, and onSizeChanged runs it too when
 * alwaysAutoFited is set. Listeners hear of the matrix only when a fit actually changes it, and
 * getInnerTransformMatrix copies it out so callers cannot alter the view's own.
 */
package com.selverel.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

/**
 * Holds a content size and the matrix that fits the content into the view.
 */
public class ScrollZoomView extends View {
	
	public interface OnMatrixChangedListener {
		void onMatrixChanged(ScrollZoomView who, Matrix m);
	}
	
	/** 3 fits the whole content inside the view, centred; it is the only method written. */
	public int autoFitMethod = 3;
	/** Fits again whenever the view's size changes. */
	public boolean alwaysAutoFited = false;
	
	protected Matrix matrix = new Matrix();
	int contentWidth = 0;
	int contentHeight = 0;
	OnMatrixChangedListener matrixListener = null;
	
	public ScrollZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setContentSize(int width, int height) {
		contentWidth = width;
		contentHeight = height;
	}
	
	public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
		matrixListener = listener;
	}
	
	public void getInnerTransformMatrix(Matrix m) {
		m.set(matrix);
	}
	
	/**
	 * Scales the content to the largest size that fits and centres it, e.g. 768x1024 in a 600x1000
	 * view is scaled by 0.78125 and placed 100 px down. Nothing happens before layout.
	 */
	public void fitContents() {
		int w = getWidth(), h = getHeight();
		// A zero size means there is no layout or no content yet; returning keeps the old matrix.
		if (autoFitMethod != 3 || w == 0 || h == 0 || contentWidth == 0 || contentHeight == 0)
			return;
		// The smaller ratio makes the tighter side fill the view and leaves an equal margin on
		// each side of the other.
		float scale = Math.min((float)w / contentWidth, (float)h / contentHeight);
		Matrix fitted = new Matrix();
		fitted.setScale(scale, scale);
		fitted.postTranslate((w - contentWidth * scale) / 2, (h - contentHeight * scale) / 2);
		// Comparing first avoids a redraw and a listener call when a refit gives the same matrix.
		if (!fitted.equals(matrix)) {
			matrix.set(fitted);
			invalidate();
			if (matrixListener != null)
				matrixListener.onMatrixChanged(this, matrix);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (alwaysAutoFited)
			fitContents();
	}
}
