/*
 * A drawable that paints its items in list order, clipped to the content size, and that also
 * handles touches on the view showing it. Touch points are mapped from view to content coordinates
 * through the inverse of the matrix given to setMatrix, so that matrix must match the one the view
 * draws with. onTouch keeps the last focus and span between events and turns their change into a
 * translation, plus a scale about the focus, on the editable item's matrix. It then invalidates
 * the drawable and notifies the listener.
 */
package com.selverel.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A stack of bitmap items drawn in content coordinates, each through its own matrix, the first
 * at the bottom. As its view's touch listener it drags (one finger) and pinch-scales (two
 * fingers) the editable item.
 */
public class ItemDisplay extends Drawable implements View.OnTouchListener {
	
	public interface OnChangedListener {
		void OnChanged(ItemDisplay source);
	}
	
	/**
	 * Items are inner instances, so their setters can invalidate the drawable that owns them.
	 */
	public class Item {
		Bitmap bitmap;
		Matrix matrix = new Matrix();
		boolean alwaysHit = false;
		boolean touchable = true;
		
		Item(Bitmap bmp) {
			bitmap = bmp;
		}
		
		public void setBitmap(Bitmap bmp) {
			bitmap = bmp;
			invalidateSelf();
		}
		
		public void setMatrix(Matrix m) {
			matrix.set(m);
			invalidateSelf();
		}
		
		/** An item always hit takes a touch wherever it is. */
		public void setAlwaysHit(boolean always) {
			alwaysHit = always;
		}
		
		public void setTouchable(boolean canTouch) {
			touchable = canTouch;
		}
		
		/**
		 * Tests against the bitmap's bounds after the item's matrix, so a moved or scaled item is
		 * hit where it is drawn.
		 */
		boolean hit(float x, float y) {
			RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			matrix.mapRect(rect);
			return alwaysHit || rect.contains(x, y);
		}
	}
	
	ArrayList<Item> items = new ArrayList<Item>();
	/** Content to view; its inverse maps touches into content coordinates. */
	Matrix matrix = new Matrix();
	/**
	 * Kept in step with matrix by setMatrix; both are the identity until it is called.
	 */
	Matrix inverse = new Matrix();
	Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	int contentWidth = 0;
	int contentHeight = 0;
	/**
	 * Index of the item onTouch moves; an index past the end turns touches off.
	 */
	int editable = 0;
	boolean allowMovement = false;
	/**
	 * True from a down on the item until up or cancel; move events are ignored while it is false.
	 */
	boolean moving = false;
	/**
	 * Values from the last event, read by onTouch before measure replaces them.
	 */
	float focusX, focusY, span;
	OnChangedListener listener = null;
	
	/**
	 * Items draw in content pixels, so the resources' density is not used.
	 */
	public ItemDisplay(Resources res) {
	}
	
	public void setContentSize(int width, int height) {
		contentWidth = width;
		contentHeight = height;
	}
	
	public void setMatrix(Matrix m) {
		matrix.set(m);
		matrix.invert(inverse);
	}
	
	public void addItem(Bitmap bmp) {
		items.add(new Item(bmp));
		invalidateSelf();
	}
	
	public Item getItem(int i) {
		return items.get(i);
	}
	
	public int getItemCount() {
		return items.size();
	}
	
	public void removeItem(int i) {
		items.remove(i);
		invalidateSelf();
	}
	
	public void setEditable(int i) {
		editable = i;
	}
	
	public void setAllowMovement(boolean allow) {
		allowMovement = allow;
	}
	
	public void setOnChangedListener(OnChangedListener l) {
		listener = l;
	}
	
	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		// The clip is in content coordinates, so parts of items dragged past the content edges are
		// cut off.
		canvas.clipRect(0, 0, contentWidth, contentHeight);
		for (Item item : items) {
			canvas.drawBitmap(item.bitmap, item.matrix, paint);
		}
		canvas.restore();
	}
	
	/**
	 * Sets focusX, focusY and span, in content coordinates, from the first two pointers that stay
	 * down; span is 0 with one pointer.
	 */
	void measure(MotionEvent event) {
		// A pointer-up event still lists the finger being lifted, so that finger is skipped;
		// otherwise the focus would jump when one of two fingers leaves.
		int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float[] pts = new float[4];
		int n = 0;
		for (int i = 0; i < event.getPointerCount() && n < 2; i++) {
			if (i != lifted) {
				pts[n * 2] = event.getX(i);
				pts[n * 2 + 1] = event.getY(i);
				n++;
			}
		}
		// Only the first n points are used; unused slots stay at zero and are mapped without
		// effect.
		inverse.mapPoints(pts);
		if (n == 2) {
			focusX = (pts[0] + pts[2]) / 2;
			focusY = (pts[1] + pts[3]) / 2;
			// Example: pointers at (100, 0) and (100, 30) give focus (100, 15) and span 30.
			span = (float)Math.hypot(pts[2] - pts[0], pts[3] - pts[1]);
		} else {
			focusX = pts[0];
			focusY = pts[1];
			span = 0;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the view handle the touch when movement is off or no item sits at
		// the editable index.
		if (!allowMovement || editable >= items.size())
			return false;
		Item item = items.get(editable);
		// Values from the previous event, needed for the deltas below.
		float lastX = focusX, lastY = focusY, lastSpan = span;
		measure(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A gesture starts only on the editable item, where it can be touched and is hit.
			moving = item.touchable && item.hit(focusX, focusY);
			return moving;
		case MotionEvent.ACTION_MOVE:
			if (!moving)
				return false;
			// The focus moves with the fingers, so one finger drags the item and two fingers pan
			// it.
			item.matrix.postTranslate(focusX - lastX, focusY - lastY);
			// A span of 0 means one finger, so there is no scaling; fingers going from 120 apart
			// to 60 apart scale by 0.5 about the new focus.
			if (span > 0 && lastSpan > 0)
				item.matrix.postScale(span / lastSpan, span / lastSpan, focusX, focusY);
			invalidateSelf();
			if (listener != null)
				listener.OnChanged(this);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			moving = false;
			return true;
		}
		// Pointer down and pointer up events only refresh focus and span through measure, and are
		// kept while a gesture is live.
		return moving;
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
	public int getOpacity() {
		// Reported as translucent because the items may have transparent pixels or leave parts of
		// the content uncovered.
		return PixelFormat.TRANSLUCENT;
	}
}
