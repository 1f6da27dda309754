/*
 * Builds a clickable vertical button with an image above a text label, and a background drawable
 * that animates a press highlight. The constructor calls init, which creates both child views,
 * sets the padding and installs a BarDrawable; the setters then pass through to the image or text
 * view. BarDrawable learns the pressed state through onStateChange, and each draw moves
 * pressedAlpha toward 1 or 0 and invalidates itself until the value settles, so the highlight
 * fades in and out across frames.
 */
package com.selverel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selverel.utils.DeviceInfo;
import com.selverel.utils.Timer;

@SuppressWarnings("deprecation")
public class BarButton extends LinearLayout {
	
    public  Object id;
	ImageView imageView;
	TextView  textView;
	
	/**
	 * A zero width with weight 1 lets a TableRow split its width equally among such buttons.
	 */
	void setupLayoutParams() {
		TableRow.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		setLayoutParams(params);
	}
	
	private void init() {
		Context context = getContext();
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		
		imageView = new ImageView(context);
		textView  = new TextView(context);
		LayoutParams params;
		
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(params);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// Vertical padding is 0.08 of DeviceInfo.ppc(), rounded, but never below 3 pixels.
		int padding = (int)Math.round(0.08 * DeviceInfo.ppc());
		if (padding < 3) {
			padding = 3;
		}
		setPadding(0, padding, 0, padding);
		
		addView(imageView);
		addView(textView);
		
		setBackgroundDrawable(new BarDrawable());
		// Being clickable lets touches set the pressed state that the stateful BarDrawable reacts
		// to.
		setClickable(true);
	}
	
    /** Public constructors */
    public BarButton(Context context) {
        super(context);
        init();
    }

	public void setText(CharSequence text) {
		textView.setText(text);
	}
	
	public void setImageDrawable(Drawable drawable) {
		imageView.setImageDrawable(drawable);
	}
	
	public void setImageBitmap(Bitmap bm) {
		imageView.setImageBitmap(bm);
	}
	
	public void setImageResource(int res_id) {
		imageView.setImageResource(res_id);
	}
	
	/**
	 * Reads the intrinsic size of the current image, so an image must be set first; with none,
	 * getDrawable() returns null.
	 */
	public int getImageHeight() {
		return imageView.getDrawable().getIntrinsicHeight();
	}
	
	public int getImageWidth() {
		return imageView.getDrawable().getIntrinsicWidth();
	}
	
	public void setImageHeight(int height) {
		// Edits the LinearLayout params made in init in place, then sets them again so the view
		// lays out anew.
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.height = height;
		imageView.setLayoutParams(params);
	}
	
	public void setImageSize(int width, int height) {
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.height = height;
		params.width = width;
		imageView.setLayoutParams(params);
	}
	
	public static class BarDrawable extends Drawable {
		
		private static final String TAG = "BarDrawable";
		
		public boolean bPressed   = false;
		public boolean animating  = false;
		Timer  dtTimer = new Timer();
		RectF boundRect = new RectF();
		Paint paint = new Paint();
		double pressedAlpha = 0;
		public int baseColor = 0x00000000;
		public int toColor   = 0x7094A5EB;
		public int borderRadius = -1;
		
		/**
		 * Blends two colors byte by byte with weight amount/256; e.g. from 0 to 0x7094A5EB at
		 * amount 128 gives a top byte of 112*128/256 = 56 and a low byte of 235*128/256 = 117,
		 * while amount 256 returns the target color.
		 */
		int mix(int from, int to, int amount) {
			int iamount = 256-amount;
			int r = ((from & 0x000000ff) * iamount + (to & 0x000000ff) * amount) / 256;
			int g = (((from & 0x0000ff00) >>> 8) * iamount + ((to & 0x0000ff00) >>> 8) * amount) / 256;
			int b = (((from & 0x00ff0000) >>> 16) * iamount + ((to & 0x00ff0000) >>> 16) * amount) / 256;
			int a = (((from & 0xff000000) >>> 24) * iamount + ((to & 0xff000000) >>> 24) * amount) / 256;
			if (r > 255) r = 255;
			if (g > 255) g = 255;
			if (b > 255) b = 255;
			if (a > 255) a = 255;
			if (a < 0)   a = 0;
			return r | (g << 8) | (b << 16) | (a << 24);
		}
		
		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			boolean needsUpdate = false;
			double dt;
			// While animating, the step is dtTimer.seconds() since the last draw; otherwise it is
			// a fixed 1/60 s, so the first frame after idling does not use a long stale interval.
			if (animating) {
				dt = dtTimer.seconds();
			} else {
				dt = 1. / 60;
			}
			dtTimer.start();
			
			int radius;
			// The default radius is a tenth of the height, at least 3: a 48 px button gets 4, a 20
			// px one gets 3. A borderRadius of 0 draws square corners.
			if (borderRadius < 0) {
				radius = bounds.height() / 10;
				if (radius < 3) radius = 3;
			} else {
				radius = borderRadius;
			}
			
			boundRect.set(bounds);
			// Below 0.1 the highlight is skipped, and the base color is drawn only if its alpha
			// byte is non-zero.
			if (pressedAlpha >= .1) {
				paint.setColor(mix(baseColor, toColor, (int)Math.round(pressedAlpha * 256)));
				if (radius > 0) {
					canvas.drawRoundRect(boundRect, radius, radius, paint);
				} else {
					canvas.drawRect(boundRect, paint);
				}
			} else if ((baseColor & 0xff000000) != 0) {
				paint.setColor(baseColor);
				if (radius > 0) {
					canvas.drawRoundRect(boundRect, radius, radius, paint);
				} else {
					canvas.drawRect(boundRect, paint);
				}
			}
			double newPressedAlpha = pressedAlpha;
			// Pressing adds 8 per second and releasing removes 4, so the highlight reaches full in
			// 0.125 s and fades from full in 0.25 s, clamped to 0..1.
			if (bPressed) {
				newPressedAlpha += 8 * dt;
			} else {
				newPressedAlpha -= 4 * dt;
			}
			if (newPressedAlpha > 1.0) {
				newPressedAlpha = 1.;
			}
			if (newPressedAlpha < 0.) {
				newPressedAlpha = 0.;
			}
			if (newPressedAlpha != pressedAlpha) {
				needsUpdate = true;
				pressedAlpha = newPressedAlpha;
			}
			// Keeps asking for frames until pressedAlpha stops changing, then marks the drawable
			// as not animating.
			if (needsUpdate) {
				animating = true;
				invalidateSelf();
			} else {
				animating = false;
			}
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
		
		@Override
	    public boolean isStateful() {
	        return true;
	    }
		
		@Override
	    public boolean onStateChange(int [] newstate) {
			Log.d(TAG, "state changed");
			boolean pressed = false;
			for (int i : newstate) {
				if (i == android.R.attr.state_pressed) {
					pressed = true;
				}
			}
			boolean invalidate = false;
			// On release after a short tap, alpha is raised to 0.8 so a flash still shows and
			// fades over 0.2 s; returns true only when the pressed state flipped.
			if (pressed != bPressed) {
				if (bPressed && pressedAlpha < 0.8) {
					// make sure the animation is clearly visible
					pressedAlpha = 0.8;
				}
				bPressed = pressed;
				invalidate = true;
			}
			if (invalidate) {
				invalidateSelf();
			}
	    	return invalidate;
		}
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}
	
}
