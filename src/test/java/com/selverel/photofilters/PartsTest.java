/*
 * Robolectric tests of the editor's building blocks one at a time: the reloadable bitmap drawable
 * and its scroll-driven unloading, the filtered bitmap loader, the bar menu and its pressed
 * highlight, the JNI helper's asset, text, loader and vibration calls, and the app store link.
 * Most tests start PhotoSelectActivity first, so the app's context is set before any part uses it.
 * Loads that finish later are awaited with EditorTest.waitFor.
 */
package com.selverel.photofilters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selverel.Filters;
import com.selverel.JNIHelper;
import com.selverel.drawable.ReloadableBitmapDrawable;
import com.selverel.utils.AppKeys;
import com.selverel.widget.BarButton;
import com.selverel.widget.BarMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	/**
	 * A tiny shared canvas; drawing a reloadable drawable onto it is what starts a load.
	 */
	static final Canvas CANVAS = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

	/** The picker: the activity that sets the app's context, as the app starts. */
	static Activity host() {
		return Robolectric.setupActivity(PhotoSelectActivity.class);
	}

	static ReloadableBitmapDrawable loaded(Activity activity, String asset) throws InterruptedException {
		ReloadableBitmapDrawable d = new ReloadableBitmapDrawable(activity.getAssets(), asset);
		// Drawing once starts the load; the wait then holds until the bitmap arrives.
		d.draw(CANVAS);
		EditorTest.waitFor(() -> d.getBitmap() != null);
		return d;
	}

	@Test
	public void reloadableDrawableLoadsWhenDrawnAndReloadsAfterUnload() throws Exception {
		Activity activity = host();
		ReloadableBitmapDrawable d = new ReloadableBitmapDrawable(activity.getAssets(), "covers/red.png");
		// The intrinsic size is known before any bitmap has loaded.
		assertEquals(768, d.getIntrinsicWidth());
		// Nothing loads until the first draw.
		assertNull(d.getBitmap());
		d.draw(CANVAS);
		EditorTest.waitFor(() -> d.getBitmap() != null);
		Bitmap first = d.getBitmap();
		// The loaded bitmap is a quarter of the full 1024 height.
		assertEquals(1024 / 4, first.getHeight());
		ReloadableBitmapDrawable.unloadAll();
		assertNull(d.getBitmap());
		// unloadAll recycles the bitmaps it drops.
		assertTrue(first.isRecycled());
		// Drawn again until it reloads: a draw before the first load's posted invalidate has run
		// starts no load.
		EditorTest.waitFor(() -> {
			d.draw(CANVAS);
			return d.getBitmap() != null;
		});
		Bitmap plain = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// A drawable made from a bitmap gives its duplicate that same bitmap rather than a copy.
		assertSame(plain, new ReloadableBitmapDrawable(plain).duplicate().getBitmap());
	}

	@Test
	public void scrollReloadableFreesWhatIsOutOfSight() throws Exception {
		Activity activity = host();
		HorizontalScrollView scroll = new HorizontalScrollView(activity);
		LinearLayout row = new LinearLayout(activity);
		scroll.addView(row);
		ReloadableBitmapDrawable[] thumbs = new ReloadableBitmapDrawable[3];
		for (int i = 0; i < 3; i++) {
			ImageView iv = new ImageView(activity);
			// Three 100 px thumbnails in a 150 px wide scroll: the first fully in view, the second
			// partly, the third out of sight.
			iv.setImageDrawable(thumbs[i] = loaded(activity, "coverthumbs/red.png"));
			row.addView(iv, new LinearLayout.LayoutParams(100, 100));
		}
		ReloadableBitmapDrawable.makeScrollReloadable(row);
		activity.setContentView(scroll, new ViewGroup.LayoutParams(150, 100));
		EditorTest.idle();
		// The first is unloaded and drawn again, which must start a reload.
		thumbs[0].unload();
		thumbs[0].draw(CANVAS);
		// The partly visible thumbnail keeps its bitmap, while the hidden third has been freed.
		assertNotNull(thumbs[1].getBitmap());
		assertNull(thumbs[2].getBitmap());
		EditorTest.waitFor(() -> thumbs[0].getBitmap() != null);
	}

	@Test
	public void filteredBitmapLoaderGivesAFilteredCopyAndNullOnceRecycled() throws Exception {
		Bitmap photo = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		photo.eraseColor(EditorTest.ORANGE);
		Filters.FilteredBitmapLoader loader = new Filters.FilteredBitmapLoader(photo, 1);
		// The result keeps the photo's width and is gray, while the photo itself stays orange.
		Bitmap gray = loader.load(2);
		assertEquals(6, gray.getWidth());
		assertTrue(EditorTest.isGray(gray.getPixel(3, 2)));
		assertEquals(EditorTest.ORANGE, photo.getPixel(3, 2));
		photo.recycle();
		// Once the source is recycled, load gives null and the original width reads 0.
		assertNull(loader.load(400));
		assertEquals(0, loader.getOriginalWidth());
	}

	@Test
	public void barMenuSizesItsButtonsAlikeAndTellsItsDelegate() {
		Activity activity = host();
		BarMenu menu = new BarMenu(activity);
		menu.addItem(R.drawable.btn_save, "save", "first");
		menu.addItem(android.R.drawable.ic_menu_camera, "camera", "second");
		menu.setHeight(96);
		menu.rowReady();
		ArrayList<Object> pressed = new ArrayList<Object>();
		// The delegate receives the id given as the third addItem argument.
		menu.delegate = (bar, button, id) -> pressed.add(id);
		ViewGroup row = (ViewGroup)menu.getChildAt(0);
		// setHeight gives every button's image the same height, whatever the size of its drawable.
		for (int i = 0; i < 2; i++)
			assertEquals(96, ((ViewGroup)row.getChildAt(i)).getChildAt(0).getLayoutParams().height);
		row.getChildAt(1).performClick();
		assertEquals("second", pressed.get(0));
	}

	@Test
	public void barHighlightFadesInWhilePressedAndOutAfter() throws Exception {
		BarButton.BarDrawable highlight = new BarButton.BarDrawable();
		highlight.setBounds(0, 0, 4, 4);
		Bitmap shown = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		highlight.setState(new int[] {android.R.attr.state_pressed});
		// While pressed, the highlight's alpha rises to 0x70 over about 600 ms; after release, it
		// falls back to 0.
		for (int alpha : new int[] {0x70, 0}) {
			for (int i = 0; i < 4; i++) {
				Thread.sleep(150);
				shown.eraseColor(0);
				highlight.draw(new Canvas(shown));
			}
			assertEquals(alpha, Color.alpha(shown.getPixel(2, 2)));
			// Released for the second round of draws.
			highlight.setState(new int[0]);
		}
	}

	@Test
	public void jniHelperLooksUpAndLoadsAssetsByTheirLastSegment() throws Exception {
		Activity activity = host();
		JNIHelper.init(activity);
		JNIHelper helper = JNIHelper.shared();
		assertTrue(helper.assetExists("covers/red.png"));
		// Before assetsArray is filled, only full paths are found, not bare file names.
		assertFalse(helper.assetExists("red.png"));
		assertNull(helper.findAsset("red.png"));
		assertArrayEquals(new String[] {"covers/blue.png", "covers/red.png"}, helper.allAssets("covers"));
		// Listing every asset lets findAsset match by the last path segment.
		helper.assetsArray = helper.allAssets("");
		assertEquals("covers/red.png", helper.findAsset("red.png"));
		assertEquals("covers/red.png", helper.findPNGAsset("red.png"));
		// Loaded by its bare name, at the cover's 1024 height.
		assertEquals(1024, helper.loadBitmap("red.png", true).getHeight());
		byte[] data = helper.loadBinary("red.png");
		try (InputStream in = activity.getAssets().open("covers/red.png")) {
			assertArrayEquals(in.readAllBytes(), data);
		}
		assertEquals(new String(data), helper.loadString("red.png"));
		// An unknown name gives null rather than an exception.
		assertNull(helper.loadBinary("nothing.png"));
	}

	@Test
	public void jniHelperSizesTextByDpiAndShowsItsLoader() {
		Activity activity = host();
		JNIHelper.init(activity);
		JNIHelper helper = JNIHelper.shared();
		assertEquals(activity.getResources().getDisplayMetrics().densityDpi, helper.getDPI(), 0);
		int line = helper.getTextHeight("a", 200);
		// A line is at least 0.08 times the dpi tall, in pixels.
		assertTrue(line >= (int)(.08 * helper.getDPI()));
		// Two lines are exactly twice as tall as one.
		assertEquals(2 * line, helper.getTextHeight("a\nb", 200));
		// The rendered bitmap takes the width passed in.
		assertEquals(200, helper.drawText("a", 200, 50).getWidth());
		helper.loaderShow();
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		helper.loaderDismiss();
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		helper.vibrate();
		// vibrate buzzes for 500 ms.
		assertEquals(500, shadowOf((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void appStorePageIsTheMarketsOrAmazonsForItsInstaller() {
		Activity activity = host();
		AppKeys.gotoAppStore(activity);
		Intent market = shadowOf(activity).getNextStartedActivity();
		// By default the link is the market details page, started in a new task.
		assertEquals("market://details?id=com.selverel.photofilters", market.getDataString());
		assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// With another installer package recorded, the link switches to that store's web page.
		activity.getPackageManager().setInstallerPackageName("com.selverel.photofilters", "com.amazon.venezia");
		AppKeys.gotoAppStore(activity);
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.selverel.photofilters", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
