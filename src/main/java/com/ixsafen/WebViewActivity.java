package com.ixsafen;
public class WebViewActivity extends android.app.Activity { public static android.webkit.WebView createWebView( android.app.Activity a ) { return new android.webkit.WebView( a ); } }
