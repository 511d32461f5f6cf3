// Stand-in for Unity's player class, not Unity's code: it holds the game's activity and logs each
// message sent to a Unity object under the tag "Unity", as "object.method: message".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;


	public static void UnitySendMessage( String gameObject, String method, String message )
	{
		Log.i( "Unity", gameObject + "." + method + ": " + message );
	}
}
