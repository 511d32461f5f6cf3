package com.ixsafen;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the movie of playMovie full screen, from the extras path, color, showControls,
 * scalingMode and closeOnTouch. It closes when the movie ends or cannot be played.
 */
public class P31VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private int _scalingMode;
	private boolean _closeOnTouch;


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		Bundle extras = getIntent().getExtras();
		_scalingMode = extras.getInt( "scalingMode" );
		_closeOnTouch = extras.getBoolean( "closeOnTouch" );
		getWindow().setBackgroundDrawable( new ColorDrawable( extras.getInt( "color" ) ) );
		
		// Scaling modes: 0 none, 1 aspect fit, 2 aspect fill, 3 fill. VideoView alone keeps the
		// movie's own size (wrap_content) or fits it by aspect (match_parent), so aspect fill and
		// fill resize the view here.
		VideoView videoView = new VideoView( this )
		{
			@Override
			protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
			{
				super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				int width = MeasureSpec.getSize( widthMeasureSpec );
				int height = MeasureSpec.getSize( heightMeasureSpec );
				
				if( _scalingMode == 3 )
				{
					setMeasuredDimension( width, height );
				}
				else if( _scalingMode == 2 && getMeasuredWidth() > 0 && getMeasuredHeight() > 0 )
				{
					// grow the fitted size until both sides cover the screen; the centred view is cropped
					float scale = Math.max( (float)width / getMeasuredWidth(), (float)height / getMeasuredHeight() );
					setMeasuredDimension( (int)( getMeasuredWidth() * scale ), (int)( getMeasuredHeight() * scale ) );
				}
			}
		};
		
		int size = _scalingMode == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
		setContentView( videoView, new FrameLayout.LayoutParams( size, size, Gravity.CENTER ) );
		
		if( extras.getBoolean( "showControls" ) )
			videoView.setMediaController( new MediaController( this ) );
		
		videoView.setOnCompletionListener( this );
		videoView.setOnErrorListener( this );
		// a file path or a URL
		videoView.setVideoPath( extras.getString( "path" ) );
		videoView.start();
	}


	@Override
	public boolean dispatchTouchEvent( MotionEvent event )
	{
		if( _closeOnTouch && event.getAction() == MotionEvent.ACTION_UP )
		{
			finish();
			return true;
		}
		
		return super.dispatchTouchEvent( event );
	}


	@Override
	public void onCompletion( MediaPlayer mp )
	{
		finish();
	}


	// handled here, so VideoView shows no error dialog
	@Override
	public boolean onError( MediaPlayer mp, int what, int extra )
	{
		Log.i( EtceteraPluginBase.TAG, "movie cannot be played, error " + what );
		finish();
		return true;
	}
}
