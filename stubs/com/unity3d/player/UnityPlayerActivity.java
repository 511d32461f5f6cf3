// Stand-in for Unity's game activity, not Unity's code: it makes itself the current activity and
// forwards its lifecycle to the plug-in's static hooks, as a game's activity does.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixsafen.EtceteraPlugin;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		UnityPlayer.currentActivity = this;
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		EtceteraPlugin.onStart();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		EtceteraPlugin.onResume();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		EtceteraPlugin.onPause();
	}


	@Override
	protected void onStop()
	{
		super.onStop();
		EtceteraPlugin.onStop();
	}


	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		EtceteraPlugin.onNewIntent( intent );
	}


	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		EtceteraPlugin.onRequestPermissionsResult( requestCode, permissions, grantResults );
	}
}
