/*
 * Tests the full-screen web view activity and the inline web view the plug-in lays over the game.
 * screen() builds WebViewActivity from the intent the plug-in started, and web() finds its
 * WebView's shadow as the first child of the content view. Back must walk web history before
 * closing, except on the custom screen, and the inline view's bridge and page loads must reach
 * Unity.
 */
package com.ixsafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

public class WebViewTest extends UnityTest
{
	static final String A = "file:///a.html", B = "file:///b.html";

	WebViewActivity screen()
	{
		return Robolectric.buildActivity( WebViewActivity.class, shadowOf( activity ).getNextStartedActivity() ).setup().get();
	}

	static ShadowWebView web( WebViewActivity screen )
	{
		return shadowOf( (WebView)( (ViewGroup)screen.findViewById( android.R.id.content ) ).getChildAt( 0 ) );
	}

	@Test
	public void screenBackWalksHistoryThenCloses()
	{
		plugin.showWebView( A );
		WebViewActivity screen = screen();
		ShadowWebView web = web( screen );
		assertEquals( A, web.getLastLoadedUrl() );
		web.pushEntryToHistory( A );
		// Two history entries let the first back press go back once instead of finishing.
		web.pushEntryToHistory( B );
		screen.onBackPressed();
		assertEquals( 1, web.getGoBackInvocations() );
		assertFalse( screen.isFinishing() );
		screen.onBackPressed();
		// The second back press must finish the screen.
		assertTrue( screen.isFinishing() );
	}

	@Test
	public void customScreenKeepsBack()
	{
		plugin.showCustomWebView( A, true, true );
		WebViewActivity screen = screen();
		assertTrue( screen.getWindow().hasFeature( Window.FEATURE_NO_TITLE ) );
		screen.onBackPressed();
		// With the custom screen's arguments, back must not close it.
		assertFalse( screen.isFinishing() );
	}

	@Test
	@Config( qualifiers = "xhdpi" )
	public void inline() throws Exception
	{
		plugin.inlineWebViewShow( A, 10, 20, 30, 40 );
		ViewGroup content = activity.findViewById( android.R.id.content );
		// The overlay is the content view's last child and holds the WebView as its first child.
		ViewGroup overlay = (ViewGroup)content.getChildAt( content.getChildCount() - 1 );
		WebView view = (WebView)overlay.getChildAt( 0 );
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)view.getLayoutParams();
		assertArrayEquals( new int[] { 20, 40, 60, 80 }, new int[] { p.leftMargin, p.topMargin, p.width, p.height } );
		assertEquals( A, view.getUrl() );

		Object bridge = shadowOf( view ).getJavascriptInterface( "UnityBridge" );
		// Calls the JavaScript interface by reflection, as page script calling
		// UnityBridge.sendMessage would.
		bridge.getClass().getMethod( "sendMessage", String.class ).invoke( bridge, "hi" );
		assertEquals( "hi", sent( "inlineWebViewJSCallback" ) );
		shadowOf( view ).getWebViewClient().onPageFinished( view, A );
		assertEquals( A, sent( "webViewDidLoadURL" ) );

		plugin.inlineWebViewSetUrl( B );
		assertEquals( B, plugin.inlineWebViewGetUrl() );
		plugin.inlineWebViewClose();
		// Closing must detach the overlay from the content view.
		assertNull( overlay.getParent() );
	}
}
