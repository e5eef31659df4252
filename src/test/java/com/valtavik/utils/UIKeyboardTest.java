/*
 * Drives the game's UIKeyboard inside a running MainActivity under Robolectric and checks what it
 * reports through its four listeners, how show sets up the text field for each keyboard type, and
 * how a hardware-keyboard configuration change reaches the keyboard-changed listener. Text goes to
 * the keyboard as UTF-16LE bytes, and its static instance field is cleared before each test so no
 * keyboard carries over from an earlier test.
 */
package com.valtavik.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import com.valtavik.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UIKeyboardTest {
	private ActivityController<MainActivity> game;

	@Before
	public void start() throws Exception {
		// The field is private, so reflection is needed to clear it.
		Field instance = UIKeyboard.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Any receiver for ACTION_BATTERY_CHANGED registered while the activity sets up gets this
		// sticky intent back instead of null.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		game = Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static byte[] utf16(String s) throws Exception {
		return s.getBytes("UTF-16LE");
	}

	// The game's keyboard calls, its listeners and the activity's keyboard-type change.
	@Test
	public void gameEditsTextThroughKeyboardDialog() throws Exception {
		final List<String> events = new ArrayList<String>();
		UIKeyboard kb = UIKeyboard.getInstance();
		kb.setTextFieldRectChangedListener((x, y, w, h) -> events.add("field " + x + "," + y + "," + w + "," + h));
		kb.setKeyboardRectChangedListener((x, y, w, h) -> events.add("keyboard"));
		kb.setTouchEventListener((ev, x, y, dx, dy) -> events.add("touch " + ev + " " + (int) x + "," + (int) y));
		kb.setKeyboardChangedListener(soft -> events.add("software " + soft));

		// The last four numbers are left, top, right and bottom: the listener gets x 10, y 20,
		// width 110 - 10 = 100 and height 60 - 20 = 40. Type 3 is plain text and 8 is the length
		// limit checked below.
		kb.show(24f, 3, utf16("Ann"), "#FF0000", () -> events.add("done"), 8, 10, 20, 110, 60);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(kb.getVisibility());
		assertEquals("Ann", kb.getText());
		assertEquals(0xFFFF0000, kb.txtField.getCurrentTextColor());
		// The cursor is placed after the third and last character of "Ann".
		assertEquals(3, kb.txtField.getSelectionStart());
		assertEquals("field 10,20,100,40", events.get(0));
		assertEquals(0, kb.txtField.getPaddingLeft() + kb.txtField.getPaddingTop() + kb.txtField.getPaddingRight() + kb.txtField.getPaddingBottom());
		assertTrue(events.contains("keyboard"));

		kb.setText(utf16("Bob the gambler"));
		// Only the first 8 characters are kept, trailing space included.
		assertEquals("Bob the ", kb.getText()); // maxLen 8
		kb.txtField.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("done", events.get(events.size() - 1));

		events.clear();
		kb.moveTextFieldTo(10, 20, 100, 40);
		// The first move repeats the rect that show reported, so it adds no event; only the
		// changed rect is reported.
		kb.moveTextFieldTo(5, 6, 7, 8);
		assertEquals("[field 5,6,7,8]", events.toString());

		// A copy, so the activity's own configuration is not changed in place.
		Configuration hardware = new Configuration(game.get().getResources().getConfiguration());
		hardware.keyboard = Configuration.KEYBOARD_QWERTY;
		game.configurationChange(hardware);
		hardware.keyboard = Configuration.KEYBOARD_NOKEYS;
		game.configurationChange(hardware);
		// A QWERTY keyboard reports software false and NOKEYS reports software true, one event per
		// change.
		assertEquals("[field 5,6,7,8, software false, software true]", events.toString());

		// A press still down when the dialog goes gets its TouchUp.
		events.clear();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
		kb.hide();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(kb.getVisibility());
		// Event 0 is the press and 1 its release, both at the point where the finger went down.
		assertEquals("[touch 0 30,40, touch 1 30,40]", events.toString());

		// Later stops send no stale TouchUp, nor fail once the listener is cleared.
		kb.show(24f, 3, utf16("Ann"), "#FF0000", null, 8, 10, 20, 110, 60);
		kb.hide();
		kb.show(24f, 3, utf16("Ann"), "#FF0000", null, 8, 10, 20, 110, 60);
		dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 60, 0));
		kb.setTouchEventListener(null);
		kb.hide();
		shadowOf(Looper.getMainLooper()).idle();
		// Each show reports the field again even with the rect unchanged. The first hide sends no
		// second TouchUp for the earlier press, and the last hide sends none because the listener
		// is null.
		assertEquals("[touch 0 30,40, touch 1 30,40, field 10,20,100,40, field 10,20,100,40, touch 0 50,60]", events.toString());
	}

	// Keyboard types: 0 email, 1 password, 2 message (send), 3 and unknown values plain text.
	@Test
	public void keyboardTypesSetInputAndAction() throws Exception {
		int text = InputType.TYPE_CLASS_TEXT, noSuggest = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		int[][] expected = {
				{0, text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | noSuggest, EditorInfo.IME_ACTION_DONE},
				{1, text | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_DONE},
				{2, text | InputType.TYPE_TEXT_FLAG_MULTI_LINE | noSuggest, EditorInfo.IME_ACTION_SEND},
				{3, text | noSuggest, EditorInfo.IME_ACTION_DONE},
				{99, text | noSuggest, EditorInfo.IME_ACTION_DONE}};
		UIKeyboard kb = UIKeyboard.getInstance();
		for (int[] e : expected) {
			kb.show(20f, e[0], utf16(""), "#000000", null, 10, 0, 0, 100, 50);
			assertEquals(e[1], kb.txtField.getInputType());
			// Every type gets the no-extract-UI and no-fullscreen flags on top of its action.
			assertEquals(e[2] | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN, kb.txtField.getImeOptions());
		}
		kb.hide();
	}
}
