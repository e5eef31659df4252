/*
 * Wraps a Tango SDK session, taken from SessionFactory, in static calls for Unity. Each
 * asynchronous call sends its result to the "TangoController" object as an Invoke…Success or
 * Invoke…Fail message. A response error code of 0 counts as success and passes the result string;
 * any other code passes the error text. Only start is posted to the UI thread; the rest run on the
 * caller's thread. auth chains two SDK calls, authenticate and then getAccessToken.
 */
package com.valtavik.tango;

import android.util.Log;

import com.valtavik.utils.HWUtils;
import com.tango.sdk.Callback;
import com.tango.sdk.MessagingAction;
import com.tango.sdk.Platform;
import com.tango.sdk.Response;
import com.tango.sdk.SessionFactory;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;

public class Tango
{
	/**
	 * Name of the Unity object that receives every message sent from this class.
	 */
	final static String TANGO_CONTROLLER_NAME = "TangoController";


	public static void start()
	{
		Log.d("Unity", "Tango.start");

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// init must succeed before start is tried, and a failure at either step sends the
				// same InvokeInitFail message.
				if (SessionFactory.getSession()
						.init(UnityPlayer.currentActivity.getApplication()))
				{
					if (SessionFactory.getSession().start(null))
					{
						HWUtils.UnitySendMessage(TANGO_CONTROLLER_NAME, "InvokeInitSuccess", "");
					}
					else
					{
						HWUtils.UnitySendMessage(TANGO_CONTROLLER_NAME, "InvokeInitFail", "");
					}
				}
				else
				{
					HWUtils.UnitySendMessage(TANGO_CONTROLLER_NAME, "InvokeInitFail", "");
				}

			}
		});
	}

	public static void stop()
	{
		Log.d("Unity", "Tango.stop");

		// Stops the session before uninit, reversing the order used in start.
		SessionFactory.getSession().stop();
		SessionFactory.getSession().uninit();
	}

	public static void auth()
	{
		Log.d("Unity", "Tango.auth");

		// The authenticate response is not checked; the token request always follows, and its
		// response alone decides success or failure.
		SessionFactory.getSession().authenticate(UnityPlayer.currentActivity, new Callback()
		{
			@Override
			public void process(Response _Response)
			{
				Log.d("Unity", "Tango.getToken");
				SessionFactory.getSession().getAccessToken(UnityPlayer.currentActivity, new Callback()
				{
					@Override
					public void process(Response _Response)
					{
						if (_Response.getErrorCode() == 0)
						{
							// The token stays empty if the result is not JSON or has no "Token"
							// key, and InvokeAuthSuccess is still sent with that empty string.
							String token = "";
							try {
								JSONObject object = new JSONObject(_Response.getResult().toString());
								token = object.getString("Token");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							HWUtils.UnitySendMessage(TANGO_CONTROLLER_NAME, "InvokeAuthSuccess", token);
						}
						else
						{
							HWUtils.UnitySendMessage(TANGO_CONTROLLER_NAME, "InvokeAuthFail", _Response.getErrorText());
						}
					}
				});
			}
		});
	}

	public static void getProfile()
	{
		Log.d("Unity", "Tango.getProfile");

		SessionFactory.getSession().getMyProfile(UnityPlayer.currentActivity, new Callback()
		{
			@Override
			public void process(Response _Response)
			{
				if (_Response.getErrorCode() == 0)
				{
					// The SDK result is passed to Unity as its raw string form, without parsing.
					HWUtils.UnitySendMessage(TANGO_CONTROLLER_NAME, "InvokeGetProfileSuccess", _Response.getResult().toString());
				}
				else
				{
					HWUtils.UnitySendMessage(TANGO_CONTROLLER_NAME, "InvokeGetProfileFail", _Response.getErrorText());
				}
			}
		});
	}

	public static boolean getInstalled()
	{
		Log.d("Unity", "Tango.getInstalled");

		// Counts as available only when Tango is installed and also reports SDK support.
		return (SessionFactory.getSession().tangoIsInstalled() && SessionFactory.getSession().tangoHasSdkSupport());
	}

	public static void installTango()
	{
		Log.d("Unity", "Tango.installTango");
		SessionFactory.getSession().installTango();
	}


	public static void getFriends()
	{
		Log.d("Unity", "Tango.getFriends");

		SessionFactory.getSession().getFriendsProfiles(UnityPlayer.currentActivity, new Callback()
		{
			@Override
			public void process(Response _Response)
			{
				if (_Response.getErrorCode() == 0)
				{
					HWUtils.UnitySendMessage(TANGO_CONTROLLER_NAME, "InvokeGetFriendsSuccess", _Response.getResult().toString());
				}
				else
				{
					HWUtils.UnitySendMessage(TANGO_CONTROLLER_NAME, "InvokeGetFriendsFail", _Response.getErrorText());
				}
			}
		});
	}

	public static void inviteFriends(String[] _FriendList, String _Title, String _Text, String _LinkText, String _Redeem)
	{
		Log.d("Unity", "Tango.inviteFriends");

		HashMap<Platform, MessagingAction> actionMap = new HashMap<Platform, MessagingAction>();

		// A single action, keyed to PlatformAny, carries the redeem value, the link text and the
		// type "text/url".
		actionMap.put(Platform.PlatformAny, new MessagingAction(_Redeem, _LinkText, "text/url"));

		// The recipient array is wrapped as a list by Arrays.asList, and the title, text and
		// action map are passed to the SDK unchanged.
		SessionFactory.getSession().sendMessageToRecipients(UnityPlayer.currentActivity, Arrays.asList(_FriendList), _Title, null, _Text, actionMap,
				new Callback()
		{

			@Override
			public void process(Response _Response)
			{
				if (_Response.getErrorCode() == 0)
				{
					HWUtils.UnitySendMessage(TANGO_CONTROLLER_NAME, "InvokeInviteSuccess", "");
				}
				else
				{
					HWUtils.UnitySendMessage(TANGO_CONTROLLER_NAME, "InvokeInviteFail", _Response.getErrorText());
				}
			}
		});

	}


}
