/*
 * Robolectric tests that drive the photo editor from outside. Each test opens it on a plain orange
 * photo passed through ActivityPasser, clicks its filter, cover and share controls, and sends
 * touches to its display view. It then checks the 768x1024 composite the display draws, the JPEG
 * files written to the Pictures folder, and the intents and toasts that result. Filtering and
 * Facebook posting finish on other threads, so the tests wait by idling the main looper until a
 * condition holds, rather than for a fixed time.
 */
package com.selverel.photofilters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selverel.Filters;
import com.selverel.utils.ActivityPasser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	/**
	 * A color with clearly different channels, so a gray result or a cover over it is easy to tell
	 * apart.
	 */
	static final int ORANGE = Color.rgb(230, 140, 60);
	/**
	 * Indexes of the buttons in the share menu's first row, in the order the menu lays them out.
	 */
	static final int FACEBOOK = 0, SHARE = 1, SAVE = 2, EMAIL = 3;

	/** The editor on a 600x800 orange photo, handed over as the picker hands a camera picture. */
	static MainActivity openEditor() {
		// The photo has the same 3:4 shape as the 768x1024 canvas.
		Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
		photo.eraseColor(ORANGE);
		// Set before the activity is created, just as PhotoSelectActivity sets it before starting
		// the next screen.
		ActivityPasser.put("image", photo);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		idle();
		return activity;
	}

	static void idle() {
		// Runs the main-looper tasks due within the next 300 ms, delayed ones included, by
		// advancing the clock instead of really waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Idles the UI thread until done holds, then once more, so that it runs what was posted last. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 300 rounds of a real 10 ms sleep, about three seconds, give worker threads time to
		// post back to the main looper.
		for (int n = 0; n < 300 && !done.getAsBoolean(); n++) {
			Thread.sleep(10);
			idle();
		}
		// Fails the test if the condition never held within the rounds.
		assertTrue(done.getAsBoolean());
		idle();
	}

	/** Waits until the loader is gone: the filter thread has finished. */
	static void filter(MainActivity activity, int i) throws InterruptedException {
		((ViewGroup)activity.findViewById(R.id.filters_container)).getChildAt(i).performClick();
		// The test below shows the loader becomes visible on the click, so waiting until it is
		// gone waits for the filter to finish.
		waitFor(() -> activity.findViewById(R.id.loadercontainer).getVisibility() == View.GONE);
	}

	static void cover(MainActivity activity, int i) {
		((ViewGroup)activity.findViewById(R.id.covers_container)).getChildAt(i).performClick();
	}

	static void press(MainActivity activity, int button) {
		// The buttons sit in the first child row of the share menu, in the order given by the
		// constants above.
		ViewGroup row = (ViewGroup)((ViewGroup)activity.findViewById(R.id.sharemenu)).getChildAt(0);
		row.getChildAt(button).performClick();
	}

	/** The 768x1024 composite, drawn as saveUpdated draws it. */
	static Bitmap composite(MainActivity activity) {
		Bitmap img = Bitmap.createBitmap(768, 1024, Bitmap.Config.ARGB_8888);
		// Draws the item stack straight into a fresh canvas, so the result does not depend on the
		// view's size or matrix.
		activity.itemDisplay.draw(new Canvas(img));
		return img;
	}

	static boolean isGray(int p) {
		// Equal channels with full alpha, as a grayscale filter leaves them.
		return Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p) && Color.alpha(p) == 255;
	}

	static boolean near(int p, int q) {
		// A total channel difference under 24 allows for JPEG loss and filter rounding.
		return Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q)) < 24;
	}

	static Bitmap decode(File file) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			return BitmapFactory.decodeStream(in);
		}
	}

	static File[] pictures(String prefix) {
		// listFiles gives null if the folder does not exist.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles((dir, name) -> name.startsWith(prefix));
	}

	static void touch(View view, int action, float[] xy) {
		// xy holds x, y pairs, one pair per pointer, and each pointer's id equals its index.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[props.length];
		for (int i = 0; i < props.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Dispatched through the view, so its touch listener receives it with coordinates in view
		// pixels; down time and event time are both now.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void filterTapShowsThePhotoWithThatFilter() throws Exception {
		MainActivity activity = openEditor();
		ViewGroup filters = (ViewGroup)activity.findViewById(R.id.filters_container);
		assertEquals(Filters.getFiltersCount(), filters.getChildCount());
		// The first click checks that the loader appears while the filter runs; filter() clicks
		// again and waits for the loader to go.
		filters.getChildAt(1).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loadercontainer).getVisibility());
		filter(activity, 1);
		assertEquals(View.GONE, activity.findViewById(R.id.loadercontainer).getVisibility());
		// The canvas centre lies on the photo, so filter 1 shows there as gray.
		assertTrue(isGray(composite(activity).getPixel(384, 512)));
		filter(activity, 0);
		// Filter 0 brings back the exact orange, so it is the unfiltered choice.
		assertEquals(ORANGE, composite(activity).getPixel(384, 512));
	}

	@Test
	public void coverThumbnailLaysItsCoverAndAnotherReplacesIt() throws Exception {
		MainActivity activity = openEditor();
		ViewGroup covers = (ViewGroup)activity.findViewById(R.id.covers_container);
		// One thumbnail for each file in the coverthumbs asset folder.
		assertEquals(activity.getAssets().list("coverthumbs").length, covers.getChildCount());
		cover(activity, 0);
		// Near the top, the cover changes the pixel; lower down, at y 600, the photo still shows
		// unchanged.
		int first = composite(activity).getPixel(384, 100);
		assertFalse(near(ORANGE, first));
		assertEquals(ORANGE, composite(activity).getPixel(384, 600));
		cover(activity, 1);
		// Two items, the photo and one cover, show that the second cover replaced the first rather
		// than stacking on it.
		assertEquals(2, activity.itemDisplay.getItemCount());
		int second = composite(activity).getPixel(384, 100);
		// The new cover's pixel must differ both from the first cover's and from the photo's.
		assertFalse(near(first, second) || near(ORANGE, second));
	}

	@Test
	public void nextBackAndBackKeyMoveBetweenSteps() {
		MainActivity activity = openEditor();
		TextView title = (TextView)activity.findViewById(R.id.righttext);
		assertEquals("Choose a filter", title.getText().toString());
		activity.findViewById(R.id.nextbtn).performClick();
		assertEquals("Choose a cover", title.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.covers_scroll).getVisibility());
		activity.findViewById(R.id.nextbtn).performClick();
		assertEquals("Adjust & Share", title.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sharemenu).getVisibility());
		// Back steps to the previous screen instead of leaving while the editor is past the first
		// step.
		activity.onBackPressed();
		assertEquals("Choose a cover", title.getText().toString());
		activity.findViewById(R.id.backbtn).performClick();
		assertEquals("Choose a filter", title.getText().toString());
		// Only from the first step does back finish the activity.
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dragMovesThePhotoAndTheNextShareSavesAfresh() {
		MainActivity activity = openEditor();
		activity.gotoState(MainActivity.ScreenState.Share);
		// A first save gives a file to compare with the one saved after the drag.
		press(activity, SAVE);
		File saved = activity.savedTo;
		assertNotNull(saved);
		View display = activity.displayView;
		float x = display.getWidth() / 2f, y = display.getHeight() / 2f;
		touch(display, MotionEvent.ACTION_DOWN, new float[] {x, y});
		touch(display, MotionEvent.ACTION_MOVE, new float[] {x + 30, y});
		touch(display, MotionEvent.ACTION_UP, new float[] {x + 30, y});
		// After a 30 px drag to the right, the left edge of the canvas is bare while the right
		// side still shows the photo.
		assertEquals(0, Color.alpha(composite(activity).getPixel(5, 512)));
		assertEquals(ORANGE, composite(activity).getPixel(700, 512));
		// A change to the picture clears savedTo, so the next save writes a new file.
		assertNull(activity.savedTo);
		press(activity, SAVE);
		assertNotEquals(saved, activity.savedTo);
	}

	@Test
	public void pinchScalesThePhoto() {
		MainActivity activity = openEditor();
		View display = activity.displayView;
		float x = display.getWidth() / 2f, y = display.getHeight() / 2f;
		touch(display, MotionEvent.ACTION_DOWN, new float[] {x - 60, y});
		// The second finger goes down at pointer index 1, which is encoded into the action.
		touch(display, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {x - 60, y, x + 60, y});
		// The fingers go from 120 px apart to 60 px apart, which halves the photo about the
		// centre, so the canvas corners turn transparent while the centre keeps the photo.
		touch(display, MotionEvent.ACTION_MOVE, new float[] {x - 30, y, x + 30, y});
		Bitmap img = composite(activity);
		assertEquals(0, Color.alpha(img.getPixel(5, 5)));
		assertEquals(0, Color.alpha(img.getPixel(762, 1018)));
		assertEquals(ORANGE, img.getPixel(384, 512));
	}

	@Test
	public void saveWritesTheCompositeWithFilterAndCover() throws Exception {
		MainActivity activity = openEditor();
		filter(activity, 1);
		cover(activity, 0);
		// The pixel under the cover, kept to compare with the saved JPEG.
		int title = composite(activity).getPixel(384, 100);
		activity.gotoState(MainActivity.ScreenState.Share);
		press(activity, SAVE);
		// Saved pictures start with this prefix, and a single save gives exactly one file.
		File[] saved = pictures("PhotoFilters_");
		assertEquals(1, saved.length);
		Bitmap jpeg = decode(saved[0]);
		// The JPEG is written at the full canvas size, not at the display size.
		assertEquals(768, jpeg.getWidth());
		assertEquals(1024, jpeg.getHeight());
		assertTrue(near(title, jpeg.getPixel(384, 100)));
		assertTrue(near(composite(activity).getPixel(384, 600), jpeg.getPixel(384, 600)));
		// The gray that filter 1 gives the orange photo, within near's tolerance.
		assertTrue(near(Color.rgb(157, 157, 157), jpeg.getPixel(384, 600)));
	}

	@Test
	public void shareSendsTheSavedPictureByChooserEmailAndFacebook() throws Exception {
		MainActivity activity = openEditor();
		activity.gotoState(MainActivity.ScreenState.Share);
		press(activity, SHARE);
		// Share saves the picture first, so savedTo is already set when the chooser starts.
		Uri picture = Uri.fromFile(activity.savedTo);
		// The chooser carries the real send intent in its EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(picture, send.getParcelableExtra(Intent.EXTRA_STREAM));
		press(activity, EMAIL);
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I'm on a magazine", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(picture, email.getParcelableExtra(Intent.EXTRA_STREAM));
		press(activity, FACEBOOK);
		// The Facebook post completes off the main thread and reports back with a toast.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Posted to Facebook", ShadowToast.getTextOfLatestToast());
		// The post leaves one copy of the saved picture, of the same length, in the facebook
		// folder of the app's files.
		File[] posted = new File(activity.getFilesDir(), "facebook").listFiles();
		assertEquals(1, posted.length);
		assertEquals(activity.savedTo.length(), posted[0].length());
	}

	@Test
	public void facebookPostsNothingWithNoNetwork() throws Exception {
		MainActivity activity = openEditor();
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, isInternetConnected reads false.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.gotoState(MainActivity.ScreenState.Share);
		press(activity, FACEBOOK);
		// Gives any worker thread time to run before the checks that nothing happened.
		Thread.sleep(100);
		idle();
		// Neither a toast nor a facebook folder appears.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(new File(activity.getFilesDir(), "facebook").exists());
	}

	@Test
	public void displayKeepsTheCanvasFittedAt3To4() {
		MainActivity activity = openEditor();
		View display = activity.displayView;
		// The display view is laid out at 3:4, so its width is three quarters of its height.
		assertEquals(display.getHeight() * 768 / 1024, display.getWidth());
		Matrix m = new Matrix();
		activity.displayView.getInnerTransformMatrix(m);
		// The top-left and bottom-right corners of the content.
		float[] corners = {0, 0, 768, 1024};
		m.mapPoints(corners);
		// After the fit, the content spans the full height and the full width of the view.
		assertEquals(0, corners[1], 0.5);
		assertEquals(display.getHeight(), corners[3], 0.5);
		assertEquals(display.getWidth(), corners[2] - corners[0], 1);
	}

	@Test
	public void precomputeJenSavesEveryFilterOfTheSample() throws Exception {
		MainActivity activity = openEditor();
		// Writes one jen_<index>.jpg for each filter into Pictures/filter, finishing after this
		// call returns.
		activity.precomputeJen();
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "filter");
		int count = Filters.getFiltersCount();
		// Waiting on the last index treats that file as the end of the run.
		waitFor(() -> new File(dir, "jen_" + (count - 1) + ".jpg").exists());
		Bitmap sample = BitmapFactory.decodeStream(activity.getAssets().open("defaultjen.png"));
		int middle = sample.getPixel(sample.getWidth() / 2, sample.getHeight() / 2);
		for (int i = 0; i < count; i++) {
			Bitmap jen = decode(new File(dir, "jen_" + i + ".jpg"));
			int p = jen.getPixel(sample.getWidth() / 2, sample.getHeight() / 2);
			// Only filter 0 leaves the middle pixel of the sample near its original color.
			assertEquals("filter " + i, i == 0, near(middle, p));
			// Filter 1 gives gray, so green and blue stay near red.
			if (i == 1)
				assertTrue(near(Color.rgb(Color.red(p), Color.red(p), Color.red(p)), p));
		}
	}
}
