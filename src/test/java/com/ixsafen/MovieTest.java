/*
 * Tests the movie player activity: play() asks the plug-in for a movie and builds the player from
 * the intent it started, then the tests check the video setup and when the screen closes. With
 * closeOnTouch false a touch leaves it open and only completion finishes it; with true a touch
 * finishes it.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class MovieTest extends UnityTest
{
	P31VideoPlayerActivity play( boolean closeOnTouch )
	{
		plugin.playMovie( "/sdcard/m.mp4", 0xff112233, true, 1, closeOnTouch );
		// Feeding the started intent to buildActivity gives the player the plug-in's extras; setup
		// runs create through resume.
		return Robolectric.buildActivity( P31VideoPlayerActivity.class, shadowOf( activity ).getNextStartedActivity() ).setup().get();
	}

	static void touch( P31VideoPlayerActivity movie )
	{
		// An ACTION_UP at time 0 and point (0,0) is enough to reach the activity's touch handling.
		movie.dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_UP, 0, 0, 0 ) );
	}

	@Test
	public void playsUntilTheEnd()
	{
		P31VideoPlayerActivity movie = play( false );
		VideoView video = (VideoView)( (ViewGroup)movie.findViewById( android.R.id.content ) ).getChildAt( 0 );
		ShadowVideoView shadow = shadowOf( video );
		assertEquals( "/sdcard/m.mp4", shadow.getVideoPath() );
		assertEquals( ShadowVideoView.START, shadow.getCurrentVideoState() );
		assertEquals( 0xff112233, ( (ColorDrawable)movie.getWindow().getDecorView().getBackground() ).getColor() );
		// Reflection reads the view's controller field; non-null shows a media controller was
		// attached.
		assertNotNull( ReflectionHelpers.getField( video, "mMediaController" ) );
		touch( movie );
		assertFalse( movie.isFinishing() );
		// Calls the completion listener as playback ending would, passing null as the MediaPlayer.
		shadow.getOnCompletionListener().onCompletion( null );
		assertTrue( movie.isFinishing() );
	}

	@Test
	public void touchCloses()
	{
		P31VideoPlayerActivity movie = play( true );
		touch( movie );
		assertTrue( movie.isFinishing() );
	}
}
