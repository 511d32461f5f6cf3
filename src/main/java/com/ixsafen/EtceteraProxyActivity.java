package com.ixsafen;
public class EtceteraProxyActivity extends android.app.Activity {}
