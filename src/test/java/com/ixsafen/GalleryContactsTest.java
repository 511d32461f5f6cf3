package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;

public class GalleryContactsTest extends UnityTest
{
	@Test
	public void savesImageToGallery() throws Exception
	{
		// The file sits in a folder named Holiday so that the folder's name can be checked as the
		// gallery title.
		File png = new File( activity.getFilesDir(), "Holiday/a.png" );
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream( png );
		Bitmap.createBitmap( 4, 4, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.PNG, 100, out );
		out.close();
		// the shadow resolver stands in for the media provider: it records inserts (ids 1, 2...) and
		// gives the items' files as this stream
		ShadowContentResolver gallery = shadowOf( activity.getContentResolver() );
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Ids 1 and 2 are registered because the failing save later makes a second insert.
		for( int id = 1; id < 3; id++ )
			gallery.registerOutputStream( Uri.parse( Media.EXTERNAL_CONTENT_URI + "/" + id ), jpeg );

		assertTrue( plugin.saveImageToGallery( png.getPath(), "t" ) );
		// The inserted title is the folder name in lower case, not the "t" passed in.
		assertEquals( "holiday", gallery.getInsertStatements().get( 0 ).getContentValues().getAsString( Media.TITLE ) );
		// JPEG data starts with the byte 0xFF, which shows the bitmap was written as a JPEG.
		assertEquals( (byte)0xFF, jpeg.toByteArray()[0] );

		ShadowBitmapFactory.setAllowInvalidImageData( false ); // a device decodes no file as null
		assertFalse( plugin.saveImageToGallery( png.getParent() + "/none.png", "t" ) );
		// The missing file decodes to null, so writing the image fails and insertImageIntoGallery
		// deletes the row it had just inserted: one deletion.
		assertEquals( 1, gallery.getDeletedUris().size() );
	}


	@Test
	public void loadsContacts() throws Exception
	{
		// com.android.contacts is the authority ContactsContract queries, so the fetcher reaches
		// this provider.
		Robolectric.setupContentProvider( Contacts.class, "com.android.contacts" );
		// Starting at index 1 and taking 2 gives N1 and N2; N0 is skipped.
		plugin.loadContacts( 1, 2 );
		String json = null;
		// The result arrives on another thread, so the test polls up to 50 times at 100 ms, about
		// 5 seconds.
		for( int i = 0; i < 50 && json == null; i++ )
		{
			Thread.sleep( 100 );
			json = sent( "contactsLoaded" );
		}
		assertEquals( "[{\"name\":\"N1\",\"phoneNumbers\":[\"5551\"],\"emails\":[\"1@x\"]},"
				+ "{\"name\":\"N2\",\"phoneNumbers\":[\"5552\"],\"emails\":[\"2@x\"]}]", json );
	}


	// the device's contacts: four, already in name order; one number and one email each
	public static class Contacts extends ContentProvider
	{
		public Cursor query( Uri uri, String[] projection, String selection, String[] args, String order )
		{
			MatrixCursor cursor = new MatrixCursor( projection );
			// The contact list is queried at /contacts; every other query is for a contact's phone
			// or email rows, with the contact id in args[0], so contact 1 gets 5551 and 1@x.
			if( uri.getPath().equals( "/contacts" ) )
				for( int i = 0; i < 4; i++ )
					cursor.newRow().add( "_id", i ).add( "display_name", "N" + i );
			else
				cursor.newRow().add( "data1", uri.getPath().endsWith( "phones" ) ? "555" + args[0] : args[0] + "@x" );
			return cursor;
		}

		public boolean onCreate() { return true; }
		/**
		 * Apart from query, the provider's methods return empty defaults.
		 */
		public String getType( Uri uri ) { return null; }
		public Uri insert( Uri uri, ContentValues values ) { return null; }
		public int delete( Uri uri, String selection, String[] args ) { return 0; }
		public int update( Uri uri, ContentValues values, String selection, String[] args ) { return 0; }
	}
}
