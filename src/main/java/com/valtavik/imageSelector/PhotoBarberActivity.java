/*
 * Lets the user frame a square crop of the image named by the "srcpath" extra, then writes the
 * crop back over that same file. The preview is a downsampled copy, rotated by the file's EXIF
 * orientation. On the crop button, the area read from the TouchImageView is decoded at full
 * resolution, rotated the same way and saved as JPEG on a worker thread. The result is RESULT_OK
 * with a "path" extra, or RESULT_CANCELED on cancel, on error or when the activity finishes early.
 * isCompleted and isSaving gate the buttons and onDestroy.
 */
package com.valtavik.imageSelector;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoBarberActivity extends Activity
{

	RelativeLayout		myContainer;
	/**
	 * Set by fail and success; once it is true, the buttons and onDestroy do nothing more.
	 */
	boolean				isCompleted	= false;
	/**
	 * Set just before the save thread starts, so onDestroy does not report a cancellation while
	 * the file is being written.
	 */
	boolean				isSaving	= false;
	/**
	 * EXIF rotation in degrees: 0, 90, 180 or 270. It is applied to both the preview and the saved
	 * crop.
	 */
	int					mRotation	= 0;
	String				mSrcFilePath;
	TouchImageView		imageView;
	LinearLayout		mButtonsLayout;
	View				mFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		int resId = getResources().getIdentifier("activity_barber", "layout",
				getPackageName());
		setContentView(resId);

		resId = getResources().getIdentifier("relativeLayout", "id",
				getPackageName());
		myContainer = (RelativeLayout) findViewById(resId);

		resId = getResources().getIdentifier("view1", "id", getPackageName());
		mFrame = findViewById(resId);

		resId = getResources().getIdentifier("linearLayout1", "id",
				getPackageName());
		mButtonsLayout = (LinearLayout) findViewById(resId);

		// Runs later on the UI thread. DefaultPos below reads container and frame widths, which
		// stay zero until the views have been laid out.
		mFrame.postDelayed(new Runnable() {

			@Override
			public void run()
			{
				mFrame.invalidate();

				Bundle extras = getIntent().getExtras();

				mSrcFilePath = extras.getString("srcpath");
				try
				{
					mRotation = getRotation(mSrcFilePath);

					WindowManager wm = getWindowManager();
					// Half the display width serves as both target dimensions, so the preview is
					// halved only while both sides stay at or above it.
					int w = wm.getDefaultDisplay().getWidth() / 2;

					GetImgView().setImageBitmap(
							resizeAndRotateImage(mSrcFilePath, w, w, mRotation));
					GetImgView().SetRotation(mRotation);
				}
				catch (IOException e)
				{
					e.printStackTrace();

				}
				// Runs even if loading failed in the try block above.
				GetImgView().DefaultPos(myContainer.getWidth(),
						myContainer.getHeight(), mFrame.getWidth());
				int resId = getResources().getIdentifier("cancenlButton", "id",
						getPackageName());
				ImageView button = (ImageView) findViewById(resId);

				button.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						if (!isCompleted)
						{
							fail();
							finish();
						}
					}
				});
				resId = getResources().getIdentifier("button2", "id",
						getPackageName());
				button = (ImageView) findViewById(resId);

				button.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Both flags block a second crop while one is saving or after a result is
						// set.
						if (!isCompleted && !isSaving)
						{
							Crop();
						}
					}
				});
			}
		}, 1);

		setOrientation(getResources().getConfiguration());
	}

	void Crop()
	{
		try
		{
			final Bitmap bmp;
			// Only on API 9 is the whole file decoded and cut; later versions use
			// BitmapRegionDecoder to decode just the region.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD)
				bmp = CropFromWholeImage(mSrcFilePath, GetImgView().GetCropArea());
			else
				bmp = CropWithRegionDecoder(mSrcFilePath, GetImgView().GetCropArea());

			GetCropPath();
			isSaving = true;
			Thread saveThread = new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					try
					{
						// SaveJPEG overwrites the source file, and through success it sets the
						// result and finishes from this worker thread.
						SaveJPEG(mSrcFilePath, bmp);
						System.gc();
					}
					catch (IOException e)
					{
						e.printStackTrace();	

						fail();
					}
				}
			});

			saveThread.start();
		}
		catch (IOException e)
		{
			// Cleared so that onDestroy, after finish, reports a cancellation.
			isSaving = false;
			e.printStackTrace();

			finish();
		}

	}

	String GetCropPath()
	{
		return getCacheDir().getAbsolutePath();
	}

	void SaveJPEG(String _FileName, Bitmap _Bmp) throws IOException
	{
		File file;

		file = new File(_FileName);
		FileOutputStream fOut = new FileOutputStream(file);
		// The crop was decoded from the unrotated file pixels, so the EXIF rotation is applied
		// here to match the preview. JPEG quality is 90.
		rotateImage(_Bmp, mRotation).compress(
				android.graphics.Bitmap.CompressFormat.JPEG, 90, fOut);
		fOut.flush();
		fOut.close();

		success(file.getAbsolutePath());
	}

	TouchImageView GetImgView()
	{

		int resId = getResources().getIdentifier("imgViewOrigin", "id",
				getPackageName());

		return (TouchImageView) findViewById(resId);
	}

	public static Bitmap resizeAndRotateImage(String path, int desiredWidth,
			int desiredHeight, int rotation) throws IOException
	{
		Bitmap image;
		BitmapFactory.Options options = new BitmapFactory.Options();

		// The first pass reads only the image size, without allocating pixels.
		options.inJustDecodeBounds = true;

		FileInputStream in = new FileInputStream(path);
		BitmapFactory.decodeStream(in, null, options);
		in.close();

		int widthTmp = options.outWidth;
		int heightTmp = options.outHeight;
		int scale = 1;

		// A value of -1 for either dimension disables downsampling.
		if (!((desiredWidth == -1) || (desiredHeight == -1)))
		{
			while (true)
			{
				// E.g. 4000x3000 with 540x540 halves to 2000x1500, then to 1000x750; 500 < 540
				// stops the loop, giving inSampleSize 4.
				if ((widthTmp / 2 < desiredWidth) || (heightTmp / 2 < desiredHeight))
				{
					break;
				}
				widthTmp /= 2;
				heightTmp /= 2;
				scale *= 2;
			}
		}

		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = scale;
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

		in = new FileInputStream(path);
		image = BitmapFactory.decodeStream(in, null, decodeOptions);
		in.close();

		return rotateImage(image, rotation);
	}

	public static Bitmap rotateImage(Bitmap image, int rotationAngle)
	{
		Bitmap bitmap;

		// With no rotation, the input bitmap itself is returned, not a copy.
		if (rotationAngle != 0)
		{
			Matrix m = new Matrix();
			m.postRotate(rotationAngle);

			bitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
					image.getHeight(), m, true);

			System.gc();
		}
		else
		{
			bitmap = image;
		}

		return bitmap;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	Bitmap CropFromWholeImage(String filePath, TouchImageView.ImgRect _Rect) throws IOException
	{
		Bitmap bmp;
		Log.d("com.kg.peditor", "apostate");
		BitmapFactory.Options oBorders;

		oBorders = new BitmapFactory.Options();
		oBorders.inJustDecodeBounds = true;

		FileInputStream in = new FileInputStream(filePath);
		BitmapFactory.decodeStream(in, null, oBorders);
		in.close();

		int widthTmp = oBorders.outWidth;
		int heightTmp = oBorders.outHeight;

		// The rect fields are treated as fractions of the file size. The side comes from h times
		// the height, so the region is square in pixels and is clipped at the right and bottom
		// edges. E.g. 4000x3000 with x=0.25, y=0.1 and h=0.5 gives x=1000, y=300 and a 1500x1500
		// crop.
		int x = Math.max(0, (int) (_Rect.x * widthTmp));
		int y = Math.max(0, (int) (_Rect.y * heightTmp));
		int side = (int) (_Rect.h * heightTmp);
		int w = Math.min(widthTmp - x, side);
		int h = Math.min(heightTmp - y, side);

		// Decodes the whole file at full resolution, without sampling.
		bmp = BitmapFactory.decodeFile(filePath);
		Bitmap result = Bitmap.createBitmap(bmp, x, y, w, h);
		System.gc();

		return result;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	Bitmap CropWithRegionDecoder(String filePath, TouchImageView.ImgRect _Rect) throws IOException
	{
		Bitmap bmp;
		Log.d("com.kg.peditor", "kosher");

		BitmapFactory.Options oBorders;
		oBorders = new BitmapFactory.Options();
		oBorders.inJustDecodeBounds = true;

		FileInputStream in = new FileInputStream(filePath);
		BitmapFactory.decodeStream(in, null, oBorders);
		in.close();

		int widthTmp = oBorders.outWidth;
		int heightTmp = oBorders.outHeight;

		BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath,
				false);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		int x = Math.max(0, (int) (_Rect.x * widthTmp));
		int y = Math.max(0, (int) (_Rect.y * heightTmp));
		int side = (int) (_Rect.h * heightTmp);
		// Rect takes right and bottom edges, so the offsets are added to the clipped side.
		int right = x + Math.min(widthTmp - x, side);
		int bottom = y + Math.min(heightTmp - y, side);

		Rect r = new Rect(x, y, right, bottom);
		bmp = decoder.decodeRegion(r, options);
		// Releases the decoder once the single region is read.
		decoder.recycle();
		System.gc();

		return bmp;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Covers leaving without cancel or crop, such as with the back button. It is skipped while
		// saving, so the worker can still report.
		if (isFinishing() && !isCompleted && !isSaving)
			fail();
	}

	private void fail()
	{
		isCompleted = true;
		setResult(RESULT_CANCELED);
		finish();
	}
	private void success(String path)
	{
		isCompleted = true;
		setResult(RESULT_OK, new Intent().putExtra("path", path));
		finish();
	}

	private void setOrientation(Configuration newConfig)
	{
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mButtonsLayout
				.getLayoutParams();
		// Passing 0 removes a rule set by an earlier call, so only one alignment stays active.
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

		// Landscape puts the buttons in a column on the right; otherwise they form a row along the
		// bottom.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			mButtonsLayout.setOrientation(LinearLayout.VERTICAL);
			lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		}
		else
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
			lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		}

		mButtonsLayout.setLayoutParams(lp);
	}

	private static int getRotation(String fileName) throws IOException
	{
		int result = 0;
		ExifInterface exif = new ExifInterface(fileName);
		// A missing tag defaults to normal orientation; flipped and transposed values also give 0.
		int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

		switch (rotation)
		{
		case ExifInterface.ORIENTATION_ROTATE_90:
			result = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			result = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			result = 270;
			break;
		}

		return result;
	}

}
