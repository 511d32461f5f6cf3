/*
 * Reads the device's contacts into JSON. readContacts pages through the contact list and, for each
 * contact, calls readValues twice with the contact's id: once for phone numbers and once for email
 * addresses. Every cursor is closed in a finally block, so a JSONException thrown by put still
 * releases it.
 */
package com.ixsafen;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class ContactFetcher
{
	/**
	 * Contacts in display-name order, skipping startingIndex and taking at most totalToRetrieve,
	 * each as { "name", "phoneNumbers": [...], "emails": [...] }.
	 */
	public static JSONArray readContacts( Context context, int startingIndex, int totalToRetrieve ) throws JSONException
	{
		ContentResolver resolver = context.getContentResolver();
		String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };
		// Sorting by display name gives a fixed row order, so consecutive pages neither overlap
		// nor skip contacts.
		Cursor cursor = resolver.query( ContactsContract.Contacts.CONTENT_URI, projection, null, null, ContactsContract.Contacts.DISPLAY_NAME );
		JSONArray contacts = new JSONArray();

		try
		{
			// This leaves the cursor just before the first wanted row, so the first moveToNext
			// lands on it. With startingIndex 1 the cursor sits on row 0 and the first contact
			// read is row 1; with 0 it sits before the first row.
			cursor.moveToPosition( startingIndex - 1 );
			// Stops at totalToRetrieve contacts or at the last row, so a page running past the end
			// comes back short, and 0 gives an empty array.
			while( contacts.length() < totalToRetrieve && cursor.moveToNext() )
			{
				// Column indexes follow the projection: 0 is _ID and 1 is DISPLAY_NAME.
				String id = cursor.getString( 0 );
				JSONObject contact = new JSONObject();
				contact.put( "name", cursor.getString( 1 ) );
				contact.put( "phoneNumbers", readValues( resolver, Phone.CONTENT_URI, Phone.NUMBER, Phone.CONTACT_ID, id ) );
				contact.put( "emails", readValues( resolver, Email.CONTENT_URI, Email.ADDRESS, Email.CONTACT_ID, id ) );
				contacts.put( contact );
			}
		}
		finally
		{
			cursor.close();
		}

		return contacts;
	}


	// one column of the data rows that belong to the contact
	private static JSONArray readValues( ContentResolver resolver, Uri uri, String column, String contactIdColumn, String contactId )
	{
		// The contact id is bound to the ? placeholder instead of being pasted into the selection
		// text.
		Cursor cursor = resolver.query( uri, new String[] { column }, contactIdColumn + " = ?", new String[] { contactId }, null );
		JSONArray values = new JSONArray();

		try
		{
			while( cursor.moveToNext() )
				values.put( cursor.getString( 0 ) );
		}
		finally
		{
			cursor.close();
		}

		return values;
	}
}
