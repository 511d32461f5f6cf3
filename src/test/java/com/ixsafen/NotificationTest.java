/*
 * Tests scheduling, delivery, tapping and cancelling of local notifications. Scheduling sets an
 * AlarmManager alarm whose intent carries the JSON fields as extras; fire() takes that saved
 * Intent and passes it to AlarmManagerReceiver. The receiver is expected to send the extra data to
 * Unity while the game is in front, and to post a system notification with requestCode as its id
 * once the game is paused and stopped.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationTest extends UnityTest
{
	/**
	 * requestCode 7 is both the value scheduleNotification returns and the id notifications are
	 * looked up by; largeIcon names a framework drawable so the posted notification has a large
	 * icon.
	 */
	static final String JSON = "{secondsFromNow:60,requestCode:7,title:'Hi',subtitle:'Sub',tickerText:'T',extraData:'xd',isGroupSummary:false,"
		+ "groupKey:'',smallIcon:'',largeIcon:'android:drawable/sym_def_app_icon',color:0,cancelsNotificationId:0,useExactTiming:false,soundUri:'',vibrate:true,sound:true}";

	ShadowAlarmManager alarms()
	{
		return shadowOf( (AlarmManager)activity.getSystemService( Context.ALARM_SERVICE ) );
	}

	ShadowNotificationManager posted()
	{
		return shadowOf( (NotificationManager)activity.getSystemService( Context.NOTIFICATION_SERVICE ) );
	}

	// schedules JSON and delivers its alarm to the receiver as the system would
	void fire()
	{
		plugin.scheduleNotification( JSON );
		Intent alarm = shadowOf( alarms().getNextScheduledAlarm().operation ).getSavedIntent();
		new AlarmManagerReceiver().onReceive( activity.getApplicationContext(), alarm );
	}

	@Test
	public void schedulesAlarmWithExtras()
	{
		long now = System.currentTimeMillis();
		assertEquals( 7, plugin.scheduleNotification( JSON ) );
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// The trigger must be 60000 ms after now, within a 1000 ms delta for time spent
		// scheduling.
		assertEquals( now + 60000, alarm.triggerAtTime, 1000 );
		assertEquals( "Hi", shadowOf( alarm.operation ).getSavedIntent().getStringExtra( "title" ) );

		// Without a title, scheduling must fail with -1 and leave no alarm.
		assertEquals( -1, plugin.scheduleNotification( JSON.replace( "title:'Hi',", "" ) ) );
		assertNull( alarms().peekNextScheduledAlarm() );
	}

	@Test
	public void alarmPostsInBackgroundOrGoesToUnityInFront()
	{
		fire();
		assertEquals( "xd", sent( "notificationReceived" ) );
		assertEquals( 0, posted().size() );

		// Once paused and stopped, the receiver must post a notification instead of messaging
		// Unity.
		game.pause().stop();
		fire();
		Notification n = posted().getNotification( 7 );
		assertEquals( "Hi", shadowOf( n ).getContentTitle() );
		assertEquals( "Sub", shadowOf( n ).getContentText() );
		assertNotNull( n.getLargeIcon() );
	}

	@Test
	public void tapOpensGameWithData()
	{
		game.pause().stop();
		fire();
		assertNull( sent( "notificationReceived" ) );
		Intent tap = shadowOf( posted().getNotification( 7 ).contentIntent ).getSavedIntent();
		// Simulates a tap: the notification's content intent arrives as a new intent and the game
		// returns to the front, after which checkForNotifications must send the extra data.
		game.newIntent( tap ).restart().resume();
		plugin.checkForNotifications();
		assertEquals( "xd", sent( "notificationReceived" ) );
	}

	@Test
	public void cancelRemovesAlarmAndNotification()
	{
		game.pause().stop();
		fire();
		plugin.scheduleNotification( JSON );
		// Cancelling id 7 must remove both the pending alarm and the posted notification.
		plugin.cancelNotification( 7 );
		assertNull( alarms().peekNextScheduledAlarm() );
		assertNull( posted().getNotification( 7 ) );
		plugin.scheduleNotification( JSON );
		plugin.cancelAllNotifications();
		assertNull( alarms().peekNextScheduledAlarm() );
	}
}
