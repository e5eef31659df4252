/*
 * Drives SpeechKitManager against Robolectric's shadowed SpeechRecognizer and checks the exact
 * callbacks the game receives, in order, through the shared UnityPlayer.messages list. setUp
 * empties that list before each test, and startGame launches MainActivity after a sticky battery
 * broadcast. The first test registers a recognition service and grants RECORD_AUDIO, then walks
 * through start, errors, results, stop and cancel. The second test denies RECORD_AUDIO and answers
 * the activity's permission request by hand, so init reports 0.
 */
package com.valtavik.service;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;
import com.valtavik.activities.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class SpeechKitManagerTest {

    /**
     * Every call here goes through Robolectric's application, so shadow changes to its package
     * manager and permissions are the ones SpeechKitManager sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The message list is static and outlives a test, so without this the expected lists would
        // also contain the previous test's output.
        UnityPlayer.messages.clear();
    }

    /**
     * The sticky battery intent is sent before the activity is built, so it already exists when
     * setup runs. Every test class in these files starts the game the same way.
     */
    private MainActivity startGame() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void recognizesSpeechRetryingEarlyNoMatch() {
        startGame();
        // A service with a RecognitionService.SERVICE_INTERFACE filter lets a query for
        // recognition services find one, so speech recognition counts as available.
        ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(app).grantPermissions(RECORD_AUDIO);

        // With the permission already granted, init only reports
        // InvokePermissionResponseGranted(1), which is the first expected message.
        SpeechKitManager.init();
        SpeechKitManager.start();
        // start creates the recognizer, so the latest shadow is the one the manager listens on.
        // Later start calls reuse the same shadow reference.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        // Five early no-match errors restart listening silently; the sixth reaches the game.
        for (int i = 0; i < 5; i++) {
            // A retry must issue a fresh listening intent, so assertNotSame on the previous intent
            // proves listening restarted, and none of these errors add a message.
            Intent listening = recognizer.getLastRecognizerIntent();
            recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
            assertNotSame(listening, recognizer.getLastRecognizerIntent());
        }
        // The sixth early no-match is forwarded as InvokeFailedRecognize(7), because
        // ERROR_NO_MATCH is 7 on Android.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // After onReadyForSpeech a no-match is not retried.
        SpeechKitManager.start();
        // onReadyForSpeech reports InvokeBeginRecording, and after it the next no-match is
        // forwarded at once instead of being retried.
        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);

        SpeechKitManager.start();
        recognizer.triggerOnReadyForSpeech(new Bundle());
        // Only the first of the two candidates, "deal", is forwarded as
        // InvokeSuccessRecognize(deal).
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("deal", "teal")));
        recognizer.triggerOnResults(results);
        // Together, stop and cancel add two InvokeFinishRecording messages and an
        // InvokeFailedRecognize with an empty argument.
        SpeechKitManager.stop();
        SpeechKitManager.cancel();

        assertEquals(Arrays.asList("SpeechKit.InvokePermissionResponseGranted(1)",
                "SpeechKit.InvokeFailedRecognize(7)",
                "SpeechKit.InvokeBeginRecording()", "SpeechKit.InvokeFailedRecognize(7)",
                "SpeechKit.InvokeBeginRecording()", "SpeechKit.InvokeSuccessRecognize(deal)",
                "SpeechKit.InvokeFinishRecording()",
                "SpeechKit.InvokeFinishRecording()", "SpeechKit.InvokeFailedRecognize()"), UnityPlayer.messages);
    }

    @Test
    public void refusedRecordAudioAnswersZero() {
        MainActivity activity = startGame();
        shadowOf(app).denyPermissions(RECORD_AUDIO);

        SpeechKitManager.init();
        // init asked for the permission through the activity, so the shadow activity holds the
        // request code and the permission list.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        // No system dialog appears under Robolectric, so the test feeds the denial back through
        // the activity's result callback itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(Arrays.asList("SpeechKit.InvokePermissionResponseGranted(0)"), UnityPlayer.messages);
    }
}
