/*
 * Checks the intents the plug-in starts for email, SMS, sharing and permission requests, reading
 * them from the shadow of the game activity rather than launching anything. Email and share go
 * through a chooser, so chosen() unwraps the intent inside it, while SMS is started directly. Each
 * getNextStartedActivity call takes one started intent off the queue, so plug-in calls and reads
 * must come in the same order.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class IntentsTest extends UnityTest
{
	// the intent inside the chooser the plug-in started last
	private Intent chosen()
	{
		// If nothing was started, getNextStartedActivity returns null and this throws
		// NullPointerException.
		return shadowOf( activity ).getNextStartedActivity().getParcelableExtra( Intent.EXTRA_INTENT );
	}


	@Test
	public void email()
	{
		plugin.showEmailComposer( "ann@example.com", "Hi", "<b>bold</b>", true, null );
		Intent mail = chosen();
		assertEquals( "text/html", mail.getType() );
		// With the HTML flag set, the body is expected as styled text whose string form drops the
		// tags, so <b>bold</b> reads back as bold.
		assertEquals( "bold", mail.getCharSequenceExtra( Intent.EXTRA_TEXT ).toString() );
		assertEquals( "Hi", mail.getStringExtra( Intent.EXTRA_SUBJECT ) );
		assertArrayEquals( new String[] { "ann@example.com" }, mail.getStringArrayExtra( Intent.EXTRA_EMAIL ) );
		plugin.showEmailComposer( "a@b.c", "Hi", "plain", false, null );
		mail = chosen();
		// Plain mode expects the type plain/text and the body as a String extra.
		assertEquals( "plain/text", mail.getType() );
		assertEquals( "plain", mail.getStringExtra( Intent.EXTRA_TEXT ) );
		assertFalse( mail.hasExtra( Intent.EXTRA_EMAIL ) );
	}


	@Test
	public void sms()
	{
		// With the telephony feature off, the composer must report unavailable and start nothing.
		shadowOf( activity.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_TELEPHONY, false );
		assertFalse( plugin.isSMSComposerAvailable() );
		plugin.showSMSComposer( "smsto:5551234567", "hi" );
		assertNull( shadowOf( activity ).getNextStartedActivity() );
		// With telephony back on, the SMS intent is started directly, so it is read without
		// chosen().
		shadowOf( activity.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_TELEPHONY, true );
		plugin.showSMSComposer( "smsto:5551234567", "hi" );
		Intent sms = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_SENDTO, sms.getAction() );
		assertEquals( "smsto:5551234567", sms.getDataString() );
		assertEquals( "hi", sms.getStringExtra( Intent.EXTRA_TEXT ) );
	}


	@Test
	public void share() throws Exception
	{
		File image = new File( activity.getCacheDir(), "shot.png" );
		image.createNewFile();
		plugin.shareWithNativeShareIntent( "look", "Subject", "Share via", image.getPath() );
		Intent share = chosen();
		assertEquals( "image/*", share.getType() );
		assertEquals( "look", share.getStringExtra( Intent.EXTRA_TEXT ) );
		assertEquals( Uri.fromFile( image ), share.getParcelableExtra( Intent.EXTRA_STREAM ) );
		// A path with no file behind it must start no activity.
		plugin.shareImageWithNativeShareIntent( new File( activity.getCacheDir(), "none.png" ).getPath(), "Share via" );
		assertNull( shadowOf( activity ).getNextStartedActivity() );
	}


	@Test
	public void permissions()
	{
		String[] asked = { "android.permission.CAMERA", "android.permission.RECORD_AUDIO" };
		plugin.requestPermissions( asked, 7 );
		ShadowActivity.PermissionsRequest request = shadowOf( activity ).getLastRequestedPermission();
		assertEquals( 7, request.requestCode );
		assertArrayEquals( asked, request.requestedPermissions );
		// Answers as the system would; the plug-in must forward JSON with each grant result as a
		// boolean in permission order, GRANTED to true and DENIED to false.
		activity.onRequestPermissionsResult( 7, asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED } );
		assertEquals( "{\"requestCode\":7,\"permissions\":[\"android.permission.CAMERA\",\"android.permission.RECORD_AUDIO\"],\"grantResults\":[true,false]}", sent( "onRequestPermissionsResult" ) );
	}
}
