/*
 * Lets the Unity player take text input by hosting an EditText inside a transparent fullscreen
 * dialog shown over the game and moved to the rect the game supplies. One instance, created by
 * getInstance, builds its views on the UI thread. Public calls post their work there too, so they
 * run in posting order after construction. The game learns of changes through listeners: the
 * visible screen rect after each layout, the text field rect, touches on the dialog and the
 * keyboard type. isAnnoying starts null and is settled either by a layout showing a shorter
 * visible frame or by a three-second check after show.
 */
package com.valtavik.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavik.activities.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

public class UIKeyboard {
	public interface KeyboardTypeChangedListener {
		public void keyboardChanged(boolean isSoftware);
	}
	public interface RectChangedListener {
		public void rectChanged(int x, int y, int width, int height);
	}
	public interface TouchEventListener {
		public void touch(int ev, float rawX, float rawY, float deltaX, float deltaY);
	}
	EditText txtField = null;
	RelativeLayout lt = null;
	KeyboardDialog dialog = null;
	
	KeyboardTypeChangedListener keyboardChangedListener = null;
	RectChangedListener keyboardRectListener = null;
	RectChangedListener textFieldRectChangedListener = null;
	TouchEventListener touchListener = null;
	/**
	 * Guards timer, which both the UI thread and the timer thread replace and cancel.
	 */
	Object lockTimer = new Object();
	Timer timer = null;
	/**
	 * Three states: null until detected, false when the keyboard shrinks the activity's visible
	 * frame, true when after 3 seconds it has not. True switches the dialog to pan mode and
	 * measurement to the dialog window.
	 */
	Boolean isAnnoying = null;
	/**
	 * Visible frame captured at construction, before any keyboard is shown, used as the full
	 * height in both detection paths.
	 */
	Rect fullScreenRect;
	/**
	 * Raw position of the latest touch while a press is down; cleared on up or stop.
	 */
	PointF lastTouch = null;

	private class KeyboardLayout extends RelativeLayout {
		public KeyboardLayout(Context ctx) {
			super(ctx);
		}		
	}

	private class KeyboardDialog extends Dialog {
		public KeyboardDialog() {
			super(UnityPlayer.currentActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);			
		}
		
		public void init()
		{
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			if(Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB)
			{
				getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
				getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
			}
			
			resetInputModes();
		}
		
		public void resetInputModes() {
			// Called again once isAnnoying turns true, so the window switches from adjust-nothing
			// to pan.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |  getStandardSoftInputMode());
		}
		
		/**
		 * On Honeycomb and later, pans when isAnnoying is true and otherwise leaves the layout
		 * untouched; older versions add no adjust flag.
		 */
		private int getStandardSoftInputMode() {
			return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? (isAnnoying !=null && isAnnoying ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN :  WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING) : 0;
		}
		
		@Override
		public void onBackPressed() {
			super.onBackPressed();
			// After the default back handling, hide posts a dismissal and returns focus to the
			// player.
			UIKeyboard.getInstance().hide();
		}
		
		@Override
		public void onStop()
		{
			UIKeyboard.getInstance().hideKeyboard();
			// A press still down when the dialog stops gets a synthetic TouchUp at its last
			// position, once, if a touch listener is still registered.
			if (lastTouch != null && UIKeyboard.getInstance().touchListener != null)  {
				UIKeyboard.getInstance().touchListener.touch(TouchEventType.TouchUp.toInt(), lastTouch.x, lastTouch.y, 0, 0);
			}
			lastTouch = null;
			super.onStop();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (UIKeyboard.getInstance().touchListener != null) {
				// The raw screen coordinates stored here feed the listener and the synthetic
				// touch-up in onStop.
				lastTouch = new PointF(event.getRawX(), event.getRawY());
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					UIKeyboard.getInstance().touchListener.touch(TouchEventType.TouchDown.toInt(), lastTouch.x, lastTouch.y, 0, 0);	
					break;
				case MotionEvent.ACTION_UP:
					UIKeyboard.getInstance().touchListener.touch(TouchEventType.TouchUp.toInt(), lastTouch.x, lastTouch.y, 0,  0);
					lastTouch = null;
					break;
				case MotionEvent.ACTION_MOVE:
					// The move delta is the current position minus the oldest historical sample
					// batched into this event, so history x 100 and current x 112 gives 12. A move
					// with no history reports nothing.
					if (event.getHistorySize() > 0) {
						
						UIKeyboard.getInstance().touchListener.touch(TouchEventType.Move.toInt(), lastTouch.x, lastTouch.y, event.getX() - event.getHistoricalX(0), event.getY() - event.getHistoricalY(0));
					}
					
					break;
				}
			}
			return super.onTouchEvent(event);
		}
	
	}

	public UIKeyboard() {

		// Views must be created on the UI thread; when called from another thread the constructor
		// returns before they exist.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				fullScreenRect = getScreenRect();
				dialog = new KeyboardDialog();
				dialog.init();

				lt = new KeyboardLayout(dialog.getContext());

				ViewTreeObserver vto = lt.getViewTreeObserver();
				// Each layout pass of the dialog content, including keyboard resizes, reports the
				// new visible rect.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						onRectChanged();
					}
					
				});

				txtField = new EditText(UnityPlayer.currentActivity) {
					@Override
					public boolean dispatchKeyEventPreIme(KeyEvent event) {
					    // Catches Back before the input method consumes it, so one press closes
					    // keyboard and dialog together.
					    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					        UIKeyboard.this.hide();   
					        return true;
					    } else {
					        return super.dispatchKeyEventPreIme(event);
					    }
					}
				};
				txtField.setBackgroundColor(Color.TRANSPARENT);
				txtField.setLongClickable(true);
				txtField.setGravity(Gravity.CENTER_VERTICAL); 
				txtField.setSelectAllOnFocus(true);

				// Starts at 1x1; show sizes and places it from the game's rect.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						1, 1);
				lt.addView(txtField, params);

				dialog.setContentView(lt, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}
	
	protected void onRectChanged() {
		Rect r = getScreenRect();
		// A visible frame shorter than at construction means the keyboard resized the activity, so
		// detection ends as false and the pending timer is dropped.
		if (isAnnoying == null && r.height() < fullScreenRect.height()) {				
				isAnnoying = false;		
				cancelTimers();			
		}
		if (keyboardRectListener != null) {
			// Width and height are derived from the edges, so left 0 and right 1080 gives width
			// 1080.
			keyboardRectListener.rectChanged(r.left, r.top, r.right-r.left, r.bottom-r.top);
		}
	}

	public Rect getScreenRect() {
        Rect r = new Rect();

        // In pan mode the activity frame does not shrink, so the dialog's window is measured
        // instead.
        if (isAnnoying != null && isAnnoying)
        	dialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        else
        	UnityPlayer.currentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);  // Rectangle data to be returned
        return r;

	}
	
	public boolean isRecognitionAvailable() {
		return SpeechRecognizer.isRecognitionAvailable(UnityPlayer.currentActivity.getApplicationContext());
	}
	

	public static Rect getStaticScreenRect() {
		return getInstance().getScreenRect();
	}
	
	private static UIKeyboard instance = null;

	public static UIKeyboard getInstance() {
		if (instance == null)
			instance = new UIKeyboard();
		return instance;
	}

	
	public void setTouchEventListener(TouchEventListener listener) {
		touchListener = listener;
	}
	
	public void show(final float textSize, final int type, final byte[] text,
			final String color, final Runnable done, final int maxLen, final int left, final int top, final int right, final int bottom) {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// The dialog is shown first, so the field's window exists before the field is
				// moved and focused.
				dialog.show();
				
				moveTextFieldToForced(left, top, right - left, bottom - top);
				
				// Unknown type numbers map to Text.
				UIKeyboardType.fromInt(type).setOptions(txtField);
				txtField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
						// Done or Send from the soft keyboard, or a key-down carrying no action
						// such as a hardware Enter, runs done and consumes the event; other
						// actions fall through to default handling.
						if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE || (actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEND || (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)) {
							if (done != null)
								done.run();
							return true;
						}
						return false;
					}
				});
				txtField.setTextColor(Color.parseColor(color));
				// The length filter caps both typed and set text at maxLen characters.
				txtField.setFilters(new InputFilter[] {
				    new InputFilter.LengthFilter(maxLen)
				});
				// On the UI thread, setText runs its runnable at once, so the text is in place
				// before the caret below moves to its end.
				setText(text);
				txtField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				txtField.setPadding(0, 0, 0, 0);
				txtField.requestFocus();
				txtField.requestFocusFromTouch();
				
				txtField.setSelection(txtField.getText().length());
				
				// Only while undecided does it arm a 3000 ms timer that compares the visible
				// height with the full height.
				if (isAnnoying == null) {
					// setting up timer to detect if fullscreen ime
					cancelTimers();
					synchronized (lockTimer) {
						timer = new Timer();
						timer.schedule(new TimerTask() {

							@Override
							public void run() {
								// Cancelled first so the timer thread ends; the check is posted to
								// the UI thread and re-tests isAnnoying, because a layout may have
								// settled it meanwhile.
								cancelTimers();
								UnityPlayer.currentActivity
										.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if (isAnnoying == null) {
													int height = getScreenRect()
															.height(); 
													// An unchanged height means the keyboard did not
													// resize the activity, so the dialog switches to pan
													// and reports its own rect at once.
													if (height == fullScreenRect.height()) {
														isAnnoying = true;
														dialog.resetInputModes();
														onRectChanged();

													} else {

														isAnnoying = false;
													}
												}
											}
										});
							}
						}, 3000);
					}
				}
			}
		});
	}
	
	
	
	public boolean getVisibility() {
		return dialog != null && dialog.isShowing();
	}
	
	public void setKeyboardChangedListener(KeyboardTypeChangedListener listener) {
		keyboardChangedListener = listener;
	}

	public void moveTextFieldTo(final int left, final int top,
			final int width, final int height) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) txtField.getLayoutParams();
				// Skips the relayout and the listener call when the rect is unchanged.
				if (lp.width != width || lp.height != height || lp.leftMargin != left || lp.topMargin != top)
					moveTextFieldToForced(left, top, width, height);
			}
		});
	}

	/**
	 * Must run on the UI thread; its callers here are show's runnable and moveTextFieldTo.
	 */
	public void moveTextFieldToForced(final int left, final int top,
			final int width, final int height) {
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) txtField.getLayoutParams();
		lp.width = width;
		lp.height = height;
		lp.leftMargin = left;
		lp.topMargin = top;
		txtField.setLayoutParams(lp);	
		if (textFieldRectChangedListener != null) {
			textFieldRectChangedListener.rectChanged(left, top, width, height);
		}
	}

	public void hideKeyboard() {
		((MainActivity) UnityPlayer.currentActivity).requestFocusToPlayer();
		// Gives focus back to the player and stops any pending detection; the dialog's onStop also
		// calls this.
		cancelTimers();
	}
	public void hide() {		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dismissing stops the dialog, which runs onStop and its synthetic touch-up.
				dialog.dismiss();
				hideKeyboard();		
			}
		});
	}
	public void cancelTimers() {
		// Cancels, purges and drops the reference, so the next show starts a fresh timer; does
		// nothing when no timer exists.
		synchronized (lockTimer) {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		}
	}
	public String getText() {
		// Reads the field directly rather than through the UI thread.
		return txtField.getText().toString();
	}

	public void setText(final byte[] text) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Charset charset = null;
				try {
				    // Bytes are UTF-16LE, two per character with the low byte first, so 48 00 69
				    // 00 decodes to "Hi"; the default charset is used only if the lookup throws.
				    charset = Charset.forName("UTF-16LE"); // Use the UTF-16LE
				                                           // Charset if it's
				                                           // available on the
				                                           // platform we're
				                                           // running on.
				} catch (Exception e) {
				    charset = Charset.defaultCharset(); // And if not, then fallback
				                                        // to the default Charset
				                                        // instead.
				}
				
				String str = new String(text, charset); 
				// Text equal to what is shown is left alone, with its caret.
				if (!str.contentEquals(txtField.getText())) {
					txtField.setText(str);
					txtField.setSelection(txtField.getText().length());					
				}
			}
		});						
	}
	
	public void setKeyboardRectChangedListener(RectChangedListener listener) {
		keyboardRectListener = listener;
	}
	
	public void setTextFieldRectChangedListener(RectChangedListener listener) {
		textFieldRectChangedListener = listener;
	}
	
	public boolean isSoftwareKeyboard() {
		// KEYBOARD_NOKEYS means no hardware keyboard is reported, so input comes from a soft
		// keyboard.
		return UnityPlayer.currentActivity.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS;
	}
	
	public void onKeyboardTypeChanged(int keyboard) {
		if (keyboardChangedListener != null) {
			// Receives a Configuration keyboard value and reports true only for KEYBOARD_NOKEYS.
			keyboardChangedListener.keyboardChanged(keyboard == Configuration.KEYBOARD_NOKEYS);
		}
	}
	
	/**
	 * The numbers 0 to 3 are the type codes the caller passes to show.
	 */
	private enum UIKeyboardType {
		Email (0),
		Password (1),
		Message (2), 
		Text (3);
		
		private final int value;
		private UIKeyboardType(int value) {
            this.value = value;
        }
		
		public int toInt() {  
            return value;  
        }
		public int toInputType() {
			switch(this) {
				case Email:
					return InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				case Password:
					return InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
				case Message:
					return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT;
				default:
					return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT;
			}
		}
		
		public void setOptions(EditText txt) {			
			txt.setInputType(toInputType());
			switch(this) {
				case Message:
					// Message gets a multi-line field with a Send action, and the others get Done.
					// Suppressing the extract UI keeps editing in this field rather than in a
					// separate editor.
					txt.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					break;
				default:
					txt.setImeOptions(EditorInfo.IME_ACTION_DONE  | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					break;
			}
			// On Honeycomb and later the input method is also asked not to go fullscreen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				txt.setImeOptions(txt.getImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN);
		}
		public static UIKeyboardType fromInt(int value) {
			for(UIKeyboardType v: UIKeyboardType.values()) {
				if (v.value == value) return v;
			}
			// Linear search; any other number falls back to Text.
			return UIKeyboardType.Text;
		}

	}
	
	/**
	 * Codes passed as the first argument of TouchEventListener.touch.
	 */
	private enum TouchEventType {
		TouchDown (0),
		TouchUp (1),
		Move (2);

		private final int value;
		private TouchEventType(int value) {
            this.value = value;
        }
		
		public int toInt() {  
            return value;  
        }
	};
}
