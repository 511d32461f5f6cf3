/*
 * Robolectric tests of the plug-in's device helpers. They cover system UI flags on the window's
 * decor view, screen density under a 420dpi qualifier, text-to-speech against the shadow engine,
 * and reading, resizing and scaling image files, including a file that is not an image and a path
 * that does not exist.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.speech.tts.TextToSpeech;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowTextToSpeech;

public class DeviceTest extends UnityTest
{
	@Test
	@Config( qualifiers = "420dpi" )
	public void screen()
	{
		View decor = activity.getWindow().getDecorView();
		// Both modes keep these layout flags; immersive mode adds the flags that hide the bars and
		// makes the hiding sticky.
		int layout = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		int immersive = layout | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		plugin.enableImmersiveMode( 1 );
		assertEquals( immersive, decor.getSystemUiVisibility() );
		// the system showing the bars again is undone
		decor.setSystemUiVisibility( layout );
		// The test stands in for the system: it drops the hiding flags and dispatches the change,
		// and the plug-in's response puts the immersive flags back.
		decor.dispatchSystemUiVisibilityChanged( layout );
		assertEquals( immersive, decor.getSystemUiVisibility() );
		plugin.enableImmersiveMode( 0 );
		// Leaving immersive mode keeps only the layout flags, so content is still laid out as if
		// the bars were hidden.
		assertEquals( layout, decor.getSystemUiVisibility() );
		plugin.setSystemUiVisibilityToLowProfile( true );
		assertEquals( View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility() );
		plugin.setSystemUiVisibilityToLowProfile( false );
		// SYSTEM_UI_FLAG_VISIBLE is 0, so turning low profile off clears every flag, the layout
		// ones included.
		assertEquals( View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility() );
		// 2.625 truncated
		assertEquals( 2.625f, activity.getResources().getDisplayMetrics().density, 0 );
		// 420 dpi over the 160 dpi baseline is 2.625, returned as the int 2.
		assertEquals( 2, plugin.getScreenDensity() );
	}


	@Test
	public void textToSpeech()
	{
		plugin.initTTS();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow engine never finishes initialising by itself, so the test calls the listener
		// with SUCCESS, which the plug-in reports as "1".
		shadowOf( tts ).getOnInitListener().onInit( TextToSpeech.SUCCESS );
		assertEquals( "1", sent( "ttsInitialized" ) );
		plugin.speak( "hello", TextToSpeech.QUEUE_FLUSH );
		// Completed utterances are numbered from 0 in the order of the speak calls, whether the
		// call flushes the queue or adds to it.
		assertEquals( "0", sent( "ttsUtteranceCompleted" ) );
		plugin.speak( "again", TextToSpeech.QUEUE_ADD );
		assertEquals( "1", sent( "ttsUtteranceCompleted" ) );
		assertEquals( "again", shadowOf( tts ).getLastSpokenText() );
	}


	@Test
	public void imageFiles() throws Exception
	{
		String path = new File( activity.getCacheDir(), "pic.png" ).getPath();
		try( FileOutputStream out = new FileOutputStream( path ) )
		{
			Bitmap.createBitmap( 40, 20, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		assertEquals( "40,20", plugin.getImageSizeAtPath( path ) );
		// 30x12 does not keep the 2:1 shape of 40x20, so resizing sets the exact size asked for.
		assertTrue( plugin.resizeImageAtPath( path, 30, 12 ) );
		assertEquals( "30,12", plugin.getImageSizeAtPath( path ) );
		plugin.scaleImageAtPath( path, 0.5f );
		// Scaling 30x12 by 0.5 gives 15x6.
		assertEquals( "15,6", plugin.getImageSizeAtPath( path ) );
		// the host decodes as a device does: no bitmap from a file that is no image
		ShadowBitmapFactory.setAllowInvalidImageData( false );
		String text = new File( activity.getCacheDir(), "notes.png" ).getPath();
		try( FileOutputStream out = new FileOutputStream( text ) )
		{
			out.write( "no image".getBytes() );
		}
		// A file of text and a missing path both make resize return false and report the size as
		// "0,0".
		for( String bad : new String[] { text, text + ".missing" } )
		{
			assertFalse( plugin.resizeImageAtPath( bad, 30, 12 ) );
			assertEquals( "0,0", plugin.getImageSizeAtPath( bad ) );
		}
		// The 8 bytes of "no image" are still there, so a failed resize leaves the file as it was.
		assertEquals( 8, new File( text ).length() );
	}
}
