package com.ixsafen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The page screen of showWebView and showCustomWebView. Reads the extras url, disableTitle and
 * disableBackButton. createWebView also builds the inline web view.
 */
public class WebViewActivity extends Activity
{
	private WebView _webView;
	private boolean _disableBackButton;


	// JavaScript and DOM storage on. The plain WebViewClient keeps pages and links in this view
	// instead of handing them to a browser.
	@SuppressLint("SetJavaScriptEnabled")
	public static WebView createWebView( Activity activity )
	{
		WebView webView = new WebView( activity );
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled( true );
		settings.setDomStorageEnabled( true );
		webView.setWebViewClient( new WebViewClient() );
		
		return webView;
	}


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		if( getIntent().getBooleanExtra( "disableTitle", false ) )
			requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		_disableBackButton = getIntent().getBooleanExtra( "disableBackButton", false );
		_webView = createWebView( this );
		setContentView( _webView );
		_webView.loadUrl( getIntent().getStringExtra( "url" ) );
	}


	// Back walks the page history and closes the screen at its start, or does nothing at all
	@Override
	public void onBackPressed()
	{
		if( _disableBackButton )
			return;
		
		if( _webView.canGoBack() )
			_webView.goBack();
		else
			super.onBackPressed();
	}
}
