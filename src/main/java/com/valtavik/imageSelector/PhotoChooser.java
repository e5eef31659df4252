/*
 * Lets a Unity caller pick a gallery image or take a camera photo, optionally edit it, shrink it,
 * and get back the path of the resulting JPEG. The static choosePhoto or takePhoto starts this
 * activity with extras; onCreate fixes the output file and launches the picker or camera, and
 * onActivityResult turns the reply into a JPEG at that path. onPicked then routes the file through
 * PhotoBarberActivity when editing is on, and onCompleteEdit shrinks it on a worker thread before
 * onSuccess. Each of onSuccess, onFail and onCancel sets isCompleted and finishes; onDestroy
 * checks that flag so an activity that closes without reporting still sends OnCancel.
 */
package com.valtavik.imageSelector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.valtavik.utils.HWUtils;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoChooser extends Activity {
	public static final int CHOOSE_PHOTO = 1;
	public static final int TAKE_PHOTO = 2;
	public static final int EDIT_PHOTO = 3;
	
	/**
	 * Set once a result has been sent to Unity, so onDestroy does not add a cancel on top of it.
	 */
	private boolean        isCompleted = false;
	/**
	 * True when external storage is mounted; only then is the camera told to write straight into
	 * mFile.
	 */
	private boolean        mInFile     = false;
	private File           mFile       = null;
	private String         mScheme     = null;
	private boolean        mEditing    = false;
	/**
	 * Width and height bound the final image; if their product is not positive, no shrinking is
	 * done.
	 */
	private int            mWidth      = 0;
	private int            mHeight     = 0;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle   = getIntent().getExtras();
		boolean useCamera = bundle.getBoolean("use_camera");
		String  name = bundle.getString("name");
		
		mScheme = bundle.getString("scheme");
		mEditing = bundle.getBoolean("editing");
		mWidth = bundle.getInt("width");
		mHeight = bundle.getInt("height");
		
		// The output file goes in the external cache when storage is mounted, else the internal
		// cache; only the external path is handed to the camera app.
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED)) {
			mInFile = true;
			mFile = new File(getExternalCacheDir(), name + ".jpg");
		} else {
			mFile = new File(getCacheDir(), name + ".jpg");
		}

		// Launch only on first creation so a recreated activity does not open a second picker.
		if(savedInstanceState == null) {
			int requestCode;
			Intent intent;
			if(useCamera) {
				requestCode = TAKE_PHOTO;
				intent = new Intent("android.media.action.IMAGE_CAPTURE");
				if(mInFile) {
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
				}		
			} else {
				requestCode = CHOOSE_PHOTO;
				intent = new Intent("android.intent.action.GET_CONTENT");
				intent.setType("image/*");
			}
			intent.putExtra("return-data", false);
			// With no app to handle the intent, the caller gets OnCancel at once and the activity
			// closes.
			if(intent.resolveActivity(getPackageManager()) == null) {
				onCancel();
			} else {
				startActivityForResult(intent, requestCode);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == EDIT_PHOTO) {
				onCompleteEdit(data.getStringExtra("path"));
				return;
			}
			// The camera already wrote the full-size photo into mFile through EXTRA_OUTPUT, so the
			// returned intent is not needed.
			if(requestCode == TAKE_PHOTO && mInFile) {
				onPicked(mFile.getAbsolutePath());
				return;
			}
			// Otherwise decode from the returned content URI first, then fall back to the small
			// "data" bitmap extra, and re-encode either one as JPEG into mFile.
			if((requestCode == CHOOSE_PHOTO || requestCode == TAKE_PHOTO) && (data != null)) {
				Bitmap bmp = null;
				if(bmp == null && data.getData() != null) {
					try {
						InputStream in = getContentResolver().openInputStream(data.getData());
						bmp = BitmapFactory.decodeStream(in);
						// A provider may hand back no stream.
						if(in != null) {
							in.close();
						}
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
				if(bmp == null && data.getExtras() != null) {
					bmp = (Bitmap)data.getExtras().get("data");
				}
				if(bmp != null) {
					try {
						SaveJPEG(mFile.getAbsolutePath(), bmp);
						bmp.recycle();
						System.gc();
						onPicked(mFile.getAbsolutePath());
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} 
		// Reached on any non-OK result or when no bitmap could be produced or saved:
		// RESULT_CANCELED maps to OnCancel, anything else, including a failed decode under
		// RESULT_OK, to OnFail.
		if(requestCode == TAKE_PHOTO || requestCode == CHOOSE_PHOTO || requestCode == EDIT_PHOTO) {
			if(resultCode == Activity.RESULT_CANCELED) {
				onCancel();
			} else {
				onFail();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers the user backing out or the system finishing the activity before any outcome was
		// reported.
		if(isFinishing() && !isCompleted) {
			onCancel();
		}
	}
	
    private void onFail() {
    	isCompleted = true;
		sendMessage("PhotoPickerAndroid", "OnFail", "");
		finish();
	}
    
    private void onCancel() {
    	isCompleted = true;
    	sendMessage("PhotoPickerAndroid", "OnCancel", "");
    	finish();
    }
	
    private static void sendMessage(String gameObject, String method, String parameter) {
    	HWUtils.UnitySendMessage(gameObject, method, parameter);
    }
    
    /**
     * Decodes the whole file, then scales it down to fit inside desiredWidth by desiredHeight
     * keeping the aspect ratio; returns null if the file does not decode.
     */
    private static Bitmap shrinkBitmap(String path, int desiredWidth, int desiredHeight) throws IOException {
		Bitmap bitmap = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		FileInputStream in = new FileInputStream(path);
		Bitmap image = BitmapFactory.decodeStream(in, null, opt);
		in.close();
		if(image != null) {
			if((desiredWidth * desiredHeight) > 0) {
				// The ratio is capped at 1 so images are never enlarged; for example 1920x1080
				// into 640x480 gives min(0.333, 0.444) = 0.333, so 640x360.
				float ratio = Math.min(1.0f, Math.min((float)desiredWidth / opt.outWidth, (float)desiredHeight / opt.outHeight));
				float nWidth = (float)(opt.outWidth) * ratio;
				float nHeight = (float)(opt.outHeight) * ratio;
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(image, (int)nWidth, (int)nHeight, false);
				// createScaledBitmap may return the same object when the size is unchanged, and
				// recycling it then would destroy the result.
				if(resizedBitmap != image) {
					image.recycle();
				}
				image = resizedBitmap;
			}
			bitmap = image;
		}
		return bitmap;    	
    }
	
    /**
     * A null path means failure; with editing on, the file goes to PhotoBarberActivity and its
     * returned path comes back through EDIT_PHOTO.
     */
    private void onPicked(String path) {
    	if(path == null) {
    		onFail();
    	} else if(mEditing) {
			Intent barber = new Intent(this, PhotoBarberActivity.class);
			barber.putExtra("srcpath", path);
			startActivityForResult(barber, EDIT_PHOTO);
    	} else {
    		onCompleteEdit(path);
    	}
    }
    
    private void SaveJPEG(String _FileName, Bitmap _Bmp) throws IOException {
    	File file = new File(_FileName);
    	FileOutputStream fOut = new FileOutputStream(file);
    	_Bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
    	fOut.flush();
    	fOut.close();
    }
    
    /**
     * With a positive size bound, the file is checked, shrunk and overwritten in place on a new
     * thread, and onSuccess or onFail runs on that thread; otherwise the path is reported
     * unchanged.
     */
    private void onCompleteEdit(final String path) {
    	if(path == null) {
    		onFail();
    	} else if((mWidth * mHeight) > 0) {
			new Thread(new Runnable() {
				
				public void run() {
					try {
						BitmapFactory.Options o = new BitmapFactory.Options();
						// Reads only the header, to confirm the file is a decodable image before
						// the full decode.
						o.inJustDecodeBounds = true;
						FileInputStream in = new FileInputStream(path);
						BitmapFactory.decodeStream(in, null, o);
						in.close();
				    	if((o.outWidth > 0) && (o.outHeight > 0)) {
							Bitmap image = shrinkBitmap(path, mWidth, mHeight);
							SaveJPEG(path, image);
							image.recycle();
							System.gc();
							onSuccess(path);
				    	} else {
				    		onFail();
				    	}
					} catch (IOException e) {
						e.printStackTrace();
						onFail();
					}
				}
			}).start();			
    	} else {
    		onSuccess(path);
    	}
    }
	
	private void onSuccess(String data) {
		isCompleted = true;
		if(!HWUtils.UnitySendMessage("PhotoPickerAndroid", "OnSuccess", data)) {
			sendIntent(data);
		}
		finish();
	}
	
	private void sendIntent(String data) {
		// Without a scheme there is no fallback and the path is not delivered anywhere.
		if((mScheme == null) || mScheme.isEmpty()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme(mScheme).
															authority("cmd").appendPath("avatar").
															appendQueryParameter("path", data).build());
		startActivity(intent);
	}
	
	/**
	 * Entry points called from Unity; both start this activity over UnityPlayer.currentActivity
	 * and differ only in use_camera.
	 */
	public static void choosePhoto(String name, int width, int height, boolean editing, String scheme) {
		Intent intent = new Intent(UnityPlayer.currentActivity, com.valtavik.imageSelector.PhotoChooser.class);
		intent.putExtra("use_camera", false);
		intent.putExtra("name", name);
		intent.putExtra("scheme", scheme);
		intent.putExtra("editing", editing);
		intent.putExtra("width", width);
		intent.putExtra("height", height);
		UnityPlayer.currentActivity.startActivity(intent);
	}
	
	public static void takePhoto(String name, int width, int height, boolean editing, String scheme) {
		Intent intent = new Intent(UnityPlayer.currentActivity, com.valtavik.imageSelector.PhotoChooser.class);
		intent.putExtra("use_camera", true);
		intent.putExtra("name", name);
		intent.putExtra("scheme", scheme);
		intent.putExtra("editing", editing);
		intent.putExtra("width", width);
		intent.putExtra("height", height);
		UnityPlayer.currentActivity.startActivity(intent);
	}

	/**
	 * Returns the shrunk image as Base64 JPEG text, or null on IOException or a failed decode.
	 */
	public static String shrinkImage(String name, int width, int height) {
		String image = null;
		try {
			// Uses the same scaling as the pick flow, so a size product that is not positive keeps
			// the original dimensions.
			Bitmap bmp = shrinkBitmap(name, width, height);
			if(bmp == null) {
				return null;
			}
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		    image = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		    bmp.recycle();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return image;
	}
}
