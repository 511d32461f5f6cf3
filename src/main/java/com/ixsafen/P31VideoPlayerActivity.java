package com.ixsafen;
public class P31VideoPlayerActivity extends android.app.Activity {}
