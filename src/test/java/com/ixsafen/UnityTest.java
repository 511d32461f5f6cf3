package com.ixsafen;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Each test starts the game afresh: a new UnityPlayerActivity and a new plug-in object, as Unity
 * has them at launch. sent() reads what the plug-in told Unity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTest
{
	protected ActivityController<UnityPlayerActivity> game;
	protected UnityPlayerActivity activity;
	protected EtceteraPlugin plugin;

	@Before
	public void startGame() throws Exception
	{
		Field instance = EtceteraPluginBase.class.getDeclaredField( "_instance" );
		instance.setAccessible( true );
		instance.set( null, null );
		game = Robolectric.buildActivity( UnityPlayerActivity.class ).setup();
		activity = game.get();
		plugin = EtceteraPlugin.instance();
	}

	// the last message Unity got for this method, or null when none came
	protected String sent( String method )
	{
		ShadowLooper.idleMainLooper();
		String prefix = "EtceteraManager." + method + ": ", message = null;
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "Unity" ) )
			if( item.msg.startsWith( prefix ) )
				message = item.msg.substring( prefix.length() );
		return message;
	}
}
