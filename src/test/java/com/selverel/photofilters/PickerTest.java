/*
 * Robolectric tests that drive the photo picker and follow its handoff into the editor. tap clicks
 * a button on a resumed picker; the test reads the request that click started from the picker's
 * shadow, answers it with receiveResult, then passes the intent the picker starts next to editor,
 * which builds MainActivity from it.
 */
package com.selverel.photofilters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.selverel.utils.ActivityPasser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {

	/**
	 * Color.rgb makes it fully opaque and PNG is lossless, so a pixel read back from the editor
	 * can equal it exactly.
	 */
	static final int GREEN = Color.rgb(40, 160, 60);

	/** The picker with the request that a tap on the button started. */
	static PhotoSelectActivity tap(int button) {
		PhotoSelectActivity picker = Robolectric.setupActivity(PhotoSelectActivity.class);
		picker.findViewById(button).performClick();
		return picker;
	}

	static MainActivity editor(Intent intent) {
		MainActivity editor = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		EditorTest.idle();
		return editor;
	}

	@Test
	public void startShowsThePickerWithItsAdSlotAndMenu() {
		PhotoSelectActivity picker = Robolectric.setupActivity(PhotoSelectActivity.class);
		assertNotNull(picker.findViewById(R.id.adview));
		assertTrue(picker.onCreateOptionsMenu(new RoboMenu(picker)));
		assertEquals(MainActivity.class, picker.nextActivityClass);
	}

	@Test
	public void galleryPickOpensTheEditorOnItsPicture() throws Exception {
		// A blank 8x8 bitmap, unlike the green 1536x2048 photo in both size and colour, so the
		// checks below fail if the editor shows this entry instead of the picked file.
		ActivityPasser.put("image", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		PhotoSelectActivity picker = tap(R.id.pickphoto);
		Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The check below expects a height of 1024, half of 2048; halving the width too gives 768,
		// so (384, 512) is the middle of the picture.
		Bitmap photo = Bitmap.createBitmap(1536, 2048, Bitmap.Config.ARGB_8888);
		photo.eraseColor(GREEN);
		File file = new File(picker.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Intent next = shadowOf(picker).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity editor = editor(next);
		assertEquals(1024, editor.original.getHeight());
		assertEquals(Bitmap.Config.ARGB_8888, editor.original.getConfig());
		assertEquals(GREEN, EditorTest.composite(editor).getPixel(384, 512));
	}

	@Test
	public void cameraPictureOpensTheEditorOnIt() {
		PhotoSelectActivity picker = tap(R.id.takephoto);
		Intent capture = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		photo.eraseColor(GREEN);
		// With no output file requested, a capture result carries a small Bitmap under the "data"
		// extra, which this result imitates.
		shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		MainActivity editor = editor(shadowOf(picker).getNextStartedActivity());
		// (384, 512) lies outside the 300x400 photo, so this passes only if the editor's composite
		// is larger than the photo and green there.
		assertEquals(GREEN, EditorTest.composite(editor).getPixel(384, 512));
	}

	@Test
	public void cancelledPickStaysOnThePicker() {
		PhotoSelectActivity picker = tap(R.id.pickphoto);
		Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
		shadowOf(picker).receiveResult(pick, Activity.RESULT_CANCELED, null);
		// A cancelled pick is followed by another ACTION_PICK, not by an intent for MainActivity.
		assertEquals(Intent.ACTION_PICK, shadowOf(picker).getNextStartedActivity().getAction());
	}

	@Test
	public void editorRefusesAMissingFileOrOneThatIsNoPicture() throws Exception {
		ActivityPasser.put("image", null);
		File text = File.createTempFile("notes", ".txt");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("no picture".getBytes());
		}
		// Two cases: a path in the temp folder that was never written, and a real file holding
		// text rather than image bytes.
		for (File file : new File[] {new File(text.getParent(), "missing.jpg"), text}) {
			// Cleared each pass, so the second case cannot pass on the first case's toast.
			ShadowToast.reset();
			// Only create() runs, so both the toast and finish must happen within onCreate.
			MainActivity editor = Robolectric.buildActivity(MainActivity.class, new Intent().setData(Uri.fromFile(file))).create().get();
			assertEquals("Could not open image", ShadowToast.getTextOfLatestToast());
			assertTrue(editor.isFinishing());
		}
	}
}
