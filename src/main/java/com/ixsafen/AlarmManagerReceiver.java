package com.ixsafen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Gets the alarm set by EtceteraPlugin.scheduleNotification. While the game is alive and in front
 * the extraData goes straight to Unity; otherwise a notification is posted with the requestCode as
 * its id, and tapping it opens the game with extraData as notificationData.
 */
public class AlarmManagerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		String extraData = intent.getStringExtra( "extraData" );
		if( EtceteraPlugin.instance().receivedNotification( extraData ) )
			return;

		int requestCode = intent.getIntExtra( "requestCode", 0 );
		Log.i( EtceteraPluginBase.TAG, "posting notification " + requestCode );
		NotificationManager manager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
		if( intent.hasExtra( "cancelsNotificationId" ) )
			manager.cancel( intent.getIntExtra( "cancelsNotificationId", 0 ) );

		// a tap brings up the game's activity, which reads notificationData in checkForNotifications
		Intent open = new Intent();
		open.setClassName( context, intent.getStringExtra( "contextClassName" ) );
		open.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		open.putExtra( "notificationData", extraData );
		PendingIntent contentIntent = PendingIntent.getActivity( context, requestCode, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

		NotificationCompat.Builder builder = new NotificationCompat.Builder( context, "notifications" )
			.setContentTitle( intent.getStringExtra( "title" ) )
			.setContentText( intent.getStringExtra( "subtitle" ) )
			.setTicker( intent.getStringExtra( "tickerText" ) )
			.setSmallIcon( smallIcon( context, intent.getStringExtra( "smallIcon" ) ) )
			.setGroup( intent.getStringExtra( "groupKey" ) )
			.setGroupSummary( intent.getBooleanExtra( "isGroupSummary", false ) )
			.setContentIntent( contentIntent )
			.setAutoCancel( true );

		if( intent.hasExtra( "largeIcon" ) )
			builder.setLargeIcon( BitmapFactory.decodeResource( context.getResources(), drawable( context, intent.getStringExtra( "largeIcon" ) ) ) );

		if( intent.hasExtra( "color" ) )
			builder.setColor( intent.getIntExtra( "color", 0 ) );

		Uri sound = null;
		if( intent.getIntExtra( "sound", 0 ) == 1 )
		{
			String soundUri = intent.getStringExtra( "soundUri" );
			sound = soundUri != null && soundUri.length() > 0 ? Uri.parse( soundUri ) : RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
			builder.setSound( sound );
		}

		boolean vibrate = intent.getIntExtra( "vibrate", 0 ) == 1;
		if( vibrate )
			builder.setDefaults( Notification.DEFAULT_VIBRATE );

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// from API 26 sound and vibration belong to the channel and are fixed once it is made,
			// so each choice of them gets its own channel
			String channelId = "notifications " + vibrate + " " + sound;
			NotificationChannel channel = new NotificationChannel( channelId, "Notifications", NotificationManager.IMPORTANCE_DEFAULT );
			channel.setSound( sound, Notification.AUDIO_ATTRIBUTES_DEFAULT );
			channel.enableVibration( vibrate );
			manager.createNotificationChannel( channel );
			builder.setChannelId( channelId );
		}

		manager.notify( requestCode, builder.build() );
	}


	// the drawable of that name in the game's package, or 0 when there is none
	private static int drawable( Context context, String name )
	{
		return name == null ? 0 : context.getResources().getIdentifier( name, "drawable", context.getPackageName() );
	}


	// the named drawable, else the app's icon, else a system one
	private static int smallIcon( Context context, String name )
	{
		int icon = drawable( context, name );
		if( icon == 0 )
			icon = context.getApplicationInfo().icon;

		return icon != 0 ? icon : android.R.drawable.ic_dialog_info;
	}
}
