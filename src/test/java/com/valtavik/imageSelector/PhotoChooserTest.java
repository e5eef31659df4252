/*
 * Robolectric tests of PhotoChooser, the activity that the game's static choosePhoto and takePhoto
 * start. It gets an image from a picker or camera and, when crop is asked for, passes it through
 * PhotoBarberActivity. It reports to Unity as PhotoPickerAndroid messages or, once the game is
 * gone, as an intent on the caller's scheme. Each test starts MainActivity in setUp and installs
 * fake picker or camera activities where needed. It then builds the chooser from the intent the
 * game started and feeds results in with receiveResult. jpeg makes the half red, half blue images
 * that PhotoBarberActivityTest also uses.
 */
package com.valtavik.imageSelector;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;
import com.valtavik.activities.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoChooserTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> game;

	@Before
	public void setUp() {
		// MainActivity reads a battery broadcast at start-up, so one is posted first.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		game = Robolectric.buildActivity(MainActivity.class).setup();
		// Cleared after the game starts so only the chooser's messages are compared.
		UnityPlayer.messages.clear();
	}

	/** Writes a w x h JPEG, red on the left half and blue on the right. */
	static File jpeg(File file, int w, int h) throws Exception {
		// For w 400, columns 0 to 199 of every row are opaque red and columns 200 to 399 opaque
		// blue.
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = i % w < w / 2 ? 0xffff0000 : 0xff0000ff;
		FileOutputStream out = new FileOutputStream(file);
		// Highest JPEG quality, for the least colour bleed at the red-blue edge that the crop
		// tests check.
		Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return file;
	}

	private void installApp(String action, String type) throws Exception {
		// The component's class name is the action string, which keeps the picker and camera
		// entries distinct when both are installed.
		ComponentName photos = new ComponentName("com.example.photos", action);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (type != null)
			filter.addDataType(type);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(photos);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(photos, filter);
	}

	/** The chooser the game's last choosePhoto/takePhoto started. */
	private ActivityController<PhotoChooser> chooser() {
		// Each call consumes one queued intent from the game, so it must follow one choosePhoto or
		// takePhoto call.
		return Robolectric.buildActivity(PhotoChooser.class, shadowOf(game.get()).getNextStartedActivity()).setup();
	}

	@Test
	public void choosePhotoResizesThePickedImage() throws Exception {
		PhotoChooser.choosePhoto("avatar", 200, 200, false, "casino");
		// With no picker on the device the chooser reports OnCancel, the first of the two messages
		// checked below.
		chooser(); // no picker on the device
		installApp(Intent.ACTION_GET_CONTENT, "image/*");
		PhotoChooser.choosePhoto("avatar", 200, 200, false, "casino");
		PhotoChooser activity = chooser().get();
		// The chooser's request to the picker, needed to route the fake result back to it.
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("image/*", pick.intent.getType());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(app.getContentResolver()).registerInputStream(picked,
				new FileInputStream(jpeg(new File(app.getCacheDir(), "picked.jpg"), 400, 300)));

		shadowOf(activity).receiveResult(pick.intent, RESULT_OK, new Intent().setData(picked));
		// Polls for up to about five seconds until the chooser finishes.
		for (int i = 0; i < 500 && !activity.isFinishing(); i++)
			Thread.sleep(10); // the resize runs in its own thread

		// The result is written to the cache dir, named after the first argument to choosePhoto.
		String path = new File(app.getCacheDir(), "avatar.jpg").getPath();
		assertEquals(Arrays.asList("PhotoPickerAndroid.OnCancel()", "PhotoPickerAndroid.OnSuccess(" + path + ")"), UnityPlayer.messages);
		Bitmap result = BitmapFactory.decodeFile(path);
		assertEquals(200, result.getWidth());
		// 400x300 into a 200x200 box: width limits, scale 0.5, giving 200x150 with the aspect
		// ratio kept.
		assertEquals(150, result.getHeight());
	}

	/** The device's media store: Android 11+ hands a camera a content Uri for a file Uri (target below 30). */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Every call, whatever its method, answers with a fixed content Uri under EXTRA_STREAM;
		 * the other operations return empty values.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
			return out;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void takePhotoGoesThroughTheCropEditor() throws Exception {
		// Registers the provider under the media store authority and mounts external storage,
		// since the camera output goes to the external cache dir.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		installApp(MediaStore.ACTION_IMAGE_CAPTURE, null);
		PhotoChooser.takePhoto("selfie", 0, 0, true, "casino");
		PhotoChooser activity = chooser().get();
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		// The camera is given an output location, so a RESULT_OK with no data means the photo is
		// in the file at path.
		assertTrue(camera.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
		String path = new File(app.getExternalCacheDir(), "selfie.jpg").getPath();

		shadowOf(activity).receiveResult(camera.intent, RESULT_OK, null);
		// Crop was asked for, so the chooser next opens PhotoBarberActivity on the camera's file.
		IntentForResult barber = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PhotoBarberActivity.class.getName(), barber.intent.getComponent().getClassName());
		assertEquals(path, barber.intent.getStringExtra("srcpath"));
		// The path extra returned by the editor is what OnSuccess carries to Unity.
		shadowOf(activity).receiveResult(barber.intent, RESULT_OK, new Intent().putExtra("path", path));
		assertEquals(Arrays.asList("PhotoPickerAndroid.OnSuccess(" + path + ")"), UnityPlayer.messages);

		// With the game gone, the result goes out as the scheme's intent.
		PhotoChooser.takePhoto("selfie", 0, 0, true, "casino");
		activity = chooser().get();
		camera = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(camera.intent, RESULT_OK, null);
		barber = shadowOf(activity).getNextStartedActivityForResult();
		// Destroys MainActivity before the editor answers.
		game.pause().stop().destroy();
		shadowOf(activity).receiveResult(barber.intent, RESULT_OK, new Intent().putExtra("path", path));
		Uri sent = shadowOf(activity).getNextStartedActivity().getData();
		// Scheme from takePhoto's last argument, host cmd, path avatar, with the file path as a
		// query parameter; no new Unity message is added.
		assertEquals("casino://cmd/avatar", sent.buildUpon().clearQuery().toString());
		assertEquals(path, sent.getQueryParameter("path"));
		assertEquals(1, UnityPlayer.messages.size());
	}

	@Test
	public void unfinishedPicksReportCancelOrFail() throws Exception {
		installApp(Intent.ACTION_GET_CONTENT, "image/*");
		installApp(MediaStore.ACTION_IMAGE_CAPTURE, null);
		PhotoChooser.takePhoto("a", 0, 0, false, null);
		PhotoChooser activity = chooser().get();
		// Camera cancelled: OnCancel.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, RESULT_CANCELED, null);

		PhotoChooser.choosePhoto("b", 0, 0, false, null);
		activity = chooser().get();
		// Picker returns OK without a data Uri: OnFail.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, RESULT_OK, new Intent());

		PhotoChooser.choosePhoto("c", 0, 0, true, null);
		activity = chooser().get();
		Bitmap bitmap = BitmapFactory.decodeFile(jpeg(new File(app.getCacheDir(), "p.jpg"), 40, 30).getPath());
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, RESULT_OK,
				new Intent().putExtra("data", bitmap));
		IntentForResult barber = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(30, BitmapFactory.decodeFile(barber.intent.getStringExtra("srcpath")).getHeight());
		// Editor cancelled: OnCancel.
		shadowOf(activity).receiveResult(barber.intent, RESULT_CANCELED, null);

		// Back out of the picker.
		PhotoChooser.choosePhoto("d", 0, 0, false, null);
		ActivityController<PhotoChooser> back = chooser();
		// Finished and destroyed without any result still reports OnCancel.
		back.get().finish();
		back.pause().stop().destroy();

		assertEquals(Arrays.asList("PhotoPickerAndroid.OnCancel()", "PhotoPickerAndroid.OnFail()",
				"PhotoPickerAndroid.OnCancel()", "PhotoPickerAndroid.OnCancel()"), UnityPlayer.messages);
	}

	@Test
	public void shrinkImageFitsTheBoxWithoutUpscaling() throws Exception {
		String path = jpeg(new File(app.getCacheDir(), "big.jpg"), 400, 300).getPath();
		assertSize(200, 150, PhotoChooser.shrinkImage(path, 200, 200));  // width limits
		// Height limits: 75 / 300 = 0.25, so 400x300 becomes 100x75.
		assertSize(100, 75, PhotoChooser.shrinkImage(path, 1000, 75));   // height limits
		assertSize(400, 300, PhotoChooser.shrinkImage(path, 1000, 1000)); // never larger
		// A zero dimension means no box, leaving the original size.
		assertSize(400, 300, PhotoChooser.shrinkImage(path, 0, 100));    // no box
		// A missing file gives null.
		assertNull(PhotoChooser.shrinkImage(new File(app.getCacheDir(), "none.jpg").getPath(), 200, 200));
		// A file that is no image, which a device does not decode.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		assertNull(PhotoChooser.shrinkImage(Files.write(new File(app.getCacheDir(), "note.txt").toPath(), new byte[] { 1, 2 }).toString(), 200, 200));
	}

	/**
	 * shrinkImage returns Base64 JPEG text, which is decoded back to a bitmap to read its size.
	 */
	private static void assertSize(int w, int h, String base64Jpeg) {
		byte[] jpeg = Base64.decode(base64Jpeg, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(w + "x" + h, bitmap.getWidth() + "x" + bitmap.getHeight());
	}
}
