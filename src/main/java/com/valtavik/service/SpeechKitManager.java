/*
 * Connects Android's SpeechRecognizer to Unity by sending every outcome as a UnitySendMessage to
 * the "SpeechKit" object. init asks for the microphone permission on the UI thread. If it is
 * granted and recognition is available, init builds one shared recognizer with a listener, and it
 * reports the permission result either way. start, stop and cancel then drive that recognizer and
 * do nothing to it while it is still null. The static flag and counter let onError restart a
 * session that fails with "no match" before it ever became ready.
 */
package com.valtavik.service;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.valtavik.activities.MainActivity;
import com.valtavik.utils.HWUtils;
import com.valtavik.utils.Log;
import com.valtavik.utils.PermissionManager;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class SpeechKitManager {

    /**
     * Upper bound on automatic restarts in onError before the "no match" error is passed on to
     * Unity.
     */
    static int BUG_APPEARANCE_MAX_COUNT = 5;
    /**
     * Set true by onReadyForSpeech and cleared by start before each startListening, so onError can
     * tell whether the current session ever became ready.
     */
    static Boolean mReadyForSpeechCalled = false;
    /**
     * Restarts since the last ready session or reported failure; both of those reset it to 0.
     */
    static int mBugAppearanceCount = 0;
    /**
     * Stays null until a granted init; start, stop and cancel check for null before using it.
     */
    static SpeechRecognizer mRecognizer;

    public static void init() {

        // Recognizer creation and the permission request are posted to the UI thread, which
        // SpeechRecognizer requires for its calls.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity mainActivity = ((MainActivity) UnityPlayer.currentActivity);


                mainActivity.getPermissionManager().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        new PermissionManager.PermissionResult() {
                            @Override
                            public void onResult(String[] permissions) {

                                // Counts as granted only when the callback's array is null or
                                // empty and the device offers a recognition service; otherwise no
                                // recognizer is created.
                                boolean isGranted = (permissions == null || permissions.length < 1) && SpeechRecognizer.isRecognitionAvailable(UnityPlayer.currentActivity.getApplicationContext());

                                if (isGranted) {
                                    mRecognizer = SpeechRecognizer.createSpeechRecognizer(UnityPlayer.currentActivity.getApplicationContext());

                                    RecognitionListener listener = new RecognitionListener() {
                                        @Override
                                        public void onResults(Bundle results) {
                                            ArrayList<String> voiceResults = results
                                                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                                            // A null result list sends nothing to Unity, and only
                                            // the first entry of the list is forwarded.
                                            if (voiceResults != null) {
                                                invokeSuccessRecognize(voiceResults.get(0));
                                            }
                                        }

                                        @Override
                                        public void onReadyForSpeech(Bundle params) {
                                            // Reaching ready ends any retry streak, so later
                                            // errors in this session go straight to Unity.
                                            mReadyForSpeechCalled = true;
                                            mBugAppearanceCount = 0;
                                            invokeBeginRecording();
                                        }

                                        @Override
                                        public void onBeginningOfSpeech() {
                                        }

                                        @Override
                                        public void onBufferReceived(byte[] buffer) {
                                        }

                                        @Override
                                        public void onPartialResults(Bundle partialResults) {
                                        }

                                        @Override
                                        public void onRmsChanged(float rmsdB) {
                                        }

                                        @Override
                                        public void onEvent(int eventType, Bundle params) {
                                        }

                                        @Override
                                        public void onError(int errorCode) {
                                            // A "no match" error before the recognizer became ready is retried a limited number of times
                                            if (errorCode == SpeechRecognizer.ERROR_NO_MATCH && !mReadyForSpeechCalled && mBugAppearanceCount < BUG_APPEARANCE_MAX_COUNT) {
                                                // With a limit of 5, errors seen at counts 0 through
                                                // 4 each restart the session (count becomes 1
                                                // through 5); the next early "no match", at count 5,
                                                // falls through to the failure branch.
                                                mBugAppearanceCount++;
                                                // start re-posts to the UI thread and clears the
                                                // ready flag again, so the retry check applies to
                                                // the new session too.
                                                start();
                                            } else {
                                                // Resetting here gives the next session the full
                                                // retry budget.
                                                mBugAppearanceCount = 0;
                                                // The numeric SpeechRecognizer error code is sent to
                                                // Unity as a decimal string.
                                                invokeFailedRecognize(Integer.toString(errorCode));
                                            }
                                        }

                                        @Override
                                        public void onEndOfSpeech() {
                                        }
                                    };

                                    mRecognizer.setRecognitionListener(listener);
                                }

                                // Sent after the listener is attached, so Unity may call start as
                                // soon as it gets "1".
                                invokePermissionResponseGranted(isGranted);

                            }
                        });
            }
        });
    }

    /**
     * Has no effect before a granted init; each call builds a fresh intent and restarts listening
     * on the shared recognizer.
     */
    public static void start() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mRecognizer != null) {

                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    // Partial results are turned off, which matches the empty onPartialResults
                    // handler.
                    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,
                            false);
                    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                            UnityPlayer.currentActivity.getApplicationContext().getPackageName());
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    // Cleared before listening so an error in this session is judged against this
                    // session's readiness.
                    mReadyForSpeechCalled = false;
                    mRecognizer.startListening(intent);
                }
            }
        });
    }

    /**
     * Unity hears about the finished recording right away on the calling thread, before
     * stopListening runs; any final text still comes later through onResults or onError.
     */
    public static void stop() {
        invokeFinishRecording();

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mRecognizer != null) {
                    mRecognizer.stopListening();
                }
            }
        });
    }

    /**
     * Unity gets a finish message and then, only if a recognizer exists, a failure with an empty
     * string after the session is cancelled.
     */
    public static void cancel() {
        invokeFinishRecording();

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mRecognizer != null) {
                    mRecognizer.cancel();

                    invokeFailedRecognize("");
                }
            }
        });
    }

    ///=====   CALLBACKS ===============================================================================================

    static void invokeBeginRecording() {
        Log.d("xxx 3begin3 recording");
        // Every callback below targets the "SpeechKit" object; the second argument names the
        // method that Unity invokes.
        HWUtils.UnitySendMessage("SpeechKit", "InvokeBeginRecording", "");
    }

    private static void invokeFinishRecording() {
        Log.d("xxx 3begin 3invokeFinishRecording");
        HWUtils.UnitySendMessage("SpeechKit", "InvokeFinishRecording", "");
    }

    static void invokeSuccessRecognize(String text) {
        Log.d("xxx 3begin 3invokeSuccessRecognize");
        HWUtils.UnitySendMessage("SpeechKit", "InvokeSuccessRecognize", text);
    }

    static void invokeFailedRecognize(String error) {
        Log.d("xxx 3begin invokeFailedRecognize");
        HWUtils.UnitySendMessage("SpeechKit", "InvokeFailedRecognize", error);
    }

    static void invokePermissionResponseGranted(boolean granted) {
        Log.d("xxx 3begin invokePermissionResponseGranted");
        // The boolean travels as the string "1" or "0".
        HWUtils.UnitySendMessage("SpeechKit", "InvokePermissionResponseGranted", granted ? "1" : "0");
    }
}
