/*
 * Tests the photo, album and video flows through EtceteraProxyActivity: the plug-in starts the
 * proxy, the proxy asks the system for a result, and the test answers with receiveResult. After
 * each answer the proxy must finish and send Unity one message, a cache-directory path on success
 * (a copied file must hold the test's bytes) or an empty string on cancel. Media is registered
 * under the "media" authority so calls to it during a flow resolve to files the test controls.
 */
package com.ixsafen;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

// the system's camera, picker and rec answer by receiveResult
public class PickerTest extends UnityTest
{
	/**
	 * Set by request() and used by answer(), so request() must run first in each flow.
	 */
	private EtceteraProxyActivity proxy;
	/**
	 * Content written to captured or picked files; assertCopied compares each copy against it.
	 */
	private byte[] bytes = { 1, 2, 3 };

	// the proxy the plug-in started, and its request to the system
	private Intent request()
	{
		setupContentProvider( Media.class, "media" );
		proxy = buildActivity( EtceteraProxyActivity.class, shadowOf( activity ).getNextStartedActivity() ).setup().get();
		// The returned intent is also what receiveResult needs to match the pending request.
		return shadowOf( proxy ).getNextStartedActivityForResult().intent;
	}

	private String answer( Intent request, int code, Intent data, String method )
	{
		shadowOf( proxy ).receiveResult( request, code, data );
		assertTrue( proxy.isFinishing() );
		return sent( method );
	}

	private void assertCopied( String name, String path ) throws Exception
	{
		// The copy must carry the requested name directly inside the cache directory.
		assertEquals( activity.getCacheDir() + "/" + name, path );
		assertArrayEquals( bytes, Files.readAllBytes( new File( path ).toPath() ) );
	}

	@Test
	public void photo() throws Exception
	{
		plugin.promptToTakePhoto( "shot.jpg" );
		Intent camera = request();
		// Writes the bytes where EXTRA_OUTPUT points, as a camera would, before answering
		// RESULT_OK.
		Files.write( new File( ((Uri)camera.getParcelableExtra( MediaStore.EXTRA_OUTPUT )).getPath() ).toPath(), bytes );
		assertCopied( "shot.jpg", answer( camera, RESULT_OK, null, "photoChooserSucceeded" ) );

		plugin.promptToTakePhoto( "shot.jpg" );
		assertEquals( "", answer( request(), RESULT_CANCELED, null, "photoChooserCancelled" ) );
	}

	@Test
	public void album() throws Exception
	{
		Files.write( activity.getFilesDir().toPath().resolve( "pic" ), bytes );
		plugin.promptForPictureFromAlbum( "pick.jpg" );
		// Media.query resolves this Uri to the files/pic file written above.
		Intent pick = new Intent().setData( Uri.parse( "content://media/1" ) );
		assertCopied( "pick.jpg", answer( request(), RESULT_OK, pick, "albumChooserSucceeded" ) );

		plugin.promptForPictureFromAlbum( "pick.jpg" );
		assertEquals( "", answer( request(), RESULT_CANCELED, null, "albumChooserCancelled" ) );
	}

	@Test
	public void video()
	{
		plugin.promptToTakeVideo( "clip.mp4" );
		Intent rec = request();
		// A .3gp path is expected even though clip.mp4 was requested.
		String path = activity.getCacheDir() + "/clip.3gp";
		assertEquals( path, ((Uri)rec.getParcelableExtra( MediaStore.EXTRA_OUTPUT )).getPath() );
		assertEquals( path, answer( rec, RESULT_OK, null, "videoRecordingSucceeded" ) );
	}

	// media provider: Android has it scan a capture's file (kept); a pick is the test's file
	public static class Media extends ContentProvider
	{
		public boolean onCreate() { return true; }
		/**
		 * Returns a file Uri for the given path in EXTRA_STREAM, whatever method name or extras
		 * arrive.
		 */
		public Bundle call( String m, String path, Bundle e )
		{
			Bundle b = new Bundle();
			b.putParcelable( Intent.EXTRA_STREAM, Uri.fromFile( new File( path ) ) );
			return b;
		}
		public Cursor query( Uri u, String[] p, String s, String[] a, String o )
		{
			MatrixCursor c = new MatrixCursor( p );
			// Every query yields one row holding the files/pic path under the caller's projection,
			// regardless of Uri or selection.
			c.addRow( new Object[] { getContext().getFilesDir() + "/pic" } );
			return c;
		}
		public String getType( Uri u ) { return null; }
		public Uri insert( Uri u, ContentValues v ) { return null; }
		public int delete( Uri u, String s, String[] a ) { return 0; }
		public int update( Uri u, ContentValues v, String s, String[] a ) { return 0; }
	}
}
