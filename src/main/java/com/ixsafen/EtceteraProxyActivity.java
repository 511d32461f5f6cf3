package com.ixsafen;

import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Has no layout of its own. The extra "type" says what to ask the system for: "camera" (a photo,
 * written to a cache file chosen here), "video" (written to the extra "path") or "album" (an image
 * picked from the gallery). The result goes to the plug-in, then the activity finishes.
 */
public class EtceteraProxyActivity extends Activity
{
	private String _type;
	private String _path;


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		_type = getIntent().getStringExtra( "type" );
		Intent intent;

		if( "album".equals( _type ) )
		{
			intent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
		}
		else
		{
			boolean video = "video".equals( _type );
			_path = video ? getIntent().getStringExtra( "path" ) : getCacheDir().getAbsolutePath() + "/proxy-camera.jpg";
			intent = new Intent( video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE );
			intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File( _path ) ) );
		}

		// when recreated the request is still out: its result arrives on its own
		if( savedInstanceState == null )
			startActivityForResult( intent, 1 );
	}


	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		Log.i( EtceteraPluginBase.TAG, "EtceteraProxyActivity " + _type + " result: " + resultCode );
		EtceteraPlugin plugin = EtceteraPlugin.instance();
		boolean ok = resultCode == RESULT_OK;

		if( "camera".equals( _type ) )
			plugin.cameraPhotoTaken( ok ? _path : null );
		else if( "video".equals( _type ) )
			plugin.videoTaken( ok ? _path : null );
		else if( ok && data != null && data.getData() != null )
			albumItemChosen( plugin, data.getData() );
		else
			plugin.photoAlbumItemChosen( null );

		finish();
	}


	// the item's local file when it has one; otherwise the plug-in fetches it into the cache
	private void albumItemChosen( EtceteraPlugin plugin, Uri uri )
	{
		String path = null;
		Cursor cursor = getContentResolver().query( uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null );
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
				path = cursor.getString( 0 );
			cursor.close();
		}

		File file = new File( getCacheDir(), "proxy-album.jpg" );
		if( path == null )
			plugin.photoAlbumChosePicassaImage( uri, file );
		else if( path.startsWith( "http" ) )
			plugin.photoAlbumChoseRemoteImage( path, file );
		else
			plugin.photoAlbumItemChosen( path );
	}
}
