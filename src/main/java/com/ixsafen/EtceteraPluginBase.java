package com.ixsafen;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * What EtceteraPlugin rests on: the one plug-in object, the game's activity, the UI thread and the
 * way back to Unity. Every message goes to the Unity object named MANAGER.
 */
public class EtceteraPluginBase
{
	protected static final String TAG = "EtceteraPlugin";
	private static final String MANAGER = "EtceteraManager";
	private static EtceteraPlugin _instance;


	// made on the first call, which is the first thing Unity does
	public static EtceteraPlugin instance()
	{
		if( _instance == null )
			_instance = new EtceteraPlugin();

		return _instance;
	}


	protected Activity getActivity()
	{
		return UnityPlayer.currentActivity;
	}


	public void UnitySendMessage( String method, String message )
	{
		UnityPlayer.UnitySendMessage( MANAGER, method, message );
	}


	/**
	 * What the runnable throws is logged, not rethrown, so a failing call cannot bring the game down.
	 */
	protected void runSafelyOnUiThread( final Runnable runnable )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					runnable.run();
				}
				catch( Exception e )
				{
					Log.e( TAG, "exception on the UI thread: " + e.getMessage(), e );
				}
			}
		});
	}


	protected boolean isActivityAlive()
	{
		return getActivity() != null && !getActivity().isFinishing();
	}
}
