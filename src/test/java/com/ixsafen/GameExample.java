/*
 * Walks through a short game session on Robolectric and prints what Unity receives: an alert
 * answered with its positive button, an image size query on a freshly written PNG, and a scheduled
 * notification whose alarm is handed straight to the receiver while the game is still in front.
 * printMessages reads the log lines that UnitySendMessage writes under the tag "Unity" and prints
 * only those added since its previous call, so each step shows just its own messages.
 */
package com.ixsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example: Unity's part and no more. The game is up, its scripts call the plug-in, and each
 * message that the plug-in sends back to Unity is printed. Run: mvn -q test -Dtest=GameExample
 */
public class GameExample extends UnityTest
{
	/**
	 * Number of "Unity" log entries already printed; printMessages starts from this index so no
	 * entry is printed twice.
	 */
	private int _printed;

	@Test
	public void play() throws Exception
	{
		plugin.showAlert( "Hello", "Shall we play?", "Play", "Later" );
		// Runs queued main-looper work first, so the dialog from showAlert exists before the
		// latest dialog is fetched.
		ShadowLooper.idleMainLooper();
		System.out.println( "the player taps Play" );
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		printMessages();

		File picture = new File( activity.getCacheDir(), "picture.png" );
		try( FileOutputStream out = new FileOutputStream( picture ) )
		{
			// A 64x32 bitmap saved as PNG gives getImageSizeAtPath a real file whose size is known
			// in advance.
			Bitmap.createBitmap( 64, 32, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		System.out.println( "getImageSizeAtPath returned " + plugin.getImageSizeAtPath( picture.getPath() ) );

		// NotificationTest expects the returned id to equal requestCode, 7 here.
		int id = plugin.scheduleNotification( "{secondsFromNow:60,requestCode:7,title:'Come back',subtitle:'Your crops are ready',"
			+ "tickerText:'Crops',extraData:'crops',isGroupSummary:false,groupKey:'',smallIcon:'',largeIcon:'',color:0,"
			+ "cancelsNotificationId:0,useExactTiming:false,soundUri:'',vibrate:false,sound:false}" );
		System.out.println( "scheduleNotification returned " + id + "; a minute later the alarm goes off while the game is in front" );
		AlarmManager alarms = (AlarmManager)activity.getSystemService( Context.ALARM_SERVICE );
		// Takes the next alarm's PendingIntent, recovers its saved Intent and gives it to a new
		// receiver, doing by hand what the system does when the alarm fires; the game is resumed,
		// so the message goes to Unity.
		new AlarmManagerReceiver().onReceive( activity, shadowOf( shadowOf( alarms ).getNextScheduledAlarm().operation ).getSavedIntent() );
		printMessages();
	}

	private void printMessages()
	{
		// Flushes looper tasks so messages posted to the main thread are logged before being read.
		ShadowLooper.idleMainLooper();
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag( "Unity" );
		for( ShadowLog.LogItem item : messages.subList( _printed, messages.size() ) )
			System.out.println( "Unity got " + item.msg );
		_printed = messages.size();
	}
}
