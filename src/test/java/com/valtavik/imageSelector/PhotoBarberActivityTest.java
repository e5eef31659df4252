package com.valtavik.imageSelector;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.ImageView;

import com.valtavik.R;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoBarberActivityTest.RegionDecoder.class)
public class PhotoBarberActivityTest {

	/**
	 * Robolectric's legacy region decoder gives blank pixels; this one cuts the region from the decoded
	 * file and keeps the last cut.
	 */
	@Implements(BitmapRegionDecoder.class)
	public static class RegionDecoder extends ShadowBitmapRegionDecoder {
		static String path;
		static Bitmap cut;

		@Implementation
		protected static BitmapRegionDecoder newInstance(String pathName, boolean shareable) throws IOException {
			path = pathName;
			return ShadowBitmapRegionDecoder.newInstance(pathName, shareable);
		}

		@Implementation
		protected Bitmap decodeRegion(Rect r, BitmapFactory.Options options) {
			return cut = Bitmap.createBitmap(BitmapFactory.decodeFile(path), r.left, r.top, r.width(), r.height());
		}
	}

	private final File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");

	private PhotoBarberActivity open() {
		PhotoBarberActivity activity = Robolectric.buildActivity(PhotoBarberActivity.class,
				new Intent().putExtra("srcpath", photo.getPath())).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		return activity;
	}

	static void touch(View view, int action, float... xy) {
		int n = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static void pan(View view, float dx, float dy) {
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
		touch(view, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
	}

	static void assertCrop(TouchImageView view, float x, float y, float h) {
		TouchImageView.ImgRect rect = view.GetCropArea();
		assertEquals(x + "," + y + "," + h, rect.x + "," + rect.y + "," + rect.h);
	}

	/** The colour laid over the button's image in its present state. */
	private static int tint(ImageView button) {
		return button.getImageTintList().getColorForState(button.getDrawableState(), Color.WHITE);
	}

	private static boolean red(int pixel) {
		return (pixel >> 16 & 0xff) > 200 && (pixel & 0xff) < 60;
	}

	/**
	 * Opens the editor on a 400x300 photo stored red left of x 200 and blue after it, turned by the
	 * given EXIF orientation; pans, checks the frame's area and crops, tapping twice. Gives the saved
	 * file.
	 */
	private Bitmap crop(int orientation, float dx, float x, float y, float h) throws Exception {
		PhotoChooserTest.jpeg(photo, 400, 300);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
		exif.saveAttributes();
		PhotoBarberActivity activity = open();
		TouchImageView view = (TouchImageView) activity.findViewById(R.id.imgViewOrigin);
		pan(view, dx, 0);
		assertCrop(view, x, y, h);

		activity.findViewById(R.id.button2).performClick();
		// The second tap, while the first crop saves, starts no second crop.
		RegionDecoder.path = null;
		activity.findViewById(R.id.button2).performClick();
		assertNull(RegionDecoder.path);
		for (int i = 0; i < 500 && !activity.isFinishing(); i++)
			Thread.sleep(10);
		assertEquals(RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(photo.getPath(), shadowOf(activity).getResultIntent().getStringExtra("path"));
		Bitmap result = BitmapFactory.decodeFile(photo.getPath());
		assertEquals(300, result.getWidth());
		assertEquals(300, result.getHeight());
		return result;
	}

	@Test
	public void cropWritesBackTheSquareTheFrameShowsAfterAPan() throws Exception {
		// The square from x 12 to 312: red up to the source's middle (x 200), blue after it.
		Bitmap result = crop(ExifInterface.ORIENTATION_NORMAL, 30, 0.03125f, 0f, 1f);
		assertTrue(red(result.getPixel(180, 150)));
		assertFalse(red(result.getPixel(196, 150)));
	}

	/**
	 * The cut is checked before SaveJPEG turns it upright, as Robolectric's legacy bitmaps turn no
	 * pixels; the saved square's size is checked in crop.
	 */
	@Test
	public void turnedPhotoIsCroppedWhereItsFrameShowsIt() throws Exception {
		// Shown upright red above y 200 and blue below; the frame holds y 50 to 350, which is the
		// stored x 50 to 350.
		crop(ExifInterface.ORIENTATION_ROTATE_90, 0, 0.125f, 0f, 1f);
		assertTrue(red(RegionDecoder.cut.getPixel(140, 150)));
		assertFalse(red(RegionDecoder.cut.getPixel(160, 150)));
		// Shown blue left of x 200 and red after it; after the pan the frame holds x 12 to 312,
		// which is the stored x 88 to 388.
		crop(ExifInterface.ORIENTATION_ROTATE_180, 30, 0.21875f, 0f, 1f);
		assertTrue(red(RegionDecoder.cut.getPixel(104, 150)));
		assertFalse(red(RegionDecoder.cut.getPixel(120, 150)));
	}

	@Test
	public void buttonsDarkenWhilePressedAndCancelReturnsCanceled() throws Exception {
		PhotoChooserTest.jpeg(photo, 400, 300);
		PhotoBarberActivity activity = open();
		for (int id : new int[] { R.id.cancenlButton, R.id.button2 }) {
			ImageView button = (ImageView) activity.findViewById(id);
			assertEquals(0, Color.alpha(tint(button)));
			button.setPressed(true);
			assertTrue(Color.alpha(tint(button)) > 0 && Color.red(tint(button)) == 0);
			button.setPressed(false);
			assertEquals(0, Color.alpha(tint(button)));
		}
		activity.findViewById(R.id.cancenlButton).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void cropAreaStaysInsideTheImage() {
		TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication(), null);
		view.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		view.DefaultPos(320, 414, 240);
		assertCrop(view, 0.125f, 0f, 1f);
		pan(view, -500, -500);
		assertCrop(view, 0.25f, 0f, 1f);
		pan(view, 500, 500);
		assertCrop(view, 0f, 0f, 1f);

		// Fingers 60px apart about the frame centre (160, 207) move to 120px: twice the scale.
		view.DefaultPos(320, 414, 240);
		touch(view, MotionEvent.ACTION_DOWN, 130, 207);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 207, 190, 207);
		touch(view, MotionEvent.ACTION_MOVE, 100, 207, 220, 207);
		assertCrop(view, 0.3125f, 0.25f, 0.5f);
		// Pinching in stops at the starting scale.
		touch(view, MotionEvent.ACTION_MOVE, 155, 207, 165, 207);
		assertCrop(view, 0.125f, 0f, 1f);

		view.setImageBitmap(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
		view.DefaultPos(320, 414, 240);
		assertCrop(view, 0f, 0.125f, 0.75f);
		// The same picture shown turned from a stored 400x300 one: the frame maps back onto it.
		view.SetRotation(90);
		assertCrop(view, 0.125f, 0f, 1f);
		pan(view, 0, -500);
		assertCrop(view, 0.25f, 0f, 1f);
		view.SetRotation(270);
		assertCrop(view, 0f, 0f, 1f);
	}
}
