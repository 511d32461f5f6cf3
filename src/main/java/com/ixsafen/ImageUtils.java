package com.ixsafen;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.OutputStream;


public class ImageUtils
{
	/**
	 * Adds the bitmap to the image gallery as a JPEG and returns the new item's content URL. On any
	 * failure (a null bitmap too) the half-made entry is removed and null is returned.
	 */
	public static String insertImageIntoGallery( ContentResolver cr, Bitmap source, String title, String description )
	{
		ContentValues values = new ContentValues();
		values.put( MediaStore.Images.Media.TITLE, title );
		values.put( MediaStore.Images.Media.DISPLAY_NAME, title );
		values.put( MediaStore.Images.Media.DESCRIPTION, description );
		values.put( MediaStore.Images.Media.MIME_TYPE, "image/jpeg" );

		Uri url = null;
		try
		{
			url = cr.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
			OutputStream out = cr.openOutputStream( url );
			try
			{
				source.compress( Bitmap.CompressFormat.JPEG, 90, out );
			}
			finally
			{
				out.close();
			}

			return url.toString();
		}
		catch( Exception e )
		{
			Log.i( EtceteraPluginBase.TAG, "insertImageIntoGallery failed: " + e.getMessage() );
			if( url != null )
				cr.delete( url, null, null );
		}

		return null;
	}
}
