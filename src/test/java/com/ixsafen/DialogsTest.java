/*
 * Robolectric tests of the plug-in's dialogs, toasts and review prompt. Each test opens a dialog
 * through the plug-in, drives it through the shadow's latest dialog, and checks the message the
 * plug-in sent back for that event. The review test also checks the store page opened for each
 * store.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DialogsTest extends UnityTest
{
	private void tap( int button )
	{
		// Acts on the dialog opened most recently, so each tap must follow the matching show call.
		ShadowAlertDialog.getLatestAlertDialog().getButton( button ).performClick();
	}


	@Test
	public void alert()
	{
		plugin.setAlertDialogTheme( android.R.style.Theme_DeviceDefault_Dialog_Alert );
		plugin.showAlert( "Title", "Message", "Yes", "No" );
		tap( AlertDialog.BUTTON_POSITIVE );
		assertEquals( "Yes", sent( "alertButtonClicked" ) );
		plugin.showAlert( "Title", "Message", "Yes", "No" );
		tap( AlertDialog.BUTTON_NEGATIVE );
		assertEquals( "No", sent( "alertButtonClicked" ) );
		plugin.showAlert( "Title", "Message", "Yes", "No" );
		// Pressing back is a cancellation rather than a button click, and it sends an empty
		// message.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertEquals( "", sent( "alertCancelled" ) );
	}


	@Test
	public void prompts()
	{
		plugin.showAlertPrompt( "Name", "Who?", "name", "", "OK", "Cancel" );
		((EditText)shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getView()).setText( "ann" );
		tap( AlertDialog.BUTTON_POSITIVE );
		assertEquals( "ann", sent( "promptFinishedWithText" ) );
		plugin.showAlertPromptWithTwoFields( "Login", "", "user", "ann", "password", "bob", "OK", "Cancel" );
		tap( AlertDialog.BUTTON_POSITIVE );
		// With two fields, OK sends both texts joined by "|||"; here they are the starting texts
		// ann and bob, left unedited.
		assertEquals( "ann|||bob", sent( "promptFinishedWithText" ) );
		plugin.showAlertPrompt( "Name", "Who?", "name", "", "OK", "" );
		// An empty cancel label leaves the negative button hidden (GONE).
		assertEquals( View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_NEGATIVE ).getVisibility() );
	}


	@Test
	public void toastAndProgress()
	{
		plugin.showToast( "saved", true );
		assertEquals( "saved", ShadowToast.getTextOfLatestToast() );
		// Passing true asks for the short duration.
		assertEquals( Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration() );
		plugin.showProgressDialog( "Loading", "wait" );
		// The progress dialog is the newest dialog, and hiding it takes it off the screen.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue( progress.isShowing() );
		plugin.hideProgressDialog();
		assertFalse( progress.isShowing() );
	}


	private boolean ask()
	{
		// With these arguments the first call shows nothing and returns false; the next call shows
		// the dialog and returns true.
		return plugin.askForReview( 2, 0, 0, "Rate us", "Like it?" );
	}


	// the review dialog's buttons: 0 rate it, 1 remind me later, 2 don't ask again
	private void tapReview( int button )
	{
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById( android.R.id.content );
		((ViewGroup)content.getChildAt( 0 )).getChildAt( 2 + button ).performClick();
	}


	@Test
	public void askForReview()
	{
		assertFalse( ask() );
		assertNull( ShadowDialog.getLatestDialog() );
		assertTrue( ask() );
		tapReview( 2 );
		assertEquals( "", sent( "askForReviewDontAskAgain" ) );
		// After "don't ask again", later calls show nothing until resetAskForReview.
		assertFalse( ask() );
		plugin.resetAskForReview();
		// After the reset the count starts over: again one silent call, then the dialog.
		assertFalse( ask() );
		assertTrue( ask() );
		tapReview( 0 );
		assertEquals( "", sent( "askForReviewWillOpenMarket" ) );
		// The market link is built from the app's package name, which is Robolectric's default
		// package under test.
		assertEquals( "market://details?id=org.robolectric.default", shadowOf( activity ).getNextStartedActivity().getDataString() );
		assertFalse( ask() );
		plugin.isAmazonAppStore = true;
		plugin.openReviewPageInPlayStore();
		// With isAmazonAppStore set, the same page opens through Amazon's amzn scheme instead.
		assertEquals( "amzn://apps/android?p=org.robolectric.default", shadowOf( activity ).getNextStartedActivity().getDataString() );
	}
}
